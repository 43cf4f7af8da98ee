/*
 * Opens a JavaFX window holding a Browser built from the named launch parameters, and quits at
 * once when id is missing. Browser gets the page object from getWebContext, which returns null
 * here unless a subclass overrides it.
 */
package br.net.prilano;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import netscape.javascript.JSObject;

public class DadosReceita extends Application {

    private Scene scene;

    @Override
    public void start(Stage stage) {

        Parameters param = this.getParameters();
        // Each named parameter may be null.
        String id = param.getNamed().get("id");
        String cnpj = param.getNamed().get("cnpj");
        String usuario = param.getNamed().get("usuario");

        // Only id is required. A null cnpj or usuario still reaches Browser unchanged.
        if (id == null) {
            Platform.exit();
            return;
        }

        // Fetched before the scene is built because the Browser constructor takes it.
        JSObject jswin = getWebContext();

        stage.setTitle("Dados do Fornecedor");

        scene = new Scene(new Browser(id, cnpj, usuario, jswin), 750, 500, Color.web("#666970"));

        stage.setScene(scene);
        scene.getStylesheets().add("br/net/prilano/BrowserToolbar.css");
        stage.show();
    }

    // The page hosting the application; null when no web page hosts it.
    protected JSObject getWebContext() {
        return null;
    }

    public static void main(String[] args) {
        launch(args);
    }
}
