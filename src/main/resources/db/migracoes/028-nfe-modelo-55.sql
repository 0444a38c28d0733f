-- 028: NF-e model 55 issued from the web (draft, items, transmit, cancel).
-- status: rascunho, pendente, autorizada, denegada, rejeitada, cancelada.
-- A draft's numero is negative until a number is reserved. cliente_id comes from the request
-- body unchecked, so it carries no FK.
CREATE TABLE IF NOT EXISTS nfe (
  id                         INTEGER PRIMARY KEY AUTOINCREMENT,
  cliente_id                 INTEGER NOT NULL,
  modelo                     INTEGER NOT NULL DEFAULT 55,
  serie                      INTEGER NOT NULL,
  numero                     INTEGER NOT NULL,
  natureza_operacao          TEXT,
  cfop                       TEXT,
  ambiente                   INTEGER NOT NULL,
  status                     TEXT NOT NULL DEFAULT 'rascunho',
  data_emissao               TEXT,
  usuario_id                 INTEGER,
  valor_produtos_cent        INTEGER NOT NULL DEFAULT 0,
  valor_desconto_cent        INTEGER NOT NULL DEFAULT 0,
  valor_total_cent           INTEGER NOT NULL DEFAULT 0,
  informacoes_adicionais     TEXT,
  pagamento                  TEXT,
  consumidor_final           INTEGER,
  chave_acesso               TEXT,
  cstat                      TEXT,
  motivo                     TEXT,
  protocolo                  TEXT,
  data_autorizacao           TEXT,
  xml_assinado               TEXT,
  xml_protocolo              TEXT,
  cancelada_em               TEXT,
  protocolo_cancelamento     TEXT,
  justificativa_cancelamento TEXT,
  xml_evento                 TEXT,
  criado_em                  TEXT DEFAULT (datetime('now','localtime'))
);

CREATE TABLE IF NOT EXISTS nfe_itens (
  nfe_id              INTEGER NOT NULL REFERENCES nfe (id) ON DELETE CASCADE,
  sequencia           INTEGER NOT NULL,
  produto_id          INTEGER REFERENCES produtos (id),
  descricao           TEXT NOT NULL,
  unidade             TEXT,
  quantidade_milesimo INTEGER NOT NULL,
  preco_unitario_cent INTEGER NOT NULL DEFAULT 0,
  desconto_cent       INTEGER NOT NULL DEFAULT 0,
  total_cent          INTEGER NOT NULL DEFAULT 0,
  PRIMARY KEY (nfe_id, sequencia)
);

-- Next number per (modelo, serie): ON CONFLICT(modelo, serie) relies on the key.
CREATE TABLE IF NOT EXISTS nfe_numeracao (
  modelo         INTEGER NOT NULL,
  serie          INTEGER NOT NULL,
  proximo_numero INTEGER NOT NULL,
  atualizado_em  TEXT DEFAULT (datetime('now','localtime')),
  PRIMARY KEY (modelo, serie)
);

-- Recipient address used by the NF-e (clientes belongs to the sale scope).
ALTER TABLE clientes ADD COLUMN inscricao_estadual TEXT;
ALTER TABLE clientes ADD COLUMN indicador_ie TEXT NOT NULL DEFAULT '9';
ALTER TABLE clientes ADD COLUMN logradouro TEXT;
ALTER TABLE clientes ADD COLUMN numero TEXT;
ALTER TABLE clientes ADD COLUMN bairro TEXT;
ALTER TABLE clientes ADD COLUMN codigo_municipio TEXT;
ALTER TABLE clientes ADD COLUMN municipio TEXT;
ALTER TABLE clientes ADD COLUMN uf TEXT;
ALTER TABLE clientes ADD COLUMN cep TEXT;
ALTER TABLE clientes ADD COLUMN telefone TEXT;

-- fiscal.nfe_cfop: EmissorNfe55 stores 5405 when the key is missing while the XML uses
-- ConfiguracaoFiscal's 5102; the row below makes both read the same value.
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.nfe_serie', '1', 'inteiro', 'fiscal', 'Série da NF-e (modelo 55)');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.nfe_natureza_operacao', 'VENDA', 'texto', 'fiscal', 'Natureza da operação da NF-e (modelo 55)');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.nfe_cfop', '5102', 'texto', 'fiscal', 'CFOP da NF-e (modelo 55)');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.nfe_prazo_cancelamento_horas', '24', 'inteiro', 'fiscal', 'Prazo para cancelar uma NF-e, em horas');
