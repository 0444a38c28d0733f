-- 027: lots with expiry date, and returnable bottles (cascos).
-- origem: entrada, manual, contagem, planilha, inventario.
-- encerrado_motivo: vendido, vencido, ausente, corrigido.
CREATE TABLE IF NOT EXISTS produto_lotes (
  id                  INTEGER PRIMARY KEY AUTOINCREMENT,
  produto_id          INTEGER NOT NULL,
  lote                TEXT,
  validade            TEXT NOT NULL,
  quantidade_milesimo INTEGER NOT NULL DEFAULT 0,
  entrada_id          INTEGER,
  origem              TEXT NOT NULL DEFAULT 'manual',
  usuario_id          INTEGER,
  encerrado_em        TEXT,
  encerrado_motivo    TEXT,
  perda_movimento_id  INTEGER,
  criado_em           TEXT NOT NULL DEFAULT (datetime('now','localtime')),
  atualizado_em       TEXT
);
CREATE INDEX IF NOT EXISTS idx_produto_lotes_produto ON produto_lotes (produto_id, encerrado_em);

-- sentido: saiu, voltou. quantidade_milesimo holds whole units (every writer does so).
CREATE TABLE IF NOT EXISTS vasilhame_movimentos (
  id                  INTEGER PRIMARY KEY,
  cliente_id          INTEGER NOT NULL,
  produto_id          INTEGER NOT NULL,
  sentido             TEXT NOT NULL,
  quantidade_milesimo INTEGER NOT NULL,
  venda_id            INTEGER,
  devolucao_id        INTEGER,
  usuario_id          INTEGER,
  observacao          TEXT,
  criado_em           TEXT NOT NULL DEFAULT (datetime('now','localtime'))
);
CREATE INDEX IF NOT EXISTS idx_vasilhame_movimentos_cliente ON vasilhame_movimentos (cliente_id);
CREATE INDEX IF NOT EXISTS idx_vasilhame_movimentos_venda ON vasilhame_movimentos (venda_id);

-- Columns of produtos (scope B) this feature reads: the casco product and how many per unit.
ALTER TABLE produtos ADD COLUMN vasilhame_produto_id INTEGER;
ALTER TABLE produtos ADD COLUMN vasilhame_quantidade INTEGER;
