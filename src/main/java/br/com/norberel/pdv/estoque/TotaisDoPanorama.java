package br.com.norberel.pdv.estoque;

/** Contagens e valores crus do panorama. */
record TotaisDoPanorama(int total, int contados, int derivados, int desconhecidos, int negativos, long valorControlado,
        long valorSolto) {
}
