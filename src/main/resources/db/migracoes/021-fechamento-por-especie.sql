-- 021: till closing counted per payment type (especie = formas_pagamento.tipo).
CREATE TABLE IF NOT EXISTS caixa_fechamento_especies (
  sessao_id      INTEGER NOT NULL REFERENCES caixa_sessoes (id) ON DELETE CASCADE,
  especie        TEXT NOT NULL,
  esperado_cent  INTEGER NOT NULL DEFAULT 0,
  contado_cent   INTEGER,
  diferenca_cent INTEGER,
  PRIMARY KEY (sessao_id, especie)
);
