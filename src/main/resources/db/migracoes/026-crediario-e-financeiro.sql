-- 026: accounts receivable/payable (fiado) and their payments.
-- Credit columns of clientes (limite_credito_cent, credito_livre, bloqueado) are in schema.sql.
-- tipo: receber, pagar. origem: manual, venda, consignacao. vencimento: ISO date.
-- Ids come from Origem.proximoIdLocal; AUTOINCREMENT for the cloud id range.
CREATE TABLE IF NOT EXISTS contas (
  id             INTEGER PRIMARY KEY AUTOINCREMENT,
  tipo           TEXT NOT NULL,
  cliente_id     INTEGER,
  fornecedor_id  INTEGER,
  origem         TEXT NOT NULL DEFAULT 'manual',
  venda_id       INTEGER,
  entrada_id     INTEGER,
  descricao      TEXT,
  documento      TEXT,
  parcela        INTEGER NOT NULL DEFAULT 1,
  parcelas_total INTEGER NOT NULL DEFAULT 1,
  valor_cent     INTEGER NOT NULL,
  pago_cent      INTEGER NOT NULL DEFAULT 0,
  vencimento     TEXT,
  quitada_em     TEXT,
  cancelada_em   TEXT,
  observacao     TEXT,
  usuario_id     INTEGER,
  criado_em      TEXT DEFAULT (datetime('now','localtime')),
  atualizado_em  TEXT
);
CREATE INDEX IF NOT EXISTS idx_contas_venda ON contas (venda_id);
CREATE INDEX IF NOT EXISTS idx_contas_cliente ON contas (cliente_id);

CREATE TABLE IF NOT EXISTS conta_baixas (
  id                 INTEGER PRIMARY KEY AUTOINCREMENT,
  conta_id           INTEGER NOT NULL,
  valor_cent         INTEGER NOT NULL,
  juros_cent         INTEGER NOT NULL DEFAULT 0,
  desconto_cent      INTEGER NOT NULL DEFAULT 0,
  forma_pagamento_id INTEGER,
  sessao_id          INTEGER,
  usuario_id         INTEGER,
  observacao         TEXT,
  criado_em          TEXT NOT NULL DEFAULT (datetime('now','localtime')),
  estornada_em       TEXT,
  atualizado_em      TEXT
);
CREATE INDEX IF NOT EXISTS idx_conta_baixas_conta ON conta_baixas (conta_id);
CREATE INDEX IF NOT EXISTS idx_conta_baixas_sessao ON conta_baixas (sessao_id);
