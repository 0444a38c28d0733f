-- 020: fiscal emergency episodes (mass rejection). encerrado_em NULL = open.
CREATE TABLE IF NOT EXISTS fiscal_episodios (
  id            INTEGER PRIMARY KEY AUTOINCREMENT,
  iniciado_em   TEXT NOT NULL,
  encerrado_em  TEXT,
  causa_cstat   TEXT,
  causa_motivo  TEXT,
  encerrado_por TEXT
);
