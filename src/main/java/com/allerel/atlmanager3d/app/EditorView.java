package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlmanager3d.manager.Config;
import com.allerel.atlmanager3d.utils.FontManager;
import com.allerel.atlmanager3d.utils.HashCalculator;
import com.allerel.atlorder.order.Product;
import com.allerel.atlorder.order.ProductAttribute;
import com.allerel.atlorder.order.ProductOption;
import com.allerel.atlorder.order.ProductOptionValue;
import com.allerel.atlorder.order.ProductOrder;
import com.allerel.atlorder.order.Template;
import com.allerel.utils.imaging.ImageUtils;
import com.allerel.utils.jfx.FXProgressDialog;
import com.allerel.utils.jfx.FXUtils;
import com.allerel.utils.utils.Download;
import com.allerel.utils.utils.FileUtils;
import com.allerel.utils.utils.XMLDocument;
import com.allerel.ziputils.ZIPUtils;
import com.interactivemesh.jfx.importer.col.ColModelImporter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;

import javafx.animation.PauseTransition;
import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.collections.ObservableFloatArray;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.AmbientLight;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SnapshotParameters;
import javafx.scene.SubScene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Material;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.Circle;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape3D;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.w3c.dom.NodeList;

/**
 * Vista de edición de atributos de un producto, incluyendo visualización en entorno 3D.
 */
public class EditorView extends View implements Observer {
    
    private static final double AXIS_WIDTH = 0.2;
    private static final double AXIS_LENGTH = 200;
    
    PointLight m_back;
    
    PointLight m_front;
    
    private static final double DEFAULT_CAM_ROT_X = -20.0;
    private static final double DEFAULT_CAM_ROT_Y = -155.0;
    private static final double DEFAULT_CAM_ROT_Z = 0.0;
    private static final double DEFAULT_CAM_TRA_X = 0.0;
    private static final double DEFAULT_CAM_TRA_Y = 0.0;
    private static final double DEFAULT_CAM_TRA_Z = - 12.0;
    private static final double DEFAULT_CAM_SHIFT_X = 0;
    private static final double DEFAULT_CAM_SHIFT_Y = -2;
    
    private double mousePosX, mousePosY;
    private double mouseOldX, mouseOldY;
    private boolean m_mouseDragging = false;
    
    private final Rotate m_camRotX = new Rotate(DEFAULT_CAM_ROT_X, Rotate.X_AXIS);
    private final Rotate m_camRotY = new Rotate(DEFAULT_CAM_ROT_Y, Rotate.Y_AXIS);
    private final Rotate m_camRotZ = new Rotate(DEFAULT_CAM_ROT_Z, Rotate.Z_AXIS);
    private final Translate m_camTrans = new Translate(DEFAULT_CAM_TRA_X, DEFAULT_CAM_TRA_Y, DEFAULT_CAM_TRA_Z);
    private final Translate m_camShift = new Translate(DEFAULT_CAM_SHIFT_X, DEFAULT_CAM_SHIFT_Y, 0);
    
    private Group m_axisGroup;
    private Group m_modelGroup;
    private Group m_lightsGroup;
    private Text m_infoText;
    
    private VBox m_panelsBox; // Caja que contendrá los paneles de texturas
    private Node m_mainOptionsView; // View de opciones principal
    
    private ImageView m_ivSearchBlack = null;
    private ImageView m_ivSearchMint = null;
    
    // Cache de materiales por identificador de textura o ruta de archivo
    private Map<String, PhongMaterial> m_materials = new LinkedHashMap<>();
    
    // Cache de líneas del panel principal
    private Map<String, EditorViewOptionLine> m_texturePanes = new HashMap<>();
    
    // Cache de coordenadas de textura, para reescalado
    private Map<String, float[]> m_texCoords = new HashMap<>();
    
    // Cache de imágenes, que evita tener que cargnar todas las imágenes cada vez que se muestra un panel de texturas
    private Map<String, Image> m_imagesCache = new HashMap<>();
    
    // Pedido con las características del producto
    private Product m_product;
    
    // Opciones cargadas dinámicamente por la vista a través de la creación o modificación de plantillas
    // Cuando se guardan los cambios, esta colección se ayade al producto
    private Map<String, ProductOption> m_newProductOptions = new HashMap<>();
    
    // Opciones que no son necesarias para el producto
    private Set<String> m_removedProductOptions = new HashSet<>();
    
    // Opciones obtenidas desde previews del vehículo, Cuando se abandona la vista, se devuelve solo esta colección al producto
    private Map<String, ProductOption> m_previewTemplateOptions = new HashMap<>();
    
    // Descargas de texturas pendientes
    Map<URL, File> m_pendingTextureDownloads = new HashMap<URL, File>();
    
    private Image m_loadingTextureImage; // Imagen que se cargará en los thumbs mientras se descarga la textura
    private Image m_loadingGroupImage; // Imagen que se cargará en los thumbs mientras se descarga la textura
    
    private final static int IMAGE_THUMB_WIDTH = 160;
    private final static int IMAGE_THUMB_HEIGHT = 160;
    private final static int TEXTURE_THUMB_WIDTH = 70;
    private final static int TEXTURE_THUMB_HEIGHT = 70;
    private final static int TEXTURE_THUMB_EXTRA_WIDTH = 30;
    private final static int GROUP_THUMB_WIDTH = 160;
    private final static int GROUP_THUMB_HEIGHT = 120;
    
    // Margen para la separación de las miniaturas de colecciones/textuas con el separador
    private Insets m_thumbsInsets = new Insets(3, 10, 10, 5);
    
    // Conjunto de identificadores de texturas que deben descargarse
    private Set<String> m_pendingPanelsTextures = 
        java.util.Collections.synchronizedSet(new HashSet<String>());
    
    // Flag para cancelar la descarga de texturas en curso
    private boolean m_cancelPendingTextures = false;
    
    // Cache de miniaturas de texturas
    private List<ImageView> m_textureThumbs = java.util.Collections.synchronizedList(new ArrayList<>());
    
    private static final String RE_TEXT_ITEM = "TEXT_([\\d]+)X([\\d]+)_(.+)";
    private static final int RE_TEXT_ITEM_WIDTH = 1;
    private static final int RE_TEXT_ITEM_HEIGHT = 2;
    private static final int RE_TEXT_ITEM_ID = 3;
    
    private static final String RE_IMAGE_ITEM = "IMAGE_([\\d]+)X([\\d]+)_(.+)";
    private static final int RE_IMAGE_ITEM_WIDTH = 1;
    private static final int RE_IMAGE_ITEM_HEIGHT = 2;
    private static final int RE_IMAGE_ITEM_ID = 3;
    
    private static final String CUSTOM_TEXT_NODE_PATH = "CustomTexts/CustomText";
    private static final String CUSTOM_IMAGE_NODE_PATH = "CustomImages/CustomImage";
    
    private static final String RE_IMAGE_OR_TEXT_ITEM = "(IMAGE_|TEXT_)([\\d]+)X([\\d]+)_(.+)";
    private static final String RE_IMAGE_OR_TEXT_PRINT_OPTION_REPLACE = "$1$4";
    
    private static final String RE_DEPENDENT_ITEM = ".*_--([a-zA-Z]+)-([^-]+)--";
    private static final int RE_DEPENDENT_ITEM_FUNCTION = 1;
    private static final int RE_DEPENDENT_ITEM_OBJECT = 2;
    
    private static final String MODELS_FOLDER = "models/";
    private static final String TEXTURES_FOLDER = "textures/";
    
    List<Download> m_activeDownloads = java.util.Collections.synchronizedList(new ArrayList<>());
    
    private boolean m_showDialogButtons = false;
    
    // Colección que contendrá los atributos que no deben ser procesados
    private List<String> m_disabledAttributes = new ArrayList<>();
    
    // Colección que contiene atributos que depende de otros atributos
    private List<String> m_dependentAttributes = new ArrayList<>();
    private List<String> m_dependentAttributesSources = new ArrayList<>();
    
    // Colección con las funciones de transformación de texturas
    private List<TextureFunction> m_textureFunctions = new ArrayList<>();
    
    File m_templatesFolder;
    File m_workingFolder; // Carpeta temporal de trabajo
    File m_workingFoldeFav;
    
    // FontManager para generar archivos de previsualización de textos
    FontManager m_fm = new FontManager(ATLmanager.getFontsFile());
    
    private boolean m_updated = false;
    private String m_saveError = null;
    
    // Identificadores de las texturas del sistema (blanco y transparente)
    private static final String TEXTURE_ID_WHITE = "SYSTEM_WHITE";
    private static final String TEXTURE_ID_TRANSPARENT = "SYSTEM_TRANSPARENT";
    
    // Thread auxiliar para laa descarga de texturas
    private Thread m_loadTexturesThread = null;
    
    public static final String SUFFIX_PREVIEW = "_PREVIEW";
    public static final String SUFFIX_TEXTS_LAYER = "_TEXTS_LAYER";
    
    private static final String STAMP_DEFAULT_FONT_NAME = "Amiri-Bold";
    private static final String STAMP_DEFAULT_FONT_SIZE = "40"; // En puntos
    private static final String STAMP_DEFAULT_FONT_WEIGHT = "700";
    private static final String STAMP_DEFAULT_FONT_POSTURE = "REGULAR";
    
    private static final double STAMP_DPI = 96;
    
    // Número máximo de materiales de textura en cache
    private static final int MATERIALS_CACHE_SIZE = 16;
    
    // Flag que indica si el sistema soporta el renderizado 3D mediante JavaFX3D
    private boolean m_is3dSupported = false;
    
    /**
     * Constructor
     * 
     * @param xml Documento XML con definiciones útiles para la vista.
     */
    public EditorView(XMLDocument xml) {
        super(xml);
        if (ATLmanager.DebugMode)
            System.out.println(">>Generada Vista EditorView con ID " + getViewUID());
        
        // Cargar elementos gráficos            
        addImageData("BACK_ARROW_XS", "/images/Back-Black-XS.png");
        addImageData("UPDATE_BLACK_XS", "/images/Update-Black-XS.png");
        
        addImageData("SEARCH_BLACK_XS", "/images/Search-Black-XS.png");
        addImageData("SEARCH_MINT_XS", "/images/Search-Mint-XS.png");
        
        // Comprobar si el sistema soporta el uso de escena y gráficos 3D
        m_is3dSupported = Platform.isSupported(ConditionalFeature.SCENE3D);
        
        Config config = ATLmanager.getConfig();
        if (config != null) {
            // Aplicar configuración específica del usuario
            m_is3dSupported &= config.is3DVisible();
        }
    }

    /**
     * Establece el producto a editar.
     * 
     * @param product Objeto Product.
     */
    public void setProduct(Product product) {
        m_product = product;
    }
    
    /**
     * Devuelve el producto editado.
     * 
     * @return Producto a editar.
     */
    public Product getProduct() {
        return m_product;
    }
    
    /**
     * Establece la carpeta de plantillas del editor 3D, creándola si no existe.
     * 
     * @param tempFolder Carpeta de plantillas del editor 3D
     */
    public void setTemplatesFolder(File tempFolder) {
        m_templatesFolder = tempFolder;
        if (!m_templatesFolder.isDirectory()) {
            if (!m_templatesFolder.mkdirs()) {
                System.err.println("No se puede crear carpeta de trabajo del editor 3D: " + m_templatesFolder.getAbsolutePath());
            }
        }
    }
    
    /**
     * Establece el valor que determina si se mostrará los botones en el diálogo (botones "Test", "Cancelar" y "Aceptar").
     * Si es {@code true}, estos botones se visualizarán. Si es {@code false}, no se mostrarán. Por defecto el valor es {@code False}
     * 
     * @param flag Valor {@code boolean} que determina la visibilidad de los botones. 
     */
    public void setShowDialogButtons(boolean flag) {
        m_showDialogButtons = flag;
    }
    
    /**
     * Devuelve un flag que indica si se han realizado cambios.
     * 
     * @return Flag informando sobre cambios.
     */
    public boolean hasBeenUpdated() {
        return m_updated;
    }
    
    @Override
    public void onLoad() {
        emitTopBarUpdate(true, true, true, true, true, true);
        emitBottomBarUpdate(true, "SIGUIENTE", getReturnView() != null, "ATRÁS", true, "GUARDAR", false, null);
        if (m_workingFolder == null) {
            copyFilesToWorkingFolder();
            m_removedProductOptions.clear();
            m_newProductOptions.clear();
        }
    }
    
    @Override
    public boolean onViewFinished(boolean result) {
        // Finalizar threads en ejecución
        if (m_loadTexturesThread != null) {
            m_loadTexturesThread.interrupt();
        }
        stopThreadExecutor(false);
        
        // Guardar atributos cargdos en el pedido
        if (m_updated) {
            if (result) {
                if (!saveFilesFromWorkingFolder()) {
                    return false;
                }
                updateProductAttributes(m_product, m_modelGroup);
                updateProductOptions(m_product, m_newProductOptions, m_removedProductOptions);
            }
            else {
                updateProductOptions(m_product, m_previewTemplateOptions, null);
            }
        }
        m_updated = false;
        
        // Cancelar descargas de texturas en curso
        cancelActiveDownloads();
        
        // Borrar carpeta temporal de trabajo
        if (m_workingFolder != null) {
            FileUtils.deleteFolder(m_workingFolder, true);
            m_workingFolder = null;
        }
        
        return true;
    }
    
    @Override
    public String getCssName() {
        return "EditorView";
    }

    @Override
    public Pane createPane() {
        if (m_product == null) {
            throw (new IllegalArgumentException("Producto no configurado."));
        }
        if (m_xml == null) {
            throw (new IllegalArgumentException("Fichero de opciones no configurado."));
        }
        
        StackPane modelPane; // Panel central que contendrá SubScene y StackPane con controles de SubScene
        
        m_panelsBox = new VBox();
        m_panelsBox.setMaxHeight(Double.MAX_VALUE);
        m_panelsBox.setId("right-options-box");
        
        ScrollPane scroll = new ScrollPane(m_panelsBox);
        scroll.setFitToWidth(true);
        scroll.setMaxHeight(Double.MAX_VALUE);
        scroll.setId("editor-panels-scroll");
        
        BorderPane rightPane = new BorderPane(); // Contenedor con fondo de color de paneles laterales
        rightPane.setId("split-right-pane");
        rightPane.setCenter(scroll);
        
        m_infoText = new Text("");
        m_infoText.setVisible(false);
        m_infoText.setTextAlignment(TextAlignment.CENTER);
        m_infoText.getStyleClass().add("infotext");
        
        m_modelGroup = new Group();
        
        if (m_is3dSupported) {
            SubScene scene3D = create3DSubScene();
            
            // SubScene en StackPane
            modelPane = new StackPane();
            modelPane.setId("model-pane");
            modelPane.getChildren().add(scene3D);
            scene3D.heightProperty().bind(modelPane.heightProperty());
            scene3D.widthProperty().bind(modelPane.widthProperty());
            scene3D.setManaged(false);
            
            // Texto informativo
            modelPane.getChildren().add(m_infoText);
            
            // Controles de la vista
            createControls(modelPane);
        }
        else {
            modelPane = null;
            
            // No se soporta 3D y se mostrará advertencia en un VBox en la parte superior del área de edición
            VBox topBox = new VBox();
            topBox.setId("no3d-top-box");
            rightPane.setTop(topBox);
            
            Label warning = new Label();
            warning.setText("Tu sistema no sorpota renderizado 3D. Puedes modificar el aspecto del producto mediante las opciones del panel inferior, pero no podrás ver el resultado final.\n");
            warning.setWrapText(true);
            warning.setId("no3d-warning");
            topBox.getChildren().add(warning);
            topBox.getChildren().add(m_infoText);
            
            m_panelsBox.getStyleClass().add("no3d-options-box");
            m_modelGroup.setVisible(false);
        }
        
        if (m_showDialogButtons) {
            // Crear botón Ok
            Button okButton = new Button("Aceptar");
            okButton.setPrefWidth(100);
            okButton.setOnAction(event -> { saveEdition(); });
            
            // Crear botón Cancelar
            Button cancelButton = new Button("Cancelar");
            cancelButton.setPrefWidth(100);
            cancelButton.setOnAction(event -> { cancelEdition(); });

            // Crear botón Test
            Button testButton = new Button("Test");
            testButton.setPrefWidth(100);
            testButton.setOnAction(event -> { test(); });
            
            // Crear caja horizontal y aadir botones
            HBox buttonsBox = new HBox(8.0);
            buttonsBox.setAlignment(Pos.CENTER_RIGHT);
            buttonsBox.getChildren().addAll(testButton, cancelButton, okButton);
            rightPane.setBottom(buttonsBox);
        }
        
        BorderPane mainPane = new BorderPane();
        
        if (m_is3dSupported) {
            // SplitPane para separar panel 3D y paneles de selecciones de atributos
            SplitPane splitPane = new SplitPane();
            splitPane.setId("split-pane-editor");
            splitPane.setOrientation(Orientation.HORIZONTAL);
            splitPane.getItems().addAll(modelPane, rightPane);
            splitPane.setDividerPositions(0.65);
            
            mainPane.setCenter(splitPane);
        }
        else {
            mainPane.setCenter(rightPane);
        }
        
        // Cargar funciones de nodo
        loadTextureFunctions(m_xml);
        
        // Mostrar información
        showInfo("Cargando producto...");
        
        // Cargar modelo 3D
        launchThread(() -> {
            loadModel(m_modelGroup);
        });
        
        return mainPane;
    }
    
    private SubScene create3DSubScene() {
        //Crear cámara perspectiva
        PerspectiveCamera camera = new PerspectiveCamera(true);
        
        Group camRotTransGroup = new Group(); // Group con rotados y traslados
        camRotTransGroup.getTransforms().addAll (m_camRotZ, m_camRotY, m_camRotX, m_camTrans);
        
        Group cameraGroup = new Group(); // Group que contiene cámara y traslado
        cameraGroup.getTransforms().add(m_camShift);
        camRotTransGroup.getChildren().add(cameraGroup);
        
        cameraGroup.getChildren().add(camera);
        
        Group sceneRoot = new Group(); // Escena raíz
        sceneRoot.getChildren().add(camRotTransGroup);
        
        // Crear d ejes x, y, z
        m_axisGroup = buildAxes();
        sceneRoot.getChildren().add(m_axisGroup);
        m_axisGroup.setVisible(false);
        
        // Cargar modelo
        sceneRoot.getChildren().add(m_modelGroup);
        
        // Crear luces
        m_lightsGroup = buildLighting();
        sceneRoot.getChildren().add(m_lightsGroup);
        
        // Crear SubScene
        SubScene subScene = new SubScene(sceneRoot, 800, 600, true, SceneAntialiasing.BALANCED);
        subScene.setFill(new Color(0.9,0.9,0.91,1));
        subScene.setCamera(camera);
        
        // Establecer eventos ratón sobre SubScene
        handleMouseEvents(subScene);
        
        // Establecer evewntos teclado sobre SubScene
        handleKeyboardEvents(subScene);
        
        return subScene;
    }
    
    /**
     * Carga el modelo 3D que represetará el producto a editar.
     * 
     * @param compoundNode Nodo 3D sobre el que se cargará el modelo (un grupo de shapes).
     */
    private void loadModel(Group compoundNode) {
        File f = new File(ATLmanager.getModelsFolderPath() + "/" + m_product.get3dModel(this.m_xml) + ".zip");
        
        // Comprobar si el archivo existe localmente
        boolean download = false;
        if (!f.isFile()) {
            // Si no existe se debe descargar sí o sí
            download = true;
        }
        else {
            // Comprobar el hash versus hash remoto
            String hashRemote = ATLmanager.getRemoteModelHash(m_product.get3dModel(this.m_xml));
            if (hashRemote != null) {
                try {
                    String hashLocal = HashCalculator.calcSHA1(f);
                    if (!hashRemote.equals(hashLocal)) {
                        download = true;
                    }
                }
                catch (Exception ex) {
                    System.err.println("Error calculando hash local del archivo " + f.getAbsolutePath());
                }
            }
        }
        
        // Comprobar si es necesario descargar o no
        if (download) {
            // Descargar archivo
            URL link = null;
            try {
                link = new URL("http://www.assets.example/atlmanager//" + MODELS_FOLDER + m_product.get3dModel(this.m_xml) + ".zip");
                Download dl = new Download(link, f);
                dl.addObserver(this);
                dl.setOnDownloadCompleted((event) -> {
                    // Una vez descargado el archivo se vuelve a llamar al propio metodo para cargar el modelo
                    m_activeDownloads.remove(dl);
                    showInfo("Cargando producto...");
                    loadModel(m_modelGroup);
                });
                m_activeDownloads.add(dl);
                dl.init();
            }
            catch (MalformedURLException ex) {
                System.err.println("Error intentando descargar zip desde " + link);
            }
            return;
        }
        
        // Crear carpeta temporal
        File tempFolder = FileUtils.createTempFolder();
        if (tempFolder == null) {
            System.err.println("No se puede crear carpeta temporal para extraer modelo 3D.");
            return;
        }
        
        // Obtener DAE del archivo ZIP del producto
        String modelFile = m_product.get3dModel(this.m_xml) + ".dae";
        boolean result = ZIPUtils.unzip(f, modelFile, tempFolder, "qnodu_vnt_oniibdgn");
        if (!result) {
            System.err.println("No se puede descomprimir el modelo 3D.");
            return;
        }
        
        // Leer DAE
        ColModelImporter importer = new ColModelImporter();
        importer.read(tempFolder.getAbsolutePath() + "/" + modelFile);
        
        Platform.runLater(() -> {
            compoundNode.getChildren().addAll(Arrays.asList(importer.getImport()));
            importer.close();
            
            // Cargar materiales de texturas que no existan localmente
            new Thread(() -> {
                // Obtener lista de grupos de texturas a cargar
                ArrayList<String> groupList = new ArrayList<>();
                listModelTextureGroups(compoundNode, groupList);
                
                // Descargar texturas
                if (!downloadTextureGroups(groupList)) {
                    // Si no hay ninguna textura que descargar, se cargan los materiales locales directamente
                    Platform.runLater(() -> {
                        loadModelMaterials(compoundNode);
                        createPanels(compoundNode);
                        loadPanels(m_panelsBox); // Crear ListView con vistas de edición de texturas
                    });
                }
            }).start();
        });
        
        // Borrar carpeta temporal
        FileUtils.deleteFolder(tempFolder, true);
        
        // Desactivar indicador información
        showInfo("");
    }
    
    private void loadModelMaterials(Node n) {
        if (!m_is3dSupported) return;
        
        showInfo("Cargando materiales...");
        
        if (n instanceof Shape3D) {
            // Procesar como Shape3D
            String shapeId = n.getId();
            
            // Procesar texto
            if (shapeId.startsWith("TEXT_")) {
                // Generar shape grabado
                if (generateStampOnTextShape((Shape3D)n)) {
                    // Añadir nodo a lista de atributos descartados
                    m_disabledAttributes.add(shapeId);
                }
                else {
                    // Cargar preview
                    if (!loadPreviewOnShape((Shape3D)n)) {
                        // Si no hay preview se forza carga de transparente
                        assignTexture(shapeId, TEXTURE_ID_TRANSPARENT, false);
                    }
                    
                    // Añadir tooltip
                    Tooltip.install(n, new Tooltip("Doble clic para añadir grabado"));
                }
            }
            // Procesar imagen
            else if (shapeId.startsWith("IMAGE_")) {
                // Cargar preview si no hay plantilla
                if (!loadPreviewOnShape((Shape3D)n)) {
                    // Si no hay preview se forza carga de blanco
                    assignTexture(shapeId, TEXTURE_ID_WHITE, false);
                }
                
                // Añadir tooltip
                Tooltip.install(n, new Tooltip("Doble clic para añadir imagen"));
            }
            // Comprobar si es un atributo dependiente
            else if (shapeId.matches(RE_DEPENDENT_ITEM)) {
                // Añadir nodo a lista de atributos dependientes para ser actualizado posteriormente
                m_dependentAttributes.add(shapeId);
                m_dependentAttributesSources.add(shapeId.replaceAll(RE_DEPENDENT_ITEM, "$" + RE_DEPENDENT_ITEM_OBJECT));
            }
            else {
                // Obtener valor del atributo desde del pedido (si se puede obtener)
                ProductAttribute productAttr = m_product.getAttributeById(shapeId);
                String texture = null;
                if (productAttr != null) {
                    // Comprobar existencia de atributo heredado
                    String inheritedTexture = (String)m_product.getInheritedAttributes().get(shapeId);
                    if (inheritedTexture != null) {
                        // Comprobar si hay compatibilidad con atributo heredado
                        if (productAttr.getCompatibleTextures().contains(inheritedTexture)) {
                            // Cambiar valor del atributo por el heredado
                            texture = inheritedTexture;
                            m_updated = true;
                        }
                        else {
                            // Cargar texturaa del atributo
                            texture = productAttr.getValue();
                        }
                    }
                    else {
                        // Cargar texturaa del atributo
                        texture = productAttr.getValue();
                    }
                }
                else if (shapeId.contains("_")) {
                    // Dar formato al valor
                    texture = shapeId.substring(shapeId.indexOf("_") + 1);
                }
                
                if (texture != null) {
                    assignTexture(shapeId, texture, false);
                }
            }
        }
        else if (n instanceof Group) {
            // Se trata de un Group, seguir buscando
            Group group = (Group)n;
            Iterator iter = group.getChildren().iterator();
            while (iter.hasNext()) {
                Node child = (Node)iter.next();
                loadModelMaterials(child);
            }
        }
        
        // Actualizar todos los atributos dependientes
        updateDependentAttributes(null);
        
        // Desactivar indicador información
        showInfo("");
    }
    
    /**
     * Actualiza atributos dependientes que dependan de {@code atribute}. Si {@code atribute} es nulo se actualizan todos los atributos dependientes.
     * Los atributos dependientes son aquellas shapes 3D cuyos nombres identificadores siguen el patrón *_--FUNCTION-ITEM_ID--<br>
     * Donde:<br>
     * - FUNCTION es la función de transformación del atributo<br>
     * - ITEM_ID es el identificador del elemento en el modelo<br>
     * 
     * @param attribute Identificador del atributo dependiente
     */
    private void updateDependentAttributes(String attribute) {
        for (String dependentAttribute : m_dependentAttributes) {
            String function = dependentAttribute.replaceAll(RE_DEPENDENT_ITEM, "$" + RE_DEPENDENT_ITEM_FUNCTION);
            String source = dependentAttribute.replaceAll(RE_DEPENDENT_ITEM, "$" + RE_DEPENDENT_ITEM_OBJECT);
            
            // Comprobar si afecta al atributo
            if ((attribute != null) && (!source.equals(attribute)))
                continue;
            
            // Obtener el valor de la textura a transformar
            Node sourceNode = lookupShape(m_modelGroup, source);
            if (sourceNode == null)
                continue;
            if (sourceNode.getUserData() == null) {
                continue;
            }
            String texture = (String)sourceNode.getUserData();
            
            // Transformar la textura
            for (TextureFunction curFunction : m_textureFunctions) {
                if (curFunction.getId().equals(function)) {
                    // Aplicar función da transformación a la textura
                    texture = curFunction.transform(texture);
                    break;
                }
            }
            
            // Asignar textura obtenida al atributo dependiente
            assignTexture(dependentAttribute, texture, false);
        }
        
    }
    
    /**
     * Busca el nodo con identificador {@code shapeId} en el nodo {@code n}.
     * 
     * @param n NOdoo raíz de la búsqueda.
     * @param shapeId Identificador del nodo.
     * @return Nodo buscado o {@code null} si no se encuentra.
     */
    private Node lookupShape(Node n, String shapeId) {
        if (n instanceof Shape3D) {
            // Procesar como Shape3D
            String curShapeId = n.getId();
            if (curShapeId.equals(shapeId)) {
                return (Shape3D)n;
            }
        }
        else if (n instanceof Group) {
            // Se trata de un Group, seguir buscando
            Group group = (Group)n;
            Iterator iter = group.getChildren().iterator();
            while (iter.hasNext()) {
                Node child = (Node)iter.next();
                Node node = lookupShape(child, shapeId);
                if (node != null) return node;
            }
        }
        return null;
    }
    
    /**
     * Obtiene la lista de identificadores de grupos de texturas a descargar del modelo3D.
     * 
     * @param n Nodo raíz del modelo 3D que se debe analizar.
     * @param groupList Lista de grupos de texturas donde se almacenarán los nombres de los grupos a descargar.
     */
    private void listModelTextureGroups(Node n, ArrayList<String> groupList) {
        if (n instanceof Shape3D) {
            // Procesar como Shape3D
            String shapeId = n.getId();
            if (shapeId.matches("(TEXT|IMAGE)_.*")) {
                // Es una textura de texto/imagen personalizable, necesita las texturas del sistema
                if (!groupList.contains("SYSTEM")) {
                    groupList.add("SYSTEM");
                }
            }
            // Comprobar si es un atributo dependiente
            else if (shapeId.matches(RE_DEPENDENT_ITEM)) {
                if (!groupList.contains("SYSTEM")) {
                    groupList.add("SYSTEM");
                }
            }
            else {
                ProductAttribute productAttr = m_product.getAttributeById(shapeId);
                String texture = null;
                if (productAttr != null) {
                    texture = productAttr.getValue();
                }
                else if (shapeId.contains("_")) {
                    // Dar formato al valor
                    texture = shapeId.substring(shapeId.indexOf("_") + 1);
                }
                
                if (texture != null) {
                    if (texture.contains("_")) {
                        String groupName = texture.substring(0, texture.indexOf("_"));
                        if (!groupList.contains(groupName)) {
                            groupList.add(groupName);
                        }
                    }
                }
            }
        }
        else if (n instanceof Group) {
            // Se trata de un Group, seguir buscando
            Group group = (Group)n;
            Iterator iter = group.getChildren().iterator();
            while (iter.hasNext()) {
                Node child = (Node)iter.next();
                listModelTextureGroups(child, groupList);
            }
        }
    }
    
    /**
     * Lanza la descarga de las texturas definidas en {@code groupList}, si fuera necesario.
     * 
     * @param groupList Lista de identificadores de grupos de texturas.
     * @return Booleano indicando si se ha realizado alguna descarga.
     */
    private boolean downloadTextureGroups(ArrayList<String> groupList) {
        for (String groupId : groupList) {
            File localFile = new File(ATLmanager.getTexturesFolderPath() + "/" + groupId + ".zip");
            
            // Comprobar si el archivo existe localmente
            if (needsDownload(localFile)) {
                // Se debe descargar
                URL link = null;
                try {
                    link = new URL("http://www.assets.example/atlmanager//" + TEXTURES_FOLDER + groupId + ".zip");
                    m_pendingTextureDownloads.put(link, localFile);
                }
                catch (MalformedURLException ex) {
                    System.err.println("Error intentando descargar zip desde " + link);
                }
            }
        }
        
        if (m_pendingTextureDownloads.size() > 0) {
            startNextTextureDownload();
            return true;
        }
        
        return false;
    }
    
    /**
     * Devuelve un flag que indica si es necesaria la descarga de un nuevo archivo de texturas.
     * 
     * @param localFile Archivo local a comprobar.
     * @return Flag que indica si es necesaria la descarga de un nuevo archivo.
     */
    private boolean needsDownload(File localFile) {
        boolean download = true;
        if (localFile.isFile()) {
            download = false;
            // Comprobar el hash versus hash remoto
            String hashRemote = ATLmanager.getRemoteTexturesHash(FileUtils.removeExtension(localFile.getName()));
            if (hashRemote != null) {
                try {
                    String hashLocal = HashCalculator.calcSHA1(localFile);
                    if (!hashRemote.equals(hashLocal)) {
                        download = true;
                    }
                }
                catch (Exception ex) {
                    System.err.println("Error calculando hash local del archivo " + localFile.getAbsolutePath());
                }
            }
        }
        
        return download;
    }

    private void startNextTextureDownload() {
        URL link = m_pendingTextureDownloads.keySet().iterator().next();

        Download dl = new Download(link, m_pendingTextureDownloads.get(link));
        dl.setOnDownloadCompleted((event1) -> {
            // Eliminar la descarga de la lista de descargas activas
            m_activeDownloads.remove(dl);
                
            showInfo("");
                
            // Lanzar la siguiente descarga o cargar materiales
            System.out.println("Completed download for: " + dl.getFile().getName());
            m_pendingTextureDownloads.remove(link);
            if (m_pendingTextureDownloads.size() > 0) {
                startNextTextureDownload();
            }
            else {
                loadModelMaterials(m_modelGroup);
                createPanels(m_modelGroup);
                loadPanels(m_panelsBox); // Crear ListView con vistas de edición de texturas
            }
        });
        dl.addObserver(this);
        m_activeDownloads.add(dl);
        dl.init();
    }
    
    private boolean assignMaterial(Node parent, String shapeId, Material material, String itemTexture) {
        if (parent instanceof Shape3D  && parent.getId().equals(shapeId)) {
            if (material != null) {
                ((Shape3D)parent).setMaterial(material);
            }
            parent.setUserData(itemTexture);
            return true;
        }
        else if (parent instanceof Group){
            Group group = (Group)parent;
            Iterator iter = group.getChildren().iterator();
            while (iter.hasNext()) {
                Node child = (Node)iter.next();
                if (assignMaterial(child, shapeId, material, itemTexture)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private PhongMaterial loadMaterial(String itemTexture) {
        PhongMaterial material = m_materials.get(itemTexture);
        if (material != null) return material;
        
        material = new PhongMaterial();
        
        // Cargar diffusive map
        InputStream stream = null;
        try {
            String fileId = itemTexture.substring(0, itemTexture.indexOf("_"));
            
            // Obtener imagen desde archivo zip
            File textureZipFile = new File(ATLmanager.getTexturesFolderPath() + "/" + fileId + ".zip");
            ZipFile zipFile = new ZipFile(textureZipFile);
            if (zipFile.isEncrypted()) {
                zipFile.setPassword("qnodu_vnt_oniibdgn".toCharArray());
            }
            
            Image diffusiveMap = null;
            String extensions[] = {".jpg", ".png"};
            for (String ext : extensions) {
                FileHeader header = zipFile.getFileHeader(itemTexture + ext);
                if (header == null) continue;
                
                stream = zipFile.getInputStream(header);
                diffusiveMap = new Image(stream);
                break;
            }
            
            if (diffusiveMap == null) {
                throw new Exception("Textura no encontrada en el archivo ZIP");
            }
            
            // Asignar el mapa de textura difusive al material phong
            material.setDiffuseMap(diffusiveMap);
            
            // Almacenar material en cache
            m_materials.put(itemTexture, material);
        }
        catch (Exception ex) {
            System.err.println("No se puede cargar el material para la textura " + itemTexture + ": " + ex.getMessage());
        }
        finally {
            if (stream != null) {
                try { stream.close(); } catch (Exception ex) {/* Ignore */ }
            }
        }
        
        return material;
    }
    
    private void limitMaterialsCache() {
        Iterator<Map.Entry<String, PhongMaterial>> iter = m_materials.entrySet().iterator();
        while (iter.hasNext() && (m_materials.size() > MATERIALS_CACHE_SIZE)) {
            Map.Entry<String, PhongMaterial> entry = iter.next();
            
            // Buscar si el material está actualmte en uso
            if (!isMaterialUsed(m_modelGroup, entry.getValue())) {
                // Elminar el material del cache
                iter.remove();
            }
        }
    }
    
    private boolean isMaterialUsed(Node n, Material material) {
        if (n instanceof Shape3D) {
            // Procesar como Shape3D
            Shape3D shape = (Shape3D)n;
            Material curMaterial = shape.getMaterial();
            if (material == curMaterial) {
                return true;
            }
        }
        else if (n instanceof Group) {
            // Se trata de un Group, seguir buscando
            Group group = (Group)n;
            Iterator iter = group.getChildren().iterator();
            while (iter.hasNext()) {
                Node child = (Node)iter.next();
                if (isMaterialUsed(child, material)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private PhongMaterial loadMaterial(File diffusiveMapFile) {
        String itemTexture = diffusiveMapFile.getAbsolutePath();
        PhongMaterial material = m_materials.get(itemTexture);
        if (material != null) return material;
        
        material = new PhongMaterial();
        try {
            Image diffusiveMap = new Image(diffusiveMapFile.toURI().toURL().toString());
            material.setDiffuseMap(diffusiveMap);
            
            // Almacenar material en cache
            m_materials.put(itemTexture, material);
        }
        catch (Exception ex) {
            System.err.println("No se puede cargar el material desde el archivo " + itemTexture + ": " + ex.getMessage());
        }
        
        return material;
    }
    
    /**
     * Carga el material asociado a {@code itemTexture} en el nodo 3D con identificador {@code shapeId}.
     * El material se recuperará del cache si ya está cargado o se creará a partir de los archivos
     * de texturas descargados si no lo está.
     * 
     * @param shapeId Identificador del nodo destino.
     * @param itemTexture Identificador de la textura a cargar.
     * @param askLosePreview Controla la visualización del mensaje indicando que se perderá la previsualización local en caso de asignar un material no grabable. Si es false, no se muestra el mensaje.
     * @return false si el usuario no acepta el cambio de material (no se asigna).
     */
    private boolean assignTexture(String shapeId, String itemTexture, boolean askLosePreview) {
        // Comprobar si la textura permitirá aplicar el grabado local ya generado
        File previewTemplateFile = null;
        
        // Comprobar si tiene plantilla
        String textShapeId = getTextNodeId(shapeId, m_modelGroup);
        if (textShapeId != null) {
            if (nodeHasTemplate(textShapeId)) {
                // Obtener el file de previsualización
                previewTemplateFile = getTemplatePreviewFile(textShapeId);
                
                // Comprobar se se asigna una textura que no sea grabable
                if ((previewTemplateFile != null) && (!isTexturePrintable(itemTexture))) {
                    System.out.println("Entra por que encvuentra ");
                    Optional<ButtonType> result = Optional.of(new ButtonType("SI", ButtonBar.ButtonData.YES));
                    if (askLosePreview) {
                        result = AtlManagerApp.showAlertDialog(Alert.AlertType.CONFIRMATION, "ATLManager", "Confirmar cambio de material", 
                                                    "El material seleccionado no admite la personalización con grabados/textos. Si se utiliza este material se perderá la personalización actual. ¿Deseas aplicar el material?");
                    }
                    
                    if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.YES) {
                        // Eliminar material del caché (por si se ha cargado previamente en tiempo de inicialización)
                        m_materials.remove(previewTemplateFile.getAbsolutePath());
                        
                        // Forzar cambio de textura a transparente y forzar borrado cache an material
                        System.out.println("antes asignar textuyra ");
                        assignTexture(textShapeId, TEXTURE_ID_TRANSPARENT, false);
                        previewTemplateFile = null; // Para la siguiente instrucción if
                        
                        // Eliminar plantillas de la texturas personalizadas
                        removeTemplateFiles(textShapeId);
                        
                        // Actualizar nombre panel
                        updatePaneTitle(textShapeId, null, false);
                    }
                    else {
                        return false;
                    }
                }
            }
        }
        
        // Obtener material asociado al identificador de textura
        PhongMaterial material = null;
        if (m_is3dSupported) {
            material = loadMaterial(itemTexture);
        }
        
        // Asignar material en el nodo 3D
        assignMaterial(m_modelGroup, shapeId, material, itemTexture);
        
        // Limitar el tamaño del cache de materiales
        limitMaterialsCache();
        
        // Comprobar si el material requiere "secado de la impresión"
        String[] dryHit = getDryHitColor(itemTexture);
        
        // Comprobar si el material "pintará" con tinte su impresión
        if (previewTemplateFile != null) {
            // Aplicar (o quitar) el tinte sobre el nodo local de previsualización
            loadPreviewOnShape(textShapeId);
        }
        return true;
    }
    
    /**
     * Carga el material asociado a {@code textureFile} en el nodo 3D con identificador {@code shapeId}.
     * 
     * @param shapeId Identificador del nodo destino.
     * @param textureFile File que contiene la textura a cargar.
     */
    private void assignTexture(String shapeId, File textureFile) {
        // Obtener material asociado al identificador de textura
        PhongMaterial material = null;
        if (m_is3dSupported) {
            material = loadMaterial(textureFile);
        }
        
        // Asignar material en el nodo 3D
        assignMaterial(m_modelGroup, shapeId, material, null);
    }
    
    /**
     * Crea el grupo de luces que incluirá todas las luces del entorno.
     * 
     * @return Grupo de luces.
     */
    private Group buildLighting() {
        Color spotColor = Color.WHITE;
        
        Group group = new Group();

        AmbientLight ambientLight = new AmbientLight(spotColor);
        ambientLight.setTranslateX(100);
        ambientLight.setTranslateY(100);
        group.getChildren().add(ambientLight);
        
        return group;
    }
    
    /**
     * Crea los ejes del sistema 3D. Puede utilizarse como pauta durante las pruebas.
     * 
     * @return Grupo con los elementos 3D de los ejes.
     */
    private Group buildAxes() {
        // Materiales para los ejes del sistema
        final PhongMaterial redMaterial = new PhongMaterial();
        redMaterial.setDiffuseColor(Color.DARKRED);
        redMaterial.setSpecularColor(Color.RED);

        final PhongMaterial greenMaterial = new PhongMaterial();
        greenMaterial.setDiffuseColor(Color.DARKGREEN);
        greenMaterial.setSpecularColor(Color.GREEN);

        final PhongMaterial blueMaterial = new PhongMaterial();
        blueMaterial.setDiffuseColor(Color.DARKBLUE);
        blueMaterial.setSpecularColor(Color.BLUE);

        // Crear ejes a partir de cajas
        final Box xAxis = new Box(AXIS_LENGTH, AXIS_WIDTH, AXIS_WIDTH);
        final Box yAxis = new Box(AXIS_WIDTH, AXIS_LENGTH, AXIS_WIDTH);
        final Box zAxis = new Box(AXIS_WIDTH, AXIS_WIDTH, AXIS_LENGTH);

        xAxis.setTranslateX(AXIS_LENGTH / 2);
        yAxis.setTranslateY(AXIS_LENGTH / 2);
        zAxis.setTranslateZ(AXIS_LENGTH / 2);
        
        // Asignar los materiales a los ejes
        xAxis.setMaterial(redMaterial);
        yAxis.setMaterial(greenMaterial);
        zAxis.setMaterial(blueMaterial);
        
        // Crear grupo A raíz y asignar los ejes a este
        Group group = new Group();
        group.getChildren().addAll (xAxis, yAxis, zAxis);
        return group;
    }
    
    /**
     * Crea los paneles de opciones editables en el panel lateral.
     * 
     * @param n Nodo desde donde se buscarán los elementos editables.
     */
    private void createPanels(Node n) {
        showInfo("Cargando paneles de opciones...");
        
        if (n instanceof Shape3D) {
            // Procesar como Shape3D
            String shapeId = n.getId();
            
            EditorViewOptionLine optionLine = null;
            
            // Comprobar si es grabado/texto, imagen o lo que sea...
            if (shapeId.matches(RE_TEXT_ITEM) && !m_disabledAttributes.contains(shapeId)) {
                // Procesar texto/grabado
                String attrName = "Grabado " + getCustomNodeDescription(CUSTOM_TEXT_NODE_PATH, shapeId.replaceAll(RE_TEXT_ITEM, "$" + RE_TEXT_ITEM_ID));
                
                optionLine = new EditorViewOptionLine(attrName);
                optionLine.getNode().setOnMouseClicked((event) -> { showTextPane(shapeId, attrName); });
                
                // Comprobar si tiene plantilla y actualizar estado de la línea
                if (nodeHasTemplate(shapeId)) {
                    optionLine.setInfo("Personalizado");
                    optionLine.setStatus(true);
                }
                else {
                    optionLine.setStatus(false);
                }
            }
            else if (shapeId.matches(RE_IMAGE_ITEM)) {
                // Procesar imagen
                String attrName = "Imagen " + getCustomNodeDescription(CUSTOM_IMAGE_NODE_PATH, shapeId.replaceAll(RE_IMAGE_ITEM, "$" + RE_IMAGE_ITEM_ID));
                
                optionLine = new EditorViewOptionLine(attrName);
                optionLine.getNode().setOnMouseClicked((event) -> { showImagePane(shapeId, attrName); });
                
                // Comprobar si tiene plantilla y actualizar estado de la línea
                if (nodeHasTemplate(shapeId)) {
                    optionLine.setInfo("Personalizado");
                    optionLine.setStatus(true);
                }
                else {
                    optionLine.setStatus(false);
                }
            }
            else {
                // Otro tipo de attributo
                String itemTexture = null;
                ProductAttribute productAttr = m_product.getAttributeById(shapeId);
                if (productAttr != null) {
                    itemTexture = productAttr.getValue();
                    
                    // Comprobar existencia de atributo heredado
                    String inheritedTexture = (String)m_product.getInheritedAttributes().get(shapeId);
                    if (inheritedTexture != null) {
                        // Comprobar si hay compatibilidad con atributo heredado
                        if (productAttr.getCompatibleTextures().contains(inheritedTexture)){
                            // Cambiar valor del atributo por el heredado
                            itemTexture = inheritedTexture;
                            m_updated = true;
                        }
                    }
                    
                    // Crear línea de panel
                    optionLine = new EditorViewOptionLine(getAttributeDescription(shapeId));
                    optionLine.getNode().setOnMouseClicked((event) -> { showRecommendedTextures(shapeId); });
                    optionLine.setInfo(getTextureDescription(itemTexture));
                }
            }
            
            // Ayadir panel al cache de paneles del menú principal
            if (optionLine != null) m_texturePanes.put(shapeId, optionLine);
        }
        else if (n instanceof Group) {
            // Se trata de un Group, seguir buscando
            Group group = (Group)n;
            Iterator iter = group.getChildren().iterator();
            while (iter.hasNext()) {
                Node child = (Node)iter.next();
                createPanels(child);
            }
        }
    }
    
    /**
     * Muestra el panel de texturas del atributo que con identificador {@code attr}
     * 
     * @param attr Identificador del atributo a mostrar las texturas.
     */
    private void showRecommendedTextures(String attr) {
        ProductAttribute productAttr = m_product.getAttributeById(attr);
        if (productAttr == null) return;
        
        VBox panelBox = new VBox();
        panelBox.getStyleClass().add("recommended-textures-box");
        
        // Título
        Label titleText = new Label(getAttributeDescription(attr).toUpperCase());
        titleText.getStyleClass().add("option-title");
        panelBox.getChildren().add(titleText);
        
        // Separador
        Separator separator = new Separator();
        separator.getStyleClass().add("editor-thumbs-separator");
        panelBox.getChildren().add(separator);
        
        // Creat pane con texturas (imágenes y textos)
        Node texturesPane = createImagesPane(attr, productAttr.getRecommendedTextures());
        VBox.setMargin(texturesPane, m_thumbsInsets);
        panelBox.getChildren().add(texturesPane);
        
        // Botón de "Todas las colecciones"
        Button allButton = new Button("ver todas las colecciones");
        allButton.getStyleClass().add("all-collections-button");
        allButton.setOnAction((event) -> { showCollectionsPane(attr); });
        
        HBox allButtonBox = new HBox();
        allButtonBox.getStyleClass().add("all-collections-button-box");
        HBox.setHgrow(allButtonBox, Priority.ALWAYS);
        allButtonBox.getChildren().add(allButton);
        panelBox.getChildren().add(allButtonBox);
        
        // Botón de opciones personalizadas
        Button customButton = new Button();
        customButton.getStyleClass().add("accept-custom-button");
        customButton.getStyleClass().add("custom-buttons");
        HBox.setHgrow(customButton, Priority.ALWAYS);
        customButton.setMaxWidth(Double.MAX_VALUE);
        customButton.setOnAction((event) -> { returnToMainOptions(); });
        
        HBox customButtonBox = new HBox();
        customButtonBox.setAlignment(Pos.TOP_CENTER);
        HBox.setHgrow(customButtonBox, Priority.ALWAYS);
        customButtonBox.getChildren().add(customButton);
        panelBox.getChildren().add(customButtonBox);
        
        // Cargar BOX en Panel
        m_panelsBox.getChildren().clear();
        m_panelsBox.getChildren().add(panelBox);
        
        // Descargar texturas que se están mostrando
        downloadTextures();
    }
    
    /**
     * Devuelve un pane que contiene ImageViews de las  texturas y textos especificados en {@code itemList}.
     * 
     * @param optionId Identificador de la opción de producto en la que se utilizará esta plantilla.
     * @param itemList Listado de plantillas a cargar.
     * @return Nodo que con los ImageViews de las texturas.
     */
    private Node createImagesPane(String optionId, List<String> itemList) {
        FlowPane thumbsFlow = new FlowPane();
        thumbsFlow.getStyleClass().add("texture-flow-pane");
        
        try {
            // Crear images
            m_cancelPendingTextures = true;
            m_pendingPanelsTextures.clear();
            m_textureThumbs.clear();
            
            for (String item : itemList) {
                // Comprobar si el thumb de la imagen está en cache
                Image img = loadImage(item, null);
                if (img == null) {
                    if (!item.contains("_")) continue;
                    String fileId = item.substring(0, item.indexOf("_"));
                    
                    // Miniatura no disponible en cache
                    m_pendingPanelsTextures.add(fileId);
                    
                    // Imagen a mostrar mientras se descarga el .zip si es necesario
                    if (m_loadingTextureImage == null) {
                        m_loadingTextureImage = new Image(this.getClass().getResourceAsStream("/images/Default-Texture-M.png"), TEXTURE_THUMB_WIDTH, TEXTURE_THUMB_HEIGHT, true, true);
                    }
                    img = m_loadingTextureImage;
                }
                
                // Crear ImageView
                ImageView iv = new ImageView();
                iv.getStyleClass().add("texture-image-view");
                iv.setUserData(item);
                iv.setFitHeight(TEXTURE_THUMB_HEIGHT);
                iv.setFitWidth(TEXTURE_THUMB_WIDTH);
                iv.setImage(img);
                
                double size = Math.min(TEXTURE_THUMB_WIDTH, TEXTURE_THUMB_HEIGHT);
                iv.setClip(new Circle(TEXTURE_THUMB_WIDTH / 2, TEXTURE_THUMB_HEIGHT / 2, size / 2));
                
                // Mostrar nombre textura en tooltip
                Tooltip ivTip = new Tooltip(getTextureDescription(item));
                Tooltip.install(iv, ivTip);
                
                if (!m_textureThumbs.contains(iv)) m_textureThumbs.add(iv);
                
                VBox textureBox = new VBox();
                textureBox.getStyleClass().add("texture-thumb-box");
                textureBox.prefHeight(TEXTURE_THUMB_HEIGHT);
                textureBox.setMinWidth(TEXTURE_THUMB_WIDTH + TEXTURE_THUMB_EXTRA_WIDTH);
                textureBox.setMaxWidth(TEXTURE_THUMB_WIDTH + TEXTURE_THUMB_EXTRA_WIDTH);
                
                Label label = new Label(getTextureDescription(item));
                label.setWrapText(true);
                
                textureBox.getChildren().addAll(iv, label);
                
                // Funcionalidad clic sobre miniatura
                textureBox.setOnMouseClicked((event) -> {
                    // Cambiar textura solo si no se está en proceso de descarga
                    if (iv.getImage() != m_loadingTextureImage) {
                        // Un cambio de material rechazado (NO) no cambia nada más
                        if (assignTexture(optionId, item, true)) {
                            updatePaneTitle(optionId, getTextureDescription(item), false);

                            // Actualizar atributos dependiente del atributo (si hubiera)
                            if (m_dependentAttributesSources.contains(optionId)) {
                                updateDependentAttributes(optionId);
                            }
                            m_updated = true;
                        }
                        if (!m_is3dSupported) {
                            returnToMainOptions();
                        }
                    }
                });
                
                thumbsFlow.getChildren().add(textureBox);
            }
        }
        catch (Exception ex) {
            System.err.println("Error cargando panel de texturas para el id " + optionId + ": " + ex.getMessage());
        }
        
        return thumbsFlow;
    }
    
    /**
     * Actualiza el título del panel del atributo/opcion indicado por {@code attr} con el valor {@code value}.
     * 
     * @param attr Identificador del atributo/opción.
     * @param value Nuevo valor.
     * @param bold Establece si se pintará el nombre de la opción en negrita.
     */
    private void updatePaneTitle(String attr, String value, boolean bold) {
        EditorViewOptionLine optionLine = m_texturePanes.get(attr);
        if (optionLine != null) {
            optionLine.setInfo(value);
            optionLine.setStatus(bold);
        }
    }
    
    /**
     * Muestra el panel de selección de colecciones para el atributo/opción especificado en {@code attr}.
     * 
     * @param attr Identificador del atributo/opción.
     */
    private void showCollectionsPane(final String attr) {
        VBox panelBox = new VBox();
        panelBox.getStyleClass().add("collections-box");
        
        // Título del atributo
        Label titleText = new Label(getAttributeDescription(attr).toUpperCase());
        titleText.getStyleClass().add("option-title");
        
        // Título de las colecciones
        Label collectionTitleText = new Label("Todas las COLECCIONES");
        collectionTitleText.getStyleClass().add("collections-title");
        
        HBox collectionTitleBox = new HBox();
        collectionTitleBox.getStyleClass().add("collections-title-box");
        collectionTitleBox.getChildren().add(collectionTitleText);
        
        // Botón atrás
        final Button backButton = new Button();
        backButton.getStyleClass().add("collections-back-button");
        try {
            Image image = getImageById("BACK_ARROW_XS");
            if (image != null) {
                ImageView imageView = new ImageView(image);
                backButton.setText("atrás");
                backButton.setGraphic(imageView);
            }
        }
        catch (Exception e) { 
            e.printStackTrace();
            backButton.setText("< atrás"); 
        }
        
        backButton.setOnAction((event) -> { showRecommendedTextures(attr); });
        
        // Campo de texto para búsquedas
        final TextField textSearch = new TextField();
        textSearch.setId("collections-text-search");
        textSearch.prefWidthProperty().set(200);
        textSearch.setPromptText("Buscar material");
        textSearch.setText("");
        
        final PauseTransition pause = new PauseTransition(Duration.seconds(1));
        
        textSearch.textProperty().addListener((observable, oldValue, newValue) -> {
            pause.setOnFinished(event -> searchTexturesByName(newValue, attr, panelBox, false));
            pause.playFromStart();
        });
        
        // Icono búsqueda
        final Button searchButton = new Button();
        searchButton.setId("collections-button-search");
        searchButton.setText("buscar");
        
        try {
            Image image = getImageById("SEARCH_BLACK_XS");
            if (image != null) {
                m_ivSearchBlack = new ImageView(image);
                searchButton.setText("");
                searchButton.setGraphic(m_ivSearchBlack);
            }
            
            image = getImageById("SEARCH_MINT_XS");
            if (image != null) {
                m_ivSearchMint = new ImageView(image);
            }
            
            // Controlar hover sobre la imagen de búsqueda
            searchButton.hoverProperty().addListener((observable, oldValue, newValue) -> { 
                if ((m_ivSearchBlack != null) && (m_ivSearchMint != null)) {
                    if (newValue) {
                        searchButton.setGraphic(m_ivSearchMint);
                    }
                    else {
                        searchButton.setGraphic(m_ivSearchBlack);
                    }
                }
            });
        }
        catch (Exception e) {  
            e.printStackTrace();
            searchButton.setText("buscar"); 
        }
        
        // Al pulsar el botón de búsqueda se ejecuta la búsqueda
        searchButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                searchTexturesByName(textSearch.getText(), attr, panelBox, true);
            }
        });
        
        HBox searchBox = new HBox();
        searchBox.setId("collections-search-box");
        HBox.setHgrow(searchBox,  Priority.ALWAYS);
        searchBox.getChildren().add(backButton);
        searchBox.getChildren().add(textSearch);
        searchBox.getChildren().add(searchButton);
        HBox.setMargin(textSearch, new Insets(0,0,0,40));
        
        // Generar pane con las imágenes de las colecciones
        Node collectionsPane = getCollectionsImagePane(attr);
        VBox.setMargin(collectionsPane, m_thumbsInsets);
        
        panelBox.getChildren().addAll(titleText, collectionTitleBox, searchBox, collectionsPane);
        
        // Cargar BOX en Panel
        m_panelsBox.getChildren().clear();
        m_panelsBox.getChildren().add(panelBox);
        
        // Descargar texturas que se están mostrando
        downloadTextures();
    }
    
    /**
     * Lanza una búsqueda de texturas que contengan {@code name} en el nombre y muestra las texturas concordantes en {@code panelPage}.
     * Si se produce una búsqueda con el campo {@code name} vacío, se muestra el panel con las colecciones.
     * 
     * @param name Cadena a buscar.
     * @param panelAttr Atributo del panel de selección de texturas que se está editando.
     * @param panelPage Nodo contenedor de la página donde se mostrarán los resultados.
     * @param searchByRequestClick {@code True} si la búsqueda se ha solicitado con el botón de búsqueda, {@code false} si se ha solicitado una búsqueda durante el proceso de edición.
     */
    protected void searchTexturesByName(String name, String panelAttr, VBox panelPage, boolean searchByRequestClick) { 
        if ((panelPage == null) || (!panelPage.isVisible())) return;
        
        if ((name != null) && (!name.isEmpty())) {
            // Cadena a buscar especificada, mostrar texturass correspondientes
            List<String> foundTextureList = new ArrayList();
            List<String> groupList = m_product.getAttributeById(panelAttr).getCompatibleTextureGroups();
            
            try {
                for (String group : groupList) {
                    for (String texture : m_product.getAttributeById(panelAttr).getCompatibleTextures(group)) {
                        if (getTextureDescription(group, texture).toLowerCase().contains(name.toLowerCase())) {
                            foundTextureList.add(texture);
                        }
                    }
                }
            }
            catch (Exception ex) {
                System.err.println("Error al buscar texturas para " + panelAttr + " con el nombre " + name + ": " + ex.getMessage());
                foundTextureList.clear();
            }
            
            if (foundTextureList.size() > 0) {
                Node texturesPane = createImagesPane(panelAttr, foundTextureList);
                VBox.setMargin(texturesPane, m_thumbsInsets);
                panelPage.getChildren().set(panelPage.getChildren().size() - 1, texturesPane);
                
                // Descargar texturas que se están mostrando
                downloadTextures();
            }
            else {
                if (searchByRequestClick) {
                    AtlManagerApp.showAlertDialog(Alert.AlertType.INFORMATION, "Buscar material", "", "Ningún material encontrado");
                }
            }
        }
        else {
            // Cadena a buscar no especificada, mostrar el panel de colecciones compatibles
            showCollectionsPane(panelAttr);
        }
    }
    
    /**
     * Devuelve el nodo que contiene las miniaturas de las colecciones del atributo/opción especificado en {@code optionId}.
     * 
     * @param optionId Identificador del atributo/opción.
     * @return Nodo con la lista de miniaturas.
     */
    private Node getCollectionsImagePane(String optionId) {
        FlowPane thumbsFlow = new FlowPane();
        thumbsFlow.getStyleClass().add("texture-flow-pane");
        
        // Cargar cllecciones compatibles con el atributo
        m_cancelPendingTextures = true;
        m_pendingPanelsTextures.clear();
        m_textureThumbs.clear();
        
        List<String> groupList = m_product.getAttributeById(optionId).getCompatibleTextureGroups();
        try {
            for (String group : groupList) {
                // Comprobar existe nodo con logo para el grupo
                String logoFile = null;
                org.w3c.dom.Node groupNode = m_xml.getNodeById("/LabConfig/EditorData/TextureGroups/Group", group);
                if (groupNode != null) {
                    // Obtener id imagen logo
                    logoFile = m_xml.getAttribute(groupNode, "logo");
                    
                    // Si no hay logo, cargar la primera imagen del grupo
                    if (logoFile == null) {
                        List<org.w3c.dom.Node> textureNodes = m_xml.getNodesByPath("Textures/Texture", groupNode);
                        if ((textureNodes == null) || (textureNodes.size() == 0)) {
                            System.err.println("No hay texturas definidas para la colección " + group); 
                            continue;
                        }
                        logoFile = m_xml.getAttribute(textureNodes.get(0), "id");
                    }
                }
                
                // Comprobar si el thumb de la imagen está en cache
                Image img = loadImage(logoFile, null);
                if (img == null) {
                    // Miniatura no disponible en cache
                    m_pendingPanelsTextures.add(group);
                    
                    // Imagen a mostrar mientras se descarga el .zip si es necesario
                    if (m_loadingGroupImage == null) {
                        m_loadingGroupImage = new Image(this.getClass().getResourceAsStream("/images/Default-Group-M.png"), GROUP_THUMB_WIDTH, GROUP_THUMB_HEIGHT, true, true);
                    }
                    img = m_loadingGroupImage;
                }
                
                ImageView iv = new ImageView();
                iv.getStyleClass().add("collection-image-view");
                iv.setUserData(logoFile);
                iv.setPreserveRatio(true);
                iv.setFitWidth(GROUP_THUMB_WIDTH);
                iv.setImage(img);
                iv.setClip(new Rectangle(0, 0, GROUP_THUMB_WIDTH, GROUP_THUMB_HEIGHT));
                
                if (!m_textureThumbs.contains(iv)) m_textureThumbs.add(iv);
                
                StackPane groupBox = new StackPane();
                groupBox.getStyleClass().add("group-thumb-box");
                groupBox.prefWidth(GROUP_THUMB_WIDTH);
                
                // Añadir nombre de la colección
                Label label = new Label("Colección " + getTextureGroupDescription(group));
                label.setWrapText(true);
                
                HBox labelBox = new HBox();
                labelBox.getStyleClass().add("group-title-box");
                labelBox.getChildren().add(label);
                labelBox.setPrefHeight(40);
                labelBox.setMaxHeight(40);
                
                groupBox.getChildren().addAll(iv, labelBox);
                StackPane.setAlignment (iv, Pos.TOP_CENTER);
                StackPane.setAlignment (labelBox, Pos.BOTTOM_CENTER);
                
                // Funcionalidad clic sobre miniatura
                groupBox.setOnMouseClicked((event) -> { showCollectionTextures(optionId, group); });
                
                thumbsFlow.getChildren().add(groupBox);
            }
        }
        catch (Exception ex) {
            System.err.println("Error al cargar panel de colecciones para id " + optionId + ": " + ex.getMessage());
        }
        
        return thumbsFlow;
    }
    
    /** Muestra un panel con todas las texturas de la colección indicada.
     * 
     * @param optionId Identificador de la opción/atributo.
     * @param textureGroupId Identificador del grupo de texturas de la colección a cargar.
     */
    private void showCollectionTextures(String optionId, String textureGroupId) {
        VBox panelBox = new VBox();
        panelBox.getStyleClass().add("collection-textures-box");
        
        // Título del atributo
        Label titleText = new Label(getAttributeDescription(optionId));
        titleText.getStyleClass().add("option-title");
        
        // Título de la colección
        Label collectionTitleText = new Label("Colección " + getTextureGroupDescription(textureGroupId));
        collectionTitleText.getStyleClass().add("collections-title");
        
        HBox collectionTitleBox = new HBox();
        collectionTitleBox.getStyleClass().add("collections-title-box");
        collectionTitleBox.getChildren().add(collectionTitleText);
        
        // Botón atrás
        Button backButton = new Button();
        backButton.getStyleClass().add("collections-back-button");
        try {
            Image image = getImageById("BACK_ARROW_XS");
            if (image != null) {
                ImageView imageView = new ImageView(image);
                backButton.setText("todas las colecciones");
                backButton.setGraphic(imageView);
            }
            else throw (new NullPointerException("Imagen no encontrada"));
        }
        catch (Exception e) {  backButton.setText("< todas las colecciones"); }
        backButton.setOnAction((event) -> { showCollectionsPane(optionId); });
        
        Separator separator = new Separator();
        separator.getStyleClass().add("editor-thumbs-separator");
        
        // Crear panel con texturas
        Node texturesPane = createImagesPane(optionId, m_product.getAttributeById(optionId).getCompatibleTextures(textureGroupId));
        VBox.setVgrow(texturesPane, Priority.NEVER);
        VBox.setMargin(texturesPane, new Insets(3, 10, 10, 5));
        
        // Botón para volver a los recomendados
        Button allCollectionsButton = new Button("ver recomendados");
        allCollectionsButton.getStyleClass().add("all-collections-button");
        allCollectionsButton.setOnAction((event) -> { showRecommendedTextures(optionId); });
        
        HBox allCollectionsBox = new HBox();
        allCollectionsBox.getStyleClass().add("all-collections-button-box");
        HBox.setHgrow(allCollectionsBox, Priority.ALWAYS);
        allCollectionsBox.getChildren().add(allCollectionsButton);
        
        // Botón de opciones personalizadas
        Button customButton = new Button();
        customButton.getStyleClass().add("accept-custom-button");
        customButton.getStyleClass().add("custom-buttons");
        HBox.setHgrow(customButton, Priority.ALWAYS);
        customButton.setMaxWidth(Double.MAX_VALUE);
        customButton.setOnAction((event) -> {
            if (m_mainOptionsView != null) {
                m_panelsBox.getChildren().clear();
                m_panelsBox.getChildren().add(m_mainOptionsView);
            }
        });
        
        HBox customButtonBox = new HBox();
        customButtonBox.setAlignment(Pos.TOP_CENTER);
        HBox.setHgrow(customButtonBox, Priority.ALWAYS);
        customButtonBox.getChildren().add(customButton);
        
        panelBox.getChildren().addAll(titleText, collectionTitleBox, backButton, separator, texturesPane, allCollectionsBox, customButtonBox);
        
        // Cargar BOX en Panel
        m_panelsBox.getChildren().clear();
        m_panelsBox.getChildren().add(panelBox);
        
        // Descargar texturas que se están mostrando
        downloadTextures();
    }
    
    /**
     * Carga una imagen desde cache o desde flujo, y la almacena en caché en caso de
     * encontrarse en el flujo.
     * 
     * @param id Identificador de la imagen.
     * @param stream Flujo con la imagen.
     * @return Objeto Image obtenido o{@code null} si no se puede cargar.
     */
    private Image loadImage(String id, InputStream stream) {
        return loadImage(id, stream, 0, 0);
    }
    
    /**
     * Carga una imagen desde cache o desde flujo al tamaño especificado, y la almacena en caché en caso de
     * encontrarse en el flujo.
     * 
     * @param id Identificador de la imagen.
     * @param stream Flujo con la imagen.
     * @param width Ancho confiuraddo de la imagen.
     * @param height Alto confiuraddo de la imagen.
     * @return Objeto Image obtenido o{@code null} si no se puede cargar.
     */
    private Image loadImage(String id, InputStream stream, double width, double height) {
        Image img = m_imagesCache.get(id);
        if (img == null) {
            if (stream != null) {
                if ((width > 0) && (height > 0)) {
                    img = new Image(stream, width, height, true, true);
                }
                else {
                    img = new Image(stream);
                }
                m_imagesCache.put(id, img);
            }
        }
        return img;
    }
    
    /**
     * Muestra el panel de modificación de textos para el nodo identificado por {@code shapeId}.
     * El panel permite añadir o eliminar el grabado.
     * 
     * @param shapeId Identificador del nodo de texto.
     * @param title Título del panel.
     */
    private void showTextPane(String shapeId, String title) {
        VBox panelBox = new VBox();
        panelBox.getStyleClass().add("edit-custom-option-box");
        
        // Título del atributo
        Label titleText = new Label(title.toUpperCase());
        titleText.getStyleClass().add("custom-option-title");
        
        // Botón de añadir/modificar
        Button addModifyButton = new Button("Añadir diseño");
        addModifyButton.getStyleClass().add("add-custom-button");
        addModifyButton.getStyleClass().add("custom-buttons");
        addModifyButton.setMaxWidth(Double.MAX_VALUE);
        addModifyButton.setOnMouseClicked((event) -> {
            // Lanzar editor de plantillas
            Shape3D shape = (Shape3D)m_modelGroup.lookup("#" + shapeId);
            if ((shape != null) && (checkBaseTextureIsPrintable(shape))) {
                openTemplateEditorForImage(shape);
                if (!m_is3dSupported) {
                    returnToMainOptions();
                }
            }
        });
        
        // Botón de eliminar grabado
        Button removeButton = new Button("Eliminar diseño");
        removeButton.getStyleClass().add("remove-custom-button");
        removeButton.getStyleClass().add("custom-buttons");
        removeButton.setMaxWidth(Double.MAX_VALUE);
        removeButton.setOnMouseClicked((event) -> {
            // Eliminar material del caché
            File previewTemplateFile = getTemplatePreviewFile(shapeId);
            if (previewTemplateFile != null) {
                m_materials.remove(previewTemplateFile.getAbsolutePath());
            }
            
            // Forzar cambio de textura a transparente y forzar borrado cache an material
            assignTexture(shapeId, TEXTURE_ID_TRANSPARENT, true);
            
            // Eliminar plantillas de la texturas personalizadas
            removeTemplateFiles(shapeId);
            
            // Actualizar nombre panel
            updatePaneTitle(shapeId, null, false);
            m_updated = true;
            
            if (!m_is3dSupported) {
                returnToMainOptions();
            }
        });
        
        HBox customButtonsBox = new HBox();
        customButtonsBox.getStyleClass().add("custom-buttons-box");
        customButtonsBox.getChildren().addAll(addModifyButton, removeButton);
        HBox.setHgrow(addModifyButton, Priority.ALWAYS);
        HBox.setHgrow(removeButton, Priority.ALWAYS);
        
        // Botón de aceptar
        Button customButton = new Button();
        customButton.getStyleClass().add("accept-custom-button");
        customButton.getStyleClass().add("custom-buttons");
        HBox.setHgrow(customButton, Priority.ALWAYS);
        customButton.setMaxWidth(Double.MAX_VALUE);
        customButton.setOnMouseClicked((event) -> { returnToMainOptions(); });
        
        panelBox.getChildren().addAll(titleText, customButtonsBox, customButton);
        
        // Cargar BOX en Panel
        m_panelsBox.getChildren().clear();
        m_panelsBox.getChildren().add(panelBox);
    }
    
    /**
     * Retorna a la vista de opciones principal.
     */
    private void returnToMainOptions() {
        if (m_mainOptionsView != null) {
            m_panelsBox.getChildren().clear();
            m_panelsBox.getChildren().add(m_mainOptionsView);
        }
    }
    
    private void showImagePane(String shapeId, String title) {
        VBox panelBox = new VBox();
        panelBox.getStyleClass().add("edit-custom-option-box");
        
        // Título del atributo
        Label titleText = new Label(title.toUpperCase());
        titleText.getStyleClass().add("custom-option-title");
        
        // Botón de añadir/modificar
        Button addModifyButton = new Button("Añadir imagen");
        addModifyButton.getStyleClass().add("add-custom-button");
        addModifyButton.getStyleClass().add("custom-buttons");
        addModifyButton.setContentDisplay(ContentDisplay.TOP);
        HBox.setHgrow(addModifyButton, Priority.ALWAYS);
        addModifyButton.setMaxWidth(Double.MAX_VALUE);
        addModifyButton.setOnMouseClicked((event) -> {
            // Lanzar editor de plantillas
            openTemplateEditorForImage((Shape3D)m_modelGroup.lookup("#" + shapeId));
            if (!m_is3dSupported) {
                returnToMainOptions();
            }
        });
        
        // Botón de eliminar imagen
        Button removeButton = new Button("Eliminar imagen");
        removeButton.getStyleClass().add("remove-custom-button");
        removeButton.getStyleClass().add("custom-buttons");
        removeButton.setContentDisplay(ContentDisplay.TOP);
        HBox.setHgrow(removeButton, Priority.ALWAYS);
        removeButton.setMaxWidth(Double.MAX_VALUE);
        removeButton.setOnMouseClicked((event) -> {
            // Eliminar material del caché
            File previewTemplateFile = getTemplatePreviewFile(shapeId);
            if (previewTemplateFile != null) {
                m_materials.remove(previewTemplateFile.getAbsolutePath());
            }
            
            // Forzar cambio de textura a blanco y forzar borrado cache an material
            assignTexture(shapeId, TEXTURE_ID_WHITE, true);
            
            // Eliminar plantillas de la texturas personalizadas
            removeTemplateFiles(shapeId);
            
            // Actualizar nombre panel
            updatePaneTitle(shapeId, null, false);
            m_updated = true;
            
            if (!m_is3dSupported) {
                returnToMainOptions();
            }
        });
        
        HBox customButtonsBox = new HBox();
        customButtonsBox.getStyleClass().add("custom-buttons-box");
        customButtonsBox.getChildren().addAll(addModifyButton, removeButton);
        
        // Botón de aceptar
        Button customButton = new Button();
        customButton.getStyleClass().add("accept-custom-button");
        customButton.getStyleClass().add("custom-buttons");
        HBox.setHgrow(customButton, Priority.ALWAYS);
        customButton.setMaxWidth(Double.MAX_VALUE);
        customButton.setOnMouseClicked((event) -> { returnToMainOptions(); });
        
        panelBox.getChildren().addAll(titleText, customButtonsBox, customButton);
        
        // Cargar BOX en Panel
        m_panelsBox.getChildren().clear();
        m_panelsBox.getChildren().add(panelBox);
    }
    
    private void loadPanels(Pane pPanel) {
        Platform.runLater(() -> {
            VBox panelBox = new VBox();
            panelBox.setId("main-options-box");
            
            List<String> addedAttributes = new ArrayList<>();
            
            // Obtener atributos ordenados
            List<org.w3c.dom.Node> attributeList =  m_xml.getNodesByPath("/LabConfig/EditorData/Attributes/AttributeNode");
            for (org.w3c.dom.Node attrNode : attributeList) {
                String attrId = m_xml.getAttribute(attrNode, "id");
                
                EditorViewOptionLine option = m_texturePanes.get(attrId);
                if (option != null) {
                    // Comprobar si ya se ha añadido
                    boolean alreadyAdded = false;
                    for (String attribute : addedAttributes) {
                        if (attribute.equals(attrId)) {
                            alreadyAdded = true;
                        }
                    }
                    if (!alreadyAdded) {
                        panelBox.getChildren().add(option.getNode());
                        addedAttributes.add(attrId);
                    }
                }
            }
            
            // Añadir atributos restantes
            for (EditorViewOptionLine option : m_texturePanes.values()) {
                if (!panelBox.getChildren().contains(option.getNode()))
                    panelBox.getChildren().add(option.getNode());
            }
            
            // Desactivar indicador información
            showInfo("");
            
            m_mainOptionsView = panelBox;
            pPanel.getChildren().add(panelBox);
        });
    }
    
    /**
     * Crea una opción de producto con la plantilla indicada y la registra como nueva opción del producto.
     * 
     * @param optionId Identificador de la opción de producto.
     * @param value Valor de la opción (nombre de la plantilla).
     * @param template Plantilla asociada a la opción.
     * @return Opción de producto creada.
     */
    private ProductOption setOptionTemplate(String optionId, String value, Template template) {
        ProductOption option = new ProductOption(optionId);
        option.setValue(new ProductOptionValue(value));
        
        // Obtener descripción de la opción desde el XML de configuración
        org.w3c.dom.Node optionNode = m_xml.getNodeById("/LabConfig/EditorData/ProductOptions/ProductOption", optionId);
        option.setDescription(optionNode == null ? optionId : m_xml.getAttribute(optionNode, "description", optionId));
        option.setTemplate(template);
        
        m_newProductOptions.put(optionId, option);
        m_updated = true;
        return option;
    }
    
    /**
     * Descarga las texturas pendientes que se encuetan en uso en el pane de texturas.
     */
    private void loadPendingPanelsTextures() {
        Platform.runLater(() -> {
            Scene scene = m_panelsBox.getScene();
            if (scene != null) {
                scene.setCursor(Cursor.WAIT);
            }
        });
        
        while (true) {
            m_cancelPendingTextures = false;
            synchronized (m_pendingPanelsTextures) {
                List<String> pendingTextures = new ArrayList<>(m_pendingPanelsTextures);
                m_pendingPanelsTextures.clear();
                for (String textureId : pendingTextures) {
                    // Verificar cancelación descargas
                    if (m_cancelPendingTextures) {
                        break;
                    }
                
                    File localFile = new File(ATLmanager.getTexturesFolderPath() + "/" + textureId + ".zip");
                
                    // Comprobar si el archivo existe localmente
                    if (needsDownload(localFile)) {
                        // Se debe descargar
                        URL link = null;
                        try {
                            link = new URL("http://www.assets.example/atlmanager//" + TEXTURES_FOLDER + textureId + ".zip");
                            Download dl = new Download(link, localFile);
                            dl.setOnDownloadProgress((event) -> {
                                // Mostrar progreso de la descarga
                                String text = String.format("Descargando texturas: %s (%.0f %%)", dl.getFile().getName(), dl.getProgress());
                                System.out.println(text);
                            });
                            dl.setOnDownloadCompleted((event) -> {
                                // Eliminar la descarga de la lista de descargas activas
                                m_activeDownloads.remove(dl);
                                System.out.println("Descarga completada: " + dl.getFile().getName());
                            
                                loadPanelTexturesImages(textureId);
                            });
                            m_activeDownloads.add(dl);
                            dl.init();
                        }
                        catch (MalformedURLException ex) {
                            System.err.println("Enlace de descarga de texturas incorrecto (" + textureId + ")");
                        }
                    }
                    else {
                        // Cargr imagenes directamente desde el archivo
                        loadPanelTexturesImages(textureId);
                    }
                }
            }
            synchronized (m_pendingPanelsTextures) {
                if (m_pendingPanelsTextures.isEmpty()) {
                    m_loadTexturesThread = null;
                    break;
                }
            }
        }
        
        Platform.runLater(() -> {
            Scene scene = m_panelsBox.getScene();
            if (scene != null) {
                scene.setCursor(Cursor.DEFAULT);
            }
        });
    }
    
    /**
     * Carga las imágenes de miniaturas que están en cache de textuaas para el grupo {@code groupId}.
     * 
     * @param groupId Identificador del grupo que contiene las miniaturas a cargar.
     */
    private void loadPanelTexturesImages(String groupId) {
        synchronized (m_textureThumbs) {
            Iterator<ImageView> iter = m_textureThumbs.iterator();
            while (iter.hasNext() && (!m_cancelPendingTextures)) {
                ImageView iv = iter.next();
                String itemId = (String)iv.getUserData();
                if (!itemId.startsWith(groupId + "_")) continue;
                
                // Comprobar si el thumb de la imagen está en cache
                Image img = loadImage(itemId, null);
                if (img == null) {
                    // Miniatura no disponible en cache
                    File localFile = new File(ATLmanager.getTexturesFolderPath() + "/" + groupId + ".zip");
                    InputStream stream = null;
                    try {
                        // Obtener imagen desde archivo zip
                        ZipFile zipFile = new ZipFile(localFile);
                        if (zipFile.isEncrypted()) {
                            zipFile.setPassword("qnodu_vnt_oniibdgn".toCharArray());
                        }
                        
                        String extensions[] = {".jpg", ".png"};
                        for (String ext : extensions) {
                            FileHeader header = zipFile.getFileHeader("thumbs/" + itemId + ext);
                            if (header == null) continue;
                            
                            stream = zipFile.getInputStream(header);
                            
                            // Cargar imagen en cache
                            img = loadImage(itemId, stream, IMAGE_THUMB_WIDTH, IMAGE_THUMB_HEIGHT);
                            
                            // Cerrar flujo
                            stream.close(); stream = null;
                            break;
                        }
                    }
                    catch (Exception ex) {
                        System.err.println("Error extrayendo imagen de miniatura de textura: " + ex.getMessage());
                    }
                    finally {
                        if (stream != null) {
                            try { stream.close(); } catch (Exception ex) { ex.printStackTrace(); }
                        }
                    }
                }
                
                // Asignar imagen al nodo ImageView
                if (img != null) {
                    iv.setImage(img);
                }
            }
        }
    }
    
    private void createControls(StackPane parent) {
        try {
            Button button = new Button("restaurar vista");
            button.setId("reset-button");
            
            Image image = getImageById("UPDATE_BLACK_XS");
            if (image != null) {
                ImageView imageView = new ImageView(image);
                button.setGraphic(imageView);
            }
            
            // Añadir funcionalidad al botón
            button.setOnAction((event) -> {
                m_camRotX.setAngle(DEFAULT_CAM_ROT_X);
                m_camRotY.setAngle(DEFAULT_CAM_ROT_Y);
                m_camRotZ.setAngle(DEFAULT_CAM_ROT_Z);
                m_camTrans.setX(DEFAULT_CAM_TRA_X);
                m_camTrans.setY(DEFAULT_CAM_TRA_Y);
                m_camTrans.setZ(DEFAULT_CAM_TRA_Z);
                m_camShift.setX(DEFAULT_CAM_SHIFT_X);
                m_camShift.setY(DEFAULT_CAM_SHIFT_Y);
            });
            
            parent.getChildren().add(button);
            StackPane.setAlignment(button, Pos.TOP_RIGHT);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Asigna manejadores de los eventos del ratón a los elementos de las subscenas 3D.
     * 
     * @param subScene SubScene sobre la que se asignan los manejadores.
     */
    private void handleMouseEvents(SubScene subScene) {
        subScene.setOnMousePressed(event -> {
            subScene.requestFocus();
            mouseOldX = event.getSceneX();
            mouseOldY = event.getSceneY();
            if (event.getClickCount() > 1) {
                // Lanzar edición de grabado/imagen
                Node shape = event.getPickResult().getIntersectedNode();
                if (shape != null && shape instanceof Shape3D) {
                    String shapeId = shape.getId();
                    if (!m_disabledAttributes.contains(shapeId)) {
                        Shape3D shapeObj = (Shape3D)shape;
                        if (shapeId.matches(RE_TEXT_ITEM) && checkBaseTextureIsPrintable(shapeObj) ||
                            shapeId.matches(RE_IMAGE_ITEM)) {
                            openTemplateEditorForImage(shapeObj);
                        }
                    }
                }
            }
        });
        
        subScene.setOnMouseDragged(event -> {
            m_mouseDragging = true;
            mousePosX = event.getSceneX();
            mousePosY = event.getSceneY();
            double diffX = mousePosX - mouseOldX;
            double diffY = mousePosY - mouseOldY;
            if (event.isPrimaryButtonDown()) {
                m_camRotX.setAngle(m_camRotX.getAngle() - diffY);
                m_camRotY.setAngle(m_camRotY.getAngle() + diffX);
            }
            else if (event.isMiddleButtonDown() || event.isSecondaryButtonDown()) {
                m_camShift.setX(m_camShift.getX() - (0.01 * diffX));
                m_camShift.setY(m_camShift.getY() - (0.01 * diffY));
            }
            mouseOldX = mousePosX;
            mouseOldY = mousePosY;
        });
        
        subScene.setOnMouseReleased(event -> {
            if (!m_mouseDragging) {
                Node shape = event.getPickResult().getIntersectedNode();
                
                // Comprobar tipo de nodo sobre el que se ha hecho clic
                if (shape != null && shape instanceof Shape3D) {
                    String itemId = shape.getId();
                    if (itemId.matches(RE_IMAGE_ITEM)) {
                        // Retornar sin procesar
                        return;
                    }
                    
                    // Si el elemento es un texto, buscar el nodo base y mostrar sus texturas
                    if (itemId.matches(RE_TEXT_ITEM)) {
                        itemId = itemId.replaceAll(RE_TEXT_ITEM, "$" + RE_TEXT_ITEM_ID);
                    }
                    
                    // Dar el foco a la línea del panel correspondiente al elemento
                    for (String shapeDesc : m_texturePanes.keySet()) {
                        if (shapeDesc.equals(itemId)) {
                            m_texturePanes.get(shapeDesc).getNode().requestFocus();
                        }
                    }
                    
                    showRecommendedTextures(itemId);
                }
            }
            m_mouseDragging = false;
        });
        
        subScene.setOnScroll(event -> {
            m_camTrans.setZ(m_camTrans.getTz() + (0.025 * event.getDeltaY()));
        });
    }
    
    /**
     * Asigna manejadores de los eventos del teclado a los elementos de las subscenas 3D.
     * 
     * @param subScene SubScene sobre la que se asignan los manejadores.
     */
    private void handleKeyboardEvents(SubScene subScene) {
        final double MOVE = 0.2;
        final double LUM_STEP = 0.05;
        subScene.setOnKeyTyped(event -> {
            String ch = event.getCharacter();
            
            if ("q".equals(ch)) {
                // Incrementar X foco luz frontal
                m_front.setTranslateX(m_front.getTranslateX() + MOVE);
            }
            else if ("a".equals(ch)) {
                // Disminuir X foco luz frontal
                m_front.setTranslateX(m_front.getTranslateX() - MOVE);
            }
            else if ("w".equals(ch)) {
                // Incrementar Y foco luz frontal
                m_front.setTranslateY(m_front.getTranslateY() + MOVE);
            }
            else if ("s".equals(ch)) {
                // Disminuir Y foco luz frontal
                m_front.setTranslateY(m_front.getTranslateY() - MOVE);
            }
            else if ("e".equals(ch)) {
                // Incrementar Z foco luz frontal
                m_front.setTranslateZ(m_front.getTranslateZ() + MOVE);
            }
            else if ("d".equals(ch)) {
                // Disminuir Z foco luz frontal
                m_front.setTranslateZ(m_front.getTranslateZ() - MOVE);
            }
            else if ("r".equals(ch)) {
                // Aumentar luminosidad foco frontal
                double blueVal = m_front.getColor().getBlue() + LUM_STEP;
                if (blueVal <= 1.0) {
                    m_front.setColor(new Color(blueVal, blueVal, blueVal, 1.0));
                }
            }
            else if ("f".equals(ch)) {
                // Disminuir luminosidad foco frontal
                double blueVal = m_front.getColor().getBlue() - LUM_STEP;
                if (blueVal >= 0.0) {
                    m_front.setColor(new Color(blueVal, blueVal, blueVal, 1.0));
                }
            }
            else if ("t".equals(ch)) {
                m_front.setLightOn(true);
            }
            else if ("g".equals(ch)) {
                m_front.setLightOn(false);
            }
            else if ("Q".equals(ch)) {
                // Incrementar X foco luz trasera
                m_back.setTranslateX(m_back.getTranslateX() + MOVE);
            }
            else if ("A".equals(ch)) {
                // Disminuir X foco luz trasera
                m_back.setTranslateX(m_back.getTranslateX() - MOVE);
            }
            else if ("W".equals(ch)) {
                // Incrementar Y foco luz trasera
                m_back.setTranslateY(m_back.getTranslateY() + MOVE);
            }
            else if ("S".equals(ch)) {
                // Disminuir Y foco luz trasera
                m_back.setTranslateY(m_back.getTranslateY() - MOVE);
            }
            else if ("E".equals(ch)) {
                // Incrementar Z foco luz trasera
                m_back.setTranslateZ(m_back.getTranslateZ() + MOVE);
            }
            else if ("D".equals(ch)) {
                // Disminuir Z foco luz trasera
                m_back.setTranslateZ(m_back.getTranslateZ() - MOVE);
            }
            else if ("R".equals(ch)) {
                // Aumentar luminosidad foco trasero
                double blueVal = m_back.getColor().getBlue() + LUM_STEP;
                if (blueVal <= 1.0) {
                    m_back.setColor(new Color(blueVal, blueVal, blueVal, 1.0));
                }
            }
            else if ("F".equals(ch)) {
                // Disminuir luminosidad foco trasero
                double blueVal = m_back.getColor().getBlue() - LUM_STEP;
                if (blueVal >= 0.0) {
                    m_back.setColor(new Color(blueVal, blueVal, blueVal, 1.0));
                }
            }
            else if ("T".equals(ch)) {
                m_back.setLightOn(true);
            }
            else if ("G".equals(ch)) {
                m_back.setLightOn(false);
            }
            else if ("x".equals(ch)) {
                // Mostrar/ocultar ejes del sistema
                m_axisGroup.setVisible(!m_axisGroup.isVisible());
            }
            else if ("h".equals(ch)) {
                // Imprimir por consola los valores de las luces
                String text = "";
                text = "Front light: " + (m_front.isLightOn()?"On":"Off");
                text += ", X=" + m_front.getTranslateX();
                text += ", Y=" + m_front.getTranslateY();
                text += ", Z=" + m_front.getTranslateZ();
                text += ", Intensity=" + m_front.getColor().getBlue();
                System.out.println(text);
                
                text = "Back light : " + (m_back.isLightOn()?"On":"Off");
                text += ", X=" + m_back.getTranslateX();
                text += ", Y=" + m_back.getTranslateY();
                text += ", Z=" + m_back.getTranslateZ();
                text += ", Intensity=" + m_back.getColor().getBlue();
                System.out.println(text);
            }
            
        });
    }
    
    /**
     * Lanza el editor de plantillas pasándole las plantilla asociada a la opción de producto de {@code curImageShape}
     * 
     * @param curImageShape Shape de imagen en la que se lanzará el editor.
     */
    private void openTemplateEditorForImage(Shape3D curImageShape) {
        Stage waitDialog = AtlManagerApp.createWaitDialog("Abriendo editor de plantillas...");
        waitDialog.show();
        
        // Obtener la información relativapara el editor de imágenes
        String shapeId = curImageShape.getId();
        final String curTemplateFileName = getTemplateName(curImageShape);
        final String curItem = getPrintOptionName(curImageShape);
        if ((curTemplateFileName == null) || (curItem == null)) {
            waitDialog.close();
            return;
        }
        
        // Recuperar información dimensiones desde campo
        int[] templateSize = getTemplateSize(curImageShape);
        if (templateSize == null) {
            waitDialog.close();
            return;
        }
        
        // Localizar plantilla base
        final int width = templateSize[0];
        final int height = templateSize[1];
        boolean addDefaultLayer = false;
        boolean isImage = shapeId.matches(RE_IMAGE_ITEM);
        boolean isText = shapeId.matches(RE_TEXT_ITEM);
        
        // Localizar plantilla
        File curTemplateFile = new File(m_workingFolder, curTemplateFileName + ".template");
        if (!curTemplateFile.exists()) {
            addDefaultLayer = true;
        }
        
        // Obtener filtro para plantillas
        final ArrayList<File> templateFilesList = new ArrayList<>();
        templateFilesList.add(curTemplateFile);
        
        final String baseShapeId = shapeId.replaceAll(RE_IMAGE_ITEM, "$" + RE_IMAGE_ITEM_ID);
        final String baseTextShapeId = shapeId.replaceAll(RE_TEXT_ITEM, "$" + RE_TEXT_ITEM_ID);
        
        // Obtener CustomImage/CustomText
        String[] includeExcludeTemplates = isImage?
                getCustomNodeTemplatesFilter("CustomImages/CustomImage", baseShapeId):
                getCustomNodeTemplatesFilter("CustomTexts/CustomText", baseTextShapeId);
        
        boolean showCustomImage = true;
        boolean showCustomText = true;
        
        // Comprobar en el filtro de incluir
        if (includeExcludeTemplates[0] != null) {
            if (!"LOCAL_CUSTOM_IMAGE".matches(includeExcludeTemplates[0])) showCustomImage = false;
            if (!"LOCAL_CUSTOM_TEXT".matches(includeExcludeTemplates[0])) showCustomText = false;
        }
        // Comprobar en el filtro de excluir
        if (includeExcludeTemplates[1] != null) {
            if ("LOCAL_CUSTOM_IMAGE".matches(includeExcludeTemplates[1])) showCustomImage = false;
            if ("LOCAL_CUSTOM_TEXT".matches(includeExcludeTemplates[1])) showCustomText = false;
        }
        
        // Comprobar si se ha de mostrar atributo general para plantillas de imagenes o de texto
        if (includeExcludeTemplates[0] == null) {
            if (!shapeId.matches(RE_IMAGE_ITEM)) showCustomImage = false;
            if (!shapeId.matches(RE_TEXT_ITEM)) showCustomText = false;
        }
        
        if (addDefaultLayer) {
            // Crear la plantilla por defecto
            if (!Template.createCustomTemplate(curTemplateFile, width, height, showCustomImage, showCustomText)) {
                System.err.println("No se puede crear plantilla por defecto para imagen personalizada. ");
                waitDialog.close();
                return;
            }
        }
        
        // Crear instancia del editor de plantillas
        final TemplatesView editor = new TemplatesView(m_xml);
        editor.setFontManager(m_fm);
        editor.setTemplatesFolder(m_workingFolder, curTemplateFileName);
        editor.setTemplateSize(width, height);
        editor.setTemplateFilters(includeExcludeTemplates[0], includeExcludeTemplates[1]);
        editor.setFullSheetsAllowed(false);
        editor.setSavePreview(true);
        editor.setProduct(m_product.getId());
        editor.setShowCustomImageTemplate(showCustomImage);
        editor.setShowCustomTextTemplate(showCustomText);
        editor.setTransparentBackground(isText); // Siempre fondo transparente en los grabados
        editor.setOnShow(() -> {
            // Cerrar diálogo de espera
            waitDialog.close();
            
            // Lanzar carga de plantilla
            editor.loadTemplates(templateFilesList);
        });
        editor.setOnClose((result) -> {
            // Procesar el resultado de la edición de la plantilla
            if (result) {
                // Obtener plantilla
                Template template = new Template((File)editor.getTemplatesList().get(0));
                
                // Cargar plantilla antes de recuperar su posición y tamaño
                if (!template.load()) {
                    System.err.println("No se puede registrar en el pedido la plantilla de imagen o texto personalizado.");
                    return;
                }
                
                // Actualizar opción con la plantilla correspondiente
                setOptionTemplate(curItem, curTemplateFileName, template);
                
                // La shape solo se muestra si la plantilla no tiene capa base
                boolean hideShape = (template.hasBaseLayer() == false);
                
                // Cargar datos en la shape
                loadPreviewOnShape(curImageShape, hideShape);
                
                m_updated = true;
                
                // Actualizar nombre panel
                updatePaneTitle(shapeId, "Personalizado", true);
            }
        });
        
        launchThread(() -> {
            editor.open(m_panelsBox.getScene().getWindow());
        });
    }
    
    /**
     * Recupera el arhivo de previsualización de la plantilla asociada al item {@code shapeId} y lo establece como
     * textura visible.
     * 
     * @param shapeId Identificador del nodo donde se cargará la previsualización de plantilla.
     * @return Booleano indicando si se ha cargado la previsualización.
     */
    private boolean loadPreviewOnShape(String shapeId) {
        Shape3D curShapeNode = getShape3D(shapeId, m_modelGroup);
        if (curShapeNode == null) {
            System.err.println("No se encuentra nodo 3D correspondiente al identificador " + shapeId);
            return false;
        }
        
        return loadPreviewOnShape(curShapeNode, true);
    }

    /**
     * Recupera el arhivo de previsualización de la plantilla asociada al Shape3D {@code baseShape} y lo establece como
     * textura visible.
     * 
     * @param baseShape Shape3D donde se cargará la previsualización de plantilla.
     * @return Booleano indicando si se ha cargado la previsualización.
     */
    private boolean loadPreviewOnShape(Shape3D baseShape) {
        return loadPreviewOnShape(baseShape, true);
    }

    /**
     * Recupera el arhivo de previsualización de la plantilla asociada al Shape3D {@code baseShape} y lo establece como
     * textura visible. Si el parámetro {@code showShape} se evalúa como verdadero y la shape es de texto, se le
     * asignará la previsualización en modo transparente (y tintada si procede).
     * 
     * @param baseShape Shape3D donde se cargará la previsualización de plantilla.
     * @param showShape Flag indicando si se cargará la previsualización en modo transparente.
     * @return Booleano indicando si se ha cargado la previsualización.
     */
    private boolean loadPreviewOnShape(Shape3D baseShape, boolean showShape) {
        String shapeId = baseShape.getId();
        
        // Obtener la plantilla asociada a la shape
        String templateName = getTemplateName(baseShape);
        if (templateName == null) {
            System.err.println("Shape not valid for loading preview: " + shapeId);
            return false;
        }
        
        // Localizar el archivo de previsualización de la plantilla
        File previewFile = new File(m_workingFolder, templateName + "__PREVIEW.png");
        if (!previewFile.isFile()) {
            return false;
        }
        
        // Obtener la opción de producto asociada a la shape
        boolean tintable = false;
        File templateFile = new File(m_workingFolder, templateName + ".template");
        if (templateFile.exists()) {
            Template template = new Template(templateFile);
            if (template.load()) {
                // Comprobar si la plantilla tiene capa base y/o es tintable
                if (template.hasBaseLayer()) showShape = false;
                if (template.isTintable()) tintable = true;
            }
            
            // Obtener plantilla y opción asociadas
            String optionId = getPrintOptionName(baseShape);
            ProductOption option = setOptionTemplate(optionId, templateName, template);
            System.out.println("optionsss ");
            if (m_previewTemplateOptions.get(optionId) == null) {
                // Ayadir opción presente en el vehículo
                m_previewTemplateOptions.put(optionId, option);
            }
        
        }
        
        if (showShape && shapeId.matches(RE_TEXT_ITEM)) {
            // Crear imagen transparente
            File previewTransparentFile = new File(m_workingFolder, templateName + "__PREVIEW_TRANSPARENT.png");
            if (!previewTransparentFile.exists() || (previewTransparentFile.lastModified() < previewFile.lastModified())) {
                makePreviewTransparent(previewFile, previewTransparentFile);
                if (!previewTransparentFile.exists()) {
                    return false;
                }
            }
            
            // Comprobar tintColor
            // Siempre en base a la imagen transparente
            File previewTintFile = new File(m_workingFolder, templateName + "__PREVIEW_TINT.png");
            if (tintable && tintPreview(shapeId, previewTransparentFile, previewTintFile)) {
                previewFile = previewTintFile;
            }
            else {
                previewFile = previewTransparentFile;
            }
        }
        
        // Obtener el tamaño de la shape para ajustar el tamaño de previsualización a este
        
        int[] shapeSize = getTemplateSize(baseShape);
        if (shapeSize == null) {
            System.err.println("Shape not valid for loading preview size: " + shapeId);
            return false;
        }
        
        int[] previewSize = ImageUtils.getImageSize(previewFile.getAbsolutePath());
        if (previewSize != null) {
            // Definir el rectángulo de clipping al área correspondiente al tamaño de preview
            Rectangle2D orig = new Rectangle2D(0, 0, previewSize[0], previewSize[1]);
            Rectangle2D dest = new Rectangle2D(0, 0, shapeSize[0], shapeSize[1]);
            Rectangle2D clippingRect = FXUtils.fitRectangle(orig, dest);
            
            // Estiramiento de coordenadas de textura en base al clipping
            Rectangle2D texRect = new Rectangle2D(
                    clippingRect.getMinX() / orig.getWidth(),
                    clippingRect.getMinY() / orig.getHeight(),
                    clippingRect.getWidth() / orig.getWidth(),
                    clippingRect.getHeight() / orig.getHeight());
            
            ObservableFloatArray texCoords2 = ((TriangleMesh)((MeshView)baseShape).getMesh()).getTexCoords();
            
            // Obtener coordenadas originales (si están en cache) o dejarlas preparadas para su cache
            float[] texCoords1 = m_texCoords.get(shapeId);
            if (texCoords1 == null) {
                // Obtener array de coordenadas de textura originales
                texCoords1 = texCoords2.toArray(null);
                m_texCoords.put(shapeId, texCoords1);
            }
            
            // Recorrer puntos e ir estirando cada punto de coordenadas utilizado para mostrar el clipping el área de texto
            for (int i=0; i<texCoords2.size(); i+=2) {
                double u = texCoords1[i+0];
                double v = texCoords1[i+1];
                
                texCoords2.set(i, (float)(texRect.getMinX() + u * texRect.getWidth()));
                texCoords2.set(i+1, (float)(texRect.getMinY() + v * texRect.getHeight()));
            }
        }
        
        // Eliminar material de previsualización del caché
        m_materials.remove(previewFile.getAbsolutePath());
        
        assignTexture(shapeId, previewFile);
        
        return true;
    }
    
    /**
     * Genera y carga el material correspondiente al grabado de la shape {@code curShape}. Si la shape no tiene asociada
     * ninguna opción de producto de grabado (atributo stampOptions del XML de configuración), no se hace nada y el método
     * devuelve {@code false}.
     * El grabado se genera con la fuente, tamaño y atributos configurados en la opción de producto.
     * 
     * @param curShape Shape en la cual se debe grabar la máscara del grabado local.
     * @return Boolean indicando si se ha generado el grabado en el estampador.
     */
    private boolean generateStampOnTextShape(Shape3D curShape) {
        String shapeId = curShape.getId();
        
        // Obtener identificación del elemento del items
        if (!shapeId.matches(RE_TEXT_ITEM)) {
            return false;
        }
        
        // Obtener la opción de producto asociada al item destino
        String[] optionIdsList = getAttributeStampOptions(shapeId.replaceAll(RE_TEXT_ITEM, "$" + RE_TEXT_ITEM_ID));
        if (optionIdsList == null) {
            return false;
        }
        
        ProductOption option = null;
        for (String optionId : optionIdsList) {
            option = m_product.getOptionById(optionId);
            if (option != null) {
                break;
            }
        }
        
        if (option == null) {
            return false;
        }
        
        String text = option.getText();
        
        // Obtener propiedades de la opción de producto asociada
        String configuredFont = option.getTextSettingValue("FONT_NAME", STAMP_DEFAULT_FONT_NAME);
        String fontSizePt = option.getTextSettingValue("FONT_SIZE", STAMP_DEFAULT_FONT_SIZE);
        String fontWeight = option.getTextSettingValue("FONT_WEIGHT", STAMP_DEFAULT_FONT_WEIGHT);
        String fontPosture = option.getTextSettingValue("FONT_POSTURE", STAMP_DEFAULT_FONT_POSTURE);
        String specialCharSize = option.getTextSettingValue("SPECIAL_CHAR_SIZE", null);
        
        // Calcular anchuras y alturas finales en pixels
        int itemWidthMm = Integer.parseInt(shapeId.replaceAll(RE_TEXT_ITEM, "$" + RE_TEXT_ITEM_WIDTH));
        int itemHeightMm = Integer.parseInt(shapeId.replaceAll(RE_TEXT_ITEM, "$" + RE_TEXT_ITEM_HEIGHT));
        int itemWidthPx = (int)Math.round(itemWidthMm / 25.4 * STAMP_DPI);
        int itemHeightPx = (int)Math.round(itemHeightMm / 25.4 * STAMP_DPI);
         
        // Obtener fuente definida en la opción
        String fontName = configuredFont;

        // Calcular tamaño real de la fuente a aplicar (convertido de puntos a pixels)
        double fontSize = Double.parseDouble(fontSizePt) * STAMP_DPI / 72.0;
        
        // Obtener propiedades de la fuente
        FontWeight weight = FontWeight.findByWeight(Integer.parseInt(fontWeight));
        final FontPosture posture = FontPosture.findByName(fontPosture);
        
        final Font font = m_fm.getFont(fontName, weight, posture, fontSize);
        
        final int width = itemWidthPx;
        final int height = itemHeightPx;
        
        // Generar la imagen del texto
        Platform.runLater(() -> {
            BufferedImage imageText = generateOutlinedText(text, font, width, height, specialCharSize);
            
            PhongMaterial material = new PhongMaterial();
            material.setDiffuseMap(SwingFXUtils.toFXImage(imageText, null));
            
            // Asignar el material a la shape
            curShape.setMaterial(material);
        });
        
        return true;
    }
    
    /**
     * Genera una imagen con el texto {@code text} centrado en el área {@code width} x {@code height}, con relleno blanco
     * semitransparente y contorno negro, sobre fondo transparente.
     * Si {@code specialChars} no es nulo (formato "carácter=tamaño en puntos"), ese carácter se dibuja con el tamaño indicado.
     * 
     * @param text Texto a grabar.
     * @param configuredFont Fuente a usar en el grabado.
     * @param width Ancho del grabado.
     * @param height Alto del grabado.
     * @param specialChars Carácter especial y su tamaño en puntos.
     * @return Imagen (transparente de fondo) con el grabado especificado.
     */
    private BufferedImage generateOutlinedText(String text, Font configuredFont, double width, double height, String specialChars) {
        Canvas canvas = new Canvas(width, height);
        GraphicsContext gc = canvas.getGraphicsContext2D();
        
        Font font = configuredFont != null ? configuredFont : Font.getDefault();
        
        // Obtener dimensiones del texto
        Rectangle bbox = FXUtils.getBoundingBox(text, font);
        double textWidth = bbox.getWidth();
        double textHeight = bbox.getHeight();
        
        // Centrar verticalmente los textos
        double textX = 0;
        double textY = (height - textHeight) / 2 + textHeight / 2;
        
        // Procesar caracteres especiales
        String specialCharsItem = null;
        Font specialFont = null;
        if (specialChars != null) {
            String[] specialCharsArray = specialChars.split("=");
            if (specialCharsArray.length == 2) {
                try {
                    specialCharsItem = specialCharsArray[0];
                    double sizeInPoints = Double.parseDouble(specialCharsArray[1]);
                    double sizeInPixels = sizeInPoints * 96.0 / 72.0;
                    specialFont = m_fm.getFont(font.getFamily(), FontWeight.findByName(font.getStyle()), FontPosture.findByName(font.getStyle()), sizeInPixels);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        // Obtener ancho total de los textos
        String charsArray[] = text.split("");
        double totalTextWidth = 0;
        for (String currentChar : charsArray) {
            Font currentFont = font;
            if (currentChar.equals(specialCharsItem)) {
                currentFont = specialFont;
            }
            Rectangle currentBbox = FXUtils.getBoundingBox(currentChar, currentFont);
            totalTextWidth += currentBbox.getWidth();
        }
        
        // Centrar textos
        textX = (width - totalTextWidth) / 2;

        // Componente de luminosidad del relleno
        int brightness = 0xFF; // Blanco

        for (String currentChar : charsArray) {
            if (currentChar.equals(specialCharsItem)) {
                gc.setFont(specialFont);
            }
            else {
                gc.setFont(font);
            }
            
            // Rellenar el texto
            gc.setFill(new Color(brightness/255.0, brightness/255.0, brightness/255.0, 0.6));
            
            // Trazar el borde del texto y rellenar
            gc.setStroke(Color.BLACK);
            gc.fillText(currentChar, textX, textY+textHeight/4);
            gc.strokeText(currentChar, textX, textY+textHeight/4);
            
            Rectangle currentBbox = FXUtils.getBoundingBox(currentChar, gc.getFont());
            textX += currentBbox.getWidth();
        }
    
        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.TRANSPARENT);
        WritableImage image = canvas.snapshot(params, null);

        return SwingFXUtils.fromFXImage(image, null);
    }
    
    /**
     * Devuelve el nombre de la plantilla asociada a la shape.
     * 
     * @param curShape Shape para la que se obtendrá su plantilla asociada.
     * @return Nombre de la plantilla asociada a la shape.
     */
    private String getTemplateName(Shape3D curShape) {
        return getTemplateName(curShape.getId());
    }
    
    /**
     * Devuelve el nombre de la plantilla asociada al identificador de shape.
     * 
     * @param shapeId Varibale {@code String} con el identificador de la shape para la que se obtendrá su plantilla asociada.
     * @return Nombre de la plantilla asociada al indeitifcador de shape.
     */
    private String getTemplateName(String shapeId) {
        String curItem = getPrintOptionName(shapeId);
        if (curItem == null) {
            System.err.println("Item not valid for template name: " + shapeId);
            return null;
        }
        
        String curTemplateFileName;
        if(Product.getFAVORITE() != ""){
           if(m_product.isPackContent()){
		curTemplateFileName = m_product.getLacPrefix() + curItem;
            } else {
		curTemplateFileName = "PX_" + curItem;
            }
        } else {
            curTemplateFileName = m_product.getLacPrefix() + curItem;
        }
        
        return curTemplateFileName;
    }
    
    /**
     * Devuelve el identificador de opción de producto asociada a la shape.
     * 
     * @param curShape Shape para la que se obtendrá su opción de producto asociada.
     * @return Identificador de opción de producto asociada a la shape.
     */
    private String getPrintOptionName(Shape3D curShape) {
        return getPrintOptionName(curShape.getId());
    }
    
    /**
     * Devuelve el identificador de la opción de producto asociada al identificador de shape indicado por {@code shapeId}.
     * 
     * @param shapeId Identificador da shape de la cual se obtendrá su atributo asociado.
     * 
     * @return Identificador de la opción de producto asociada al identificador de shape.
     */
    private String getPrintOptionName(String shapeId) {
        // Obtener identificador del item archivo/nodo
        if (!shapeId.matches(RE_IMAGE_OR_TEXT_ITEM)) {
            System.err.println("Item not valid for Print Option name: " + shapeId);
            return null;
        }
        String curItem = shapeId.replaceAll(RE_IMAGE_OR_TEXT_ITEM, RE_IMAGE_OR_TEXT_PRINT_OPTION_REPLACE);
        return curItem;
    }
    
    /**
     * Evalúa el tipo de grabado/texto (IMAGE|TEXT) y obtiene sus dimensiones en milímetros, según el identificador de nodo.
     * 
     * @param curShape Shape para la que se obtendrán su dimensiones.
     * @return Variable array con las dimensiones en milímetros del nodo o {@code null} si el tipo de nodo no es soportado.
     */
    private int[] getTemplateSize(Shape3D curShape) {
        // Obtener dimensiones del nodo desde el identificador
        String shapeId = curShape.getId();
        if (!shapeId.matches(RE_IMAGE_ITEM) && !shapeId.matches(RE_TEXT_ITEM)) {
            System.err.println("Invalid item for template size: " + shapeId);
            return null;
        }
        
        // Evaluar si el elemento es una imagen o un texto
        boolean itemIsImage = shapeId.matches(RE_IMAGE_ITEM);
        String reItem = itemIsImage?RE_IMAGE_ITEM:RE_TEXT_ITEM;
        
        // Recuperar información dimensiones desde campo
        int widthGroup = itemIsImage?RE_IMAGE_ITEM_WIDTH:RE_TEXT_ITEM_WIDTH;
        int heightGroup = itemIsImage?RE_IMAGE_ITEM_HEIGHT:RE_TEXT_ITEM_HEIGHT;
        
        int width = Integer.parseInt(shapeId.replaceAll(reItem, "$" + widthGroup));
        int height = Integer.parseInt(shapeId.replaceAll(reItem, "$" + heightGroup));
        
        return (new int[] {width, height});
    }
    
    /**
     * Método que se ejecutará cuando se guarde la edición.
     */
    public void saveEdition() {
        emitViewFinished();
    }
    
    /**
     * Actualiza los atributos del producto con los datos cargados del modelo {@code n}.
     * 
     * @param product Producto a actualizar los valores.
     * @param n Modelo desde donde se leerán los atributos del producto.
     */
    private void updateProductAttributes(Product product, Node n) {
        if (n instanceof Shape3D) {
            // Procesar como Shape3D
            String attrid = n.getId();
            String texture = (String)n.getUserData();
            if (!attrid.matches("(TEXT|IMAGE)_.*") && texture != null) {
                // Obtener el atributo cuyo id coincide con la shape
                ProductAttribute productAttr = product.getAttributeById(attrid);
                if (productAttr != null) {
                    // Establecer valor
                    productAttr.setValue(texture);
                    
                    // Obtener descripción textura
                    String textureGroupName = texture.substring(0, texture.indexOf("_"));
                    org.w3c.dom.Node textureGroupNode = m_xml.getNodeById("/LabConfig/EditorData/TextureGroups/Group", textureGroupName);
                    org.w3c.dom.Node textureNode = m_xml.getNodeById("Textures/Texture", texture, textureGroupNode);
                    
                    // Establecer descripción valor atributo
                    String textureDescription = m_xml.getAttribute(textureNode, "description");
                    productAttr.setValueDescription(textureDescription);
                }
            }
        }
        else if (n instanceof Group) {
            // Se trata de un Group, seguir buscando
            Group group = (Group)n;
            Iterator iter = group.getChildren().iterator();
            while (iter.hasNext()) {
                Node child = (Node)iter.next();
                updateProductAttributes(product, child);
            }
        }
    }
    
    /**
     * Actualiza las opciones del producto con el listado de nuevoas opciones {@code newOptions}
     * y el listado de opciones eliminadas {@code deletedOptions}.
     * 
     * @param product Producto a actualizar las opciones.
     * @param newOptions Opciones nuevas.
     * @param deletedOptions Opciones eliminadas.
     */
    private void updateProductOptions(Product product, Map<String, ProductOption> newOptions, Set<String> deletedOptions) {
        // Eliminar opciones marcadas
        if (deletedOptions != null) {
            for (String deletedOption : deletedOptions) {
                product.removeOption(deletedOption);
            }
        }
        
        // Añadir o modificar opciones del producto
        if (newOptions != null) {
            for (ProductOption option : newOptions.values()) {
                // Cargar las plantillas si estaban en especificadas en la opción
                if (option.getTemplatesCount() > 0) {
                    List<Template> templateList = new ArrayList<>();
                    for (Template template : option.getTemplates()) {
                        // Cargar lista de plantillas asociadas a la opción
                        String resolvedTemplateFileName = template.getTemplateFile().getName();
                        
                        // Re-localizar el archivo desde la carpeta "real"
                        
                        File cartOrderFolder = ATLmanager.getConfig().getCartOrderFolder();
                        ProductOrder order = new ProductOrder(m_xml);
                        order.load(new File(cartOrderFolder, order.getLacName()));
                        int index = order.getNextProductIndex();
                        
                        
                        if (resolvedTemplateFileName.matches("PX_.*")) {
                            resolvedTemplateFileName = "P" + index + resolvedTemplateFileName.substring(resolvedTemplateFileName.indexOf("_"));
                        }
                        File templateFile = new File(m_templatesFolder, resolvedTemplateFileName);
                        
                        Template templatePage = new Template(templateFile);
                        if (!templatePage.load()) {
                            System.err.println("[EditorView.updateProductOptions] No se puede cargar la plantilla: " + templateFile.getAbsolutePath());
                        }
                        
                        // Añadir plantilla a listado
                        templateList.add(templatePage);
                    }
                    
                    // Añadir las plantillas a la opción
                    option.setTemplates(templateList);
                }
                
                // Asignar opción al pedido
                product.addOption(option);
            }
        }
    }
    
    /**
     * Método que se ejecutará cuando se cancele la edición.
     */
    public void cancelEdition() {
        emitViewCancel();
    }
    
    /**
     * Devuelve la descripción asociada a un atributo del xml configurado desde su identificador.
     * 
     * @param id Identificador del atributo.
     * @return Descripción asociada al atributo o el identificador si no se encuentra.
     */
    private String getAttributeDescription(String id) {
        // Obtener descripción del archivo XML de configuración
        String attributeDescription = null;
        org.w3c.dom.Node attributeNode = m_xml.getNodeById("/LabConfig/EditorData/Attributes/AttributeNode", id);
        if (attributeNode != null) {
            attributeDescription = m_xml.getAttribute(attributeNode, "description");
        }
        return (attributeDescription!= null)?attributeDescription:id;
    }
    
    /**
     * Devuelve los identificadores de las opciones de producto que admiten el grabado por máscara
     * para el atributo indicado.
     * 
     * @param id Identificador del atributo.
     * @return Identificadores de opción de producto asociados al atributo o {@code null} si no está definido el atributo stampOptions.
     */
    private String[] getAttributeStampOptions(String id) {
        // Obtener opciones del archivo XML de configuración
        org.w3c.dom.Node attributeNode = m_xml.getNodeById("/LabConfig/EditorData/Attributes/AttributeNode", id);
        if (attributeNode != null) {
            String stampOptions = m_xml.getAttribute(attributeNode, "stampOptions");
            if (stampOptions != null) {
                return stampOptions.split(";");
            }
        }
        
        return null;
    }
    
    /**
     * Devuelve la descripción asociada a un nodo personalizado (texto/imagen) del archivo de configuración.
     * 
     * @param xmlNodePath Nodo xml base de los nodos a leer.
     * @param id Identificador del atributo.
     * @return Descripción asociada al atributo del nodo personalizable o el identificador si no se encuentra.
     */
    private String getCustomNodeDescription(String xmlNodePath, String id) {
        // Obtener descripción del archivo XML de configuración
        String nodeDescription = null;
        org.w3c.dom.Node textNode = m_xml.getNodeById("/LabConfig/EditorData/" + xmlNodePath, id);
        if (textNode != null) {
            nodeDescription = m_xml.getAttribute(textNode, "description");
        }
        return (nodeDescription!= null)?nodeDescription:getAttributeDescription(id);
    }
    
    /**
     * Lee las plantillas a incluir y excluir para el CustomImageNode o CustomTextNode identificado por {@code id}. 
     * 
     * @param xmlNodePath Nodo xml base de los nodos a leer.
     * @param id Identificador del atributo.
     * @return Array con las plantillas vávidas de includeTemplates en la posición 0 y de excludeTemplates en la posición 1.
     */
    private String[] getCustomNodeTemplatesFilter(String xmlNodePath, String id) {
        // Obtener filtros del archivo XML de configuración
        String[] includeExcludeTemplates = new String[2];
        org.w3c.dom.Node customNode = m_xml.getNodeById("/LabConfig/EditorData/" + xmlNodePath, id);
        if (customNode != null) {
            List<org.w3c.dom.Node> customImageFilterNodes = m_xml.getNodesByPath("TemplateFilter", customNode);
            for (org.w3c.dom.Node customImageFilterNode : customImageFilterNodes) {
                String productFilter = m_xml.getAttribute(customImageFilterNode, "product");
                if (productFilter == null) {
                    // Si no se especifica producto, se da este filtro por válido directamente
                    includeExcludeTemplates[0] = m_xml.getAttribute(customImageFilterNode, "includeTemplates");
                    includeExcludeTemplates[1] = m_xml.getAttribute(customImageFilterNode, "excludeTemplates");
                    break;
                }
                else if (m_product.getId().matches(productFilter)) {
                    // Se especificó producto y este concuerda con el requerido en el subnodo
                    includeExcludeTemplates[0] = m_xml.getAttribute(customImageFilterNode, "includeTemplates");
                    includeExcludeTemplates[1] = m_xml.getAttribute(customImageFilterNode, "excludeTemplates");
                    break;
                }
            }
        }
        
        return includeExcludeTemplates;
    }
    
    /**
     * Devuelve la descripción asociada a una textura del xml configurado desde su identificador.
     * 
     * @param groupId Identificador del grupo de texturas.
     * @param itemId Identificador de la textura.
     * @return Descripción asociada a la textura o el identificador si no se encuentra.
     */
    private String getTextureDescription(String groupId, String itemId) {
        // Obterner el grupo de texturas
        String textureDescription = null;
        org.w3c.dom.Node textureGroupNode = m_xml.getNodeById("/LabConfig/EditorData/TextureGroups/Group", groupId);
        if (textureGroupNode != null) {
            org.w3c.dom.Node textureNode = m_xml.getNodeById("Textures/Texture", itemId, textureGroupNode);
            if (textureNode != null) {
                textureDescription = m_xml.getAttribute(textureNode, "description");
            }
        }
        return (textureDescription!= null)?textureDescription:itemId;
    }
    
    /**
     * Devuelve la descripción asociada a un itemId (sea textura o color).
     * 
     * @param itemId Identificador del item.
     * @return Descripción asociada al identificador o el propio identificador si no se encuentra.
     */
    private String getTextureDescription(String itemId) {
        // Buscar la textura en todo el documento
        String textureDescription = null;
        NodeList matches = m_xml.getDocument().getElementsByTagName("Texture");
        
        for (int i=0; i<matches.getLength(); i++) {
            if (itemId.equals(m_xml.getAttribute(matches.item(i), "id"))) {
                textureDescription = m_xml.getAttribute(matches.item(i), "description");
                break;
            }
        }
        
        return (textureDescription!= null)?textureDescription:itemId;
    }
    
    /**
     * Devuelve la descripción asociada a una colección de texturas del xml configurado desde su identificador.
     * 
     * @param groupId Identificador del grupo de texturas.
     * @return Descripción asociada a la colección o el identificador si no se encuentra.
     */
    private String getTextureGroupDescription(String groupId) {
        // Obterner el grupo de texturas
        String textureDescription = null;
        org.w3c.dom.Node textureGroupNode = m_xml.getNodeById("/LabConfig/EditorData/TextureGroups/Group", groupId);
        if (textureGroupNode != null) {
            textureDescription = m_xml.getAttribute(textureGroupNode, "description");
        }
        return (textureDescription!= null)?textureDescription:groupId;
    }
    
    @Override
    public void update(Observable o, Object arg) {
        Download dl = (Download)o;
        String text;
        switch (dl.getStatus()) {
            case 0:
                // Descarga en curso
                text = String.format("Descargando: %.0f%%\n\n(%.2f KB/s)", dl.getProgress(), dl.getSpeed());
                showInfo(text);
                break;
            case 3:
            case 4:
                // Descarga fallida
                m_activeDownloads.remove(dl);
                text = "Error de descarga de archivos";
                showInfo(text);
                System.err.println("Error descargando archivo: " + dl.getFile().getAbsolutePath());
                break;
            default:
                break;
        }
    }
    
    private void showInfo(String text) {
        if (m_infoText != null) {
            Platform.runLater(() -> {
                if ((text != null) && (!text.isEmpty())) {
                    m_infoText.setText(text);
                    m_infoText.setVisible(true);
                }
                else {
                    m_infoText.setVisible(false);
                }
            });
        }
    }
    
    /**
     * Descarga las texturas del panel
     */
    public void downloadTextures() {
        synchronized (m_pendingPanelsTextures) {
            if ((m_loadTexturesThread == null) || (!m_loadTexturesThread.isAlive())) {
                m_loadTexturesThread = new Thread(() -> { loadPendingPanelsTextures(); });
                m_loadTexturesThread.start();
            }
        }
    }
    
    public void cancelActiveDownloads() {
        // Eliminar descargas pendientes
        m_pendingTextureDownloads.clear();
        
        while (m_activeDownloads.size() > 0) {
            try {
                Download dl = m_activeDownloads.get(0);
                System.out.println("Cancelling download for " + dl.getFile().getName());
                dl.cancel();
                m_activeDownloads.remove(dl);
            }
            catch (IndexOutOfBoundsException ex) {}
        }
    }
    
    /**
     * Crea una versión transparente de la previsualización de plantilla.
     * 
     * @param previewFile Archivo a procesar.
     * @param cachedFile Archivo cache resultante.
     */
    private void makePreviewTransparent(File previewFile, File cachedFile) {
        try {
            BufferedImage sourceImage = ImageIO.read(previewFile);
            ImageIO.write(ImageUtils.makeTransparent(sourceImage), "png", cachedFile);
        }
        catch (IOException ex) {
            System.err.println("[EditorView.makePreviewTransparent] Error de lectura de la imagen: " + ex.getMessage());
        }
        catch (IllegalArgumentException ex) {
            System.err.println("[EditorView.makePreviewTransparent] Imagen inválida (null)");
        }
    }
    
    /**
     * Comprueba si es necesario tintar la previsualización de la plantilla asociada al identificador de shape {@code shapeId}. En caso de ser, se utiliza el archivo
     * {@code previewTransparentFile} para generar el tinte, escribiéndolo en {@code previewTintFile}.
     * 
     * @param shapeId Identificador del nodo de shape para el que se genera la previsualización.
     * @param previewTransparentFile Archivo que contiene la versión transparente de la preview.
     * @param previewTintFile Archivo de soporte para el tintado del grabado.
     * 
     * @return {@code True} si se debe utilizar la versión tinada, {@code false} si se debe utilizar la transparente.
     */
    private boolean tintPreview(String shapeId, File previewTransparentFile, File previewTintFile) {
        String textShapeId = shapeId;
        
        // Solo se tintan los nodos de texto
        if (!textShapeId.matches(RE_TEXT_ITEM)) {
            return false;
        }
        
        // Obtener identificador del item
        String curItem = textShapeId.replaceAll(RE_TEXT_ITEM, "$" + RE_TEXT_ITEM_ID);
        
        // Obtener el id de la textura asignada al nodo base
        String textureId = getTextureId(curItem, m_modelGroup);
        if (textureId == null) {
            return false;
        }
        
        // Obtener color de tinte definido para la textura
        int[] tintColor = getTintColor(textureId);
        if (tintColor == null) {
            return false;
        }
        
        // Mostrar aviso sobre el tintado de los textos y posibilidad de desactivar este aviso en el futuro
        if (Platform.isFxApplicationThread() && !ATLmanager.getConfig().getDisableTintAlert()) {
            FXUtils.createCustomAlertDialog(Alert.AlertType.INFORMATION, "Grabado con Tinte", "El grabado se tintará en función del material", "Aunque cambies el color de los textos en las plantillas, algunos materiales forzarán automáticamente el color de los grabados para que su aplicación sea uniforme.", 
                            Arrays.asList(new ButtonType(" OK ", ButtonBar.ButtonData.OK_DONE)), b -> AtlManagerApp.toogleAlertStatus("DISABLE_TINT_MESSAGE", b), "No volver a mostrar", View.s_dialogCssResource, null, ATLmanager.s_primaryStage)
                .showAndWait();
        }
        
        return EditorView.this.tintImageFile(previewTransparentFile, tintColor[0], tintColor[1], tintColor[2], previewTintFile);
    }
    
    /**
     * Devuelve la identificación la textura asociada al identificador de shape en el modelo actualmente en edición. 
     * 
     * @param shapeId Identificador de la shape para la que se obtendrá el identificador de su textura asociada.
     * @param parent Modelo desde el que se efectuará la búsqueda.
     * @return Identificador de la textura asociada a la shape.
     */
    private String getTextureId(String shapeId, Node parent) {
        // Procesar recursivamente para localizar la shape
        if (parent instanceof Shape3D) {
            String curShapeId = parent.getId();
            if (shapeId.equals(curShapeId)) {
                return (String)parent.getUserData();
            }
        }
        else if (parent instanceof Group) {
            // Se trata de un Group, seguir buscando
            Group group = (Group)parent;
            Iterator iter = group.getChildren().iterator();
            while (iter.hasNext()) {
                Node child = (Node)iter.next();
                String itemTexture = getTextureId(shapeId, child);
                if (itemTexture != null) {
                    return itemTexture;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Busca en el documento XML de configuración el color de tintado asociado a la textura con identificador {@code textureId}.
     * 
     * @param textureId Identificador del material para el que se desea obtener el color de tintado.
     * 
     * @return Array con las componentes RGB del tinte o {@code null} si no está definido.
     */
    private int[] getTintColor(String textureId) {
        try {
            if (!textureId.contains("_")) return null;
            
            String groupId = textureId.substring(0, textureId.indexOf("_"));
            
            // Obtener el grupo de la textura
            String xmlTextureNodePath = "/LabConfig/EditorData/TextureGroups/Group";
            org.w3c.dom.Node xmlTextureNode = m_xml.getNodeById(xmlTextureNodePath, groupId);
            
            String xmlItemNodePath = "Textures/Texture";
            org.w3c.dom.Node xmlItemNode = m_xml.getNodeById(xmlItemNodePath, textureId, xmlTextureNode);
            
            // Obtener información de tinte
            String tintColor = m_xml.getAttribute(xmlItemNode, "tintColor");
            if (tintColor == null) return null;
            
            // Obtener componentes
            String[] componentsArray = tintColor.split(";");
            int red = Integer.parseInt(componentsArray[0]);
            int green = Integer.parseInt(componentsArray[1]);
            int blue = Integer.parseInt(componentsArray[2]);
            
            return new int[] {red, green, blue};
        }
        catch (Exception ex) {
            System.err.println("Error recuperando tintColor: " + ex.getMessage());
        }
        
        return null;
    }
    
    /**
     * Busca en el documento XML de configuración el valor del atributo dryHit asociado a la textura con identificador {@code textureId}.
     * 
     * @param textureId Identificador del material.
     * 
     * @return Array con los valores de dryHit o {@code null} si no está definido.
     */
    private String[] getDryHitColor(String textureId) {
        try {
            if (!textureId.contains("_")) return null;
            
            String groupId = textureId.substring(0, textureId.indexOf("_"));
            
            // Obtener el grupo de la textura
            String xmlTextureNodePath = "/LabConfig/EditorData/TextureGroups/Group";
            org.w3c.dom.Node xmlTextureNode = m_xml.getNodeById(xmlTextureNodePath, groupId);
            
            String xmlItemNodePath = "Textures/Texture";
            org.w3c.dom.Node xmlItemNode = m_xml.getNodeById(xmlItemNodePath, textureId, xmlTextureNode);
            
            // Obtener información de dryHit
            String colorInfo = m_xml.getAttribute(xmlItemNode, "dryHit");
            if (colorInfo == null) return null;
            
            // Obtener componentes
            return colorInfo.split(";");
        }
        catch (Exception ex) {
            System.err.println("Error recuperando dryHit: " + ex.getMessage());
        }
        
        return null;
    }
    
    /**
     * Obtiene la capacidad de grabado/personalización de la textura identificada por {@code textureId}.
     * 
     * @param textureId Identificador de la textura a comprobar su grababilidad.
     * @return Booleano indicando si la textura puede grabarse o no.
     */
    private boolean isTexturePrintable(String textureId) {
        boolean printable = false;
        try {
            if (!textureId.contains("_")) return true;
            
            String groupId = textureId.substring(0, textureId.indexOf("_"));
            
            // Obtener el grupo de la textura
            String xmlTextureNodePath = "/LabConfig/EditorData/TextureGroups/Group";
            org.w3c.dom.Node xmlTextureNode = m_xml.getNodeById(xmlTextureNodePath, groupId);
            
            String xmlItemNodePath = "Textures/Texture";
            org.w3c.dom.Node xmlItemNode = m_xml.getNodeById(xmlItemNodePath, textureId, xmlTextureNode);
            
            // Obtener información de grabado (las texturas con tinte son grabables)
            String strPrintable = m_xml.getAttribute(xmlItemNode, "printable");
            printable |= (m_xml.getAttribute(xmlItemNode, "tintColor") != null) || ("true".equalsIgnoreCase(strPrintable));
        }
        catch (Exception ex) {
            System.err.println("Error recuperando printable: " + ex.getMessage());
        }
        
        return printable;
    }
    
    /**
     * Tinta la imagen especificada por {@code inputFile} con las componentes RGB especificadas. La imagen resultante se guarda en {@code outputFile}
     * 
     * @param inputFile Imagen de origen.
     * @param red Componente de color rojo (0-255).
     * @param green Componente de color verde (0-255).
     * @param blue Componente de color azul (0-255).
     * @param outputFile Archivo de destino en el que se guardará el resultado del proceso de tintado.
     * @return Booleano indicando si se ha generado la imagen tintada.
     */
    private boolean tintImageFile(File inputFile, int red, int green, int blue, File outputFile) {
        try {
            // Leer imagen
            BufferedImage img = ImageIO.read(inputFile);
            
            // Tintar imagen
            tintImage(img, red, green, blue, true);
            
            // Guardar archivo
            ImageIO.write(img, "png", outputFile);
        }
        catch (IOException ex) {
            System.err.println("No se puede leer/escribir el archivo: " + inputFile + " (" + ex.getMessage() + ")");
            return false;
        }
        catch (IllegalArgumentException ex) {
            System.err.println("Archivo de imagen inválido para tintar.");
            return false;
        }
        
        return true;
    }
    
    /**
     * Tinta la imagen especificada por {@code img}, conservando el canal alfa de cada píxel.
     * 
     * @param img Imagen a tintar.
     * @param r Componente de color rojo (0-255).
     * @param g Componente de color verde (0-255).
     * @param b Componente de color azul (0-255).
     * @param modifySelf Si es {@code true} se modifica la propia imagen, si no se crea una nueva.
     * 
     * @return Imagen tintada.
     */
    private BufferedImage tintImage(BufferedImage img, int r, int g, int b, boolean modifySelf) {
        if ((r < 0) || (r > 255) || (g < 0) || (g > 255) || (b < 0) || (b > 255)) {
            throw new IllegalArgumentException("RGB values must be in [0-255] range");
        }
        
        // Crear componente de tinte
        final int TINT_RGB_MASK = 0xFFFFFF;
        int tintColor = ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | ((b & 0xFF));
        
        BufferedImage targetImage = img;
        if (!modifySelf) {
            targetImage = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
        }
        
        for (int i=0; i<img.getWidth(); i++) {
            for (int j=0; j<img.getHeight(); j++) {
                int newColor = (img.getRGB(i, j) & ~TINT_RGB_MASK) | tintColor;
                targetImage.setRGB(i, j, newColor);
            }
        }
        
        return targetImage;
    }
    
    private String getTextNodeId(String textId, Node parent) {
        if (parent instanceof Shape3D) {
            String shapeId = parent.getId();
            if (shapeId.matches(RE_TEXT_ITEM) && shapeId.replaceAll(RE_TEXT_ITEM, "$" + RE_TEXT_ITEM_ID).equals(textId)) {
                return shapeId;
            }
        }
        else if (parent instanceof Group) {
            // Se trata de un Group, seguir buscando
            Group group = (Group)parent;
            Iterator iter = group.getChildren().iterator();
            while (iter.hasNext()) {
                Node child = (Node)iter.next();
                String itemId = getTextNodeId(textId, child);
                if (itemId != null) return itemId;
            }
        }
        
        return null;
    }
    
    private File getTemplatePreviewFile(String shapeId) {
        String templateName = getTemplateName(shapeId);
        if (templateName == null) {
            return null;
        }
        
        File previewTemplateFile = new File(m_workingFolder, templateName + "__PREVIEW.png");
        if (!previewTemplateFile.isFile()) {
            return null;
        }
        
        return previewTemplateFile;
    }
    
    private boolean nodeHasTemplate(String shapeId) {
        String templateName = getTemplateName(shapeId);
        if (templateName == null) {
            return false;
        }
        
        File templateFile = new File(m_workingFolder, templateName + ".template");
        return (templateFile.isFile());
    }
    
    private Shape3D getShape3D(String shapeId, Node parent) {
        if (parent instanceof Shape3D) {
            if (shapeId.equals(parent.getId())) {
                return (Shape3D)parent;
            }
        }
        else if (parent instanceof Group) {
            // Se trata de un Group, seguir buscando
            Group group = (Group)parent;
            Iterator iter = group.getChildren().iterator();
            while (iter.hasNext()) {
                Node child = (Node)iter.next();
                Shape3D shape = getShape3D(shapeId, child);
                if (shape != null) return shape;
            }
        }
        
        return null;
    }

    private void removeTemplateFiles(String shapeId) {
        String templateName = getTemplateName(shapeId);
        if (templateName != null) {
            for (File templateFile : m_workingFolder.listFiles((File dir, String name) -> name.startsWith(templateName))) {
                if (!templateFile.delete()) {
                    System.err.println("No se puede eliminar el archivo: " + templateFile.getAbsolutePath());
                }
            }
        }
        
        String optionId = getPrintOptionName(shapeId);
        if (optionId != null) {
            m_newProductOptions.remove(optionId);
            m_removedProductOptions.add(optionId);
        }
    }

    private boolean checkBaseTextureIsPrintable(Shape3D textShape) {
        String shapeId = textShape.getId();
        if (!shapeId.matches(RE_TEXT_ITEM)) {
            System.err.println("El nodo debería ser de tipo texto: " + shapeId);
            return true;
        }
        
        
        // Obtener la shape de la textura base
        String baseShapeId = shapeId.replaceAll(RE_TEXT_ITEM, "$" + RE_TEXT_ITEM_ID);
        Shape3D baseShape = (Shape3D)m_modelGroup.lookup("#" + baseShapeId);
        if (baseShape == null) {
            System.err.println("No se encuentra el nodo base del nodo: " + shapeId);
            return true;
        }
        
        // Si la textura base no está asignada, se procede a añadir el grabado
        String texture = (String)baseShape.getUserData();
        if (texture != null) {
            // Comprobar si la textura base es grabable (admite textos)
            if (!isTexturePrintable(texture)) {
                AtlManagerApp.showAlertDialog(Alert.AlertType.INFORMATION, "Añadir grabado", "Material no admite grabados/textos", "El material seleccionado actualmente no admite la personalización con grabados/textos. Para añadir un grabado/texto debes elegir primero otro material.");
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Carga las funciones de transformación de texturas desde {@code xml}.
     * 
     * @param xml XMLDocument a procesar.
     */
    private void loadTextureFunctions(XMLDocument xml) {
        m_textureFunctions = new ArrayList<>();
        
        // Cargar funciones predefinidas
        List<org.w3c.dom.Node> functionNodes = xml.getNodesByPath("/LabConfig/EditorData/TextureFunctions/TextureFunction");
        for (org.w3c.dom.Node functionNode : functionNodes) {
            String functionId = xml.getAttribute(functionNode, "id");
            if (functionId == null) {
                System.err.println("[EditorView.loadTextureFunctions] Función de transformación de texturas sin identificador.");
                continue;
            }
            
            TextureFunction function = new TextureFunction(functionId);
            
            // Añadir expresiones regulares
            List<org.w3c.dom.Node> regexNodes = xml.getNodesByPath("/Regex", functionNode);
            for (org.w3c.dom.Node regexNode : regexNodes) {
                function.addRegex(
                        xml.getAttribute(regexNode, "match"), 
                        xml.getAttribute(regexNode, "replace"),
                        Boolean.parseBoolean(xml.getAttribute(regexNode, "last", "false")));
            }
            
            m_textureFunctions.add(function);
        }
    }
    
    /**
     * Copia los ficheros de definiciones de plantilla desde la carpeta de plantillas de pedido a la carpeta de trabajo temporal establecida para la vista.
     * 
     * @return Booleano indicando si se ha podido crear la carpeta de trabajo.
     */
    private boolean copyFilesToWorkingFolder() {
        if (m_workingFolder != null) {
            FileUtils.deleteFolder(m_workingFolder, true);
        }
        
        // Creat carpeta temporal de trabajo para las plantillas
        m_workingFolder = FileUtils.createTempFolder();
        if (m_workingFolder == null) {
            System.err.println("[EditorView.copyFilesToTempFolder] No se puede crear la carpeta temporal.");
            return false;
        }
        
        Stage dialog = AtlManagerApp.createWaitDialog("Cargando plantillas...");
        
        Thread p = new Thread(() -> {
            Object templateFiles=null;
            if(Product.getFAVORITE()!="") {
                templateFiles = m_workingFoldeFav.listFiles((File dir, String name) -> name.matches(m_product.getLacPrefix()+"(IMAGE|TEXT)_.*"));
                if(templateFiles != null && ((File[]) templateFiles).length==0)
                    templateFiles =m_workingFoldeFav.listFiles((File dir, String name) -> name.matches("PX"+"_(IMAGE|TEXT)_.*"));
        } else {
            	templateFiles = m_templatesFolder.listFiles((File dir, String name) -> name.matches(m_product.getLacPrefix()+"(IMAGE|TEXT)_.*"));
            	if(templateFiles != null && ((File[]) templateFiles).length==0)
			templateFiles =m_templatesFolder.listFiles((File dir, String name) -> name.matches("PX_(IMAGE|TEXT)_.*"));

            }

            if (templateFiles != null) {
                for (File sourceFile : (File[])templateFiles) {
                    final File targetFile = new File(m_workingFolder, sourceFile.getName());
                    try {
                        Files.copy(sourceFile.toPath(), targetFile.toPath());
                    }
                    catch (IOException ex) {
                        System.err.println("[EditorView.copyFilesToTempFolder] No se puede copiar el archivo " + sourceFile.getAbsolutePath());
                        break;
                    }
                }
            }

            Platform.runLater(() -> {
                dialog.close();
            });
        });
        dialog.setOnShown((WindowEvent event) -> {
            p.start();
        });
        dialog.setOnCloseRequest((WindowEvent event) -> {
            p.interrupt();
        });

        dialog.showAndWait();
        
        return true;
    }
    
    /** Mueve los archivos de la carpeta temporal de trabajo a la carpeta de plantillas, sobrescribiendo los existentes.
     * Los archivos de la carpeta de plantillas que no procedan de la carpeta de trabajo se eliminan.
     * 
     * @return Booleano indicando si se ha guardado todo correctamente o no.
     * 
     */
    private boolean saveFilesFromWorkingFolder() {
        FXProgressDialog pDialog = new FXProgressDialog(EditorView.this.getPane().getScene().getWindow(), "Guardar edición");
        
        pDialog.open(new Task<Boolean>() {
            @Override protected Boolean call() throws Exception {
                m_saveError = null;
                boolean favFlag = false;
                
                if(Product.getFAVORITE()!="") {
                    favFlag = true;
                }
                
                File[] workingFolderTemplateFiles= null;
                File[] destinationFolderTemplateFiles= null;
                if(!favFlag) {
                    workingFolderTemplateFiles = m_workingFolder.listFiles((File dir, String name) -> name.matches(m_product.getLacPrefix()+"(IMAGE|TEXT)_.*"));
                    destinationFolderTemplateFiles = m_templatesFolder.listFiles((File dir, String name) -> name.matches(m_product.getLacPrefix()+"(IMAGE|TEXT)_.*"));
                } else if(m_product.isPackContent()) {
                    workingFolderTemplateFiles = m_workingFolder.listFiles((File dir, String name) -> name.matches(m_product.getLacPrefix()+"(IMAGE|TEXT)_.*"));
                    destinationFolderTemplateFiles = m_templatesFolder.listFiles((File dir, String name) -> name.matches(m_product.getLacPrefix()+"(IMAGE|TEXT)_.*"));
                } else {
                    workingFolderTemplateFiles = m_workingFolder.listFiles((File dir, String name) -> name.matches("PX"+"_(IMAGE|TEXT)_.*"));
                    destinationFolderTemplateFiles = m_templatesFolder.listFiles((File dir, String name) -> name.matches("PX"+"_(IMAGE|TEXT)_.*"));
                }

                try {
                    List<String> processedFiles = new ArrayList<>();
                    int num = workingFolderTemplateFiles.length;
                    int numDest = destinationFolderTemplateFiles.length;
                    int i = 0;
                    
                    FXUtils.runAndWait(() -> updateMessage("Moviendo ficheros..."));
                    
                    File cartOrderFolder = ATLmanager.getConfig().getCartOrderFolder();
                    ProductOrder order = new ProductOrder(m_xml);
		    order.load(new File(cartOrderFolder, order.getLacName()));
                    int index = order.getNextProductIndex();
                    
                    for (File file : workingFolderTemplateFiles) {
                        String destinationFileName = file.getName();
                        if( destinationFileName.matches("PX"+"_.*")) {
                            destinationFileName="P" + index + destinationFileName.substring(destinationFileName.indexOf("_"));
                        }
                        File destinationFile = new File(m_templatesFolder, destinationFileName);
                        
                        // Mover archivos sobrescribiendo los existentes
                        Files.move(file.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        processedFiles.add(destinationFileName);
                        ++i;
                        final int progress = i;
                        FXUtils.runAndWait(() -> updateProgress(progress, num));
                    }
                    
                    FXUtils.runAndWait(() -> updateMessage("Limpiando ficheros obsoletos..."));
                    FXUtils.runAndWait(() -> updateProgress(numDest, numDest));
                    
                    // Borrado de archivos de la carpeta de plantillas que no se han movido desde la carpeta de trabajo
                    for (File file : destinationFolderTemplateFiles) {
                        if (!processedFiles.contains(file.getName())) {
                            Files.delete(file.toPath());
                        }
                    }
                    
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    m_saveError = "No se pueden guardar las plantillas: " + ex.getMessage();
                }
                finally {
                    pDialog.close();
                }
                
                return true;
            }
        }, true);
        
        if (m_saveError != null) {
            System.err.println("ERROR: " + m_saveError);
            return false;
        }
        
        return true;
    }
    
    private void test() {
        test_deletePreview(m_modelGroup);
    }

    private void test_deletePreview(Node n) {
        String shapeId = n.getId();
        if ((n instanceof Shape3D) && shapeId.matches(RE_TEXT_ITEM)) {
            // Eliminar archivo de previsualización
            File previewFile = getTemplatePreviewFile(shapeId);
            if (previewFile != null && previewFile.isFile()) {
                if (previewFile.delete())
                    System.out.println("DEBUG: Deleted preview: " + previewFile.getAbsolutePath());
                else
                    System.out.println("DEBUG: Can't delete preview: " + previewFile.getAbsolutePath());
            }
        }
        
        if (n instanceof Group) {
            // Se trata de un Group, seguir buscando
            Group group = (Group)n;
            Iterator iter = group.getChildren().iterator();
            while (iter.hasNext()) {
                Node child = (Node)iter.next();
                test_deletePreview(child);
            }
        }
    }
    
    /**
     * Muestra en modo depuración que la vista ya no tiene referencias y va a ser destruida.
     * 
     * @throws Throwable 
     */
    @Override 
    protected void finalize() throws Throwable {
        if (ATLmanager.DebugMode) {
            System.out.println("Vista 'EditorView' con ID " + getViewUID() + " sin referencias");
            super.finalize();
        }
    }

    public File getWorkingFoldeFav() {
        return m_workingFoldeFav;
    }

    public void setWorkingFoldeFav(File workingFoldeFav) {
        this.m_workingFoldeFav = workingFoldeFav;
    }

}
