/*
 * Stand-in for the web app page that hosts DadosReceita, which can't be reached from here. It
 * starts the stand-in server (ServidorReceita), loads the hosting page in a WebEngine and, once that
 * page has loaded, lets DadosReceita start with the same parameters; getWebContext() hands
 * DadosReceita that page's window, as the browser did.
 */
package stubs;

import br.net.prilano.DadosReceita;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.stage.Stage;

import netscape.javascript.JSObject;

public class PaginaHospedeira extends DadosReceita {

    private WebEngine mPagina;

    @Override
    public void start(final Stage stage) {

        mPagina = new WebEngine();

        mPagina.getLoadWorker().stateProperty().addListener(
                new ChangeListener<Worker.State>() {

                    @Override
                    public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {

                        if (newState == Worker.State.SUCCEEDED) {

                            mPagina.getLoadWorker().stateProperty().removeListener(this);
                            PaginaHospedeira.super.start(stage);
                        }
                    }
                });

        mPagina.load("http://localhost:" + System.getProperty("http.proxyPort") + "/");
    }

    @Override
    protected JSObject getWebContext() {
        return (JSObject) mPagina.executeScript("window");
    }

    public static void main(String[] args) {

        HttpServer servidor;
        try {
            servidor = ServidorReceita.iniciar();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        launch(args);
        servidor.stop(0);
    }
}
