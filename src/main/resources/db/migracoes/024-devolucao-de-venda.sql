-- 024: returns of goods from a closed sale.
CREATE TABLE IF NOT EXISTS devolucao_motivos (
  id                 INTEGER PRIMARY KEY,
  descricao          TEXT NOT NULL,
  retorna_ao_estoque INTEGER NOT NULL DEFAULT 1,
  ativo              INTEGER NOT NULL DEFAULT 1
);

-- forma_reembolso: dinheiro, credito, nao_devolvido. saiu_da_gaveta_cent and
-- abatido_do_fiado_cent stay NULL on old rows (readers fall back to valor_cent).
CREATE TABLE IF NOT EXISTS devolucoes (
  id                    INTEGER PRIMARY KEY,
  venda_id              INTEGER NOT NULL,
  sessao_id             INTEGER,
  motivo_id             INTEGER NOT NULL,
  valor_cent            INTEGER NOT NULL,
  forma_reembolso       TEXT NOT NULL DEFAULT 'dinheiro',
  observacao            TEXT,
  usuario_id            INTEGER,
  saiu_da_gaveta_cent   INTEGER,
  abatido_do_fiado_cent INTEGER,
  criado_em             TEXT NOT NULL DEFAULT (datetime('now','localtime'))
);
CREATE INDEX IF NOT EXISTS idx_devolucoes_venda ON devolucoes (venda_id);
CREATE INDEX IF NOT EXISTS idx_devolucoes_sessao ON devolucoes (sessao_id);

CREATE TABLE IF NOT EXISTS devolucao_itens (
  id                  INTEGER PRIMARY KEY,
  devolucao_id        INTEGER NOT NULL REFERENCES devolucoes (id),
  venda_item_id       INTEGER NOT NULL,
  produto_id          INTEGER,
  quantidade_milesimo INTEGER NOT NULL,
  valor_cent          INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS idx_devolucao_itens_venda_item ON devolucao_itens (venda_item_id);

INSERT OR IGNORE INTO devolucao_motivos (id, descricao, retorna_ao_estoque, ativo) VALUES (1, 'Desistência do cliente', 1, 1);
INSERT OR IGNORE INTO devolucao_motivos (id, descricao, retorna_ao_estoque, ativo) VALUES (2, 'Troca por outro produto', 1, 1);
INSERT OR IGNORE INTO devolucao_motivos (id, descricao, retorna_ao_estoque, ativo) VALUES (3, 'Produto errado no caixa', 1, 1);
INSERT OR IGNORE INTO devolucao_motivos (id, descricao, retorna_ao_estoque, ativo) VALUES (4, 'Produto com defeito', 0, 1);
INSERT OR IGNORE INTO devolucao_motivos (id, descricao, retorna_ao_estoque, ativo) VALUES (5, 'Produto vencido ou estragado', 0, 1);
INSERT OR IGNORE INTO devolucao_motivos (id, descricao, retorna_ao_estoque, ativo) VALUES (6, 'Embalagem danificada', 0, 1);
