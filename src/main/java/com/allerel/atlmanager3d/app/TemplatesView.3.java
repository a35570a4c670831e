package com.allerel.atlmanager3d.app;
import com.allerel.atlorder.order.Template;
import com.allerel.utils.jfx.FXSlider;
import java.io.File;
import java.util.ArrayList;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

/**
 * Templates view.
 */
public class TemplatesView extends View {
    /** The preferred zoom to use when showing thumbs. */
    private int SHEETS_PREFERRED_ZOOM = 50;

    /** The title text editor pane. */
    private TitledPane m_paneTextEditor;
    /** The title sheets editor pane. */
    private TitledPane m_paneSheetsEditor;
    /** Grid holding the text editor items. */
    private GridPane m_gridTextEditor;

    /** Text editor. */
    // Button.
    private Button m_buttonRemoveText;
    // TextArea.
    private TextArea m_textArea;
    // Combo for Font Name.
    private ComboBox<String> m_comboFontName;
    // ColorPicker for the font color.
    private ColorPicker m_colorPickerFont;
    // Spinner for the font size.
    private Spinner<Integer> m_spinFontSize;
    // Spinner for the line spacing.
    private Spinner<Double> m_spinLineSpacing;
    // Spinner for the rotation value.
    private Spinner<Integer> m_spinRotation;
    // Button for bold style.
    private ToggleButton m_buttonBold;
    // Button for italics style.
    private ToggleButton m_buttonItalics;
    // Button for underline style.
    private ToggleButton m_buttonUnderline;
    // Button for align to left.
    private ToggleButton m_buttonAlignLeft;
    // Button for align to center.
    private ToggleButton m_buttonAlignCenter;
    // Button for align to right.
    private ToggleButton m_buttonAlignRight;
    // Check for curved text.
    private CheckBox m_checkCurved;
    // Combo for curve wise.
    private ComboBox<Boolean> m_comboCurveWise;
    // Spinner for the radius when the text is curved.
    private Spinner<Double> m_spinCurveRadius;

    /** Sheets Editor items. */
    // Action buttons (add and remove sheets).
    private HBox m_boxButtonsSheets;
    private Button m_buttonAddSheets;
    private Button m_buttonRemoveSheets;
    // Total number of sheets.
    private HBox m_boxTotalZoom;
    private Label m_labelTotalSheets;
    private FXSlider m_sliderZoomSheets;
    // Box where all thumbs will be shown.
    private TilePane m_paneSheetsThumbs;

    /** List used to store all templates files. */
    private ArrayList<File> m_templatesList;

    /** Flag to ignore change. */
    private boolean m_ignoreSheetsUpdateChange = false;

    /**
     * Creates the text editor pane to edit all the text properties of a template.
     */
    private TitledPane createTextPane() {
        // Remove Text Button.
        m_buttonRemoveText = new Button("Quitar Texto");
        m_buttonRemoveText.setId("templates-remove-text-button");
        m_buttonRemoveText.setOnAction(event -> _lambda$createTextPane$22(event));
        // A top margin of 10 separates the button from the pane header.
        GridPane.setMargin(m_buttonRemoveText, new Insets(10, 0, 0, 0));

        Label labelText = new Label("Texto");
        labelText.getStyleClass().add("templates-text-label");
        // An unbounded max width lets the label fill its two-column cell.
        labelText.setMaxWidth(Double.MAX_VALUE);
        // Text Area.
        m_textArea = new TextArea();
        m_textArea.setId("templates-text-area");
        m_textArea.setPromptText("Escribe aquí el texto");
        // Registered as a filter, so it sees key presses before the TextArea's own handling and
        // can consume them.
        m_textArea.addEventFilter(KeyEvent.KEY_PRESSED, event -> _lambda$createTextPane$23(event));
        m_textArea.textProperty().addListener((observable, oldValue, newValue) ->
                _lambda$createTextPane$24(observable, oldValue, newValue));
        // Fix the numeric keypad ENTER key.
        fixNumericKeypadReturn(m_textArea);

        // Add the Font Name.
        Label labelFontName = new Label("Fuente");
        labelFontName.getStyleClass().add("templates-text-label");
        labelFontName.setMaxWidth(Double.MAX_VALUE);
        // Combo for Font Name.
        m_comboFontName = new ComboBox<String>();
        m_comboFontName.setId("templates-text-font-name");
        m_comboFontName.getStyleClass().add("templates-text-combo");
        // The list is filled before the action handler is attached, so a value set while filling
        // does not reach the handler.
        updateFontList();
        m_comboFontName.setOnAction(event -> _lambda$createTextPane$25(event));

        // Add the Font Size.
        Label labelFontSize = new Label("Tamaño");
        labelFontSize.getStyleClass().add("templates-text-label");
        // Spinner for Font Size.
        m_spinFontSize = new Spinner<Integer>(4, 400, 18);
        m_spinFontSize.setId("templates-text-font-size");
        m_spinFontSize.getStyleClass().add("templates-text-spinner");
        m_spinFontSize.setEditable(true);
        m_spinFontSize.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$createTextPane$26(observable, oldValue, newValue));
        m_spinFontSize.focusedProperty().addListener((observable, hadFocus, hasFocus) ->
                _lambda$createTextPane$27(observable, hadFocus, hasFocus));

        // Add the Font Color.
        Label labelFontColor = new Label("Color");
        labelFontColor.getStyleClass().add("templates-text-label");
        // ColorPicker for the font color.
        m_colorPickerFont = new ColorPicker();
        m_colorPickerFont.setId("templates-text-font-color");
        m_colorPickerFont.getStyleClass().add("templates-text-combo");
        // Black is set before the action handler is attached, so this start value does not report
        // a text change.
        m_colorPickerFont.setValue(Color.BLACK);
        m_colorPickerFont.setOnAction(event -> _lambda$createTextPane$28(event));

        // Add the Font Styles.
        Label labelFontStyles = new Label("Estilo");
        labelFontStyles.getStyleClass().add("templates-text-label");
        labelFontStyles.setId("templates-text-style-label");
        // Box for the font styles.
        HBox boxFontStyles = new HBox();
        boxFontStyles.setId("templates-text-styles-box");
        // Button for bold style.
        m_buttonBold = new ToggleButton();
        m_buttonBold.setId("templates-text-bold");
        m_buttonBold.getStyleClass().add("templates-text-button");
        m_buttonBold.setTooltip(new Tooltip("Negrita"));
        m_buttonBold.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$createTextPane$29(observable, oldValue, newValue));
        boxFontStyles.getChildren().addAll(m_buttonBold);
        // Button for italics style.
        m_buttonItalics = new ToggleButton();
        m_buttonItalics.setId("templates-text-italic");
        m_buttonItalics.getStyleClass().add("templates-text-button");
        m_buttonItalics.setTooltip(new Tooltip("Cursiva"));
        m_buttonItalics.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$createTextPane$30(observable, oldValue, newValue));
        boxFontStyles.getChildren().addAll(m_buttonItalics);
        // Button for underline style.
        m_buttonUnderline = new ToggleButton();
        m_buttonUnderline.setId("templates-text-under");
        m_buttonUnderline.getStyleClass().add("templates-text-button");
        m_buttonUnderline.setTooltip(new Tooltip("Subrayado"));
        m_buttonUnderline.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$createTextPane$31(observable, oldValue, newValue));
        boxFontStyles.getChildren().addAll(m_buttonUnderline);

        // Add the Font Align.
        Label labelFontAlign = new Label("Alineación");
        labelFontAlign.getStyleClass().add("templates-text-label");
        labelFontAlign.setId("templates-text-style-label");
        // At most one alignment button can be selected at a time. Clicking the selected one clears
        // it, so none may be selected. A switch fires the listener of the button losing selection
        // as well as the one gaining it.
        ToggleGroup buttonAlign = new ToggleGroup();
        // Box for the font align.
        HBox boxFontAlign = new HBox();
        boxFontAlign.setId("templates-text-align-box");
        // Button for align to left.
        m_buttonAlignLeft = new ToggleButton();
        m_buttonAlignLeft.setId("templates-text-left");
        m_buttonAlignLeft.getStyleClass().add("templates-text-button");
        m_buttonAlignLeft.setTooltip(new Tooltip("Alineación Izquierda"));
        m_buttonAlignLeft.setToggleGroup(buttonAlign);
        m_buttonAlignLeft.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$createTextPane$32(observable, oldValue, newValue));
        boxFontAlign.getChildren().add(m_buttonAlignLeft);
        // Button for align to center.
        m_buttonAlignCenter = new ToggleButton();
        m_buttonAlignCenter.setId("templates-text-center");
        m_buttonAlignCenter.getStyleClass().add("templates-text-button");
        m_buttonAlignCenter.setTooltip(new Tooltip("Alineación Centrada"));
        m_buttonAlignCenter.setToggleGroup(buttonAlign);
        m_buttonAlignCenter.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$createTextPane$33(observable, oldValue, newValue));
        boxFontAlign.getChildren().add(m_buttonAlignCenter);
        // Button for align to right.
        m_buttonAlignRight = new ToggleButton();
        m_buttonAlignRight.setId("templates-text-right");
        m_buttonAlignRight.getStyleClass().add("templates-text-button");
        m_buttonAlignRight.setTooltip(new Tooltip("Alineación Derecha"));
        m_buttonAlignRight.setToggleGroup(buttonAlign);
        m_buttonAlignRight.selectedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$createTextPane$34(observable, oldValue, newValue));
        boxFontAlign.getChildren().add(m_buttonAlignRight);

        // Add the Paragraph Leading.
        Label labelLineSpacing = new Label("Interlineado");
        labelLineSpacing.getStyleClass().add("templates-text-label");
        labelLineSpacing.setId("templates-text-style-label");
        // Spinner for the leading size.
        m_spinLineSpacing = new Spinner<Double>(-10.0, 400.0, 0.0);
        m_spinLineSpacing.setId("templates-text-spacing");
        m_spinLineSpacing.getStyleClass().add("templates-text-spinner");
        m_spinLineSpacing.setEditable(true);
        m_spinLineSpacing.setTooltip(new Tooltip("Espacio en milímetros entre cada línea de texto"));
        m_spinLineSpacing.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$createTextPane$35(observable, oldValue, newValue));
        m_spinLineSpacing.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> hasTargetChanged, Boolean oldValue, Boolean newValue) {
                // An editable Spinner does not take typed text as its value on its own. Stepping
                // by zero commits the editor text when focus leaves, without changing the value by
                // a step.
                if (!newValue) {
                    // If we lost focus, then increment in 0.
                    m_spinLineSpacing.increment(0);
                }
            }
        });

        // Add the Text Rotation.
        Label labelRotation = new Label("Rotación");
        labelRotation.getStyleClass().add("templates-text-label");
        labelRotation.setId("templates-text-style-label");
        // Spinner for the rotation value.
        m_spinRotation = new Spinner<Integer>(-180, 180, 0);
        m_spinRotation.setId("templates-text-rotation");
        m_spinRotation.getStyleClass().add("templates-text-spinner");
        m_spinRotation.setEditable(true);
        m_spinRotation.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$createTextPane$36(observable, oldValue, newValue));
        m_spinRotation.setTooltip(new Tooltip("Grados en sentido horario a partir del eje horizontal"));
        m_spinRotation.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> hasTargetChanged, Boolean oldValue, Boolean newValue) {
                if (!newValue) {
                    // If we lost focus, then increment in 0.
                    m_spinRotation.increment(0);
                }
            }
        });

        // Add separator.
        Separator separator = new Separator(Orientation.HORIZONTAL);
        separator.setId("templates-text-separator");

        // Add the Text Curved Configuration.
        Label labelCurved = new Label("Texto curvado");
        labelCurved.setId("templates-text-curved-label");
        // Check to indicate if the text is curved.
        m_checkCurved = new CheckBox("");
        m_checkCurved.setId("templates-text-curved-check");
        m_checkCurved.setMaxWidth(Double.MAX_VALUE);
        m_checkCurved.setAllowIndeterminate(false);
        m_checkCurved.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> hasTargetChanged, Boolean oldValue, Boolean newValue) {
                // Update text curved.
                m_spinCurveRadius.setDisable(!newValue);
                m_comboCurveWise.setDisable(!newValue);
                updateSelectedText();
            }
        });
        labelCurved.setGraphic(m_checkCurved);

        // Add the Text Curve Wise.
        Label labelCurveWise = new Label("Sentido");
        labelCurveWise.getStyleClass().add("templates-text-sub-label");
        // Combo for curve wise.
        m_comboCurveWise = new ComboBox<Boolean>();
        m_comboCurveWise.setId("templates-text-curve-wise");
        m_comboCurveWise.getStyleClass().add("templates-text-combo");
        // true means clockwise ("Horario") and false means anti-clockwise.
        m_comboCurveWise.getItems().addAll(true, false);
        m_comboCurveWise.setConverter(new StringConverter<Boolean>() {
                @Override
                public String toString(Boolean option) {
                    // Null shows when nothing is selected.
                    if (option == null) {
                        // If null return an empty string.
                        return "";
                    }
                    if (option) {
                        return "Horario";
                    }
                    return "Anti Horario";
                }

                @Override
                public Boolean fromString(String value) {
                    // Find which option matches the string received.
                    if (value != null && value.equals("Horario")) {
                        return true;
                    }
                    return false;
                }
            });
        m_comboCurveWise.setOnAction(event -> _lambda$createTextPane$37(event));

        // Add the Text Curve Radius.
        Label labelCurveRadius = new Label("Radio (mm)");
        labelCurveRadius.getStyleClass().add("templates-text-sub-label");
        // Spinner for the radius when the text is curved.
        m_spinCurveRadius = new Spinner<Double>(20.0, 400.0, 120.0);
        m_spinCurveRadius.setId("templates-text-curve-radius");
        m_spinCurveRadius.getStyleClass().add("templates-text-spinner");
        m_spinCurveRadius.setEditable(true);
        m_spinCurveRadius.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$createTextPane$38(observable, oldValue, newValue));
        m_spinCurveRadius.setDisable(true);
        m_spinCurveRadius.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> hasTargetChanged, Boolean oldValue, Boolean newValue) {
                if (!newValue) {
                    // If we lost focus, then increment in 0.
                    m_spinCurveRadius.increment(0);
                }
            }
        });

        // Make sure sub-items for curved text are disabled.
        m_checkCurved.setSelected(false);
        m_comboCurveWise.setDisable(true);
        m_spinCurveRadius.setDisable(true);

        // Create Grid to hold items.
        m_gridTextEditor = new GridPane();
        m_gridTextEditor.setId("templates-text-grid");
        // Two columns. Full-width items span both columns, and paired items share a row with label
        // above control.
        m_gridTextEditor.add(m_buttonRemoveText, 0, 0, 2, 1);
        m_gridTextEditor.add(labelText, 0, 1, 2, 1);
        m_gridTextEditor.add(m_textArea, 0, 2, 2, 1);
        m_gridTextEditor.add(labelFontName, 0, 3, 2, 1);
        m_gridTextEditor.add(m_comboFontName, 0, 4, 2, 1);
        m_gridTextEditor.add(labelFontSize, 0, 5, 1, 1);
        m_gridTextEditor.add(m_spinFontSize, 0, 6, 1, 1);
        m_gridTextEditor.add(labelFontColor, 1, 5, 1, 1);
        m_gridTextEditor.add(m_colorPickerFont, 1, 6, 1, 1);
        m_gridTextEditor.add(labelFontStyles, 0, 7, 1, 1);
        m_gridTextEditor.add(boxFontStyles, 0, 8, 1, 1);
        m_gridTextEditor.add(labelFontAlign, 1, 7, 1, 1);
        m_gridTextEditor.add(boxFontAlign, 1, 8, 1, 1);
        m_gridTextEditor.add(labelLineSpacing, 0, 9, 1, 1);
        m_gridTextEditor.add(m_spinLineSpacing, 0, 10, 1, 1);
        m_gridTextEditor.add(labelRotation, 1, 9, 1, 1);
        m_gridTextEditor.add(m_spinRotation, 1, 10, 1, 1);
        m_gridTextEditor.add(separator, 0, 11, 2, 1);
        m_gridTextEditor.add(labelCurved, 0, 12, 2, 1);
        m_gridTextEditor.add(labelCurveWise, 0, 13, 1, 1);
        m_gridTextEditor.add(m_comboCurveWise, 0, 14, 1, 1);
        m_gridTextEditor.add(labelCurveRadius, 1, 13, 1, 1);
        m_gridTextEditor.add(m_spinCurveRadius, 1, 14, 1, 1);

        // Add it to a Scroll Pane.
        ScrollPane scrollGrid = new ScrollPane(m_gridTextEditor);
        scrollGrid.setId("templates-text-scroll");
        scrollGrid.setMaxHeight(Double.MAX_VALUE);

        // Create pane, set grid as the content.
        m_paneTextEditor = new TitledPane();
        m_paneTextEditor.setId("templates-text-pane");
        m_paneTextEditor.setText("Texto");
        m_paneTextEditor.setContent(scrollGrid);

        return m_paneTextEditor;
    }

    /**
     * Creates the sheets editor pane to show all thumbs and add or remove sheets
     * for the current order.
     */
    private TitledPane createSheetsPane() {
        // Action buttons (add and remove sheets).
        m_buttonAddSheets = new Button("añadir " + getSheetsTitle().toLowerCase());
        m_buttonAddSheets.setId("templates-sheets-add-button");
        m_buttonAddSheets.getStyleClass().add("template-sheets-buttons");
        m_buttonAddSheets.setOnAction(event -> _lambda$createSheetsPane$39(event));
        m_buttonRemoveSheets = new Button("eliminar todas");
        m_buttonRemoveSheets.setId("templates-sheets-remove-button");
        m_buttonRemoveSheets.getStyleClass().add("template-sheets-buttons");
        m_buttonRemoveSheets.setDisable(true);
        m_buttonRemoveSheets.setOnAction(event -> _lambda$createSheetsPane$40(event));
        m_boxButtonsSheets = new HBox();
        m_boxButtonsSheets.setId("templates-sheets-buttons-box");
        // "Add" is offered only when full sheets are allowed and templates are neither fixed nor
        // multi-file. "Remove all" is offered whenever templates are not fixed, and it starts
        // disabled.
        if (isFullSheetsAllowed() && !isUsingFixedTemplates() && !isMultiFileTemplates()) {
            m_boxButtonsSheets.getChildren().add(m_buttonAddSheets);
        }
        if (!isUsingFixedTemplates()) {
            m_boxButtonsSheets.getChildren().add(m_buttonRemoveSheets);
        }

        // Total number of sheets.
        m_boxTotalZoom = new HBox();
        m_boxTotalZoom.setId("templates-sheets-total-box");
        m_labelTotalSheets = new Label("Total: 0");
        m_labelTotalSheets.setId("templates-sheets-total-label");
        // The total label is shown only for non-fixed, single-file templates. onSheetsListChanged
        // still updates its text when it is hidden.
        if (!isUsingFixedTemplates() && !isMultiFileTemplates()) {
            m_boxTotalZoom.getChildren().add(m_labelTotalSheets);
        }
        m_sliderZoomSheets = new FXSlider("zoom", Pos.CENTER_LEFT, false);
        m_sliderZoomSheets.setId("templates-sheets-zoom");
        m_sliderZoomSheets.setMin(20.0);
        m_sliderZoomSheets.setMax(90.0);
        // The preferred zoom of 50 lies inside the slider range of 20 to 90. A value outside that
        // range would be set as the start position of a slider that cannot reach it.
        m_sliderZoomSheets.setCurrent(SHEETS_PREFERRED_ZOOM);
        m_sliderZoomSheets.setOnUpdate(() -> {
                updateSheetsZoom();
            });
        HBox.setHgrow(m_sliderZoomSheets, Priority.ALWAYS);
        m_boxTotalZoom.getChildren().add(m_sliderZoomSheets);

        // Tile Pane where the sheets will be shown.
        m_paneSheetsThumbs = new TilePane();
        m_paneSheetsThumbs.setId("templates-sheets-thumbs");
        // Add it to a Scroll Pane.
        ScrollPane scrollGrid = new ScrollPane(m_paneSheetsThumbs);
        scrollGrid.setId("templates-sheets-scroll");
        if (isUsingFixedTemplates()) {
            // Fixed templates get gaps and even padding on all sides. Otherwise thumbs sit flush
            // horizontally and the total bar is indented on the left.
            m_paneSheetsThumbs.setHgap(10);
            m_paneSheetsThumbs.setPadding(new Insets(10, 10, 10, 10));
            m_boxTotalZoom.setPadding(new Insets(10, 10, 10, 10));
        } else {
            // Tie the vertical scroll position to the thumbs pane height.
            scrollGrid.vvalueProperty().bind(m_paneSheetsThumbs.heightProperty());
            m_paneSheetsThumbs.setHgap(0);
            m_paneSheetsThumbs.setPadding(new Insets(10, 0, 10, 0));
            m_boxTotalZoom.setPadding(new Insets(10, 0, 10, 20));
        }
        // Fires on every add or remove of a thumb. It is attached after the pane is set up, so the
        // total label starts at "Total: 0".
        m_paneSheetsThumbs.getChildren().addListener(change -> onSheetsListChanged(change));

        // Encapsulate the box and scroll to pass as the pane content.
        VBox vbox = new VBox();
        vbox.setId("templates-sheets-vbox");
        // With fixed templates both buttons are left out. The empty box is then skipped so it adds
        // no blank row above the total and zoom bar.
        if (m_boxButtonsSheets.getChildren().size() > 0) {
            vbox.getChildren().add(m_boxButtonsSheets);
        }
        vbox.getChildren().addAll(m_boxTotalZoom, scrollGrid);
        VBox.setVgrow(scrollGrid, Priority.ALWAYS);
        // Dropped files are accepted only when templates are not fixed.
        if (!isUsingFixedTemplates()) {
            // Handle files dragged onto the sheets pane.
            vbox.setOnDragOver(event -> _lambda$createSheetsPane$43(event));
            vbox.setOnDragDropped(event -> _lambda$createSheetsPane$44(event));
        }

        // Create pane, set box as the content.
        m_paneSheetsEditor = new TitledPane();
        m_paneSheetsEditor.setId("templates-sheets-pane");
        m_paneSheetsEditor.setText(getSheetsTitle().toUpperCase());
        m_paneSheetsEditor.setContent(vbox);
        // The sheets pane stays expanded at all times.
        m_paneSheetsEditor.setCollapsible(false);

        return m_paneSheetsEditor;
    }

    /**
     * Check to see if the list of sheets changed.
     * If this occured then some sheet was added or removed.
     * @param change The list of node changes.
     */
    private void onSheetsListChanged(ListChangeListener.Change<? extends Node> change) {
        // While the flag is set, thumbs can be added or removed without reloading the first
        // template or rewriting the total label. Whoever sets it must clear it again, or the label
        // stops updating.
        if (m_ignoreSheetsUpdateChange) {
            // We ordered ignore of change.
            return;
        }
        // Only the first sub-change is examined. If a batch starts with a permutation or update,
        // an add or remove later in the same batch leaves the total label unchanged.
        if (change.next() && (change.wasRemoved() || change.wasAdded())) {
            // The count comes from m_templatesList, not from the number of thumbs, so the list
            // must be assigned before any thumb is added or this line throws. Example: 3 files
            // gives "Total: 3 " followed by the sheets title.
            if (m_templatesList.size() > 0) {
                // If there is at least one sheet on the list, load the first one.
                Template template = new Template(m_templatesList.get(0));
                // The template is loaded before getMaskTypeName is asked. updateSheetsName runs
                // only when loading succeeds and the mask type name is null or empty. A failed
                // load leaves the name as it is.
                if (template.load() && (template.getMaskTypeName() == null || template.getMaskTypeName().isEmpty())) {
                    // If no mask type name, update the sheets name.
                    updateSheetsName();
                }
                m_labelTotalSheets.setText("Total: " + m_templatesList.size() + " " + getSheetsTitle());
            } else {
                m_labelTotalSheets.setText("Total: 0");
            }
        }
    }
}
