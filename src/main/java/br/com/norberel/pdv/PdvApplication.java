package br.com.norberel.pdv;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/** O início do programa: o servidor do PDV, com as rotinas agendadas ligadas. */
@SpringBootApplication
@EnableScheduling
public class PdvApplication {

    public static void main(String[] args) {
        SpringApplication.run(PdvApplication.class, args);
    }
}
