package com.allerel.utils.jfx;

import javafx.application.Application;
import javafx.stage.Stage;

/**
 * Clase encargada de abrir en el navegador este recurso
 */
public class BrowserLauncher extends Application {

    /**
     * start does nothing. The class is only instantiated to reach getHostServices().
     */
    @Override
    public void start(Stage stage) throws Exception {
        //do nothing
    }

    /**
     * Método estático que abre la url que especifiquemos en un navegador
     *
     * @param url Dirección web
     */
    public static void open(String url) {
        // Failures are only logged, and the caller gets no sign that the page did not open.
        try {
            new BrowserLauncher().getHostServices().showDocument(url);
        } catch (Exception e) {
            System.err.println("[BrowserLauncher.open] Failed to open: " + url + " (" + e.getMessage() + ")");
        }
    }

}
