-- 030: goods on consignment. status: aberta, acertada.
CREATE TABLE IF NOT EXISTS consignacoes (
  id            INTEGER PRIMARY KEY,
  fornecedor_id INTEGER NOT NULL,
  documento     TEXT,
  observacao    TEXT,
  usuario_id    INTEGER,
  entregue_em   TEXT NOT NULL DEFAULT (datetime('now','localtime')),
  acertado_em   TEXT,
  status        TEXT NOT NULL DEFAULT 'aberta',
  conta_id      INTEGER
);

CREATE TABLE IF NOT EXISTS consignacao_itens (
  id                  INTEGER PRIMARY KEY,
  consignacao_id      INTEGER NOT NULL REFERENCES consignacoes (id),
  produto_id          INTEGER NOT NULL,
  entregue_milesimo   INTEGER NOT NULL,
  devolvido_milesimo  INTEGER NOT NULL DEFAULT 0,
  custo_unitario_cent INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS idx_consignacao_itens_consignacao ON consignacao_itens (consignacao_id, produto_id);
