-- 036: saved weights per product (PesosSalvos: up to 9, INSERT OR IGNORE relies on the pair).
CREATE TABLE IF NOT EXISTS produto_pesos_salvos (
  id                  INTEGER PRIMARY KEY AUTOINCREMENT,
  produto_id          INTEGER NOT NULL REFERENCES produtos (id) ON DELETE CASCADE,
  quantidade_milesimo INTEGER NOT NULL,
  criado_em           TEXT DEFAULT (datetime('now','localtime')),
  UNIQUE (produto_id, quantidade_milesimo)
);
