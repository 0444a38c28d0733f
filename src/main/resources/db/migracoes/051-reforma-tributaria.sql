-- 051: tax reform (IBS/CBS): classification per product and the rates used to compute the
-- group. Already in schema.sql on new files.
ALTER TABLE produto_tributacao ADD COLUMN ibscbs_cst TEXT;
ALTER TABLE produto_tributacao ADD COLUMN ibscbs_cclasstrib TEXT;

INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.ibscbs_modo', 'automatico', 'texto', 'fiscal', 'Grupo IBS/CBS na nota: desligado, automatico ou ligado');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.ibscbs_exigido_em', '', 'texto', 'fiscal', 'Quando a SEFAZ passou a exigir o grupo IBS/CBS (preenchido sozinho)');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.ibscbs_aliquota_ibs_uf', '0.10', 'texto', 'fiscal', 'Alíquota do IBS estadual, em %');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.ibscbs_aliquota_ibs_mun', '0.00', 'texto', 'fiscal', 'Alíquota do IBS municipal, em %');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.ibscbs_aliquota_cbs', '0.90', 'texto', 'fiscal', 'Alíquota da CBS, em %');
