-- 009: numbering lock. A number of a series is used once per ambiente/modelo, and voided
-- ranges are recorded (written by InutilizadorNumeracao; cstat '102' = homologated).
CREATE UNIQUE INDEX IF NOT EXISTS ux_nfce_numero ON nfce (ambiente, modelo, serie, numero);

CREATE TABLE IF NOT EXISTS nfce_inutilizacoes (
  id             INTEGER PRIMARY KEY AUTOINCREMENT,
  serie          INTEGER NOT NULL,
  numero_inicial INTEGER NOT NULL,
  numero_final   INTEGER NOT NULL,
  justificativa  TEXT,
  cstat          TEXT,
  motivo         TEXT,
  protocolo      TEXT,
  xml            TEXT,
  data_evento    TEXT DEFAULT (datetime('now','localtime')),
  ambiente       INTEGER
);
CREATE INDEX IF NOT EXISTS idx_nfce_inutilizacoes_serie ON nfce_inutilizacoes (serie, cstat);

INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.numeracao_conferida', 'false', 'booleano', 'fiscal', 'O último número emitido da NFC-e em produção foi confirmado');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.numeracao_conferida_para', '', 'texto', 'fiscal', 'Ambiente/série da numeração confirmada (ex.: 1/1)');
