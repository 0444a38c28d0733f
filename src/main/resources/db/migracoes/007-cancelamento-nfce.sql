-- 007: NFC-e cancellation events. protocolo NULL = request still pending.
CREATE TABLE IF NOT EXISTS nfce_eventos (
  id               INTEGER PRIMARY KEY AUTOINCREMENT,
  nfce_id          INTEGER NOT NULL REFERENCES nfce (id),
  tipo             TEXT NOT NULL,
  sequencia        INTEGER NOT NULL DEFAULT 1,
  justificativa    TEXT,
  protocolo        TEXT,
  cstat            TEXT,
  motivo           TEXT,
  data_evento      TEXT,
  xml_evento       TEXT,
  chave_substituta TEXT,
  criado_em        TEXT DEFAULT (datetime('now','localtime'))
);
CREATE INDEX IF NOT EXISTS idx_nfce_eventos_nfce ON nfce_eventos (nfce_id, tipo);

INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.prazo_cancelamento_min', '30', 'inteiro', 'fiscal', 'Prazo da SEFAZ para cancelar uma NFC-e, em minutos');
