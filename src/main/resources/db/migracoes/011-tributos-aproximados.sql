-- 011: approximate taxes (IBPT "De Olho no Imposto"), one row per NCM, written whole by
-- ImportadorIbpt. Rates in basis points; vigente_ate is an ISO date.
CREATE TABLE IF NOT EXISTS ncm_tributos (
  codigo            TEXT PRIMARY KEY,
  aliq_nacional_bp  INTEGER NOT NULL DEFAULT 0,
  aliq_importado_bp INTEGER NOT NULL DEFAULT 0,
  aliq_estadual_bp  INTEGER NOT NULL DEFAULT 0,
  aliq_municipal_bp INTEGER NOT NULL DEFAULT 0,
  versao            TEXT,
  vigente_ate       TEXT
);

INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.imposto_no_cupom', 'true', 'booleano', 'fiscal', 'Mostrar o valor aproximado dos tributos no cupom (true/false)');
