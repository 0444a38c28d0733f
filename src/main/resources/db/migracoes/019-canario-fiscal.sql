-- 019: fiscal canary: periodic SEFAZ status check in homologação. Latest flight = highest id.
-- gatilho: periodico, manual. resultado: aprovado, reprovado, indisponivel, erro.
CREATE TABLE IF NOT EXISTS fiscal_canario (
  id               INTEGER PRIMARY KEY AUTOINCREMENT,
  quando           TEXT NOT NULL DEFAULT (datetime('now','localtime')),
  gatilho          TEXT NOT NULL,
  resultado        TEXT NOT NULL,
  ambiente         INTEGER,
  cstat            TEXT,
  motivo           TEXT,
  versao_leiaute   TEXT,
  dias_certificado INTEGER,
  ms_resposta      INTEGER
);

INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.canario_ativo', 'true', 'booleano', 'fiscal', 'Testar a SEFAZ de homologação periodicamente (true/false)');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.canario_a_cada_horas', '6', 'inteiro', 'fiscal', 'Horas entre os testes da SEFAZ (mínimo 1)');
