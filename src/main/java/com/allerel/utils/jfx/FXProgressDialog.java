package com.allerel.utils.jfx;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressIndicator;
import javafx.stage.Modality;
import javafx.stage.Window;

/**
 * Clase que crea un diálogo progreso integrado en javafx permitiendo crearlo
 * para diferentes cometidos como por ejemplo: renderizar paneles, consultas a una
 * base de datos, tiempos de espera, etc...
 */
public class FXProgressDialog {

    Alert m_alert = null;
    ProgressIndicator m_progressIndicator = null;
    Task<?> m_task = null;


    /**
     * Constructor de la clase
     *
     * @param owner Ventana padre
     * @param title Título del diálogo
     */
    public FXProgressDialog(Window owner, String title) {
        this.m_alert = new Alert(Alert.AlertType.INFORMATION,
                "Inicializando...",
                ButtonType.CANCEL);
        this.m_alert.setTitle(title);
        this.m_alert.setHeaderText("Espera, por favor.");
        this.m_alert.initModality(Modality.WINDOW_MODAL);
        this.m_alert.initOwner(owner);
        this.m_progressIndicator = new ProgressIndicator();
        this.m_alert.setGraphic(this.m_progressIndicator);
    }

    /**
     * Método publico que permite cambiar el texto de la cabecera del diálogo
     *
     * @param head Texto
     */
    public void setHeader(String head) {
        this.m_alert.setHeaderText(head);
    }

    /**
     * Método que lanza el diálogo de progreso
     *
     * @param task     Proceso a realizar
     * @param blocking Si es true, se espera al cierre del diálogo
     *                 "m_alert.showAndWait();"; si no, se usa "m_alert.show();".
     */
    public void open(Task<?> task, boolean blocking) {

        // Each call adds new listeners to the task, so passing the same task twice stacks them.
        this.m_task = task;
        //incluimos un listener que escuchará los posibles cambios en el mensaje del texto
        this.m_task.messageProperty().addListener((observableValue, o, s) -> m_alert.setContentText(s));
        //incluimos un listener que escuchará los posibles cambios de la propiedad progreso
        this.m_task.progressProperty().addListener((observableValue, o, t1) -> m_progressIndicator.setProgress(t1.doubleValue()));
        // Closing the alert while the task is running cancels the task.
        this.m_alert.setOnCloseRequest(dialogEvent -> {
            if (m_task.isRunning()) m_task.cancel();
        });
        // Handlers are set and the thread started only after the alert is shown. This way close()
        // from onSucceeded or onFailed finds it showing and actually closes it.
        this.m_alert.setOnShown(dialogEvent -> {
            // Task success and failure handlers run on the FX thread.
            m_task.setOnSucceeded(workerStateEvent -> close());
            m_task.setOnFailed(workerStateEvent -> {
                System.err.println("[FXProgressDialog]Fallo al ejecutar la tarea asociada al diálogo de progreso");
                close();
            });
            //La ejecutamos un hilo independiente
            new Thread(m_task, "FxProgressDialog-Task").start();
        });

        // With blocking, this call returns only after the alert has closed.
        if (blocking) m_alert.showAndWait();
        else m_alert.show();

    }

    /**
     * Método que cierra el diálogo de progreso
     */
    public void close() {
        // Closing goes through FXUtils.runAndWait. It does nothing when the alert is not showing.
        if (this.isShowing()) FXUtils.runAndWait(() -> m_alert.close());
    }

    /**
     * Método encargado de comprobar si el diálogo está abierto
     *
     * @return Estado del diálogo
     */
    public boolean isShowing() {
        return this.m_alert != null && m_alert.isShowing();
    }

    /**
     * Método encargado de comprobar si el proceso sigue en ejecución
     *
     * @return Estado del proceso
     */
    public boolean isRunning() {
        // Only valid after open(), because m_task stays null until then.
        return this.m_task.isRunning();
    }
}
