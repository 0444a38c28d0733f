-- 002: the NCM table (filled from db/ncm.txt by Migracoes.carregaNcm on every start) and its
-- word index. ncm is a rowid table: ncm_fts joins on n.rowid = f.rowid.
-- carregaNcm runs DELETE FROM ncm + INSERT OR REPLACE, so the triggers keep ncm_fts in step.
CREATE TABLE IF NOT EXISTS ncm (
  codigo    TEXT NOT NULL UNIQUE,
  descricao TEXT NOT NULL
);

CREATE VIRTUAL TABLE IF NOT EXISTS ncm_fts USING fts5(
  descricao,
  tokenize = 'unicode61 remove_diacritics 2'
);

-- The DELETE first: a REPLACE over a duplicate code deletes without firing ncm_fts_ad
-- (recursive_triggers is off) and the new row may get the same rowid back.
CREATE TRIGGER IF NOT EXISTS ncm_fts_ai AFTER INSERT ON ncm
BEGIN
  DELETE FROM ncm_fts WHERE rowid = new.rowid;
  INSERT INTO ncm_fts (rowid, descricao) VALUES (new.rowid, new.descricao);
END;

CREATE TRIGGER IF NOT EXISTS ncm_fts_au AFTER UPDATE ON ncm
BEGIN
  DELETE FROM ncm_fts WHERE rowid = old.rowid;
  INSERT INTO ncm_fts (rowid, descricao) VALUES (new.rowid, new.descricao);
END;

CREATE TRIGGER IF NOT EXISTS ncm_fts_ad AFTER DELETE ON ncm
BEGIN
  DELETE FROM ncm_fts WHERE rowid = old.rowid;
END;

-- 'cobertura_impossivel' is a new contagem_pendencias.motivo value (free text, nothing to add).
