package com.allerel.utils.jfx;

import com.allerel.utils.utils.RemoveFiles;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Clase que crea un diálogo de eliminación de archivos con barra de progreso
 */
public class FXRemoveDialog extends Dialog<Boolean> implements Observer {

    private ProgressBar m_progress = null;
    private Label m_progressLabel = null;
    private RemoveFiles m_removeFiles = null;

    /**
     * Constructor de la clase
     *
     * @param title Título del diálogo
     * @param info  Información que se mostrará junto a la barra de progreso
     * @param files Listado de archivos a eliminar
     */
    public FXRemoveDialog(String title, String info, List<File> files) {

        this.m_removeFiles = new RemoveFiles(files);

        setTitle(title);

        //Info de texto sobre la barra de progreso
        Label label = new Label(info);
        this.m_progress = new ProgressBar();
        // The bar width follows the pane width minus 80 px, leaving room for the percentage label,
        // padding and spacing.
        this.m_progress.prefWidthProperty().bind(getDialogPane().widthProperty().subtract(80));
        //Label con el porcentaje de la barra de progreso
        this.m_progressLabel = new Label("0%");
        //HBox con la barra de progreso y su etiqueta
        HBox hBox = new HBox();
        hBox.getChildren().addAll(this.m_progress, this.m_progressLabel);
        hBox.setPadding(new Insets(8));
        hBox.setSpacing(5);
        hBox.setAlignment(Pos.CENTER);
        //Asignamos a la barra de progreso las siguientes restricciones: Siempre en horizontal
        HBox.setHgrow(this.m_progress, Priority.ALWAYS);

        //Creamos un VBox y agregamos la etiqueta con la información
        //y crearemos el HBox con la barra de progreso y su etiqueta
        VBox vBox = new VBox();
        vBox.getChildren().addAll(label, hBox);
        vBox.setSpacing(8);
        vBox.setAlignment(Pos.CENTER);

        // Agregamos el VBox como Panel del diálogo
        getDialogPane().setContent(vBox);

        //Creamos el botón de cancelar como botón de datos en el diálogo
        ButtonType btnCancelar = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        getDialogPane().getButtonTypes().add(btnCancelar);

        //Establecemos el tamaño preferido del diálogo
        getDialogPane().setPrefSize(320, 150);

        // Definimos lo que se va a hacer en este diálogo cuando se muestre
        setOnShown(event -> {
            // Agregamos la instancia actual como observador del removeFiles y
            // lanzamos su ejecución
            this.m_removeFiles.addObserver(this);
            // The process starts only once the dialog is showing, and after the observer is
            // registered, so no update is missed.
            this.m_removeFiles.start();
        });

        // Definimos que ocurrirá cuando se cierre el diálogo
        setOnCloseRequest(event -> {
            // Con el proceso en curso (estado 1) se detiene y se impide el cierre
            if (this.m_removeFiles.getState() == 1) {
                // While deleting, a close request stops the process and is consumed, so the window
                // stays open until the FINISHED update closes it.
                this.m_removeFiles.stopProcess();
                event.consume();
            }
        });
    }

    /**
     * Constructor alternativo en el que indicaremos la lista de ficheros
     * mediante un array
     *
     * @param title Título del dialogo
     * @param info  Mensaje informativo
     * @param files Lista de ficheros a eliminar
     */
    public FXRemoveDialog(String title, String info, File[] files) {
        // Arrays.asList wraps the array without copying it. A null array throws
        // NullPointerException.
        this(title, info, Arrays.asList(files));
    }

    /**
     * This may run off the FX thread. Progress and state are read once here, and control changes
     * are posted with Platform.runLater. States other than 1 and 2 change nothing on screen.
     */
    @Override
    public void update(Observable o, Object arg) {
        // Obtenemos el progreso del objeto removeFiles
        final double progress = this.m_removeFiles.getProgress();
        // Obtenemos el estado del objetto removeFiles
        final int state = this.m_removeFiles.getState();
        System.out.println("Progress update: " + progress);
        // Si el estado del removeFiles es estado de progreso
        if (state == 1) {
            // Actualizamos las propiedades de la barra de progreso
            Platform.runLater(() -> {
                // Progress is a fraction from 0 to 1. For example, 0.375 fills 37.5% of the bar
                // and the label shows "37%", because the cast truncates.
                this.m_progress.setProgress(progress);
                this.m_progressLabel.setText((int) (progress * 100) + "%");
            });
        }
        // Si el estado del removeFiles es Hecho
        else if (state == 2) {
            // Cerramos el diálogo
            Platform.runLater(() -> {
                // The result is set before close(), so the dialog returns true.
                setResult(true);
                close();
            });
        }
    }

    /**
     * Método publico que añade un archivo css al diálogo
     *
     * @param cssFile Archivo de estilos css
     */
    public void addCss(URL cssFile) {
        // The stylesheet goes on the scene that holds the dialog pane, so it styles the whole
        // dialog window.
        getDialogPane().getScene().getStylesheets().add(cssFile.toExternalForm());
    }


}
