-- 029: medicines: ANVISA code (or the reason for exemption) and the maximum consumer price,
-- read by the NFC-e/NF-e builder (RepositorioDadosFiscais). Already in schema.sql on new files.
ALTER TABLE produtos ADD COLUMN anvisa_codigo TEXT;
ALTER TABLE produtos ADD COLUMN anvisa_motivo_isencao TEXT;
ALTER TABLE produtos ADD COLUMN preco_maximo_consumidor_cent INTEGER;
