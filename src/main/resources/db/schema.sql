-- Tabelas de base do PDV. Roda uma vez, num banco novo, antes de seed.sql e das migrações.

-- ============================================================
-- Scope A base tables: settings, company, shortcuts, users,
-- sales, payments, tills, customers, suppliers, categories.
-- Dates: 'YYYY-MM-DD HH:MM:SS' local; money *_cent; qty *_milesimo.
-- ============================================================

CREATE TABLE IF NOT EXISTS configuracoes (
  chave         TEXT PRIMARY KEY,
  valor         TEXT,
  tipo          TEXT NOT NULL DEFAULT 'texto',
  grupo         TEXT,
  descricao     TEXT,
  atualizado_em TEXT
);

-- Issuing company: a single row, id = 1 (EmpresaServico upserts ON CONFLICT(id)).
CREATE TABLE IF NOT EXISTS empresa (
  id                  INTEGER PRIMARY KEY,
  cnpj                TEXT,
  razao_social        TEXT NOT NULL,
  nome_fantasia       TEXT,
  inscricao_estadual  TEXT,
  inscricao_municipal TEXT,
  crt                 INTEGER,
  logradouro          TEXT,
  numero              TEXT,
  complemento         TEXT,
  bairro              TEXT,
  codigo_municipio    TEXT,
  municipio           TEXT,
  uf                  TEXT,
  codigo_uf           INTEGER,
  cep                 TEXT,
  telefone            TEXT,
  email               TEXT,
  atualizado_em       TEXT
);

-- Shortcut keys; AtalhoServico fills the rows from its PADRAO list (upsert on acao).
CREATE TABLE IF NOT EXISTS atalhos (
  id        INTEGER PRIMARY KEY,
  acao      TEXT NOT NULL UNIQUE,
  tecla     TEXT NOT NULL DEFAULT '',
  contexto  TEXT NOT NULL DEFAULT 'global',
  descricao TEXT
);

-- Users. AUTOINCREMENT: the cloud moves the sequence into its own id range (QuemEuSou).
-- perfil: 'admin' (owner), 'operador', 'gerente'. senha_hash: PBKDF2 string or the
-- placeholder 'TROCAR_NO_PRIMEIRO_ACESSO'. Row 1 is created by the first-owner setup.
CREATE TABLE IF NOT EXISTS usuarios (
  id                 INTEGER PRIMARY KEY AUTOINCREMENT,
  nome               TEXT NOT NULL,
  login              TEXT NOT NULL UNIQUE,
  senha_hash         TEXT,
  perfil             TEXT NOT NULL DEFAULT 'operador',
  ativo              INTEGER NOT NULL DEFAULT 1,
  tentativas_erradas INTEGER NOT NULL DEFAULT 0,
  esperar_ate        TEXT,
  ultimo_acesso      TEXT,
  criado_em          TEXT DEFAULT (datetime('now','localtime')),
  atualizado_em      TEXT
);

CREATE TABLE IF NOT EXISTS categorias (
  id            INTEGER PRIMARY KEY AUTOINCREMENT,
  nome          TEXT NOT NULL,
  ativo         INTEGER NOT NULL DEFAULT 1,
  criado_em     TEXT DEFAULT (datetime('now','localtime')),
  atualizado_em TEXT
);

CREATE TABLE IF NOT EXISTS fornecedores (
  id                 INTEGER PRIMARY KEY AUTOINCREMENT,
  razao_social       TEXT NOT NULL,
  nome_fantasia      TEXT,
  tipo_pessoa        TEXT NOT NULL DEFAULT 'J',
  cnpj_cpf           TEXT,
  inscricao_estadual TEXT,
  telefone           TEXT,
  celular            TEXT,
  email              TEXT,
  contato            TEXT,
  logradouro         TEXT,
  numero             TEXT,
  bairro             TEXT,
  municipio          TEXT,
  uf                 TEXT,
  cep                TEXT,
  observacao         TEXT,
  ativo              INTEGER NOT NULL DEFAULT 1,
  criado_em          TEXT DEFAULT (datetime('now','localtime')),
  atualizado_em      TEXT
);
CREATE INDEX IF NOT EXISTS idx_fornecedores_cnpj_cpf ON fornecedores (cnpj_cpf);

-- Customers (also NF-e 55 recipient and fiado holder).
CREATE TABLE IF NOT EXISTS clientes (
  id                  INTEGER PRIMARY KEY AUTOINCREMENT,
  nome                TEXT NOT NULL,
  tipo_pessoa         TEXT NOT NULL DEFAULT 'F',
  cnpj_cpf            TEXT,
  telefone            TEXT,
  email               TEXT,
  logradouro          TEXT,
  numero              TEXT,
  bairro              TEXT,
  codigo_municipio    TEXT,
  municipio           TEXT,
  uf                  TEXT,
  cep                 TEXT,
  inscricao_estadual  TEXT,
  indicador_ie        TEXT NOT NULL DEFAULT '9',
  limite_credito_cent INTEGER DEFAULT 0,
  ativo               INTEGER NOT NULL DEFAULT 1,
  credito_livre       INTEGER DEFAULT 0,
  bloqueado           INTEGER DEFAULT 0,
  criado_em           TEXT DEFAULT (datetime('now','localtime')),
  atualizado_em       TEXT
);

-- Payment forms. tipo: dinheiro, cartao_credito, cartao_debito, pix, vale, prazo, outro.
-- codigo_fiscal: NFC-e tPag. No writer in the code: rows come from seed.sql.
CREATE TABLE IF NOT EXISTS formas_pagamento (
  id                 INTEGER PRIMARY KEY,
  nome               TEXT NOT NULL,
  tipo               TEXT NOT NULL,
  codigo_fiscal      TEXT NOT NULL DEFAULT '99',
  credenciadora_cnpj TEXT
);

CREATE TABLE IF NOT EXISTS caixas (
  id    INTEGER PRIMARY KEY,
  nome  TEXT NOT NULL,
  ativo INTEGER NOT NULL DEFAULT 1
);

-- Till sessions. status: 'aberto' | 'fechado'.
CREATE TABLE IF NOT EXISTS caixa_sessoes (
  id                    INTEGER PRIMARY KEY AUTOINCREMENT,
  caixa_id              INTEGER NOT NULL,
  usuario_abertura_id   INTEGER,
  aberto_em             TEXT NOT NULL DEFAULT (datetime('now','localtime')),
  valor_abertura_cent   INTEGER NOT NULL DEFAULT 0,
  usuario_fechamento_id INTEGER,
  fechado_em            TEXT,
  valor_informado_cent  INTEGER,
  valor_calculado_cent  INTEGER,
  diferenca_cent        INTEGER,
  status                TEXT NOT NULL DEFAULT 'aberto',
  atualizado_em         TEXT
);
CREATE INDEX IF NOT EXISTS idx_caixa_sessoes_caixa_status ON caixa_sessoes (caixa_id, status);

-- Sangria / suprimento.
CREATE TABLE IF NOT EXISTS caixa_movimentos (
  id            INTEGER PRIMARY KEY AUTOINCREMENT,
  sessao_id     INTEGER NOT NULL,
  tipo          TEXT NOT NULL,
  valor_cent    INTEGER NOT NULL,
  observacao    TEXT,
  usuario_id    INTEGER,
  criado_em     TEXT NOT NULL DEFAULT (datetime('now','localtime')),
  atualizado_em TEXT
);
CREATE INDEX IF NOT EXISTS idx_caixa_movimentos_sessao ON caixa_movimentos (sessao_id);

-- Sales. Ids are given by the code (Origem.proximoIdLocal); AUTOINCREMENT for the id ranges.
-- status: aberta, fechada, cancelada. origem: 'pdv' | 'migracao'.
CREATE TABLE IF NOT EXISTS vendas (
  id                  INTEGER PRIMARY KEY AUTOINCREMENT,
  codigo_origem       INTEGER,
  numero              INTEGER,
  sessao_id           INTEGER,
  cliente_id          INTEGER,
  usuario_id          INTEGER,
  data_hora           TEXT NOT NULL DEFAULT (datetime('now','localtime')),
  status              TEXT NOT NULL DEFAULT 'aberta',
  subtotal_cent       INTEGER NOT NULL DEFAULT 0,
  desconto_cent       INTEGER NOT NULL DEFAULT 0,
  acrescimo_cent      INTEGER NOT NULL DEFAULT 0,
  total_cent          INTEGER NOT NULL DEFAULT 0,
  quantidade_itens    INTEGER NOT NULL DEFAULT 0,
  observacao          TEXT,
  origem              TEXT NOT NULL DEFAULT 'pdv',
  em_espera           INTEGER NOT NULL DEFAULT 0,
  espera_rotulo       TEXT,
  espera_desde        TEXT,
  cancelada_em        TEXT,
  motivo_cancelamento TEXT,
  criado_em           TEXT DEFAULT (datetime('now','localtime'))
);
CREATE INDEX IF NOT EXISTS idx_vendas_sessao ON vendas (sessao_id);
CREATE INDEX IF NOT EXISTS idx_vendas_status_data ON vendas (status, data_hora);
CREATE INDEX IF NOT EXISTS idx_vendas_numero ON vendas (numero);

-- origem_codigo: barras, busca, balanca.
CREATE TABLE IF NOT EXISTS venda_itens (
  id                  INTEGER PRIMARY KEY AUTOINCREMENT,
  venda_id            INTEGER NOT NULL REFERENCES vendas (id),
  sequencia           INTEGER NOT NULL,
  produto_id          INTEGER,
  descricao           TEXT,
  unidade             TEXT,
  quantidade_milesimo INTEGER NOT NULL DEFAULT 0,
  preco_unitario_cent INTEGER NOT NULL DEFAULT 0,
  desconto_cent       INTEGER NOT NULL DEFAULT 0,
  acrescimo_cent      INTEGER NOT NULL DEFAULT 0,
  total_cent          INTEGER NOT NULL DEFAULT 0,
  codigo_digitado     TEXT,
  origem_codigo       TEXT,
  cancelado           INTEGER NOT NULL DEFAULT 0,
  custo_cent          INTEGER,
  criado_em           TEXT DEFAULT (datetime('now','localtime')),
  UNIQUE (venda_id, sequencia)
);
CREATE INDEX IF NOT EXISTS idx_venda_itens_produto ON venda_itens (produto_id);

-- forma_pagamento_id may be NULL: the cloud stores a payment whose form it lacks (FatosEmTransito).
CREATE TABLE IF NOT EXISTS venda_pagamentos (
  id                  INTEGER PRIMARY KEY AUTOINCREMENT,
  venda_id            INTEGER NOT NULL REFERENCES vendas (id),
  forma_pagamento_id  INTEGER,
  valor_cent          INTEGER NOT NULL,
  valor_recebido_cent INTEGER,
  troco_cent          INTEGER NOT NULL DEFAULT 0,
  bandeira            TEXT,
  autorizacao         TEXT,
  nsu                 TEXT,
  parcelas            INTEGER,
  credenciadora_cnpj  TEXT,
  criado_em           TEXT DEFAULT (datetime('now','localtime'))
);
CREATE INDEX IF NOT EXISTS idx_venda_pagamentos_venda ON venda_pagamentos (venda_id);

CREATE TABLE IF NOT EXISTS auditoria (
  id           INTEGER PRIMARY KEY,
  usuario_id   INTEGER,
  entidade     TEXT NOT NULL,
  entidade_id  INTEGER,
  acao         TEXT NOT NULL,
  dados_antes  TEXT,
  dados_depois TEXT,
  criado_em    TEXT NOT NULL DEFAULT (datetime('now','localtime'))
);

-- ============================================================
-- Scope B base tables: catalogue, stock, purchase entries.
-- Dates: 'YYYY-MM-DD HH:MM:SS' local; money *_cent; qty *_milesimo; rates *_bp.
-- ============================================================

-- Products. Ids are given by the code (Origem.proximoIdLocal); AUTOINCREMENT because the
-- cloud moves the sequence into its own id range (QuemEuSou / Fusao).
-- categoria_id / fornecedor_id / vasilhame_produto_id come straight from the client body
-- and are not checked by the code, so they carry no FOREIGN KEY.
CREATE TABLE IF NOT EXISTS produtos (
  id                           INTEGER PRIMARY KEY AUTOINCREMENT,
  codigo_origem                INTEGER,
  codigo_interno               TEXT,
  descricao                    TEXT NOT NULL,
  descricao_curta              TEXT,
  categoria_id                 INTEGER,
  fornecedor_id                INTEGER,
  unidade_compra               TEXT NOT NULL DEFAULT 'UN',
  unidade_venda                TEXT NOT NULL DEFAULT 'UN',
  fracionado                   INTEGER NOT NULL DEFAULT 0,
  fator_conversao              INTEGER NOT NULL DEFAULT 1,
  preco_custo_cent             INTEGER NOT NULL DEFAULT 0,
  preco_venda_cent             INTEGER NOT NULL DEFAULT 0,
  preco_minimo_cent            INTEGER NOT NULL DEFAULT 0,
  margem_lucro_bp              INTEGER NOT NULL DEFAULT 0,
  promo_inicio                 TEXT,
  promo_fim                    TEXT,
  promo_preco_cent             INTEGER,
  ncm                          TEXT,
  controla_estoque             INTEGER NOT NULL DEFAULT 1,
  estoque_minimo_milesimo      INTEGER NOT NULL DEFAULT 0,
  peso_liquido_milesimo        INTEGER NOT NULL DEFAULT 0,
  balanca_plu                  INTEGER,
  balanca_validade_dias        INTEGER,
  ativo                        INTEGER NOT NULL DEFAULT 1,
  cadastro_incompleto          INTEGER NOT NULL DEFAULT 0,
  codigo_barras_caixa          TEXT,
  vasilhame_produto_id         INTEGER,
  vasilhame_quantidade         INTEGER NOT NULL DEFAULT 0,
  eh_vasilhame                 INTEGER NOT NULL DEFAULT 0,
  anvisa_codigo                TEXT,
  anvisa_motivo_isencao        TEXT,
  preco_maximo_consumidor_cent INTEGER,
  criado_em                    TEXT DEFAULT (datetime('now','localtime')),
  atualizado_em                TEXT DEFAULT (datetime('now','localtime'))
);
CREATE INDEX IF NOT EXISTS idx_produtos_balanca_plu ON produtos (balanca_plu);
CREATE INDEX IF NOT EXISTS idx_produtos_codigo_interno ON produtos (codigo_interno);
CREATE INDEX IF NOT EXISTS idx_produtos_codigo_barras_caixa ON produtos (codigo_barras_caixa);

-- Word search on the catalogue (ProdutoRepositorio: produtos_fts MATCH, rowid = produtos.id).
CREATE VIRTUAL TABLE IF NOT EXISTS produtos_fts USING fts5(
  descricao, codigo_interno,
  tokenize = 'unicode61 remove_diacritics 2'
);

CREATE TRIGGER IF NOT EXISTS produtos_fts_ai AFTER INSERT ON produtos
BEGIN
  INSERT INTO produtos_fts (rowid, descricao, codigo_interno)
  VALUES (new.id, new.descricao, new.codigo_interno);
END;

CREATE TRIGGER IF NOT EXISTS produtos_fts_au AFTER UPDATE OF id, descricao, codigo_interno ON produtos
BEGIN
  DELETE FROM produtos_fts WHERE rowid = old.id;
  INSERT INTO produtos_fts (rowid, descricao, codigo_interno)
  VALUES (new.id, new.descricao, new.codigo_interno);
END;

CREATE TRIGGER IF NOT EXISTS produtos_fts_ad AFTER DELETE ON produtos
BEGIN
  DELETE FROM produtos_fts WHERE rowid = old.id;
END;

-- Barcodes. One code belongs to one product (lookups use .optional()).
-- fator_conversao: units per scanned code (pack); no writer in the code, 1 = single unit.
CREATE TABLE IF NOT EXISTS produto_codigos (
  id              INTEGER PRIMARY KEY AUTOINCREMENT,
  produto_id      INTEGER NOT NULL REFERENCES produtos (id) ON DELETE CASCADE,
  codigo          TEXT NOT NULL UNIQUE,
  principal       INTEGER NOT NULL DEFAULT 0,
  sequencia       INTEGER NOT NULL DEFAULT 1,
  fator_conversao INTEGER NOT NULL DEFAULT 1,
  atualizado_em   TEXT DEFAULT (datetime('now','localtime'))
);
CREATE INDEX IF NOT EXISTS idx_produto_codigos_produto ON produto_codigos (produto_id);

-- Tax data, one row per product (ON CONFLICT(produto_id); INSERT OR IGNORE (produto_id)).
CREATE TABLE IF NOT EXISTS produto_tributacao (
  produto_id               INTEGER PRIMARY KEY REFERENCES produtos (id) ON DELETE CASCADE,
  origem                   TEXT NOT NULL DEFAULT '0',
  csosn                    TEXT,
  cest                     TEXT,
  icms_aliquota_bp         INTEGER NOT NULL DEFAULT 0,
  icms_aliquota_cred_bp    INTEGER,
  st_bc_retido_cent        INTEGER,
  st_valor_retido_cent     INTEGER,
  pis_cst_saida            TEXT,
  pis_aliquota_saida_bp    INTEGER,
  cofins_cst_saida         TEXT,
  cofins_aliquota_saida_bp INTEGER,
  ibscbs_cst               TEXT,
  ibscbs_cclasstrib        TEXT,
  atualizado_em            TEXT DEFAULT (datetime('now','localtime'))
);

-- Loss reasons. categoria: vencimento, quebra, furto, consumo, outro
-- (validade/BaixaPorVencimento looks up categoria = 'vencimento').
CREATE TABLE IF NOT EXISTS motivos_perda (
  id        INTEGER PRIMARY KEY,
  descricao TEXT NOT NULL,
  categoria TEXT NOT NULL DEFAULT 'outro',
  ativo     INTEGER NOT NULL DEFAULT 1
);

-- Stock ledger. Ids are given by the code (Origem.proximoIdLocalSql); AUTOINCREMENT for the
-- id ranges. tipo: venda, entrada_nf, entrada_manual, saldo_inicial, perda, ajuste,
-- inventario, devolucao. sentido: E | S. quantidade_milesimo is always >= 0.
-- documento_tipo/documento_id point at different tables, so no FK on them; usuario_id and
-- motivo_perda_id come from the request body unchecked (EstoqueController), so no FK either.
CREATE TABLE IF NOT EXISTS estoque_movimentos (
  id                       INTEGER PRIMARY KEY AUTOINCREMENT,
  produto_id               INTEGER NOT NULL REFERENCES produtos (id),
  tipo                     TEXT NOT NULL,
  sentido                  TEXT NOT NULL,
  quantidade_milesimo      INTEGER NOT NULL,
  saldo_anterior_milesimo  INTEGER,
  saldo_posterior_milesimo INTEGER,
  custo_unitario_cent      INTEGER NOT NULL DEFAULT 0,
  custo_total_cent         INTEGER NOT NULL DEFAULT 0,
  documento_tipo           TEXT,
  documento_id             INTEGER,
  documento_item           INTEGER,
  motivo_perda_id          INTEGER,
  observacao               TEXT,
  usuario_id               INTEGER,
  data_movimento           TEXT NOT NULL DEFAULT (datetime('now','localtime')),
  criado_em                TEXT DEFAULT (datetime('now','localtime'))
);
CREATE INDEX IF NOT EXISTS idx_estoque_movimentos_produto_data
  ON estoque_movimentos (produto_id, data_movimento);
CREATE INDEX IF NOT EXISTS idx_estoque_movimentos_documento
  ON estoque_movimentos (documento_tipo, documento_id);
CREATE INDEX IF NOT EXISTS idx_estoque_movimentos_tipo_data
  ON estoque_movimentos (tipo, data_movimento);

-- Current balance per product. confianca: contado, derivado, desconhecido.
-- ancorado_por: free text naming what anchored the balance.
CREATE TABLE IF NOT EXISTS estoque_saldo (
  produto_id          INTEGER PRIMARY KEY REFERENCES produtos (id),
  quantidade_milesimo INTEGER NOT NULL DEFAULT 0,
  confianca           TEXT NOT NULL DEFAULT 'desconhecido',
  ancorado_em         TEXT,
  ancorado_por        TEXT,
  contado_em          TEXT,
  atualizado_em       TEXT DEFAULT (datetime('now','localtime'))
);

-- Daily counting queue, rebuilt whole by ConfiancaDoSaldo.montaFilaDeContagem.
-- motivo: saldo_negativo, divergencia_apurada, cobertura_impossivel, nunca_conferido,
-- sem_conferir_ha_muito, giro_alto.
CREATE TABLE IF NOT EXISTS contagem_pendencias (
  id           INTEGER PRIMARY KEY,
  produto_id   INTEGER NOT NULL REFERENCES produtos (id),
  motivo       TEXT NOT NULL,
  prioridade   INTEGER NOT NULL DEFAULT 0,
  criado_em    TEXT DEFAULT (datetime('now','localtime')),
  resolvido_em TEXT
);
CREATE INDEX IF NOT EXISTS idx_contagem_pendencias_produto ON contagem_pendencias (produto_id);

-- usuario_id columns here carry no FK: the ids may come from the request body.
-- Stock onboarding / counting sessions (estoque/ImplantacaoDeEstoque).
-- status: aberto, contando, fechado. finalidade: 'implantacao'.
CREATE TABLE IF NOT EXISTS inventarios (
  id             INTEGER PRIMARY KEY AUTOINCREMENT,
  descricao      TEXT,
  tipo           TEXT NOT NULL DEFAULT 'geral',
  status         TEXT NOT NULL DEFAULT 'aberto',
  finalidade     TEXT,
  usuario_id     INTEGER,
  iniciado_em    TEXT NOT NULL DEFAULT (datetime('now','localtime')),
  finalizado_em  TEXT,
  finalizado_por INTEGER,
  resumo         TEXT
);

CREATE TABLE IF NOT EXISTS inventario_itens (
  id                     INTEGER PRIMARY KEY AUTOINCREMENT,
  inventario_id          INTEGER NOT NULL REFERENCES inventarios (id),
  produto_id             INTEGER NOT NULL REFERENCES produtos (id),
  saldo_sistema_milesimo INTEGER,
  saldo_contado_milesimo INTEGER,
  diferenca_milesimo     INTEGER,
  saldo_apurado_milesimo INTEGER,
  contado_em             TEXT,
  usuario_id             INTEGER,
  lancado_em             TEXT,
  UNIQUE (inventario_id, produto_id)
);

-- Cost history. origem: manual, entrada_nf.
CREATE TABLE IF NOT EXISTS produto_custo_historico (
  id         INTEGER PRIMARY KEY,
  produto_id INTEGER NOT NULL REFERENCES produtos (id),
  data       TEXT NOT NULL,
  custo_cent INTEGER NOT NULL,
  origem     TEXT NOT NULL,
  criado_em  TEXT DEFAULT (datetime('now','localtime'))
);
CREATE INDEX IF NOT EXISTS idx_produto_custo_historico_produto
  ON produto_custo_historico (produto_id, data);

-- Unit cost with 5 decimals (custo_mcent = cents x 1000), valid while
-- custo_cent still equals produtos.preco_custo_cent.
CREATE TABLE IF NOT EXISTS produto_custo_fino (
  produto_id    INTEGER PRIMARY KEY REFERENCES produtos (id) ON DELETE CASCADE,
  custo_mcent   INTEGER NOT NULL,
  custo_cent    INTEGER NOT NULL,
  atualizado_em TEXT DEFAULT (datetime('now','localtime'))
);

-- Supplier NF-e received. status: importada, conferida. manifestacao: ciencia, confirmacao.
CREATE TABLE IF NOT EXISTS entradas_nf (
  id                  INTEGER PRIMARY KEY AUTOINCREMENT,
  fornecedor_id       INTEGER REFERENCES fornecedores (id),
  chave_acesso        TEXT UNIQUE,
  modelo              INTEGER,
  serie               INTEGER,
  numero              INTEGER,
  data_emissao        TEXT,
  valor_produtos_cent INTEGER NOT NULL DEFAULT 0,
  valor_desconto_cent INTEGER NOT NULL DEFAULT 0,
  valor_frete_cent    INTEGER NOT NULL DEFAULT 0,
  valor_total_cent    INTEGER NOT NULL DEFAULT 0,
  status              TEXT NOT NULL DEFAULT 'importada',
  xml                 TEXT,
  data_entrada        TEXT,
  usuario_id          INTEGER,
  manifestacao        TEXT,
  criado_em           TEXT DEFAULT (datetime('now','localtime'))
);

-- Lines of a supplier NF-e. fator_conversao may be fractional (NUMERIC).
CREATE TABLE IF NOT EXISTS entrada_nf_itens (
  id                    INTEGER PRIMARY KEY AUTOINCREMENT,
  entrada_id            INTEGER NOT NULL REFERENCES entradas_nf (id),
  sequencia             INTEGER NOT NULL,
  produto_id            INTEGER REFERENCES produtos (id),
  codigo_fornecedor     TEXT,
  codigo_barras         TEXT,
  descricao_xml         TEXT,
  ncm                   TEXT,
  cest                  TEXT,
  cfop                  TEXT,
  unidade               TEXT,
  quantidade_milesimo   INTEGER NOT NULL DEFAULT 0,
  valor_unitario_cent   INTEGER NOT NULL DEFAULT 0,
  valor_desconto_cent   INTEGER NOT NULL DEFAULT 0,
  valor_total_cent      INTEGER NOT NULL DEFAULT 0,
  cst_csosn             TEXT,
  vinculado             INTEGER NOT NULL DEFAULT 0,
  fator_conversao       NUMERIC NOT NULL DEFAULT 1,
  custo_total_cent      INTEGER,
  preco_venda_novo_cent INTEGER,
  validade              TEXT,
  lote                  TEXT,
  UNIQUE (entrada_id, sequencia)
);

-- Remembered link: supplier's own code -> product (EntradaServico, ON CONFLICT).
CREATE TABLE IF NOT EXISTS produto_codigo_fornecedor (
  fornecedor_id     INTEGER NOT NULL REFERENCES fornecedores (id),
  codigo_fornecedor TEXT NOT NULL,
  produto_id        INTEGER NOT NULL REFERENCES produtos (id) ON DELETE CASCADE,
  fator_conversao   NUMERIC NOT NULL DEFAULT 1,
  atualizado_em     TEXT DEFAULT (datetime('now','localtime')),
  PRIMARY KEY (fornecedor_id, codigo_fornecedor)
);
