package br.com.norberel.pdv.fiscal.nfce;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;

import java.time.OffsetDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conversa com a SEFAZ.
 *
 * O serviço de emissão e a tela de cancelamento dependem desta interface,
 * nunca do driver — e os testes dublam este contrato, sem conexão de verdade.
 */
public interface ClienteSefaz {

    /** Manda a nota para autorização e devolve a resposta da SEFAZ. */
    Resposta transmitir(TNFe nfe);

    /** Envia à SEFAZ o evento de cancelamento da nota autorizada. */
    Resposta cancelar(String chave, String protocolo, String justificativa,
                      java.time.OffsetDateTime agora);

    /** Cancelamento por substituição, citando a chave da nota substituta. */
    Resposta cancelarPorSubstituicao(String chave, String protocolo, String justificativa,
                                     String chaveSubstituta, java.time.OffsetDateTime agora);

    /** Inutiliza uma faixa de números de uma série, sem emitir nota. */
    Resposta inutilizar(int serie, long numeroInicial, long numeroFinal,
                        String justificativa, java.time.OffsetDateTime agora);

    /**
     * Pergunta o estado de uma chave. {@code nfe} é a própria nota a que a chave se
     * refere, quando quem pergunta a montou.
     */
    Resposta consultar(String chave, TNFe nfe);

    /**
     * Assina a nota SEM transmitir, e devolve junto o DigestValue da assinatura —
     * a impressão digital do que foi assinado.
     */
    NotaAssinada assinar(TNFe nfe);

    /** Assina o QR Code da nota. */
    String assinarQrCode(String qrCode);

    /** Uma nota assinada e a {@code DigestValue} de sua assinatura. */
    record NotaAssinada(TNFe nfe, String digestValue) {}

    /** Pergunta à SEFAZ o estado do serviço de autorização da UF. */
    Resposta statusServico(int codigoUf);

    /** Sem comunicação com a SEFAZ. */
    class SemComunicacao extends RuntimeException {
        public SemComunicacao(String mensagem) { super(mensagem); }
        public SemComunicacao(String mensagem, Throwable causa) { super(mensagem, causa); }
    }

    /** A nota foi enviada, mas o retorno da SEFAZ não chegou. */
    class EnviadaSemRetorno extends SemComunicacao {
        /**
         * Because this extends SemComunicacao, any catch of SemComunicacao also catches it.
         */
        public EnviadaSemRetorno(String mensagem) { super(mensagem); }
        public EnviadaSemRetorno(String mensagem, Throwable causa) { super(mensagem, causa); }
    }

    /** A chamada para a SEFAZ falhou no meio do envio. */
    class FalhaNaTransmissao extends RuntimeException {
        /**
         * Set only in the constructor and read through podeTerChegado().
         */
        private final boolean podeTerChegado;

        public FalhaNaTransmissao(String mensagem, boolean podeTerChegado, Throwable causa) {
            super(mensagem, causa);
            this.podeTerChegado = podeTerChegado;
        }

        /** Se o envio pode ter chegado à SEFAZ apesar da falha. */
        public boolean podeTerChegado() {
            return podeTerChegado;
        }
    }

    /** Resposta da SEFAZ; o {@code cstat} decide o desfecho. */
    record Resposta(String cstat, String motivo, String protocolo, String xmlProtocolo, String dataAutorizacao) {

        public boolean autorizada() {
            return "100".equals(cstat) || "120".equals(cstat) || "150".equals(cstat);
        }

        /**
         * 110 is grouped with the 30x codes as a denial.
         */
        public boolean denegada() { return "301".equals(cstat) || "302".equals(cstat) || "303".equals(cstat) || "110".equals(cstat); }

        public boolean cancelada() {
            // 135 and 155 also appear in CanceladorNfce's accepted set. 136 is accepted there but
            // does not make cancelada() true.
            return "101".equals(cstat) || "151".equals(cstat) || "155".equals(cstat) || "135".equals(cstat);
        }

        /** 217 numa consulta: a SEFAZ diz que a nota não existe. */
        public boolean naoConsta() {
            return "217".equals(cstat);
        }

        /**
         * 204, ou 539 citando a própria chave no motivo: a duplicidade é desta
         * mesma nota. Com chave alheia é duplicidade de outra nota.
         */
        public boolean duplicidadeDaPropria(String chave) {
            // 204 counts as the note's own duplicate whatever the chave, even null.
            if ("204".equals(cstat)) return true;
            // With a null chave, 539 never counts as the note's own duplicate.
            if ("539".equals(cstat) && chave != null) {
                return chave.equals(chaveCitada(motivo));
            }
            return false;
        }

        /** A chave de 44 dígitos citada após "chNFe" no motivo, ou null. */
        static String chaveCitada(String motivo) {
            // A null motivo yields null, so a 539 then never matches the chave.
            if (motivo == null) {
                return null;
            }
            // Accepts "chNFe", optional spaces and an optional colon, then takes the first match.
            // Example: "chNFe: " followed by 44 digits. Java's \d matches ASCII digits only. A
            // longer digit run yields its first 44 digits.
            Matcher m = Pattern.compile("chNFe\\s*:?\\s*(\\d{44})").matcher(motivo);
            return m.find() ? m.group(1) : null;
        }
    }
}
