-- 014 Painel online (nuvem/EnvioDoPulso): a loja manda o retrato do dia para a nuvem.

INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao) VALUES
  ('nuvem.painel_online', 'true', 'booleano', 'nuvem',
   'Manda o resumo do movimento da loja para o painel na nuvem a cada 5 minutos');
