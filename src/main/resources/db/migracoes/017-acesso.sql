-- 017: login sessions and lockout settings. usuarios is in schema.sql.
-- resumo = SHA-256 of the token; a 'loja' session has expira_em '9999-12-31 23:59:59'.
CREATE TABLE IF NOT EXISTS sessoes (
  resumo     TEXT PRIMARY KEY,
  usuario_id INTEGER NOT NULL REFERENCES usuarios (id) ON DELETE CASCADE,
  origem     TEXT NOT NULL DEFAULT 'loja',
  expira_em  TEXT NOT NULL,
  criado_em  TEXT NOT NULL DEFAULT (datetime('now','localtime')),
  ultimo_uso TEXT NOT NULL DEFAULT (datetime('now','localtime'))
);
CREATE INDEX IF NOT EXISTS idx_sessoes_usuario ON sessoes (usuario_id);

INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('acesso.tentativas_ate_bloquear', '5', 'inteiro', 'acesso',
        'Senhas erradas seguidas antes de bloquear o login');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('acesso.bloqueio_minutos', '5', 'inteiro', 'acesso',
        'Minutos de espera depois do bloqueio por senha errada');
