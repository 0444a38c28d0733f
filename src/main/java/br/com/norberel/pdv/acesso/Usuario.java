package br.com.norberel.pdv.acesso;

/** Listagens de usuário sem o que não deve sair (senha, contadores). */
public record Usuario(long id, String nome, String login, Perfil perfil, boolean ativo) {}
