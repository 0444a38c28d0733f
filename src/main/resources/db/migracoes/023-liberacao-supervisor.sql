-- 023: supervisor release for discounts and cancellations.
-- acao: desconto, cancelar_item, cancelar_venda, sangria. operador_id, venda_id and
-- sessao_id come from the client, so they carry no foreign key.
CREATE TABLE IF NOT EXISTS liberacoes (
  id            INTEGER PRIMARY KEY,
  acao          TEXT NOT NULL,
  operador_id   INTEGER,
  supervisor_id INTEGER NOT NULL REFERENCES usuarios (id),
  detalhe       TEXT,
  venda_id      INTEGER,
  sessao_id     INTEGER,
  criado_em     TEXT NOT NULL DEFAULT (datetime('now','localtime')),
  usada_em      TEXT
);
CREATE INDEX IF NOT EXISTS idx_liberacoes_acao ON liberacoes (acao, usada_em);

INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('caixa.desconto_livre_pct', '5', 'inteiro', 'caixa',
        'Desconto (%) que o operador dá sem liberação do supervisor');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('caixa.exige_liberacao_cancelar_item', 'false', 'booleano', 'caixa',
        'Cancelar item no caixa exige liberação do supervisor (true/false)');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('caixa.exige_liberacao_sangria', 'false', 'booleano', 'caixa',
        'Sangria exige liberação do supervisor (true/false)');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('venda.limite_desconto_bp', '0', 'inteiro', 'caixa',
        'Teto de desconto por venda em centésimos de % (0 = sem teto)');
