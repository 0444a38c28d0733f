-- 004 Pacote do contador (relatorio/PacoteDoContador, RotinaDoContador): o que entra no
-- pacote mensal, e a pasta onde relatorio/GuardaDosXml guarda os XML fiscais do mes.
-- Os cursores (contador.ultima_competencia, fiscal.xml_guardado_ate, ...) as rotinas gravam sozinhas.

-- Colunas que o pacote e os relatorios leem em tabelas de outras partes; o ALTER e pulado
-- quando a coluna ja existe.
ALTER TABLE entradas_nf ADD COLUMN xml TEXT;
ALTER TABLE venda_itens ADD COLUMN custo_cent INTEGER;

INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao) VALUES
  ('contador.email', '', 'texto', 'contador',
   'E-mail do contador (aparece no resumo do pacote mensal)'),
  ('contador.inclui_xml_compra', 'true', 'booleano', 'contador',
   'Pacote do contador leva os XML das notas de compra'),
  ('contador.inclui_xml_venda', 'true', 'booleano', 'contador',
   'Pacote do contador leva os XML de venda, eventos e inutilizacoes'),
  ('contador.inclui_planilha', 'true', 'booleano', 'contador',
   'Pacote do contador leva a planilha vendas-do-mes.csv'),
  ('contador.inclui_canceladas', 'true', 'booleano', 'contador',
   'Pacote do contador leva a planilha canceladas.csv'),
  ('fiscal.pasta_xml', '', 'texto', 'fiscal',
   'Pasta onde os XML fiscais de cada mes sao guardados; vazio = pasta xml ao lado do banco');
