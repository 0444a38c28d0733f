-- 006: NFC-e emission engine: the notes, the numbering per ambiente/serie, the outbox.

-- One row per reserved number (rebuilds reuse the row).
-- status: enviando, autorizada, rejeitada, denegada, contingencia, enviada_sem_retorno,
-- nao_emitida, cancelada, inutilizada (pendente is read but not written).
-- data_emissao / data_autorizacao are ISO text with offset; criado_em is local time.
-- venda_id: ON DELETE SET NULL so RecomecoDoZero can clear vendas before nfce.
CREATE TABLE IF NOT EXISTS nfce (
  id                 INTEGER PRIMARY KEY AUTOINCREMENT,
  venda_id           INTEGER REFERENCES vendas (id) ON DELETE SET NULL,
  modelo             INTEGER NOT NULL DEFAULT 65,
  serie              INTEGER NOT NULL,
  numero             INTEGER NOT NULL,
  codigo_numerico    TEXT,
  digito_verificador INTEGER NOT NULL DEFAULT 0,
  chave_acesso       TEXT,
  tipo_emissao       INTEGER NOT NULL DEFAULT 1,
  ambiente           INTEGER NOT NULL,
  status             TEXT NOT NULL,
  data_emissao       TEXT,
  data_autorizacao   TEXT,
  protocolo          TEXT,
  cstat              TEXT,
  motivo             TEXT,
  valor_total_cent   INTEGER NOT NULL DEFAULT 0,
  qrcode             TEXT,
  url_consulta       TEXT,
  xml_assinado       TEXT,
  xml_protocolo      TEXT,
  substituta_id      INTEGER REFERENCES nfce (id) ON DELETE SET NULL,
  criado_em          TEXT NOT NULL DEFAULT (datetime('now','localtime'))
);
CREATE INDEX IF NOT EXISTS idx_nfce_venda ON nfce (venda_id);
CREATE INDEX IF NOT EXISTS idx_nfce_ambiente_status ON nfce (ambiente, status);
CREATE INDEX IF NOT EXISTS idx_nfce_chave ON nfce (chave_acesso);

-- Next number per (ambiente, serie): INSERT OR IGNORE relies on the key.
CREATE TABLE IF NOT EXISTS nfce_numeracao (
  ambiente       INTEGER NOT NULL,
  serie          INTEGER NOT NULL,
  proximo_numero INTEGER NOT NULL,
  atualizado_em  TEXT DEFAULT (datetime('now','localtime')),
  PRIMARY KEY (ambiente, serie)
);

-- Outbox processed by ProcessadorFila. acao: transmitir, cancelar, reconciliar.
-- status: pendente, erro, concluido. proxima_tentativa: local time text.
CREATE TABLE IF NOT EXISTS nfce_fila (
  id                INTEGER PRIMARY KEY AUTOINCREMENT,
  nfce_id           INTEGER NOT NULL REFERENCES nfce (id),
  acao              TEXT NOT NULL,
  status            TEXT NOT NULL DEFAULT 'pendente',
  tentativas        INTEGER NOT NULL DEFAULT 0,
  ultimo_erro       TEXT,
  proxima_tentativa TEXT,
  criado_em         TEXT DEFAULT (datetime('now','localtime')),
  atualizado_em     TEXT DEFAULT (datetime('now','localtime'))
);
CREATE INDEX IF NOT EXISTS idx_nfce_fila_nfce ON nfce_fila (nfce_id, acao, status);
CREATE INDEX IF NOT EXISTS idx_nfce_fila_status ON nfce_fila (status);

-- Settings read by fiscal/nfce/ConfiguracaoFiscal (values = the code's own defaults).
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.ambiente', '2', 'inteiro', 'fiscal', 'Ambiente da SEFAZ: 1 = produção, 2 = homologação');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.serie', '1', 'inteiro', 'fiscal', 'Série da NFC-e');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.modelo', '65', 'inteiro', 'fiscal', 'Modelo do documento (65 = NFC-e)');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.uf', 'MG', 'texto', 'fiscal', 'UF do emitente');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.certificado_path', '', 'texto', 'fiscal', 'Caminho do certificado digital A1 (.pfx)');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.certificado_senha', '', 'texto', 'fiscal', 'Senha do certificado A1 (a variável PDV_CERTIFICADO_SENHA tem precedência)');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.csc_id', '', 'texto', 'fiscal', 'Identificador do CSC da NFC-e');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.csc', '', 'texto', 'fiscal', 'CSC (código de segurança do contribuinte) da NFC-e');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.retransmite_a_cada_min', '5', 'inteiro', 'fiscal', 'Minutos entre as tentativas de retransmissão da fila fiscal');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.natureza_operacao', 'VENDA', 'texto', 'fiscal', 'Natureza da operação da NFC-e');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.cfop_padrao', '5102', 'texto', 'fiscal', 'CFOP padrão dos itens da NFC-e');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.csosn_padrao', '102', 'texto', 'fiscal', 'CSOSN padrão de produto novo');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.cst_pis_cofins', '49', 'texto', 'fiscal', 'CST de PIS/COFINS padrão');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.prazo_contingencia_horas', '24', 'inteiro', 'fiscal', 'Horas para transmitir uma nota emitida em contingência');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.schemas_path', '', 'texto', 'fiscal', 'Pasta dos XSD da NF-e (vazio = sem validação)');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.webservices_path', '', 'texto', 'fiscal', 'Arquivo .ini com os endereços da SEFAZ (vazio = os da biblioteca)');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.emite_nfce', 'true', 'booleano', 'fiscal', 'Esta loja emite NFC-e (true/false)');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('fiscal.contingencia_via_estabelecimento', 'true', 'booleano', 'fiscal', 'Imprimir a via do estabelecimento na contingência (true/false)');
