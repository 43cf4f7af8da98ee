package br.net.prilano;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import javafx.application.Application;

import org.junit.jupiter.api.Test;

import stubs.PaginaHospedeira;
import stubs.ServidorReceita;

// Without "id" the program ends at once, so launch returns; a window would keep it running.
class DadosReceitaSemIdTest {

    @Test
    void semIdTerminaSemAbrirJanela() throws Exception {

        HttpServer servidor = ServidorReceita.iniciar();
        assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> Application.launch(PaginaHospedeira.class, "--cnpj=11222333000181", "--usuario=ana"));
        servidor.stop(0);
    }
}
