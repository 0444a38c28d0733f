-- 001: how far each stock balance can be trusted, and the daily counting queue.
-- estoque_saldo is a base table (schema.sql); these ALTERs only
-- matter on a database created before this feature and are skipped when the column exists.
ALTER TABLE estoque_saldo ADD COLUMN confianca TEXT NOT NULL DEFAULT 'desconhecido';
ALTER TABLE estoque_saldo ADD COLUMN ancorado_em TEXT;
ALTER TABLE estoque_saldo ADD COLUMN ancorado_por TEXT;

-- contagem_pendencias (the queue) is a base table in schema.sql.
