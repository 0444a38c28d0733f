-- 033: NFC-e life cycle: substitute contingency note, the diary of each note, the sweep for
-- closed sales that have no note.
ALTER TABLE nfce ADD COLUMN substituta_id INTEGER REFERENCES nfce (id) ON DELETE SET NULL;

-- acao: nao_emitida, rejeitada, contingencia, substituta, enviada_sem_retorno,
-- cancelamento_pedido, autorizada, cancelada, cancelamento_recusado, nao_recebida,
-- inutilizada, cancelada_por_substituicao, reenviada_corrigida.
CREATE TABLE IF NOT EXISTS nfce_trilha (
  id      INTEGER PRIMARY KEY AUTOINCREMENT,
  nfce_id INTEGER NOT NULL REFERENCES nfce (id),
  quando  TEXT NOT NULL DEFAULT (datetime('now','localtime')),
  acao    TEXT NOT NULL,
  detalhe TEXT,
  xml     TEXT
);
CREATE INDEX IF NOT EXISTS idx_nfce_trilha_nfce ON nfce_trilha (nfce_id);

INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.emitir_faltantes', 'true', 'booleano', 'fiscal', 'Emitir sozinho a NFC-e das vendas fechadas que ficaram sem nota (true/false)');
