-- 035: stock onboarding (ImplantacaoDeEstoque) on inventarios / inventario_itens, and the
-- count date that anchors a balance. Base tables already have these columns on new files.
ALTER TABLE inventarios ADD COLUMN finalidade TEXT;
ALTER TABLE inventarios ADD COLUMN finalizado_por INTEGER;
ALTER TABLE inventarios ADD COLUMN resumo TEXT;
ALTER TABLE inventario_itens ADD COLUMN lancado_em TEXT;
ALTER TABLE inventario_itens ADD COLUMN saldo_apurado_milesimo INTEGER;
ALTER TABLE estoque_saldo ADD COLUMN contado_em TEXT;

-- ON CONFLICT (inventario_id, produto_id) in ImplantacaoDeEstoque relies on this.
CREATE UNIQUE INDEX IF NOT EXISTS ux_inventario_itens_produto
  ON inventario_itens (inventario_id, produto_id);
