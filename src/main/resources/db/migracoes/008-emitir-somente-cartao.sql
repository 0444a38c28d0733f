-- 008: emit the NFC-e only for sales paid by card (formas_pagamento.tipo cartao_credito /
-- cartao_debito; the table belongs to the sale scope).
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.emitir_somente_cartao', 'false', 'booleano', 'fiscal', 'Emitir NFC-e só nas vendas com cartão (true/false)');
