-- 005 Copia de seguranca (backup/Backup, RotinaDeBackup). A rotina grava sozinha
-- backup.ultima_data e backup.ultimo_erro.

INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao) VALUES
  ('backup.automatico', 'true', 'booleano', 'backup',
   'Faz a copia do banco sozinho, uma vez por dia'),
  ('backup.pasta', '', 'texto', 'backup',
   'Pasta das copias; vazio = pasta copias dentro da pasta do programa no perfil do usuario'),
  ('backup.manter_dias', '14', 'inteiro', 'backup',
   'Dias que as copias antigas ficam guardadas (a mais nova nunca e apagada)');
