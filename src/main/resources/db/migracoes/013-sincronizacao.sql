-- 013 Sincronizacao loja <-> nuvem (sincronia/Anotador, Correio, Fusao): a fila de mudancas.

CREATE TABLE IF NOT EXISTS sincronia_mudancas (
  id          INTEGER PRIMARY KEY AUTOINCREMENT,
  tabela      TEXT NOT NULL,
  registro_id INTEGER NOT NULL,
  campos      TEXT NOT NULL,
  origem      TEXT NOT NULL DEFAULT 'loja',
  carimbo     TEXT NOT NULL,
  enviada_em  TEXT
);

CREATE INDEX IF NOT EXISTS idx_sincronia_mudancas_pendentes ON sincronia_mudancas (id) WHERE enviada_em IS NULL;

-- A fusao compara atualizado_em com o carimbo da mudanca: as tabelas que sincronizam
-- precisam da coluna. Pulado quando ja existe.
ALTER TABLE produtos ADD COLUMN atualizado_em TEXT;
ALTER TABLE produto_codigos ADD COLUMN atualizado_em TEXT;
ALTER TABLE categorias ADD COLUMN atualizado_em TEXT;
ALTER TABLE fornecedores ADD COLUMN atualizado_em TEXT;
ALTER TABLE clientes ADD COLUMN atualizado_em TEXT;
ALTER TABLE usuarios ADD COLUMN atualizado_em TEXT;
ALTER TABLE caixa_sessoes ADD COLUMN atualizado_em TEXT;
ALTER TABLE caixa_movimentos ADD COLUMN atualizado_em TEXT;

INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao) VALUES
  ('sincronia.origem', 'loja', 'texto', 'sincronia',
   'De que lado esta instancia esta: loja ou nuvem'),
  ('nuvem.url', '', 'texto', 'nuvem',
   'Endereco do servico na nuvem; vazio = sem nuvem'),
  ('nuvem.token', '', 'texto', 'nuvem',
   'Chave de acesso da loja ao servico na nuvem');
