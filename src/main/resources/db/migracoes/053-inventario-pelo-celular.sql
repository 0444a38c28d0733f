-- 053 Inventario pelo celular: as tabelas inv_* (setores, inventarios, lancamentos,
-- anulacoes, vinculos, recontagens, conferencias, saldos, fila de saida, recusadas, pedidos).
-- Sem chave estrangeira para produtos/usuarios: as linhas tambem chegam do outro lado
-- da sincronia e podem citar um produto ou usuario que ainda nao existe aqui.

CREATE TABLE IF NOT EXISTS inv_setores (
  uid           TEXT PRIMARY KEY,
  nome          TEXT NOT NULL,
  area_de_venda INTEGER NOT NULL DEFAULT 0,
  ativo         INTEGER NOT NULL DEFAULT 1,
  ordem         INTEGER NOT NULL DEFAULT 0,
  atualizado_em TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS inv_inventarios (
  uid              TEXT PRIMARY KEY,
  nome             TEXT NOT NULL,
  tipo             TEXT NOT NULL DEFAULT 'geral',
  categorias       TEXT NOT NULL DEFAULT '[]',
  mostrar_saldo    INTEGER NOT NULL DEFAULT 0,
  status           TEXT NOT NULL DEFAULT 'aberto',
  aberto_em        TEXT NOT NULL,
  aberto_por       INTEGER,
  aberto_por_nome  TEXT,
  fechado_em       TEXT,
  fechado_por_nome TEXT,
  resumo           TEXT,
  atualizado_em    TEXT
);

CREATE INDEX IF NOT EXISTS idx_inv_inventarios_status ON inv_inventarios (status, aberto_em, uid);

CREATE TABLE IF NOT EXISTS inv_setores_estado (
  inventario_uid TEXT NOT NULL,
  setor_uid      TEXT NOT NULL,
  concluido      INTEGER NOT NULL DEFAULT 0,
  usuario_nome   TEXT,
  atualizado_em  TEXT,
  PRIMARY KEY (inventario_uid, setor_uid)
);

CREATE TABLE IF NOT EXISTS inv_lancamentos (
  seq                 INTEGER PRIMARY KEY AUTOINCREMENT,
  uid                 TEXT NOT NULL UNIQUE,
  inventario_uid      TEXT NOT NULL,
  setor_uid           TEXT,
  produto_id          INTEGER,
  codigo_lido         TEXT,
  quantidade_milesimo INTEGER NOT NULL DEFAULT 0,
  modo                TEXT,
  validades           TEXT NOT NULL DEFAULT '[]',
  observacao          TEXT,
  contado_em          TEXT,
  usuario_id          INTEGER,
  usuario_nome        TEXT,
  origem              TEXT DEFAULT 'celular',
  fora_do_prazo       INTEGER NOT NULL DEFAULT 0
);

CREATE INDEX IF NOT EXISTS idx_inv_lancamentos_inventario ON inv_lancamentos (inventario_uid, seq);

CREATE TABLE IF NOT EXISTS inv_anulacoes (
  seq            INTEGER PRIMARY KEY AUTOINCREMENT,
  uid            TEXT NOT NULL UNIQUE,
  lancamento_uid TEXT NOT NULL,
  usuario_nome   TEXT,
  anulado_em     TEXT
);

CREATE INDEX IF NOT EXISTS idx_inv_anulacoes_lancamento ON inv_anulacoes (lancamento_uid);

CREATE TABLE IF NOT EXISTS inv_vinculos (
  lancamento_uid TEXT PRIMARY KEY,
  produto_id     INTEGER NOT NULL,
  usuario_nome   TEXT,
  atualizado_em  TEXT
);

CREATE TABLE IF NOT EXISTS inv_recontagens (
  uid            TEXT PRIMARY KEY,
  inventario_uid TEXT NOT NULL,
  produto_id     INTEGER NOT NULL,
  pedido_em      TEXT,
  usuario_nome   TEXT
);

CREATE INDEX IF NOT EXISTS idx_inv_recontagens_inventario ON inv_recontagens (inventario_uid, produto_id);

CREATE TABLE IF NOT EXISTS inv_conferencias (
  inventario_uid       TEXT NOT NULL,
  produto_id           INTEGER NOT NULL,
  contado_milesimo     INTEGER NOT NULL DEFAULT 0,
  por_setor            TEXT NOT NULL DEFAULT '[]',
  sistema_milesimo     INTEGER NOT NULL DEFAULT 0,
  mov_venda_milesimo   INTEGER NOT NULL DEFAULT 0,
  mov_outros_milesimo  INTEGER NOT NULL DEFAULT 0,
  saldo_final_milesimo INTEGER NOT NULL DEFAULT 0,
  diferenca_milesimo   INTEGER NOT NULL DEFAULT 0,
  custo_unitario_cent  INTEGER NOT NULL DEFAULT 0,
  avisos               TEXT NOT NULL DEFAULT '[]',
  estado               TEXT NOT NULL DEFAULT 'pendente',
  motivo               TEXT,
  aplicado_em          TEXT,
  aplicado_por_nome    TEXT,
  movimento_id         INTEGER,
  ancora_contado_em    TEXT,
  calculado_em         TEXT NOT NULL,
  PRIMARY KEY (inventario_uid, produto_id)
);

CREATE TABLE IF NOT EXISTS inv_saldos (
  inventario_uid TEXT NOT NULL,
  produto_id     INTEGER NOT NULL,
  saldo_milesimo INTEGER NOT NULL DEFAULT 0,
  atualizado_em  TEXT NOT NULL,
  PRIMARY KEY (inventario_uid, produto_id)
);

-- Fila de mensagens para o outro lado; seq marca a ordem e o corte de cada lote.
CREATE TABLE IF NOT EXISTS inv_saida (
  seq        INTEGER PRIMARY KEY AUTOINCREMENT,
  uid        TEXT NOT NULL,
  tipo       TEXT NOT NULL,
  corpo      TEXT NOT NULL,
  enviado_em TEXT
);

CREATE INDEX IF NOT EXISTS idx_inv_saida_pendentes ON inv_saida (seq) WHERE enviado_em IS NULL;

CREATE TABLE IF NOT EXISTS inv_recusadas (
  uid               TEXT PRIMARY KEY,
  tipo              TEXT,
  corpo             TEXT,
  erro              TEXT,
  primeira_falha_em TEXT NOT NULL DEFAULT '',
  descartada_em     TEXT
);

-- Pedidos do site para a loja (aplicar, fechar, cancelar). Tabela com rowid: o painel
-- desempata por rowid.
CREATE TABLE IF NOT EXISTS inv_pedidos (
  uid            TEXT PRIMARY KEY,
  inventario_uid TEXT,
  tipo           TEXT,
  corpo          TEXT,
  pedido_em      TEXT,
  usuario_nome   TEXT,
  estado         TEXT NOT NULL DEFAULT 'aguardando',
  resposta       TEXT
);

CREATE INDEX IF NOT EXISTS idx_inv_pedidos_inventario ON inv_pedidos (inventario_uid, pedido_em);

INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao) VALUES
  ('inventario.aviso_intervalo_min', '120', 'inteiro', 'inventario',
   'Minutos entre contagens de setores diferentes do mesmo produto a partir dos quais a conferencia avisa (10 a 1440)');
