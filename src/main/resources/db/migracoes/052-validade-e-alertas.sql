-- 052 Validade e alertas (validade/*): prazos por produto e por categoria, colunas dos lotes
-- que a baixa por vencimento usa, e os ajustes do painel e do e-mail de validade.
-- Sem chave estrangeira: as regras sincronizam com a nuvem e podem chegar antes do produto.

CREATE TABLE IF NOT EXISTS validade_produtos (
  produto_id    INTEGER PRIMARY KEY,
  controla      INTEGER,
  dias_atencao  INTEGER,
  dias_urgente  INTEGER,
  atualizado_em TEXT
);

CREATE TABLE IF NOT EXISTS validade_categorias (
  categoria_id  INTEGER PRIMARY KEY,
  controla      INTEGER,
  dias_atencao  INTEGER,
  dias_urgente  INTEGER,
  atualizado_em TEXT
);

-- Colunas dos lotes lidas e gravadas por validade/ e inventario/; puladas quando ja existem.
ALTER TABLE produto_lotes ADD COLUMN encerrado_motivo TEXT;
ALTER TABLE produto_lotes ADD COLUMN perda_movimento_id INTEGER;
ALTER TABLE produto_lotes ADD COLUMN origem TEXT;
ALTER TABLE produto_lotes ADD COLUMN usuario_id INTEGER;
ALTER TABLE produto_lotes ADD COLUMN atualizado_em TEXT;

INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao) VALUES
  ('validade.dias_atencao', '15', 'inteiro', 'validade',
   'Dias antes do vencimento em que o lote entra em atencao (padrao da loja)'),
  ('validade.dias_urgente', '3', 'inteiro', 'validade',
   'Dias antes do vencimento em que o lote fica urgente (padrao da loja)'),
  ('validade.aviso_no_caixa', 'false', 'booleano', 'validade',
   'Avisar no caixa quando o produto tem lote vencido'),
  ('validade.email.ativo', 'false', 'booleano', 'validade',
   'A nuvem manda o e-mail com o resumo das validades'),
  ('validade.email.destinatarios', '', 'texto', 'validade',
   'Quem recebe o e-mail de validades (ate 5, separados por virgula)'),
  ('validade.email.hora', '7', 'inteiro', 'validade',
   'Hora do dia em que o e-mail de validades sai (0 a 23)'),
  ('validade.email.dias_semana', '1,2,3,4,5,6', 'texto', 'validade',
   'Dias da semana do e-mail de validades (1 = segunda ... 7 = domingo)'),
  ('validade.email.mostrar_valor', 'true', 'booleano', 'validade',
   'O e-mail de validades mostra o valor em risco'),
  ('validade.email.endereco_do_site', '', 'texto', 'validade',
   'Endereco do site da loja usado nos links do e-mail de validades');
