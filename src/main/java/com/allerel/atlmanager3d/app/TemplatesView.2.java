package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.utils.jfx.FXSlider;
import com.allerel.utils.jfx.FXUtils;
import com.allerel.utils.utils.Download;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

public class TemplatesView extends View
{
    // Última carpeta usada por el usuario
    private File m_lastUserFolder = null;
    // Tamaño de la plantilla en mm
    private double m_templateWidth = 0.0;
    private double m_templateHeight = 0.0;
    // Imagen de la máscara
    private ImageView m_maskView;
    // Archivo de la plantilla actual
    private File m_currentTemplateFile;
    // Tamaño base de las miniaturas de plantillas
    private int TEMPLATES_THUMB_WIDTH = 600;
    private int TEMPLATES_THUMB_HEIGHT = 290;
    // Stage de la ventana
    private Stage m_stage;
    // Panel principal
    private BorderPane m_paneMain;

    // Paneles y subpaneles
    private SplitPane m_splitHorizontal;
    private SplitPane m_splitTemplates;
    private Pane m_paneTemplateArea;
    private TitledPane m_paneTemplatesSelector;
    private Accordion m_accordion;
    private TitledPane m_paneSheetsEditor;

    // Área de trabajo
    private Rectangle m_rectWorkArea;
    private Group m_groupTexts;
    private Group m_groupImages;
    private Group m_groupBounds;
    private VBox m_boxHints;

    // Botones y sliders
    private Button m_buttonTemplatesBack;
    private FXSlider m_sliderZoomTemplates;
    private TilePane m_paneTemplatesThumbs;
    private Button m_buttonAddText;
    private Button m_buttonSaveTemplate;
    private TilePane m_paneSheetsThumbs;

    // Listado de plantillas cargadas
    private ArrayList<File> m_templatesList;
    private ArrayList<TemplateGroup> m_templateGroupsList;
    private TemplateGroup m_currentGroup;
    
    // Cambia a true si se acaba de añadir una plantilla
    private boolean m_templateJustAdded = false;

    // Indica si falta por guardar algún cambio realizado
    private boolean m_unsavedChanges = false;
    // Indica si el cambio se ha realizado en la plantilla
    private boolean m_unsavedTemplateChange = false;
    
    // Indicador de fondo transparente
    private boolean m_transparentBackground = true;
    // Descargas activas para poder cancelarlas si hiciera falta
    private List<Download> m_activeDownloads = new ArrayList<>();
    
    /**
     * Activa el uso del fondo transparente.
     * @param on true para usar fondo transparente
     */
    public void setTransparentBackground(boolean on) {
        m_transparentBackground = on;
    }
    
    public String getCurrentTemplateFile() {
        // It returns an empty string rather than null when no template is loaded.
        return m_currentTemplateFile != null ? m_currentTemplateFile.getAbsolutePath() : "";
    }
    
    public void open(Window parent) {
        // Crea una nueva ventana para esta vista
        FXUtils.runAndWait(() -> m_stage = new Stage());

        // Prepara el panel principal
        StackPane stack = new StackPane();
        // Añade el contenido del editor
        stack.getChildren().add(createPane(true));
        // Crea la escena a partir del editor
        Scene scene = new Scene(stack);
        // Detecta si la clase tiene su hoja de estilos
        URL url = this.getClass().getResource("/css/TemplatesView.css");
        if (url != null) {
            // la añade a la escena si existe
            scene.getStylesheets().add(url.toExternalForm());
        }
        
        // Actualiza elementos de la escena
        FXUtils.runAndWait(() -> {
            // y la asigna como escena
            m_stage.setScene(scene);
            // Width and height are stored in mm, so dividing by 10 gives cm with one decimal: 2100
            // x 2970 mm shows "210.0 x 297.0 cm". String.format uses the default locale, so the
            // decimal separator may be a comma.
            m_stage.setTitle(
                    String.format("%.01f", m_templateWidth / 10)
                  + " x "
                  + String.format("%.01f", m_templateHeight / 10)
                  + " cm");
        });

        // Obtiene el tamaño de la pantalla en uso
        Rectangle2D data = Screen.getPrimary().getVisualBounds();
        // Establece el tamaño al 80% del máximo
        m_stage.setX(data.getMinX() + data.getWidth() * 0.1);
        m_stage.setY(data.getMinY() + data.getHeight() * 0.1);
        m_stage.setWidth(data.getWidth() * 0.8);
        m_stage.setHeight(data.getHeight() * 0.8);
        // Ventana modal sobre el parent
        m_stage.initOwner(parent);
        m_stage.initModality(Modality.WINDOW_MODAL);

        // Crea un proceso paralelo para crear la carpeta de trabajo
        // y así permitir mostrar la ventana antes que el proceso termine...
        launchThread(() -> {
            // If the working folder cannot be created, the window is never shown and no show event
            // is emitted.
            if (!createWorkingFolder()) {
                return;
            }

            // Muestra la vista cuando el proceso ha finalizado
            Platform.runLater(() -> {
                m_stage.show();
                // y anuncia a quien esté conectado el evento
                emitShow();
            });
        });
    }
    
    /**
     * Indica si una plantilla acaba de ser añadida.
     */
    public boolean isTemplateJustAdded() {
        return m_templateJustAdded;
    }
    
    /**
     * Devuelve si la ventana tiene cambios pendientes de guardar.
     */
    public boolean hasUnsavedChanges() {
        return m_unsavedChanges;
    }
    
    /**
     * Devuelve si la plantilla ha cambiado desde la última actualización.
     */
    public boolean hasUnsavedTemplateChange() {
        return m_unsavedTemplateChange;
    }
    
    public boolean hasBeenUpdated() {
        // It is true if either the job changes or the template itself are pending.
        return hasUnsavedChanges() || hasUnsavedTemplateChange();
    }
    
    /**
     * Guarda los cambios realizados en los jobs de cada plantilla.
     */
    public boolean saveChanges() {
        // false saves the edited jobs, while savePrintable passes true for the print-ready output.
        return saveTemplateFiles(false);
    }
    
    /**
     * Guarda los trabajos listos para imprimir.
     */
    public boolean savePrintable() {
        return saveTemplateFiles(true);
    }
    
    /**
     * Cancela todas las descargas activas.
     */
    public void cancelActiveDownloads() {
        // Each pass cancels the first download and removes it, until the list is empty. If the
        // list empties between the size check and get(0), the exception is ignored and the loop
        // re-checks the size.
        while (m_activeDownloads.size() > 0) {
            try {
                Download d = m_activeDownloads.get(0);
                System.out.println("Cancelling download for "
                        + d.getFile().getName());
                d.cancel();
                m_activeDownloads.remove(d);
            } catch (IndexOutOfBoundsException e) {}
        }
    }
    
    public boolean loadTemplates(ArrayList<File> list) {
        // The panes must already exist through createPane. Otherwise, or with a null list, nothing
        // is reset and false is returned.
        if (m_paneSheetsThumbs == null || list == null) {
            return false;
        }
        // Resetea la información interna
        m_templateGroupsList.clear();
        // Actualiza el mensaje
        updateTemplateHints();
        // Actualiza el panel donde se muestran las plantillas disponibles
        updateTemplatesPane();
        m_templatesList = list;
        // Actualiza los divisores
        updateDividers();
        
        // Copia los archivos que realmente va a utilizar a una carpeta de trabajo
        copyTemplatesToWorkingFolder();
        
        // Muestra las plantillas disponibles
        updateSheetsPane();
        return true;
    }
    
    /**
     * Crea el panel para editar el trabajo con los parámetros establecidos.
     *
     * @return El panel donde editar el template.
     */
    @Override
    public Pane createPane() {
        // Por defecto siempre retornará el panel pero no mostrará
        // los botones de control.
        return createPane(false);
    }
    
    /**
     * Only open() passes true, so the accept/cancel bar is added only for the standalone window
     * and not for createPane().
     */
    private Pane createPane(boolean showControls) {
        // Crea el divisor horizontal principal
        m_splitHorizontal = new SplitPane();
        m_splitHorizontal.setId("templates-horizontal-split");
        m_splitHorizontal.setOrientation(Orientation.HORIZONTAL);

        m_splitTemplates = new SplitPane();
        m_splitTemplates.setId("templates-vertical-split");
        m_splitTemplates.setOrientation(Orientation.VERTICAL);
        m_splitTemplates.getItems().addAll(
                createTemplateArea(),
                createTemplatesPane() );
        // This divider only exists once both items are added, because a two-item SplitPane has
        // exactly one divider at index 0.
        m_splitTemplates.getDividers().get(0).positionProperty().addListener(
                (o, ov, nv) -> _lambda$createPane$5(o, (Number) ov, (Number) nv));
        
        // Paneles laterales de textos y hojas
        m_accordion = new Accordion();
        m_accordion.setId("templates-accordion");
        m_accordion.getPanes().addAll(
                createTextPane(),
                createSheetsPane());
        // This runs after the panes are added, so the expanded pane set here belongs to the
        // accordion.
        m_accordion.setExpandedPane(m_paneSheetsEditor);
        m_accordion.expandedPaneProperty().addListener(
                (o, ov, nv) -> _lambda$createPane$6(o, (TitledPane) ov, (TitledPane) nv));
        m_splitHorizontal.getItems().addAll(m_splitTemplates, m_accordion);
        // Evitar que al hacer cambios en la ventana se cierre el panel
        SplitPane.setResizableWithParent(m_accordion, Boolean.FALSE);
        
        m_paneMain = new BorderPane();
        m_paneMain.setId("root-pane");
        m_paneMain.setCenter(m_splitHorizontal);
        
        if (showControls) {
            createWindowButtons();
        }
        return m_paneMain;
    }
    
    private void createWindowButtons() {
        try {
            // If the config is missing or throws, m_lastUserFolder stays null and a message is
            // printed instead of failing.
            String path = ATLmanager.getConfig().getLastUserFolder();
            if (path != null) {
                m_lastUserFolder = new File(path);
            }
        } catch (Exception e) {
            System.err.println("[TemplatesView.createWindowButtons()] "
                    + "No config found!");
        }

        Button buttonAccept = new Button("ACEPTAR");
        buttonAccept.getStyleClass().add("templates-window-button");
        buttonAccept.setOnAction((event) -> _lambda$createWindowButtons$7(event));

        Button buttonCancel = new Button("CANCELAR");
        buttonCancel.getStyleClass().add("templates-window-button");
        buttonCancel.setOnAction((event) -> _lambda$createWindowButtons$8(event));

        HBox hbox = new HBox();
        hbox.setId("templates-window-buttons-box");
        Region region = new Region();
        // The growing empty region pushes both buttons to the right edge, with CANCELAR to the
        // left of ACEPTAR.
        HBox.setHgrow(region, Priority.ALWAYS);
        hbox.getChildren().addAll(
                region,
                buttonCancel,
                buttonAccept);
        
        m_paneMain.setBottom(hbox);
    }

    private Pane createTemplateArea() {
        // Crea las capas vacías
        // Capa con el fondo
        m_rectWorkArea = new Rectangle(10.0, 10.0);
        m_rectWorkArea.setId("templates-work-area-rectangle");
        m_rectWorkArea.setVisible(true);
        // Capa con las imágenes insertadas
        m_groupImages = new Group();
        m_groupImages.setId("templates-images-group");
        // Máscara para la imagen inscrita y sus textos
        m_maskView = new ImageView();
        m_maskView.setId("templates-mask-image");
        m_maskView.setVisible(false);
        // Capa con los textos insertados
        m_groupTexts = new Group();
        m_groupTexts.setId("templates-texts-group");
        m_groupBounds = new Group();
        m_groupBounds.setId("templates-bounds-group");
        // Caja con las pistas para las imágenes
        m_boxHints = new VBox();
        m_boxHints.setId("templates-hints-box");
        // Botón para añadir textos a cada plantilla
        m_buttonAddText = new Button("Añadir Texto");
        m_buttonAddText.setTooltip(new Tooltip("Añade un texto personalizado sobre la plantilla"));
        m_buttonAddText.setWrapText(true);
        m_buttonAddText.setId("templates-add-text-button");
        // Both buttons are aligned top-right, and each is shifted left from that corner by its own
        // offset (20 for this one).
        m_buttonAddText.setTranslateX(-20.0);
        m_buttonAddText.setTranslateY(10.0);
        m_buttonAddText.setOnAction((event) -> _lambda$createTemplateArea$9(event));
        // Botón para guardar los cambios de la plantilla actual en su miniatura
        m_buttonSaveTemplate = new Button(" Actualizar ");
        m_buttonSaveTemplate.setTooltip(new Tooltip("Guarda los cambios en la plantilla "
                + "actual y actualiza la miniatura"));
        m_buttonSaveTemplate.setWrapText(true);
        m_buttonSaveTemplate.setId("templates-save-changes-button");
        // The larger 110 offset keeps this button to the left of the add-text button at the same
        // corner instead of on top of it.
        m_buttonSaveTemplate.setTranslateX(-110.0);
        m_buttonSaveTemplate.setTranslateY(10.0);
        // Sólo se verá al mostrar las hojas
        m_buttonSaveTemplate.setVisible(isShowingSheets());
        m_buttonSaveTemplate.setOnAction((event) -> _lambda$createTemplateArea$10(event));
        // Panel principal del área
        m_paneTemplateArea = new Pane();
        m_paneTemplateArea.setId("templates-edit-pane");
        // Child order sets the stacking from bottom to top: background, images, mask, texts, and
        // bounds on top.
        m_paneTemplateArea.getChildren().addAll(
                m_rectWorkArea,
                m_groupImages,
                m_maskView,
                m_groupTexts,
                m_groupBounds);
        
        m_paneTemplateArea.setOnMouseReleased((mouse) -> _lambda$createTemplateArea$11(mouse));
        
        // Recalcula el área de trabajo al cambiar el tamaño del panel
        ChangeListener<Number> sizeListener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> obs, Number o, Number n) {
                updateWorkArea();
            }
        };
        
        // Width and height share one listener, so a change in either dimension recomputes the work
        // area.
        m_paneTemplateArea.widthProperty().addListener(sizeListener);
        m_paneTemplateArea.heightProperty().addListener(sizeListener);

        // Control del teclado
        handleKeyboard(m_paneTemplateArea);
        
        // Panel contenedor del área de edición
        BorderPane paneArea = new BorderPane();
        paneArea.setId("templates-template-pane");
        paneArea.setCenter(m_paneTemplateArea);

        // Panel interno que contiene todos los demás
        StackPane stackArea = new StackPane();
        stackArea.setId("templates-template-area");
        stackArea.getChildren().addAll(
                paneArea,
                m_buttonAddText,
                m_buttonSaveTemplate,
                m_boxHints);
        StackPane.setAlignment(m_buttonAddText, Pos.TOP_RIGHT);
        StackPane.setAlignment(m_buttonSaveTemplate, Pos.TOP_RIGHT);
        return stackArea;
    }
    
    /**
     * Guarda los cambios realizados en el job actual y actualiza la imagen de la miniatura.
     */
    private void clickSaveCurrentTemplate() {
        Stage waitStage = AtlManagerApp.createWaitDialog("Guardando plantilla...");
        Thread async = new Thread(() -> {
            // It saves only when one of the change flags is set. The save and the thumbnail
            // refresh run on the FX thread while this worker waits.
            if (hasUnsavedChanges() || hasUnsavedTemplateChange()) {
                FXUtils.runAndWait(() -> {
                    if (saveChanges()) {
                        // The thumbnail is refreshed only if the save reports success.
                        updateSheetThumbImage(m_currentTemplateFile);
                    }
                });
            }
            // The wait dialog is closed on every path, including when there was nothing to save.
            FXUtils.runAndWait(() -> waitStage.close());
        });
        waitStage.setOnShown((event) -> _lambda$clickSaveCurrentTemplate$15(async, event));
        waitStage.setOnCloseRequest((event) -> _lambda$clickSaveCurrentTemplate$16(async, event));
        waitStage.show();
    }

    private TitledPane createTemplatesPane() {
        m_buttonTemplatesBack = new Button("atrás");
        m_buttonTemplatesBack.setId("templates-back-button");
        m_buttonTemplatesBack.setOnAction((event) -> _lambda$createTemplatesPane$17(event));
        m_sliderZoomTemplates = new FXSlider("zoom", Pos.CENTER_LEFT, false);
        m_sliderZoomTemplates.setId("templates-thumbs-zoom");
        // The zoom value is a percentage of the base thumbnail size, limited to 20–80 and starting
        // at 50.
        m_sliderZoomTemplates.setMin(20.0);
        m_sliderZoomTemplates.setMax(80.0);
        m_sliderZoomTemplates.setCurrent(50.0);
        m_sliderZoomTemplates.setOnUpdate(() -> updateTemplatesZoom());

        HBox hbox = new HBox();
        hbox.setId("templates-selector-header");
        hbox.getChildren().addAll(m_buttonTemplatesBack, m_sliderZoomTemplates);
        HBox.setHgrow(m_sliderZoomTemplates, Priority.ALWAYS);
        
        m_paneTemplatesThumbs = new TilePane();
        m_paneTemplatesThumbs.setId("templates-thumbs-pane");
        // Panel que mostrará las miniaturas
        ScrollPane scroll = new ScrollPane(m_paneTemplatesThumbs);
        scroll.setId("templates-thumbs-scroll");
        
        // Panel para incluir el listado y los botones
        VBox vbox = new VBox();
        vbox.setId("templates-selector-box");
        vbox.getChildren().addAll(hbox, scroll);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        
        // Panel contenedor
        m_paneTemplatesSelector = new TitledPane();
        m_paneTemplatesSelector.setId("templates-selector-pane");
        m_paneTemplatesSelector.setText("PLANTILLAS");
        m_paneTemplatesSelector.setContent(vbox);
        // Without MAX_VALUE the titled pane would keep its preferred height instead of filling its
        // half of the vertical split.
        m_paneTemplatesSelector.setMaxHeight(Double.MAX_VALUE);
        m_paneTemplatesSelector.expandedProperty().addListener(
                (observable, oldValue, newValue) -> _lambda$createTemplatesPane$21(observable,
                        (Boolean) oldValue, (Boolean) newValue));
        return m_paneTemplatesSelector;
    }
    
    private void updateTemplatesZoom() {
        double current = m_sliderZoomTemplates.getCurrent();
        // At 50%, a 600 x 290 base gives 300 x 145. At 20% it gives 120 x 58, and at 80% it gives
        // 480 x 232.
        double w = TEMPLATES_THUMB_WIDTH * current / 100;
        double h = TEMPLATES_THUMB_HEIGHT * current / 100;
        // Only StackPanes that are direct children of each thumbnail VBox get resized. Every other
        // node keeps its size.
        for (Node n : m_paneTemplatesThumbs.getChildren()) {
            if (n instanceof VBox) {
                VBox box = (VBox) n;
                for (Node nn : box.getChildren()) {
                    if (nn instanceof StackPane) {
                        StackPane stack = (StackPane) nn;
                        stack.setPrefWidth(w);
                        stack.setPrefHeight(h);
                    }
                }
            }
        }
    }
    
    /**
     * Acción del botón para volver atrás en el selector de plantillas.
     */
    private void clickTemplatesBack() {
        // Oculta el botón de retorno
        m_buttonTemplatesBack.setVisible(false);
        // Sale del grupo actual
        m_currentGroup = null;
        // Actualiza el panel con las miniaturas
        updateTemplatesPane();
    }
}
