package com.allerel.utils.jfx;

import com.allerel.utils.utils.Download;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

/**
 * Clase que crea un diálogo de progreso para la descarga de archivos
 */
public class FXDownloadDialog extends Dialog<Boolean> implements Observer {

    Download m_downloader;
    ProgressBar m_progress;
    Label m_info;


    /**
     * Constructor de la clase
     *
     * @param url      Url del archivo
     * @param fold     Carpeta de destino
     * @param fileName Nombre del archivo
     */
    public FXDownloadDialog(String url, File fold, String fileName) {

        // A null URL is rejected here. A malformed one is rethrown as IllegalArgumentException, so
        // callers only see unchecked exceptions.
        if (url == null) throw new IllegalArgumentException("URL must not be null.");

        try {
            this.m_downloader = new Download(new URL(url), fold);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Malformed URL: " + e.getMessage());
        }

        setTitle("Descarga de archivos");

        Label label = new Label("Descargando: " + fileName);
        this.m_progress = new ProgressBar();
        this.m_info = new Label("Iniciando descarga...");

        VBox vBox = new VBox();
        vBox.setAlignment(Pos.CENTER);
        vBox.getChildren().addAll(label, this.m_progress, this.m_info);

        getDialogPane().setContent(vBox);


        ButtonType btnCancelar = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        getDialogPane().getButtonTypes().add(btnCancelar);

        //establecemos el tamaño del diálogo
        getDialogPane().setPrefSize(300, 150);

        // The observer is registered and the download started only once the dialog is visible, so
        // every update finds the controls on screen.
        setOnShown(event -> {
            // Agregamos una instancia de esta clase como observador del objeto descargador
            this.m_downloader.addObserver(this);
            // Iniciamos la descarga del archivo
            this.m_downloader.init();
        });
        // A close request while status is 0 cancels the download and is consumed, so the window
        // stays open. update() closes it on status 1, 3 or 4.
        setOnCloseRequest(event -> {
            // Estado 0: descarga en curso
            if (this.m_downloader.getStatus() == 0) {
                this.m_downloader.cancel();
                event.consume();
            }
        });

    }

    /**
     * This may run off the FX thread, so every control change is posted with Platform.runLater.
     * Statuses other than 0, 1, 3 and 4 are ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        //Status del descargador
        int status = this.m_downloader.getStatus();
        switch (status) {

            case 0: //Estamos descargando
                // Example: 51200 bytes shows as "50 KB". getProgress is a percentage from 0 to
                // 100, hence the division by 100 for the bar.
                final String dw = String.format("%.0f KB", this.m_downloader.getDownloaded() / 1024.0);
                final String progress = String.format("%.0f %%", this.m_downloader.getProgress());
                final String speed = String.format("%.2f", this.m_downloader.getSpeed());
                Platform.runLater(() -> {
                    this.m_progress.setProgress(this.m_downloader.getProgress() / 100.0d);
                    this.m_info.setText(dw + " - " + progress + " - " + speed + " KiB/s");
                });
                break;
            // Both interrupted statuses close the dialog with result false.
            case 3:
            case 4: //Descarga interrumpida
                Platform.runLater(() -> {
                    setResult(false);
                    close();
                });
                break;
            case 1: //Descarga completada
                Platform.runLater(() -> {
                    System.out.println("Download Complete: " + this.m_downloader.getUrl());
                    setResult(true);
                    close();
                });
                break;

        }
    }

    /**
     * Método publico que añade un archivo css al diálogo de descarga
     *
     * @param cssFile Archivo de estilos css
     */
    public void addCss(URL cssFile) {
        // The stylesheet goes on the scene that holds the dialog pane, so it styles the whole
        // dialog window.
        getDialogPane().getScene().getStylesheets().add(cssFile.toExternalForm());
    }
}
