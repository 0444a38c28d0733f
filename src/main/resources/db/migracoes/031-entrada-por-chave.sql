-- 031: ask SEFAZ (Distribuição DF-e) for a supplier NF-e by its access key, and the
-- recipient's manifestation (ciencia -> confirmacao).
ALTER TABLE entradas_nf ADD COLUMN manifestacao TEXT;

-- situacao: aguardando, importada, falhou (read through an enum: no other value).
-- entrada_id: ON DELETE SET NULL so RecomecoDoZero can clear entradas_nf.
CREATE TABLE IF NOT EXISTS entradas_por_chave (
  chave                TEXT PRIMARY KEY,
  situacao             TEXT NOT NULL DEFAULT 'aguardando',
  mensagem             TEXT,
  entrada_id           INTEGER REFERENCES entradas_nf (id) ON DELETE SET NULL,
  tentativas           INTEGER NOT NULL DEFAULT 0,
  ultima_tentativa_em  TEXT,
  proxima_tentativa_em TEXT,
  usuario_id           INTEGER,
  manifestacao         TEXT,
  ciencia_em           TEXT,
  criado_em            TEXT NOT NULL DEFAULT (datetime('now','localtime'))
);
CREATE INDEX IF NOT EXISTS idx_entradas_por_chave_situacao ON entradas_por_chave (situacao);

-- One row per DF-e query, for the hourly cap.
CREATE TABLE IF NOT EXISTS distribuicao_consultas (
  id     INTEGER PRIMARY KEY,
  chave  TEXT,
  quando TEXT NOT NULL DEFAULT (datetime('now','localtime'))
);
CREATE INDEX IF NOT EXISTS idx_distribuicao_consultas_quando ON distribuicao_consultas (quando);
