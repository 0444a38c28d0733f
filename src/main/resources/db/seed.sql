-- Linhas que o programa espera achar num banco novo.

-- Scope A seed rows (tables of schema.sql only). No user row: the first-owner setup
-- (Usuarios.definirPrimeiroDono) creates row 1 itself.

-- Payment forms. Id 1 is cash (VendaServico.PagamentoPedido.dinheiro). codigo_fiscal = NFC-e tPag.
INSERT OR IGNORE INTO formas_pagamento (id, nome, tipo, codigo_fiscal) VALUES (1, 'Dinheiro', 'dinheiro', '01');
INSERT OR IGNORE INTO formas_pagamento (id, nome, tipo, codigo_fiscal) VALUES (2, 'Cartão de crédito', 'cartao_credito', '03');
INSERT OR IGNORE INTO formas_pagamento (id, nome, tipo, codigo_fiscal) VALUES (3, 'Cartão de débito', 'cartao_debito', '04');
INSERT OR IGNORE INTO formas_pagamento (id, nome, tipo, codigo_fiscal) VALUES (4, 'PIX', 'pix', '17');
INSERT OR IGNORE INTO formas_pagamento (id, nome, tipo, codigo_fiscal) VALUES (5, 'Vale-alimentação', 'vale', '10');
INSERT OR IGNORE INTO formas_pagamento (id, nome, tipo, codigo_fiscal) VALUES (6, 'A prazo (fiado)', 'prazo', '05');
INSERT OR IGNORE INTO formas_pagamento (id, nome, tipo, codigo_fiscal) VALUES (7, 'Outros', 'outro', '99');

-- The till (caixas has no writer in the code).
INSERT OR IGNORE INTO caixas (id, nome, ativo) VALUES (1, 'Caixa 1', 1);

-- Setting read by the sale (VendaServico) that no migration name fits; default = the code's own.
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('estoque.permite_negativo', 'true', 'booleano', 'estoque',
        'Vender mesmo sem saldo em estoque (true/false)');

-- Scope B seed rows (tables of schema.sql only).

-- Loss reasons. validade/BaixaPorVencimento needs an active row with categoria 'vencimento'.
INSERT OR IGNORE INTO motivos_perda (id, descricao, categoria, ativo) VALUES (1, 'Vencido', 'vencimento', 1);
INSERT OR IGNORE INTO motivos_perda (id, descricao, categoria, ativo) VALUES (2, 'Quebra / avaria', 'quebra', 1);
INSERT OR IGNORE INTO motivos_perda (id, descricao, categoria, ativo) VALUES (3, 'Furto', 'furto', 1);
INSERT OR IGNORE INTO motivos_perda (id, descricao, categoria, ativo) VALUES (4, 'Consumo interno', 'consumo', 1);
INSERT OR IGNORE INTO motivos_perda (id, descricao, categoria, ativo) VALUES (5, 'Outro', 'outro', 1);
