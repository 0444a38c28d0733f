-- 010 Impressora escolhida, sem adivinhar (impressora/Impressoras, comum/Bobina), e os
-- ajustes da balanca (balanca/ExportacaoMgv, LeitorEtiqueta). Valor vazio vale o padrao do programa.

INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao) VALUES
  ('impressora.nome', '', 'texto', 'impressora',
   'Fila de impressao do cupom; vazio = impressora padrao do sistema'),
  ('impressora.colunas', '48', 'inteiro', 'impressora',
   'Colunas da bobina (48 para 80 mm, 32 para 58 mm)'),
  ('balanca.pasta_mgv', '', 'texto', 'balanca',
   'Pasta onde o arquivo ITENSMGV.TXT da balanca e gravado; vazio = padrao do sistema (no Windows, C:\Balança)'),
  ('balanca.departamento_mgv', '1', 'inteiro', 'balanca',
   'Departamento dos itens no arquivo da balanca'),
  ('balanca.modo_etiqueta', 'preco', 'texto', 'balanca',
   'O que a etiqueta da balanca traz: preco ou peso'),
  ('balanca.digitos_codigo', '5', 'inteiro', 'balanca',
   'Digitos do codigo do produto na etiqueta da balanca (5 ou 6)');
