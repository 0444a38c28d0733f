-- 003: goods received without an invoice (POST /api/estoque/entradas-manuais):
-- estoque_movimentos.tipo 'entrada_manual' and produto_custo_historico.origem 'manual'
-- are free-text values of base tables, so no structure changes here.

-- Margin used to suggest the sale price when an entry is conferred (EntradaServico).
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('estoque.margem_padrao_bp', '3000', 'inteiro', 'estoque',
        'Margem padrão sobre o custo, em centésimos de por cento (3000 = 30%)');
