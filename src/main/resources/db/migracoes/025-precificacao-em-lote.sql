-- 025: bulk repricing and its undo. regra: margem, percentual, valor_fixo, arredondar.
CREATE TABLE IF NOT EXISTS precificacoes (
  id           INTEGER PRIMARY KEY,
  usuario_id   INTEGER,
  descricao    TEXT,
  regra        TEXT NOT NULL,
  parametro_bp INTEGER,
  quantos      INTEGER NOT NULL DEFAULT 0,
  criado_em    TEXT NOT NULL DEFAULT (datetime('now','localtime')),
  desfeita_em  TEXT,
  desfeita_por INTEGER
);

CREATE TABLE IF NOT EXISTS precificacao_itens (
  id                INTEGER PRIMARY KEY,
  precificacao_id   INTEGER NOT NULL REFERENCES precificacoes (id),
  produto_id        INTEGER NOT NULL,
  preco_antes_cent  INTEGER NOT NULL,
  preco_depois_cent INTEGER NOT NULL
);
CREATE INDEX IF NOT EXISTS idx_precificacao_itens_lote ON precificacao_itens (precificacao_id, produto_id);

