-- 037: till logins never expire; cloud logins expire (sessoes.origem, expira_em, ultimo_uso
-- are part of sessoes in 017). The cloud session limits:
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('acesso.sessao_nuvem_horas', '8', 'inteiro', 'acesso',
        'Horas de validade de um login feito pela nuvem');
INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao)
VALUES ('acesso.sessao_nuvem_inatividade_min', '30', 'inteiro', 'acesso',
        'Minutos sem uso que encerram um login feito pela nuvem');
