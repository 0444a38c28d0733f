-- 039: print the receipt only if the customer wants it.
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('impressao.ao_fechar', 'sempre', 'texto', 'impressora',
        'Imprimir o cupom ao fechar a venda: sempre ou perguntar');
