package br.com.norberel.pdv.impressora;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

import org.springframework.stereotype.Component;

/** As filas de verdade, lidas do {@code javax.print} da JVM. */
@Component
public class FilasDoSistemaJavax implements FilasDoSistema {

  @Override
  public List<String> nomes() {
    // Null flavor and attributes return every print service the JVM sees.
    return Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null))
        .map(PrintService::getName)
        .toList();
  }

  @Override
  public Optional<String> padrao() {
    // No default service gives an empty Optional instead of null.
    return Optional.ofNullable(PrintServiceLookup.lookupDefaultPrintService())
        .map(PrintService::getName);
  }

  @Override
  public void enviar(String fila, byte[] bytes) {
    // Acha a fila pelo nome, sem diferenciar maiúsculas, e entrega os bytes crus.
    var impressora = Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null))
        .filter(servico -> servico.getName().equalsIgnoreCase(fila))
        .findFirst()
        .orElseThrow(() -> new IllegalStateException("a fila \"" + fila
            + "\" sumiu do sistema entre a escolha e a impressão"));

    try {
      DocPrintJob trabalho = impressora.createPrintJob();
      // AUTOSENSE passes the ESC/POS bytes through without rendering them.
      Doc documento = new SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
      trabalho.print(documento, null);
    } catch (Exception e) {
      // Qualquer falha do javax.print vira exceção não checada para quem chama.
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
}
