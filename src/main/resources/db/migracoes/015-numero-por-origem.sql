-- 015 Numero da venda por origem (sincronia/NumeroDaVenda): a loja numera de 1 ate o
-- primeiro numero da nuvem; a nuvem numera dali para cima.

ALTER TABLE vendas ADD COLUMN numero INTEGER;
ALTER TABLE vendas ADD COLUMN origem TEXT NOT NULL DEFAULT 'pdv';

INSERT OR IGNORE INTO configuracoes (chave, valor, tipo, grupo, descricao) VALUES
  ('sincronia.primeiro_numero_nuvem', '500000', 'inteiro', 'sincronia',
   'Numero de venda a partir do qual a nuvem numera as vendas dela');
