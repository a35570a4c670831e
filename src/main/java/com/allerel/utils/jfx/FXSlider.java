package com.allerel.utils.jfx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;

/**
 * Clase encargada de crear los controles slider para el proyecto
 */
public class FXSlider extends HBox {

    /*  Definimos las variables globales que vamos a utilizar en
    nuestro control, estas variables serán utilizadas de forma interna
     */
    private double m_min = 1;
    private double m_max = 100;
    private double m_curr = 50;
    private String m_text = "zoom";
    private Pos m_textPos = Pos.CENTER_LEFT;
    private boolean m_showPercent = false;

    private Label m_label = null;
    private Button m_btLess = null;
    private Button m_btPlus = null;
    private Slider m_slider = null;


    private UpdateListener m_updateListener;

    /**
     * Constructor de la clase
     *
     * @param text        Texto descriptivo sobre el valor del slider
     * @param textPos     Posición del texto con respecto al control
     * @param showPercent Mostrar o no el valor en tanto por cien del valor actual
     */
    public FXSlider(String text, Pos textPos, boolean showPercent) {
        this.m_text = text;
        this.m_textPos = textPos;
        this.m_showPercent = showPercent;
        build();
    }

    public double getMin() {
        return this.m_min;
    }

    /**
     * Changing min or max re-applies both bounds to the slider and fires the update listener.
     */
    public void setMin(double min) {
        this.m_min = min;
        update();
    }

    public double getMax() {
        return this.m_max;
    }

    public void setMax(double max) {
        this.m_max = max;
        update();
    }

    public double getCurrent() {
        return this.m_curr;
    }

    public void setCurrent(double cur) {
        // m_curr is not set here. The value listener stores whatever value the slider accepts,
        // after its clamping to min and max.
        this.m_slider.setValue(cur);
    }

    public String getText() {
        return this.m_text;
    }

    public void setText(String text) {
        this.m_text = text;
        update();
    }

    public Pos getTextPos() {
        return this.m_textPos;
    }

    public boolean isShowPercent() {
        return this.m_showPercent;
    }


    /**
     * Método utilizado para definir los ticks del control
     *
     * @param blockIncrement  Incremento del bloque
     * @param minorTickCount  Contador de ticks
     * @param showTickLabels  Mostrar o no los ticks
     * @param showTickMarks   Mostrar o no la marca de los ticks
     * @param ticksSnapToTick Y si nos situamos junto a un tick que vuelva al tick más cercano
     */
    public void setTicks(int blockIncrement, int minorTickCount,
                         boolean showTickLabels, boolean showTickMarks, boolean ticksSnapToTick) {
        this.m_slider.setBlockIncrement(blockIncrement);
        // The major tick unit equals the block increment, so a button press moves one major tick
        // unless it hits a bound.
        this.m_slider.setMajorTickUnit(blockIncrement);
        this.m_slider.setMinorTickCount(minorTickCount);
        this.m_slider.setShowTickLabels(showTickLabels);
        this.m_slider.setShowTickMarks(showTickMarks);
        this.m_slider.setSnapToTicks(ticksSnapToTick);
    }


    /**
     * Creates every child control. It is called once from the constructor, because update() writes
     * to m_label and m_slider.
     */
    private void build() {

        // The percentage is current over max, not over the range. With curr 50 and max 100 the
        // label reads "(50%)". With min 20 the thumb sits at 37.5% of the track, yet the label
        // still reads 50%.
        this.m_label = new Label(this.m_text + (this.m_showPercent ? " (" + Math.round(this.m_curr / this.m_max * 100) + "%)" : ""));
        this.m_label.getStyleClass().add("fx-custom-slider-label");
        //Decremento del slider
        this.m_btLess = new Button(" - ");
        // Both buttons step by the slider's block increment, which setTicks sets. The slider keeps
        // the result within min and max.
        this.m_btLess.getStyleClass().addAll("fx-custom-slider-button", "fx-custom-slider-less");
        //Agregamos un Listener que saldrá en el caso de que de click en este botón
        this.m_btLess.setOnAction(actionEvent -> this.m_slider.setValue(this.m_curr - this.m_slider.getBlockIncrement()));
        //Incremento del slider
        this.m_btPlus = new Button(" + ");
        this.m_btPlus.getStyleClass().addAll("fx-custom-slider-button", "fx-custom-slider-plus");
        //Agregamos un Listener que saldrá en el caso de que de click en este botón
        this.m_btPlus.setOnAction(actionEvent -> this.m_slider.setValue(this.m_curr + this.m_slider.getBlockIncrement()));
        //Creamos el slider
        this.m_slider = new Slider();
        this.m_slider.getStyleClass().add("fx-custom-slider");
        //en este caso del size del zoom, la orientación obviamente será en horizontal
        this.m_slider.setOrientation(Orientation.HORIZONTAL);
        //definimos el valor mínimo y el máximo
        this.m_slider.setMin(this.m_min);
        this.m_slider.setMax(this.m_max);
        //el valor del slider lo posicionaremos en el medio
        this.m_slider.setValue(this.m_curr);
        //Comprobamos el estado del slider, si cambia o no
        this.m_slider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number old, Number aNew) {
                // m_curr changes only here, so it mirrors the slider value. Every change, whether
                // by the user or by a setter, also fires onUpdate.
                m_curr = aNew.doubleValue();
                update();
            }
        });
        getChildren().addAll(this.m_btLess, this.m_slider, this.m_btPlus);
        // The label goes first only for CENTER_LEFT. Any other Pos puts it after the plus button.
        if (this.m_textPos == Pos.CENTER_LEFT) getChildren().add(0,
                this.m_label); //ponemos el texto a la izquierda
        else getChildren().add(this.m_label); //ponemos el texto a la derecha

    }

    /**
     * Método privado encargado de actualizar el estado del control
     */
    private void update() {
        // This rebuilds the label text from the current value, then reapplies both bounds before
        // notifying the listener.
        this.m_label.setText(this.m_text + (this.m_showPercent ?
                " (" + Math.round(this.m_curr / this.m_max * 100)
                        + "%)" : ""));
        this.m_slider.setMin(this.m_min);
        this.m_slider.setMax(this.m_max);
        emitUpdate();
    }

    /**
     * Método publico que asigna un evento al control
     *
     * @param updateListener Evento
     */
    public void setOnUpdate(UpdateListener updateListener) {
        // Only one listener is kept, so a new call replaces the previous one. Null disables
        // notifications.
        this.m_updateListener = updateListener;
    }

    /**
     * Método encargado de lanzar el evento asignado al control
     */
    private void emitUpdate() {
        if (this.m_updateListener != null) {
            this.m_updateListener.onUpdate();
        }
    }

    /**
     * Interfaz que definirá el evento que podrá asignarse al control
     */
    public interface UpdateListener {
        void onUpdate();
    }


}
