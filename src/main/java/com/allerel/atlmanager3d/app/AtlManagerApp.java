package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlmanager3d.manager.Config;
import com.allerel.atlmanager3d.threads.ThreadTester;
import com.allerel.atlmanager3d.utils.FontManager;
import com.allerel.atlorder.order.Product;
import com.allerel.atlorder.order.ProductClass;
import com.allerel.atlorder.order.ProductEditor;
import com.allerel.atlorder.order.ProductEditorType;
import com.allerel.atlorder.order.ProductOption;
import com.allerel.atlorder.order.ProductOrder;
import com.allerel.atlorder.order.Template;
import com.allerel.utils.jfx.BrowserLauncher;
import com.allerel.utils.jfx.FXDownloadDialog;
import com.allerel.utils.jfx.FXProgressDialog;
import com.allerel.utils.jfx.FXThumbnail;
import com.allerel.utils.jfx.FXUtils;
import com.allerel.utils.jfx.HyperlinkRedirectListener;
import com.allerel.utils.utils.FileUtils;
import com.allerel.utils.utils.NetUtils;
import com.allerel.utils.utils.XMLDocument;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.css.CssParser;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Pair;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

/**
 * Top-level controller of the order wizard. It builds the scene and keeps the global state: cart
 * order, product and parent pack in edition, catalogue filter, read-only order and the editor view
 * chain. It decides the next and previous view for each view type and reacts to the header and
 * wizard buttons. Views report back through ViewListener once addView registers this object.
 */
public class AtlManagerApp implements ViewListener {

    // Estados de pedido
    public static final String STATUS_CART_ORDER = "En carrito";
    /**
     * STATUS_CART_ORDER's text also appears as a literal in generateOptionsNextView and
     * generateEditorNextView. Changing the constant alone does not change the state given to
     * orders created there.
     */
    public static final String STATUS_PENDING = "Pendiente de envío";
    public static final String STATUS_SENDING = "Enviando pedido...";
    public static final String STATUS_SEND_ERROR = "Error de envío";
    public static final String STATUS_COMPLETED = "Envío completado";
    public static final String STATUS_NOPAID = "Pago pendiente";
    public static final String STATUS_PAID = "Pagado / No enviado";
    public static final String STATUS_NOT_RECEIVED = "No recibido";
    public static final String STATUS_RECEIVED = "Recibido";
    public static final String STATUS_CANCELLED = "Cancelado";
    public static final String STATUS_REGISTERED = "Facturado";
    public static final String STATUS_PROCESSED = "Procesado";
    public static final String STATUS_ERROR = "Error";

    /**
     * Set only by createAdversiting, to the result of unpacking a .zip advert.
     */
    private static boolean isZip =  false;

    // Textos de botones
    public static final String TEXT_BT_OK = "CONFIRMAR";
    /**
     * This text and TEXT_BT_OK above select the short Next button id in onBottomBarUpdate;
     * TEXT_BT_BACK does the same for Back.
     */
    public static final String TEXT_BT_NEXT = "SIGUIENTE";
    public static final String TEXT_BT_BACK = "ATRÁS";
    public static final String TEXT_BT_CART = "VOLVER A CARRITO";
    public static final String TEXT_BT_SEND = "GUARDAR Y ENVIAR";
    public static final String TEXT_BT_SAVE = "GUARDAR";
    public static final String TEXT_BT_CANCEL = "CANCELAR";
    public static final String TEXT_BT_ORDER_SAVE = "GUARDAR PEDIDO";
    public static final String TEXT_BT_ORDER_CANCEL = "CANCELAR PEDIDO";

    /** Número máximo de productos distintos de un pedido antes de advertir. */
    private static final int MAX_PRODUCT_COUNT = 25;

    /** Vista donde se pintan todas las vistas. */
    private BorderPane m_root = null;

    /** Panel en el que se insertan las vistas. */
    private StackPane m_stackRoot = null;

    /** Vista activa en el encolador de vistas. */
    private View m_currentView = null;

    /** Lista con las vistas de edición de un producto. */
    private List<View> m_currentEditorViews = new ArrayList<>();

    /** Caja con los botones de menú. */
    private HBox m_boxButtonsTop = null;

    /** Caja con los botones del wizard. */
    private HBox m_boxButtonsBottom = null;

    /** Caja donde se pinta el camino de las categorías del catálogo. */
    private VBox m_boxTitle = null;

    /** Componente para pintar el camino para volver a las categorías padre. */
    private Node m_lastBreadCrumb = null;

    /** Botón para abrir el historial de pedidos. */
    private Button m_btOrders = null;

    /** Botón para abrir el catálogo general. */
    private Button m_btCatalog = null;

    /** Botón para abrir el carrito. */
    private Button m_btCart = null;

    /** Botón para acceder a configuración de usuario. */
    private Button m_btConfig = null;

    /** Botón para acceder al menú de ayuda. */
    private Button m_btHelp = null;

    /** Botón para retroceder en el prooceso del pedido. */
    private Button m_btBack = null;

    /** Botón para avanzar en el flujo del pedido. */
    private Button m_btNext = null;

    /** Botón para finalizar el proceso de pedido (guardar a carrito). */
    private Button m_btFinish = null;

    /** Botón para cancelar el proceso de pedido. */
    private Button m_btCancel = null;

    /** Pedido activo / en construcción. */
    private ProductOrder m_currentOrder = null;

    /** Pedido mostrado en modo solo lectura en el detalle de pedidos (con su fichero de factura). */
    private Pair<ProductOrder, File> m_readOnlyOrder = null;

    /** Producto activo. */
    private Product m_currentProduct = null;

    /** Pack activo. */
    private Product m_currentParent = null;

    /** Filtro activo. */
    private ProductClass m_currentFilter = null;

    /** Hilo de envío de pedidos. */
    private OrdersSenderTask m_senderTask = null;

    /** Cola de pedidos de envío */
    private Queue<ProductOrder> m_sendQueue = new ConcurrentLinkedQueue<>();

    /** Indica si se está guardando en carrito el pedido en edición. */
    private boolean m_isSavingCart = false;

    /** Documento XML del catálogo. */
    protected static XMLDocument m_xml = null;

    /**
     * Listener del estado del hilo de envío; actualiza el texto del botón de pedidos.
     */
    private ChangeListener<Worker.State> m_stateListener = (observable, oldValue, newValue) -> {

        // Fires on every state change of the registered sender task, so the orders button label
        // follows whether that task is RUNNING.
        updateOrdersButtonText();
    };

    /**
     * Constructor límpio de la aplicación.
     */
    public AtlManagerApp() {}

    public Scene createScene() {
        View firstView = null;

        // Contenedor (layout)
        m_root = new BorderPane();
        m_root.setId("pane-root");

        // Inicializamos el contenedor de las vistas (wizard)
        m_stackRoot = new StackPane();
        m_stackRoot.setId("pane-wizard");
        m_root.setCenter(m_stackRoot);

        // Obtenemos la ruta para las diversas imágenes UTILIZADAS
        URL imgUrlOrders = this.getClass().getResource("/images/Header-Orders.png");   // Header bar Pedidos
        URL imgUrlCatalog = this.getClass().getResource("/images/Header-Catalog.png"); // Header bar Catálogo
        URL imgUrlCart = this.getClass().getResource("/images/Header-Cart.png");       // Header bar Carrito
        URL imgUrlHelp = this.getClass().getResource("/images/Header-Help.png");       // Header bar Ayuda
        URL imgUrlAccount = this.getClass().getResource("/images/Header-Account.png"); // Header bar Cuenta
        URL imgUrlBanner = this.getClass().getResource("/images/Banner-ATL.png");      // Header bar Banner

        /*
         * SETUP TOP BUTTONS
         */
        m_btCatalog = new Button();
        // Without the image the button shows text and switches to the button-catalog-text id, so
        // the stylesheet can style that variant. The other header buttons keep one id in both
        // cases.
        if (imgUrlCatalog != null) {
            ImageView imgCatalog = new ImageView(new Image(imgUrlCatalog.toExternalForm()));
            imgCatalog.setPreserveRatio(true);
            imgCatalog.setFitWidth(65);
            imgCatalog.setFitHeight(55);

            // Aplicamos la imagen al botón
            m_btCatalog.setGraphic(imgCatalog);
            m_btCatalog.setId("button-catalog"); //css visual
        } else {
            m_btCatalog.setText("Ver Catalogo");
            m_btCatalog.setId("button-catalog-text"); //css visual text
        }
        m_btCatalog.getStyleClass().add("title-button"); // css estilo
        m_btCatalog.setOnAction(e -> clickCatalogueButton());

        m_btOrders = new Button();
        if (imgUrlOrders != null) {
            ImageView imgOrders = new ImageView(new Image(imgUrlOrders.toExternalForm()));
            imgOrders.setPreserveRatio(true);
            imgOrders.setFitWidth(65);
            imgOrders.setFitHeight(55);

            m_btOrders.setGraphic(imgOrders);
            m_btOrders.setContentDisplay(ContentDisplay.TOP);
        } else {
            m_btOrders.setText("Ver Pedidos");
        }
        m_btOrders.getStyleClass().add("title-button");
        m_btOrders.setId("button-orders");
        m_btOrders.setOnAction(e -> clickOrdersButtons());

        m_btConfig = new Button();
        if (imgUrlAccount != null) {
            ImageView imgAccount = new ImageView(new Image(imgUrlAccount.toExternalForm()));
            imgAccount.setPreserveRatio(true);
            imgAccount.setFitWidth(65);
            imgAccount.setFitHeight(55);

            m_btConfig.setGraphic(imgAccount);
            m_btConfig.setContentDisplay(ContentDisplay.TOP);
        } else {
            m_btConfig.setText("Ver Configuración");
        }
        m_btConfig.getStyleClass().add("title-button");
        m_btConfig.setId("button-config");
        m_btConfig.setOnAction(e -> clickConfigButton());

        m_btHelp = new Button();
        if (imgUrlHelp != null) {
            ImageView imgAccount = new ImageView(new Image(imgUrlHelp.toExternalForm()));
            imgAccount.setPreserveRatio(true);
            imgAccount.setFitWidth(65);
            imgAccount.setFitHeight(55);

            m_btHelp.setGraphic(imgAccount);
            m_btHelp.setContentDisplay(ContentDisplay.TOP);
        } else {
            m_btHelp.setText("Ver Ayuda");
        }
        m_btHelp.getStyleClass().add("title-button");
        m_btHelp.setId("button-help");
        m_btHelp.setOnAction(e -> clickHelpButton());

        m_btCart = new Button();
        if (imgUrlCart != null) {
            ImageView imgCart = new ImageView(new Image(imgUrlCart.toExternalForm()));
            imgCart.setPreserveRatio(true);
            imgCart.setFitWidth(65);
            imgCart.setFitHeight(55);

            m_btCart.setGraphic(imgCart);
            m_btCart.setContentDisplay(ContentDisplay.TOP);
        } else {
            m_btCart.setText("Ver Carrito");
        }
        m_btCart.getStyleClass().add("title-button");
        m_btCart.setOnAction(e -> clickCartButton());

        /*
         * SETUP TITLE
         */
        VBox boxHeader = new VBox();
        boxHeader.setId("header-container-box");

        HBox tituloAtm = new HBox();
        tituloAtm.setId("box-title");

        Node titulo = null;
        ImageView banner = null;
        if (imgUrlBanner != null) {
            ImageView imgAtl = new ImageView(new Image(imgUrlBanner.toExternalForm()));
            tituloAtm.getChildren().add(0,imgAtl);

        } else {
            titulo = new Label("ATLManager");
            tituloAtm.getChildren().add(0,titulo);
        }



        /*
         * Contenedor de la botonera de la cabecera.
         */
        m_boxButtonsTop = new HBox();
        m_boxButtonsTop.setId("top-buttons");
        m_boxButtonsTop.getChildren().addAll(m_btCatalog, m_btOrders, m_btConfig, m_btHelp, m_btCart);
        tituloAtm.getChildren().add(m_boxButtonsTop);


        // Espacio central flexible en el top container
        HBox.setHgrow(m_boxButtonsTop, Priority.ALWAYS);


        /*
         * Título el página inferior a la botonera.
         */
        m_boxTitle = new VBox();
        m_boxTitle.setId("box-under-title");


        boxHeader.getChildren().addAll(tituloAtm, m_boxTitle);
        m_root.setTop(boxHeader);

        /*
         * SETUP BOTTOM BUTTONS
         */
        m_btCancel = new Button();
        m_btCancel.setText(TEXT_BT_CANCEL);
        m_btCancel.getStyleClass().add("button-wizard");
        m_btCancel.setOnAction(e -> clickCancelButton());

        m_btFinish = new Button();
        m_btFinish.setText("FINALIZAR");
        m_btFinish.getStyleClass().add("button-wizard");
        m_btFinish.setOnAction(e -> clickFinishButton());

        m_btBack = new Button();
        m_btBack.setText(TEXT_BT_BACK);
        m_btBack.getStyleClass().add("button-wizard");
        m_btBack.getStyleClass().add("blue-button");
        m_btBack.setId("atl-back-button");
        m_btBack.setOnAction(e -> clickBackButton());

        m_btNext = new Button();
        m_btNext.setText(TEXT_BT_NEXT);
        m_btNext.getStyleClass().add("button-wizard");
        m_btNext.getStyleClass().add("blue-button");
        m_btNext.setId("atl-next-button");
        m_btNext.setOnAction(e -> clickNextButton());

        // Contenedor de la botonera del pie (inferior).
        m_boxButtonsBottom = new HBox();
        m_boxButtonsBottom.setAlignment(Pos.CENTER_RIGHT);
        m_boxButtonsBottom.setPadding(new Insets(10, 10, 10, 10));
        m_boxButtonsBottom.setSpacing(20);
        m_boxButtonsBottom.getChildren().addAll(m_btCancel, m_btFinish, m_btBack, m_btNext);
        m_boxButtonsBottom.setId("bottom-buttons");
        m_root.setBottom(m_boxButtonsBottom);

        Scene scene = new Scene(m_root, 400, 300);
        // Handled on key release. F11 toggles full screen for every user. F5 (reload option XML),
        // F8 (reload CSS), F4 (thread dump) and F9 (garbage collection) act only in admin mode.
        scene.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
            // MODO VENTANA COMPLETA
            if (event.getCode() == KeyCode.F11) {
                // The handler is registered on the scene, so the event source is the Scene and its
                // window is the main stage.
                Stage stage = (Stage) ((Scene) event.getSource()).getWindow();
                stage.setFullScreen(!stage.isFullScreen());
            }
            if (ATLmanager.getConfig().isAdminMode()) {
                // RELOAD OPTION XML FILE
                if (event.getCode() == KeyCode.F5) {
                    // Replaces the shared document; views already on screen were built with the
                    // previous instance.
                    if (loadXmlOptions()) {
                        System.out.println("[DEBUG] optiondata.xml reloaded.");
                    } //Si se carga correctamente el optiondata.xml
                    //RELOAD CSS
                } else if (event.getCode() == KeyCode.F8) {
                    if (reloadCss()) {
                        System.out.println("[DEBUG] CSS reloaded."); //mensaje de CSS recargado
                    }
                    //VOLCADO DE INFORMACIÓN DE HILOS
                } else if (event.getCode() == KeyCode.F4) {
                    ThreadTester.dumpThreadInfo();
                    //CALL GARBAGE COLLECTOR
                } else if (event.getCode() == KeyCode.F9) {
                    System.gc();
                    System.out.println("[DEBUG] Garbage Collector called"); //mensaje de Recoledor de basura llamado
                }
            }
        });

        // Wizard.css must be on the classpath. A missing resource makes getResource return null,
        // and this line then throws a NullPointerException.
        String stylesheet = this.getClass().getResource("/css/Wizard.css").toExternalForm();
        scene.getStylesheets().add(stylesheet);
        return scene;
    }
    /**
     * Replaces every scene stylesheet, Wizard.css included, with the current view's sheet read
     * from /css on disk. Returns false, leaving the stylesheets untouched, when there is no view
     * or the file is absent.
     */
    public boolean reloadCss() {
        if (m_currentView != null) {
            String cssName = m_currentView.getCssName();
            //AQUI HABRIA QUE PONER EL CAMBIO POR LA RUTA DE LA GUI
            File f = new File("/css/" + cssName + ".css");
            if (f.isFile()) {
                m_root.getScene().getStylesheets().clear();
                m_root.getScene().getStylesheets().add(
                        "file:///" + f.getAbsolutePath().replace("\\", "/") //ESTA RUTA HABRIA QUE CAMBIARLA
                );
                System.out.println("[DEBUG] " + f.getName() + " reloaded."); //MENSAJE DE RECARGA DE CSS
                return true;
            }
        }
        return false;
    }

    /** Inicializa la aplicación. */
    public void initialize() {
        // Runs start-up in a background task behind a progress dialog. Steps that touch the UI or
        // open dialogs go through FXUtils.runAndWait, so each finishes before the next starts.
        // Order matters:
        FXProgressDialog pd = new FXProgressDialog(getWindow(), "Preparando aplicación");

        pd.open(new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {

                // 1. COMPROBAR ACTUALIZACIONES (si no en modo debug)
                if (!ATLmanager.DebugMode) {
                    // Comprobar archivos de opciones
                    FXUtils.runAndWait(() -> {
                        updateMessage("Comprobando productos...");
                        updateOptionsFiles();
                    });
                }

                // 2. CARGAR XML
                FXUtils.runAndWait(() -> updateMessage("Cargando productos..."));
                // Parsed on the worker thread. On failure the error alert opens over the progress
                // dialog, which is closed once the alert is answered (closed first, its nested event
                // loop could not end under the alert's and nothing more would be painted), and the
                // task ends with false without loading the cart.
                if (!loadXmlOptions()) {
                    FXUtils.runAndWait(() -> {
                        showAlertDialog(Alert.AlertType.ERROR, "Asistente de pedidos", "Error al iniciar aplicación", "No se ha podido cargar el fichero XML con las opciones");
                        pd.close();
                    });
                    return false;
                }

                // 3. COMPROBAR FUENTES (en modo debug no se comprueban)
                if (!ATLmanager.DebugMode) {
                    FXUtils.runAndWait(() -> {
                        updateMessage("Comprobando fuentes...");
                        updateFonts();
                    });
                }

                // 4. CARGAR CARRITO
                FXUtils.runAndWait(() -> {
                    updateMessage("Cargando carrito...");
                    loadCartOrder();
                });

                // 5. MOSTRAR CATÁLOGO
                FXUtils.runAndWait(() -> {
                    updateMessage("Mostrando catálogo...");
                    showViewCatalogue();
                });

                // Runs on the worker thread. checkAdversiting may fetch the advert through Config
                // before the advert window is built on the FX thread.
                if (checkAdversiting()) {
                    FXUtils.runAndWait(() -> {
                        updateMessage("Cargando publicidad.");
                        createAdversiting();
                    });
                }
                return true;
            }
        }, true);
    }

    /**
     * Comprueba el resultado de la inicialización de la configuración.
     * @param startup resultado del la carga inicial de ajustes.
     * @param status resultado de la comprobación de la instancia (unica).
     * @return true si puede comenzar la aplicación, false en otro caso.
     */
    public boolean startupCheck(int startup, boolean status) {

        // Comprobación de instancia.
        if (!status) {
            // The single-instance check comes first, so a second instance is refused even if its
            // configuration also failed. Only startup code 2 counts as a configuration error; any
            // other code lets the app start.
            showAlertDialog(Alert.AlertType.WARNING, "ATLManager", "Fallo abriendo aplicación", "¡ATL Manager ya está en funcionamiento!");
            return false;
        }
        // Error de carga de la configuración.
        if (startup == 2) {
            showAlertDialog(Alert.AlertType.ERROR, "ATLManager", "Fallo cargando configuración", "No se ha podido cargar la configuración de  ATL Manager.");
            return false;
        }
        return true;
    }

    /**
     * Comprueba si el identificador de usuario es válido. Si es válido devuelve
     * null, en otro caso devuelve la vista de id usuario que se deberá lanzar.
     * @return vista con el id usuario o null.
     */
    public View checkUserId() {
        // Returns an AccountView in authentication mode when the stored credentials fail the
        // check, and null when they pass.
        boolean authOk = ATLmanager.getConfig().checkAuth();
        if (!authOk) {
            AccountView cv = new AccountView(m_xml);
            cv.setAuthMode(true);
            return cv;
        }
        return null;
    }

    // CHECK if advertising has published or not
    public boolean checkAdversiting() {
        // Returns false only when checkAdvert reports "1". Otherwise the advert is fetched through
        // getAdver and true is returned, whatever that fetch returned.
        boolean status = true;

        if (ATLmanager.getConfig().checkAdvert().equals("1")) {
            status = false;
        } else {
            getAdver();
        }

        return status;
    }

    // GET adversiting from Server
    private boolean getAdver() {
        return ATLmanager.getConfig().getAdvert();
    }

    // A DEFAULT STYLE THAT FITS ATL LOOK ALERT WITH BUTTONS SORTING
    public static Optional<ButtonType> showAlertDialog(Alert.AlertType type, String title, String header, String text) {

        // Buttons and icon depend on the alert type. CONFIRMATION gets SÍ and NO with ButtonData
        // YES and NO, which callers compare against. ERROR gets CONTINUAR; the others get a single
        // accept button. Callers treat an empty result as no answer.
        Image imageDefault = null;
        java.util.List<ButtonType> bta = new ArrayList<>();

        //Dependiendo del tipo escogeremos un tipo de botones y un icono
        if (type == Alert.AlertType.CONFIRMATION) {
            bta.add(new ButtonType(" SÍ ", ButtonBar.ButtonData.YES));
            bta.add(new ButtonType(" NO ", ButtonBar.ButtonData.NO));
            imageDefault = new Image(CartView.class.getResourceAsStream("/images/Query-Mint-S.png"));


        } else if (type == Alert.AlertType.INFORMATION) {
            bta.add(new ButtonType(" ACEPTAR ", ButtonBar.ButtonData.YES));
            imageDefault = new Image(CartView.class.getResourceAsStream("/images/Info-Mint-S.png"));


        } else if (type == Alert.AlertType.WARNING) {
            bta.add(new ButtonType(" ACEPTAR ", ButtonBar.ButtonData.YES));
            imageDefault = new Image(CartView.class.getResourceAsStream("/images/Warning-S.png"));


        } else if (type == Alert.AlertType.ERROR) {
            bta.add(new ButtonType("CONTINUAR", ButtonBar.ButtonData.YES));
            imageDefault = new Image(AtlManagerApp.class.getResourceAsStream("/images/Warning-M.png"));
        } else {
            bta.add(new ButtonType(" ACEPTAR ", ButtonBar.ButtonData.OK_DONE));
            imageDefault = new Image(CartView.class.getResourceAsStream("/images/Warning-M.png"));

        }
        return FXUtils.showCustomAlertDialog(type, title, header, text,bta, View.s_dialogCssResource, imageDefault, ATLmanager.s_primaryStage);
    }

    // CHECKS IF THE HEADER MESSAGE IS DISPLAYED EVERY TIME OR ONLY ONCE
    public static void toogleAlertStatus (String headerText, boolean state){

        // Keys are matched ignoring case, and DISABLE_FINISH_MESSAGE maps to the removing alert.
        // An unknown key changes nothing, but the configuration is still saved.
        Config atlconfig = ATLmanager.getConfig();

        if(headerText.equalsIgnoreCase("DISABLE_FIRSTORDER_MESSAGE")){
            atlconfig.setDisableFirstOrderAlert(state);
        }

        if(headerText.equalsIgnoreCase("DISABLE_SORTING_MESSAGE")){
            atlconfig.setDisableSortingAlert(state);
        }

        if(headerText.equalsIgnoreCase("DISABLE_FINISH_MESSAGE")){
            atlconfig.setDisableRemovingAlert(state);
        }

        if(headerText.equalsIgnoreCase("DISABLE_TINT_MESSAGE")){
            atlconfig.setDisableTintAlert(state);
        }
        //Guardar json
        atlconfig.save(ATLmanager.getConfigFile());

    }

    /**
     * Obtiene la ventana donde se está renderizando la aplicación.
     * @return donde se renderiza la app o null si aún no se ha creado la escena
     *         de la aplicación.
     */
    public Window getWindow() {
        // Any failure gives null, such as a call before createScene has set m_root or before the
        // scene has a window. Progress dialogs opened then get a null owner.
        try {
            return m_root.getScene().getWindow();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Obtiene la vista actual.
     * @return vista activa en el renderer de vistas.
     */
    public View getCurrentView() {
        return m_currentView;
    }

    /**
     * Obtiene la pila de vistas actual.
     * @return vista root de carga de vistas.
     */
    public Pane getRoot() {
        return m_stackRoot;
    }

    /**
     * Obtiene el pedido actual (carrito).
     * @return pedido en construcción o en edición.
     */
    public ProductOrder getCurrentOrder() {
        return m_currentOrder;
    }

    /**
     * Fuerza la búsqueda del pedido actual en el carrito.
     */
    public void setCurrentOrder() {
        // Reloads the current order from the cart folder; showViewCatalogue calls this every time
        // the catalogue is shown. The newest file ending in .lac, in any case, is used. A file
        // named exactly order.lac leads to loading the lac named by a fresh order; any other name
        // leaves m_currentOrder untouched. With no lac at all, a new empty order in state "Nuevo"
        // is saved, loaded and made current.
        File cartFolder = ATLmanager.getConfig().getCartOrderFolder();

        //AQUI SE BUSCA LAC
        File cartLac = FileUtils.getNewestFile(cartFolder, "(?i).*\\.lac");
        if (cartLac != null) {

            // The name test below is case-sensitive while the search pattern is not: ORDER.LAC is
            // found but takes the other branch.
            String lacName = cartLac.getName();

            // LAC en formato nuevo
            if (lacName.equals("order.lac")) {

                ProductOrder aux = new ProductOrder(m_xml);
                File lacTemp = new File(cartFolder, aux.getLacName());
                if (lacTemp.exists()) {
                    aux.load(lacTemp);
                    m_currentOrder = aux;
                } else {
                    aux.setWorkingFolder(ATLmanager.getConfig().getCartOrderFolder());
                    // "Nuevo" is not one of the STATUS_ constants. Orders loaded by loadCartOrder
                    // get STATUS_CART_ORDER instead.
                    aux.setState("Nuevo");
                    File lac = new File(aux.getWorkingFolder(), aux.getLacName());
                    aux.saveToLac(lac, ATLmanager.getConfig().getOrderMetadata());
                    aux.saveToLac(lac, ATLmanager.getConfig().getOrderMetadata());
                    aux.load(lac);
                    m_currentOrder = aux;
                }

            } else {

                // TODO: La opción de carrito es desconocida. Implementar si se modifica el contenido del directorio del carrito
                System.out.println("Existe en el carrito un LAC con nombre: " + lacName + " El cliente debe realizar las acciones oportunas");
            }

        } else {
            System.out.println("No existe LAC creado. procedemos a crearlo current order");
            //CREAR LAC
            ProductOrder aux = new ProductOrder(m_xml);
            aux.setWorkingFolder(ATLmanager.getConfig().getCartOrderFolder());
            aux.setState("Nuevo");
            File lac = new File(aux.getWorkingFolder(), aux.getLacName());
            aux.saveToLac(lac, ATLmanager.getConfig().getOrderMetadata());
            aux.load(lac);
            m_currentOrder = aux;
        }
    }

    /**
     * Comprueba si existe un pedido actual en el carrito (se está editando).
     * @return true si está editando un pedido, false en otro caso.
     */
    public boolean isExistingOrder() {
        return m_currentOrder != null;
    }

    /**
     * Obtiene el producto actual (el que se está editando).
     * @return producto en edición o null si no está editando ninguno.
     */
    public Product getCurrentProduct() {
        return m_currentProduct;
    }

    /**
     * Comprueba si se está editando un producto.
     * @return true si hay un producto en edición, false en otro caso.
     */
    public boolean isEditingProduct() {
        return m_currentProduct != null;
    }

    /**
     * Obtiene el pedador (pack) actual.
     * @return pack en edición o null si no está completando ninguno.
     */
    public Product getCurrentParent() {
        return m_currentParent;
    }

    /**
     * Comprueba si el producto actual es parte de un pack.
     * @return true si se está editando un producto que completa un pack, false en otro caso.
     */
    public boolean isEditingPack() {
        // True only when the current parent is a pack and the current product is pack content
        // whose parent is that very instance (identity, not equals). The product is read without a
        // null check, so call this only while a product is set whenever a pack parent is.
        return m_currentParent != null
                && m_currentParent.isPack()
                && m_currentProduct.isPackContent()
                && m_currentProduct.getParent() == m_currentParent;
    }

    /**
     * Obtiene el filtro de categorías actual.
     * @return categoría seleccionada en la vista de catálogo o null.
     */
    public ProductClass getCurrentFilter() {
        return m_currentFilter;
    }

    /**
     * Fuerza la actualización del estado global de la aplicación.
     *
     * @param order     cesta actual de la compra.
     * @param product   producto en edición.
     * @param parent    pack en edición.
     * @param filter    categoría en uso.
     * @param readOnlyOrder pedido cargado desde pedidos.
     */
    public void updateAppStatus(ProductOrder order, Product product
            , Product parent, ProductClass filter, Pair<ProductOrder, File> readOnlyOrder) {

        // Replaces all five state fields at once; a null argument clears its field. Callers pass
        // the current values for whatever they want to keep.
        m_currentOrder = order;
        m_currentProduct = product;
        m_currentParent = parent;
        m_currentFilter = filter;
        m_readOnlyOrder = readOnlyOrder;
        // Every call also empties the editor view chain. Any state change while an editor is on
        // screen therefore makes generateEditorNextView lose its place: the lookup of the current
        // view returns -1 and Next stops with a null view.
        m_currentEditorViews.clear();
    }

    /**
     * Equivalente a con ~AtlManagerApp().
     * Elimina los elementos temporales de trabajo.
     */
    @Override
    public void finalize() {
        // Stops the sender task, then finishes the current view with false so it can run its
        // closing work, then deletes the temp folders that match the name filter. Expects a
        // current view to exist.
        if (m_senderTask != null) {
            m_senderTask.cancel();
        }
        // Finalizar vista actual (de forma obligatoria por si requiere alguna acción crítica)
        m_currentView.onViewFinished(false);

        // Elimino las carpetas temporales
        System.out.print("Eliminando carpetas temporales... ");

        // A temp folder is created only to locate the directory where such folders live.
        File m_tempFolder = FileUtils.createTempFolder();
        if (m_tempFolder != null) {
            // Se obtiene el directorio superior a donde se ha creado la carpeta temporal
            File m_tempFilesFolder = m_tempFolder.getParentFile();

            //Utilizar expresion lambda para filtrar nombre de la carpeta
            File[] matchingFiles = m_tempFilesFolder.listFiles(file ->
            {
                if (file.isDirectory() && file.getName().matches("tempFolder.*\\.tmp")) {
                    return true;
                }
                return false;
            });

            for (File folderToDelete : matchingFiles) {
                //Borrar los ficheros del folder
                try {

                    // A SecurityException skips that folder, so the remaining ones are still
                    // tried.
                    FileUtils.deleteFolder(folderToDelete, true);

                } catch (SecurityException ex) {
                    // The security manager prevents deletion
                    continue;
                }
            }
        }
        System.out.println("OK!");
    }

    /**
     * Carga uno o varios XML con el catálogo y lo prepara para su uso.
     * @return true si se ha cargado correctamente, false en otro caso.
     */
    public static boolean loadXmlOptions() {

        // Rebuilds the shared catalogue document from up to four sources, in this order:
        m_xml = new XMLDocument();

        // PRODUCTOS ESTÁNDAR. Uno o más documentos de estructura (CATEGORY), tipos de productos (PRODUCT), opciones de producto (OPTION) y opciones de solicitudes o lab (ORDEROPTION)
        try (InputStream is = ATLmanager.getOptionsXml(null)) {
            if (is == null) {
                System.err.println("[AtlManagerApp.loadXmlOptions()] No se puede cargar el XML principal con la definición de productos");
                return false;
            }
            m_xml.load(is);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // PRODUCTOS PERSONALIZADOS. Uno o más documentos con opciones de productos personalizadas para un cliente (lab).
        try (InputStream is = ATLmanager.getOptionsXml(ATLmanager.getConfig().getUserCode())) {
            if (is != null) {
                // Añade las categorías o productos propios del cliente
                m_xml.addDocumentFromStream(is);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // EL SIGUIENTE ES OBSOLETO //

        try {
            ZipFile m_zip = new ZipFile(ATLmanager.getOldOptionsZip());
            if (m_zip.isEncrypted()) {
                m_zip.setPassword("<zip-password>".toCharArray());
            }

            // Lee el XML de opciones contenido en el zip
            FileHeader xmlEntry = m_zip.getFileHeader(ATLmanager.getOldOptionsXmlName());
            if (xmlEntry != null) {
                try (InputStream zis = m_zip.getInputStream(xmlEntry)) {
                    m_xml.addDocumentFromStream(zis, "/LabConfig/OrderOption");
                }
            }

        } catch (ZipException e) {
            System.err.println("ERROR on " + ATLmanager.getOldOptionsZip());
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // PRODUCTOS PERSONALIZADOS OBSOLETOS. Opciones anteriores
        File customFile = ATLmanager.getOldCustomOptionsZip();
        // The old customer zip is opened only if its file exists, and its errors never fail the
        // load, unlike the old generic zip above.
        if (customFile.exists()) {
            try {
                ZipFile m_zip = new ZipFile(customFile);
                if (m_zip.isEncrypted()) {
                    m_zip.setPassword("<zip-password>".toCharArray());
                }

                // Lee el XML de opciones contenido en el zip
                FileHeader xmlEntry = m_zip.getFileHeader(ATLmanager.getOldOptionsXmlName());
                if (xmlEntry != null) {
                    try (InputStream zis = m_zip.getInputStream(xmlEntry)) {
                        m_xml.addDocumentFromStream(zis, "/LabConfig/OrderOption");
                    }
                }

            } catch (ZipException e) {
                System.err.println("ERROR on " + ATLmanager.getOldCustomOptionsZip());
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // HASTA AQUI SE CONSIDERA OBSOLETO //

        return true;
    }

    /**
     * Comprueba la existencia de actualizaciones de los ficheros de opciones.
     */
    protected void updateOptionsFiles() {
        // Compruebo si hay actualizaciones
        boolean updateOptions = ATLmanager.checkOptionsUpdates(null, false);
        // All four checks run before any download. Each download blocks in showAndWait until its
        // dialog closes; initialize calls this method inside runAndWait. A failed download is only
        // logged. The XML is reloaded whenever any check was true, so after a failure the existing
        // local file is parsed again. The second argument true checks the older zip names instead
        // of the current ones.
        boolean updateOptionsOld = ATLmanager.checkOptionsUpdates(null, true);

        boolean updateCustomOptions = ATLmanager.checkOptionsUpdates(ATLmanager.getConfig().getUserCode(), false);
        boolean updateCustomOptionsOld = ATLmanager.checkOptionsUpdates(ATLmanager.getConfig().getUserCode(), true); // Con nombres distintos

        if (updateOptions) {
            // Obtengo la referencia al fichero local
            File localFile = ATLmanager.getOptionsZip();
            // Descargar fichero actualizado
            FXDownloadDialog downloader = new FXDownloadDialog("https://www.updates.example/atlmanager/options/" + localFile.getName(), localFile, "Datos de productos");
            URL cssRef = this.getClass().getResource("/css/Wizard.css");
            if (cssRef != null) {
                downloader.addCss(cssRef);
            }
            downloader.showAndWait();

            // Si hay errores en la descarga, se informa del fallo
            if (!(boolean) downloader.getResult()) {
                System.err.println("Error actualizando productos genéricos");
            }
        }

        if (updateCustomOptions) {
            File localFile = ATLmanager.getCustomOptionsZip();
            FXDownloadDialog downloader = new FXDownloadDialog("https://www.updates.example/atlmanager/options/" + ATLmanager.getConfig().getUserCode() + "/" + localFile.getName(), localFile, "Datos de productos personalizados");
            URL cssRef = this.getClass().getResource("/css/Wizard.css");
            if (cssRef != null) {
                downloader.addCss(cssRef);
            }
            downloader.showAndWait();
            if (!(boolean) downloader.getResult()) {
                System.err.println("Error actualizando productos personalizados");
            }
        }

        if (updateOptionsOld) {
            File localFile = ATLmanager.getOldOptionsZip();
            // Descargar fichero actualizado
            FXDownloadDialog downloader = new FXDownloadDialog("https://www.updates.example/atlmanager/options/" + localFile.getName(), localFile, "Datos de opciones");
            URL cssRef = this.getClass().getResource("/css/Wizard.css");
            if (cssRef != null) {
                downloader.addCss(cssRef);
            }
            downloader.showAndWait();

            if (!(boolean) downloader.getResult()) {
                System.err.println("Error actualizando opciones antiguas");
            }
        }

        //Explicitly calling the garbage collector
        System.gc();

        if (updateCustomOptionsOld) {
            File localFile = ATLmanager.getOldCustomOptionsZip();
            FXDownloadDialog downloader = new FXDownloadDialog("https://www.updates.example/atlmanager/options/" + ATLmanager.getConfig().getUserCode() + "/" + localFile.getName(), localFile, "Datos de opciones personalizadas");
            URL cssRef = this.getClass().getResource("/css/Wizard.css");
            if (cssRef != null) {
                downloader.addCss(cssRef);
            }
            downloader.showAndWait();

            if (!(boolean) downloader.getResult()) {
                System.err.println("Error actualizando opciones personalizadas");
            }
        }

        // Si se ha actualizado una opción, debo recargar el XML.
        if (updateOptions || updateOptionsOld || updateCustomOptions || updateCustomOptionsOld) {
            // This replaces the shared static document; the return value is not checked here.
            loadXmlOptions();
        }
    }

    /**
     * Comprueba la existencia de un fichero de fuentes actualizado. Si existe, procede a la descarga.
     */
    protected void updateFonts() {
        // Comprueba si hay actualizaciones en los tipos de letra
        if (ATLmanager.checkFontsUpdates()) {
            // The font manager is rebuilt only after a successful download, and on a separate
            // thread. A templates editor created before that thread calls setFontManager is given
            // the manager that was set before. A failed download keeps the existing file.
            File localFile = ATLmanager.getFontsFile();
            // Descargar fichero actualizado
            FXDownloadDialog downloader = new FXDownloadDialog("https://www.updates.example/atlmanager/fonts/fonts.zip", localFile, "Tipos de letra");
            URL cssRef = this.getClass().getResource("/css/Wizard.css");
            if (cssRef != null) {
                downloader.addCss(cssRef);
            }
            downloader.showAndWait();

            // Si no se puede descargar el nuevo fichero para actualizar fuentes, se conseva el existente
            if (!(boolean) downloader.getResult()) {
                System.err.println("Error descargando fichero de fuentes.");
            } else {
                // Recargar fuentes (en segundo plano)
                Thread t = new Thread(() -> {
                    if (localFile.exists()) {
                        ATLmanager.setFontManager(new FontManager(localFile));
                    } else {
                        System.err.println("No se puede cargar el fichero local de fuentes.");
                    }
                });
                t.start();
            }
            // y llamar al colector de basura
            System.gc();
        }
    }

    /**
     * Carga la información del pedido en carrito.
     *
     * @return true si ha podido cargar correctamente el pedido del carrito, false en otro caso.
     */
    private boolean loadCartOrder() {
        // Creates the cart folder if needed and loads its newest lac as the current order in state
        // STATUS_CART_ORDER; both name branches load the same way. When no lac exists, one is
        // written with state "Nuevo" but the current order is not set here. showViewCatalogue,
        // which runs next during initialize, picks that file up through setCurrentOrder.
        File cartFolder = ATLmanager.getConfig().getCartOrderFolder();

        // mkdirs is tried only when the folder is missing; failing to create it aborts the load.
        if (!cartFolder.exists() && !cartFolder.mkdirs()) {
            System.err.println("No se ha podido crear la carpeta del carrito (" + cartFolder.getAbsolutePath() + ")");
            return false;
        }

        // AQUI SE VUELVE A CARGAR LAC
        File cartLac = FileUtils.getNewestFile(cartFolder, "(?i).*\\.lac");
        if (cartLac != null) {

            String lacName = cartLac.getName();

            // LAC en formato nuevo
            if (lacName.equals("order.lac")) {
                ProductOrder aux = new ProductOrder(m_xml);
                aux.setWorkingFolder(cartFolder);
                if (aux.load(cartLac)) {

                    aux.setState(STATUS_CART_ORDER);
                    // Loading the cart also resets product, parent, filter and read-only order.
                    updateAppStatus(aux, null, null, null, null);
                    // Actualizo la vista del carrito
                    updateButtonCart();
                } else {
                    System.err.println("Fallo al cargar pedido del carrito");
                    return false;
                }

            } else {

                // Puede que fuera un lac antiguo de los antiguos
                // TODO: La opción es desconocida. Implementar si se modifica el contenido del directorio del carrito
                // NO Quitar el último else

                ProductOrder aux = new ProductOrder(m_xml);
                aux.setWorkingFolder(cartFolder);
                if (aux.load(cartLac)) {

                    aux.setState(STATUS_CART_ORDER);
                    updateAppStatus(aux, null, null, null, null);

                    // Actualizo la vista del carrito
                    updateButtonCart();

                } else {
                    System.err.println("Fallo al cargar pedido del carrito");
                    return false;
                }
            }

        } else {
            // Existe carpeta de carrito pero no existe LAC en esta fase
            // Por prudencia se procede aquí a la creación del LAC.

            ProductOrder aux = new ProductOrder(m_xml);
            aux.setWorkingFolder(ATLmanager.getConfig().getCartOrderFolder());
            aux.setState("Nuevo");

            // --- Guardo lac con metadatos
            File lac = new File(aux.getWorkingFolder(), aux.getLacName());

            aux.saveToLac(lac, ATLmanager.getConfig().getOrderMetadata());

        }
        return true;
    }

    /**
     * Carga un pedido para su edición. El pedido debe estar entre los pedidos de edición independientemente de si se ha apagado o no el equipo.
     *
     * @param order el pedido a abrir.
     * @return true si se ha cargado correctamente el pedido.
     */
    private boolean loadPreparedOrder(ProductOrder order) {
        // Moves a prepared order into the cart. It empties the cart folder, copies every file,
        // deletes the source folder, then loads the order's lac from the cart into a new
        // ProductOrder. That order becomes current with state STATUS_CART_ORDER. The source folder
        // is removed only after all copies succeed.
        if (order == null) {
            System.err.println("NullPointerException: El pedido que se intenta abrir está vacío(null).");
            return false;
        }

        final File orderFolder = new File(ATLmanager.getConfig().getPreparingOrdersFolder(), order.getPreparingFolderName());
        final File cartFolder = ATLmanager.getConfig().getCartOrderFolder();

        FXProgressDialog pd = new FXProgressDialog(getWindow(), "Moviendo pedido a carrito...");
        Task<Boolean> copyTask = new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {

                this.updateMessage("Comprobando carpeta...");
                this.updateProgress(0, 0);

                // Vacío la carpeta del carrito
                if (!FileUtils.deleteFolder(cartFolder, false)) {
                    System.err.println("Error al acceder a la carpeta del carrito (" + cartFolder.getAbsolutePath() + ")");
                    return false;
                }

                // Inicializo variables de progreso
                this.updateMessage("Moviendo archivos a carrito...");
                String[] files = orderFolder.list();
                // Two extra steps cover the confirm and status stages after the copies. With 5
                // files the bar runs over 7 steps: 5 for the copies and 2 for the final stages.
                int filesCount = files.length + 2;
                int count = 0;

                for (String file : files) {
                    if (!FileUtils.copy(new File(orderFolder, file), new File(cartFolder, file), true)) {
                        System.err.println("Error al intentar pasar pedido '" + order.getReference() + "' al carrito (Error en fichero: " + new File(orderFolder, file).getAbsolutePath());
                        // On a failed copy the cart is emptied again so a partial copy does not
                        // stay there, and the prepared order is left in its folder.
                        FileUtils.deleteFolder(cartFolder, false);
                        return false;
                    }
                    this.updateProgress(++count, filesCount);
                }

                this.updateMessage("Confirmando...");
                this.updateProgress(++count, filesCount);

                // Elimina la carpeta del pedido preparado
                System.out.println("Eliminando carpeta " + orderFolder.getAbsolutePath());
                // A failed delete is only reported, so the order can then exist both in the cart
                // and among the prepared orders.
                if (!FileUtils.deleteFolder(orderFolder, true)) {
                    System.err.println("Aviso, no se ha podido eliminar carpeta del pedido (" + orderFolder.getAbsolutePath() + ")");
                }

                this.updateMessage("Actualizando estado");
                this.updateProgress(++count, filesCount);
                // Actualizo la aplicación
                updateAppStatus(new ProductOrder(m_xml), null, null, null, null);
                ProductOrder cartOrder = getCurrentOrder();

                // Leo el lac
                File lac = new File(cartFolder, order.getLacName());
                // The lac name comes from the original order object, but the file is read from the
                // cart copy.
                if (!cartOrder.load(lac)) {
                    System.err.println("Error al leer el fichero LAC (" + lac.getAbsolutePath() + ")");
                    return false;
                }
                cartOrder.setWorkingFolder(cartFolder);

                // Si todo ha ido bien...
                cartOrder.setState(STATUS_CART_ORDER);
                return true;
            }
        };
        // The result is read right after this call, so the code relies on open returning only once
        // the task has ended.
        pd.open(copyTask, true);

        // Espero a que la operación de copia termine.
        if (copyTask.getValue() == null || !copyTask.getValue()) {
            System.err.println("Error al mover pedido");
            return false;
        }
        return true;
    }

    /**
     * Guarda el carrito actual como passed o edición.
     *
     * @param checkSend true si se debe lanzar el proceso de envío simultáneo, false en otro caso.
     *
     * @return true si ha podido realizar la copia, false en otro caso.
     */
    private boolean saveCartOrder(boolean checkSend) {
        // Moves the cart into the prepared orders folder named after the order, optionally
        // queueing it for sending. The cart is emptied when the task reports true. m_isSavingCart
        // rejects a second call while a save task runs; it is set inside the task and reset in its
        // finally block, so exceptions reset it too.
        if (!isExistingOrder()) {
            showAlertDialog(Alert.AlertType.WARNING, "Guardar Pedido", "No se puede guardar pedido", "El carrito que se está intentando guardar está vacío");
            System.err.println("[AtlManagerApp.saveCartOrder()] No hay pedido actual (null) ");
            return false;
        }
        if (m_isSavingCart) {
            System.err.println("[AtlManagerApp.saveCartOrder()] El pedido ya se está guardando...");
            return false;
        }

        FXProgressDialog pd = new FXProgressDialog(getWindow(), "Guardando carrito");
        Task<Boolean> saveTask = new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {
                try {
                    // Controla que no se guarde el carrito sin haber finalizado
                    m_isSavingCart = true;

                    this.updateMessage("Comprobando carpetas...");
                    this.updateProgress(0, 0);

                    // Desactiva la barra de acciones
                    onBottomBarUpdate(false, "", false, "", false, "", false, "");

                    // Carpetas origen (carrito): workingFolder
                    ProductOrder order = getCurrentOrder();

                    // Carpetas destino (listo): passedFolder
                    File orderFolder = new File(ATLmanager.getConfig().getPreparingOrdersFolder(), order.getPreparingFolderName());

                    // Creo la carpeta destino para el nuevo pedido (si no existe)
                    File workingFolder = order.getWorkingFolder();
                    // The prepared folder is created only if it is missing. Failing to create it
                    // aborts before any file is moved.
                    if (!orderFolder.exists() && !orderFolder.mkdirs()) {
                        showAlertDialog(Alert.AlertType.ERROR, "Guardar Pedido", "Error al guardar pedido", "No se puede crear la carpeta del pedido");
                        System.err.println("[AtlManagerApp.saveCartOrder()] No se ha podido crear carpeta para pedido " + order.getReference() + " (" + orderFolder.getAbsolutePath() + ")");
                        return false;
                    }

                    // Vacío la carpeta para garantizar que se pueda sobreescribir
                    System.gc();
                    // The destination is emptied before copying, so files dropped from the order
                    // since an earlier save do not remain beside the new ones.
                    FileUtils.deleteFolder(orderFolder, false);

                    this.updateMessage("Guardando ficheros...");

                    // Muevo el contenido desde el folder del carrito (workingFolder) al del pedido (orderFolder)
                    File[] files = workingFolder.listFiles();
                    int count = 0;
                    int length = files.length;
                    for (File file : files) {
                        if (!FileUtils.copy(file, new File(orderFolder, file.getName()), true)) {
                            showAlertDialog(Alert.AlertType.ERROR, "Guardar Pedido", "Fallo al guardar pedido", "No se puede guardar el fichero " + file.getPath());
                            FileUtils.deleteFolder(orderFolder, false);
                            System.err.println("[AtlManagerApp.saveCartOrder()] Error al intentar pasar el pedido a la carpeta de preparados (Error en fichero: " + file.getAbsolutePath() + ")");
                            return false;
                        }
                        // Each source file is deleted right after its copy succeeds, so the cart
                        // folder empties as the copy advances.
                        file.delete();
                        this.updateProgress(++count, length);
                    }

                    // Envío simultáneo
                    if (checkSend) {
                        this.updateMessage("Lanzando envío...");
                        File lac = new File(orderFolder, order.getLacName());
                        // The order is reloaded from the copied lac and pointed at the prepared
                        // folder before it is queued. The queued entry thus refers to files
                        // outside the cart, which clearCart is about to empty.
                        if (order.load(lac)) {
                            order.setWorkingFolder(orderFolder);
                            // The queue is concurrent because this add runs on the save task's
                            // worker thread, while createOrdersView hands the same queue to
                            // OrdersView.
                            m_sendQueue.add(order);
                        } else {
                            showAlertDialog(Alert.AlertType.ERROR, "Guardar Pedido", "Error al lanzar envío", "No se puede enviar el pedido guardado");
                            System.err.println("[AtlManagerApp.saveCartOrder()] Error cargando detalles del pedido guardado en " + lac.getAbsolutePath());
                            return false;
                        }
                    }
                    // Activa la barrra de acciones
                    onBottomBarUpdate(true, "", false, "", false, "", true, "");

                    // The call above enables only Next and Cancel again; Back and Finish stay
                    // disabled.
                    return true;
                } catch (Exception e) {
                    System.err.println("[AtlManagerApp.saveCartOrder(...)] Excepción: " + e.getMessage());
                    e.printStackTrace();
                    return false;
                } finally {
                    m_isSavingCart = false;
                }
            }
        };
        // As in loadPreparedOrder, the result is read right after open.
        pd.open(saveTask, true);

        // Espero a que la operación de copia termine.
        if (saveTask.getValue() != null) {
            // The cart is cleared only when the task returned true.
            if (saveTask.getValue()) {
                clearCart();
                return true;
            }
        }
        System.err.println("Error al mover pedido desde carrito");
        return false;
    }

    /**
     * Vacía el carrito actual eliminando cualquier dato almacenado.
     *
     * @return true si ha borrado correctamente el contenido del carrito, false en otro caso.
     */
    private boolean clearCart() {
        // State is reset before the folder is touched, so the current order is dropped even when
        // emptying the folder fails. In that case the cart button and bottom bar are left as they
        // were.
        updateAppStatus(null, null, null, null, null);

        // Vacío la carpeta del carrito
        File cartFolder = ATLmanager.getConfig().getCartOrderFolder();
        if (!FileUtils.deleteFolder(cartFolder, false)) {
            System.err.println("No se ha podido vaciar correctamente la carpeta del carrito (" + cartFolder.getAbsolutePath() + ")");
            return false;
        }

        updateButtonCart();
        // All texts null hides every wizard button and the bottom box itself.
        onBottomBarUpdate(false, null, false, null, false, null, false, null);
        return true;
    }

    /**
     * Actualiza el título de la vista en curso.
     * @param visible true si el componente debe aparecer, false en otro caso.
     */
    private void updateTitle(boolean visible) {
        // Rebuilds the title box on every call. While pack content is in edition, a crumb with the
        // pack's name comes first. Inside PackView that crumb is disabled and the method returns
        // early, leaving the box's visibility as the previous call set it.
        m_boxTitle.getChildren().clear();

        //Si hay un producto, y es un producto de un pack
        if(isEditingProduct() && getCurrentProduct().isPackContent()) {
            Product father = getCurrentProduct().getParent();
            HBox container = new HBox();
            container.getStyleClass().add("bread-crumb-container");

            //Construyo el boton con el nombre del pack padre
            Button father_name = new Button(father.getDescription().toUpperCase());
            father_name.getStyleClass().add("bread-crumb-button");
            //Cuando clickas te lleva a la pagina del pack padre
            father_name.setOnAction(e -> {
                dropUnfinishedContent(getCurrentProduct());
                // The pack becomes the current product, which createPackView requires.
                updateAppStatus(getCurrentOrder(), father, null, null, null);
                changeView(createPackView());
            });

            container.getChildren().add(father_name);
            container.getChildren().add(new Separator(Orientation.VERTICAL));

            //Si la vista del packview está en el nivel mas interno del pack siempre estara en el mismo sitio
            if(m_currentView instanceof PackView){
                Label currentNameView = new Label("EDITOR DE PACK");
                currentNameView.getStyleClass().add("bread-crumb-label");
                container.getChildren().add(currentNameView);
                m_boxTitle.getChildren().add(container);
                father_name.setDisable(true); //Deshabilita el boton del breadcrum si estas en el nivel mas interno
                return;

            }else{//si estas en otro nivel como opciones catalogo etc..
                Label currentNameView = new Label("Completando Pack");
                currentNameView.getStyleClass().add("bread-crumb-label");
                container.getChildren().add(currentNameView);
                m_boxTitle.getChildren().add(container);
            }
        }

        // Conmutaremos la etiqueta según lo que indique la vista actual

        // Título para el catálogo
        if (m_currentView instanceof CatalogueView) {
            CatalogueView cv = (CatalogueView) m_currentView;
            // Kept so OptionsView can show the same catalogue trail; createCartView clears it.
            m_lastBreadCrumb = createBreadCrumb(cv.getSelectedItem());
            if (m_lastBreadCrumb != null) {
                m_boxTitle.getChildren().add(m_lastBreadCrumb);
            }

            // Título para opciones
        } else if (m_currentView instanceof OptionsView) {
            // Obtiene el nombre del producto (sin descripción).
            if (m_lastBreadCrumb != null) {
                m_boxTitle.getChildren().add(m_lastBreadCrumb);
            } else if (isEditingProduct()) {
                // TODO: Definir component
                HBox container = new HBox();
                container.getStyleClass().add("bread-crumb-container");

                String name = getCurrentProduct().getDescription();
                if (name != null && !name.isEmpty()) {
                    String productName = getCurrentProduct().getDescription().toUpperCase();
                    Label title_view = new Label(productName);
                    title_view.getStyleClass().add("bread-crumb-label");
                    container.getChildren().add(title_view);
                }
                m_boxTitle.getChildren().add(container);
            }
            // Título para el resto de vistas
        } else {
            // Obtiene el nombre del tipo de producto.
            // TODO: Definir component
            HBox container = new HBox();
            container.getStyleClass().add("bread-crumb-container");

            String name = m_currentView.getName();
            if (name != null && !name.isEmpty()) {
                String transformedName = m_currentView.getName().toUpperCase();
                Label title_view = new Label(transformedName);
                title_view.getStyleClass().add("bread-crumb-label");
                container.getChildren().add(title_view);
            }
            m_boxTitle.getChildren().add(container);
        }

        m_boxTitle.setVisible(visible);
    }

    /**
     * Actualiza el texto del botón de carrito.
     */
    private void updateButtonCart() {
        // With an image the label holds only the count, e.g. "3 producto(s)". Without one the
        // count is appended directly, giving "Ver Carrito3 producto(s)". An empty order shows no
        // count. The button is disabled when there is no order but never enabled here;
        // onTopBarUpdate sets that before calling this.
        String cartText = "";
        if (m_btCart.getGraphic() == null) {
            cartText = "Ver Carrito";
        }
        ProductOrder order = getCurrentOrder();
        if (order != null) {
            if (order.getCartProductList().size() > 0) {
                cartText += order.getCartProductList().size() + " producto(s)";
            }
        }
        m_btCart.setText(cartText);

        // Deshabilito el botón de carrito si no existe pedido (no creado)
        if (order == null) {
            m_btCart.setDisable(true);
        }
    }

    /**
     * Acción realizada al pulsar el botón de catálogo.
     * Salta a la vista del catálogo de producto.
     */
    private void clickCatalogueButton() {
        // Compruebo si ha cambiado el ID de cliente
        if (checkAccountChanged()) {
            return;
        } // Compruebo si se ha actualizado el editor
        else if (!checkEditorUpdated()) {
            return;
        }

        // Paso antes a la vista del catálogo (vuelo al catálogo)
        dropUnfinishedContent(getCurrentProduct()); // un contenido de pack a medias sale de su hueco, como con ATRÁS
        updateAppStatus(getCurrentOrder(), null, null, null, null);

        // Cierro vista actual
        m_currentView.onViewFinished(false);
        // Showing the catalogue also reloads the cart order from disk through setCurrentOrder.
        showViewCatalogue();
    }

    /**
     * Acción realizada al pulsar el botón de pedidos.
     * Salta a la vista de pedidos del usuario.
     */
    private void clickOrdersButtons() {
        // Compruebo si ha cambiado el ID de cliente
        if (checkAccountChanged()) {
            return;
        } // Compruebo si se ha actualizado el editor
        else if (!checkEditorUpdated()) {
            return;
        }

        // Paso antes a la vista del catálogo (vuelo al catálogo)
        dropUnfinishedContent(getCurrentProduct()); // un contenido de pack a medias sale de su hueco, como con ATRÁS
        updateAppStatus(getCurrentOrder(), null, null, null, null);

        // Cierro vista actual
        m_currentView.onViewFinished(false);
        showViewOrders();
    }

    /**
     * Acción realizada el pulsar el botón configurar.
     * Abre la vista de la cuenta del cliente para poder modificar sus datos de usuario y acceso. No se podrá acceder
     * a la configuración mientras haya un envío en marcha.
     */
    private void clickConfigButton() {
        // TODO: Permitir editar id de usuario. Solo avisar del envío en marcha.

        if (isSending()) {
            // isSending counts only a RUNNING task, so a scheduled or finished task does not block
            // configuration.
            showAlertDialog(Alert.AlertType.WARNING, "Configurar", "Envío en marcha", "No se puede modificar la configuración de la cuenta en mitad de un envío.\nPor favor, detén antes el envío.");
            return;
        }

        // Cierro vista actual
        m_currentView.onViewFinished(false);
        showViewAccount();
    }

    /**
     * Acción realizada al pulsar el botón de ayuda.
     * Abre una ventana modal con la ayuda para la vista actual.
     */
    private void clickHelpButton() {
        // Obtiene la url de ayuda del componente en ejecución
        showViewHelp();
    }

    /**
     * Acción realizada al pulsar el botón de carrito.
     * Abre la vista del carrito con el pedido en curso.
     */
    private void clickCartButton() {
        // Comprobamos si ha cambiado el id del usuario
        if (checkAccountChanged()) {
            return;
        } else if (!isExistingOrder()) {
            System.err.println("Ningún pedido creado");
            updateButtonCart();
            return;
        } // Compruebo si se ha actualizado el editor.
        else if (!checkEditorUpdated()) {
            return;
        }

        // Paso antes a la vista del catálogo (vuelo al catálogo)
        dropUnfinishedContent(getCurrentProduct()); // un contenido de pack a medias sale de su hueco, como con ATRÁS
        updateAppStatus(getCurrentOrder(), null, null, null, null);

        // Cierro vista actual
        m_currentView.onViewFinished(false);
        showViewCart();

    }

    /**
     * Acción realizada al pulsar el botón de siguiente.
     * Avanza el flujo de la vista actual. Llama al método onViewFinished de la vista actual. Si este método devuelve true,
     * se lanza la siguiente vista en base a la lógica del selector de vistas. En otro caso, la vista edición debe indicar
     * qué ha fallado. No se cambia el estado de la aplicación para que se corrija el error.
     */
    private void clickNextButton() {
        // The current view validates itself with flag true and no editor confirmation; a false
        // keeps it on screen. A null next view also leaves the current one in place.
        if (!finishCurrentView(true, false)) {
            return;
        }

        // La vista permite continuar: avanza a la siguiente posición
        View next = getNextView();
        if (next != null) {
            changeView(next);
        }
    }

    /**
     * Acción realizada al pulsar el botón de atrás.
     * Vuelve a la vista anterior en el flujo de la vista actual. La vuelta hacia atrás no verifica si el usuario ha
     * completado o guardado el estado actual. En el caso del botón atrás, se perderán todos los valores introducidos
     * a menos que se hubiera guardado previamente.
     */
    private void clickBackButton() {
        // Back asks for confirmation when leaving a modified editor and finishes the view with
        // false. getBackView then adjusts the state for the target view.
        if (!finishCurrentView(false, true)) {
            return;
        }

        View prev = getBackView();
        if (prev == null) {
            return;
        }

        changeView(prev);
    }

    /**
     * Acción realizada al pulsar el botón de guardar.
     * Guarda el pedido actual en estado editado o completo (pasa del carrito a la carpeta de 'preparados') sin lanzar
     * el envío simultáneo, y vuelve a la vista de pedidos.
     * TODO: En segundo plano, pide conexión (control de excepciones entre envíos).
     */
    private void clickFinishButton() {
        // Finalizamos la vista actual(comprueba cosas, coge datos, etc..
        if (!finishCurrentView(true, false)) {
            return;
        }

        // Si estamos en el resumen o en el propio carrito
        if (m_currentView instanceof SummaryView || m_currentView instanceof CartView) {

            //Guardamos el pedido en el carrito
            if (saveCartOrder(false)) {
                // Saving from the summary or the cart does not queue the order; only Next on the
                // summary does, through generateSummaryNextView.
                showViewOrders();
            } else {
                System.err.println("[AtlManagerApp.clickFinishButton()] Error al guardar pedido en carrito!");
            }

        } else {
            //Finalizar Carrito -- Sino estamos en el resumen
            updateAppStatus(getCurrentOrder(), null, null, null, null);
            showViewCart();
        }
    }

    /**
     * Acción realizada al pulsar el botón de cancelar.
     * Tras la confirmación del usuario, vacía el carrito y vuelve a la vista del catálogo.
     */
    private void clickCancelButton() {
        // Only an explicit SÍ goes on, and the cart is cleared only if the current view agrees to
        // finish.
        Optional<ButtonType> result = showAlertDialog(Alert.AlertType.CONFIRMATION, "Cancelar Pedido", "¿Seguro que desea cancelar el pedido actual?"
                , "Actualmente, tu pedido contiene varios productos que se perderán. Por favor, confirma la operación.");
        if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.YES) {
            if (finishCurrentView(false, false)) {
                clearCart();
                showViewCatalogue();
            }
        }
    }

    /**
     * Shows the advert in an undecorated window. A null name or "AUN POR DETERMINAR" means there
     * is no advert. An image advert is shown scaled. Otherwise index.html from the advert's html
     * folder is loaded in a WebView whose links open in the system browser.
     */
    private void createAdversiting() {
        //Comprobar tipo de archivo
        String event = "click";
        String href = "a";
        String platform = "";
        //Utilizado para determinar el tamaño final de la ventana
        double width = 0;
        double heigth = 0;
        String dot;
        //Comprobar si existe anuncio descargado
        String avertName = Adversiting.getAdversiting_name();
        if (avertName != null && !avertName.equals("AUN POR DETERMINAR")) {

            if( Adversiting.getAdversiting_name().lastIndexOf(".") == -1) {
                dot = "error";
            } else {
                // The extension is taken from the last dot, e.g. "promo.zip" gives ".zip". A name
                // without a dot gets "error", which matches no type.
                dot = Adversiting.getAdversiting_name().substring(Adversiting.getAdversiting_name().lastIndexOf("."));
            }
            //Comprobar tipo fichero y desempaquetar

            if (dot.equals(".zip")) {
                // isZip changes only for .zip files; other types are unpacked without touching it.
                isZip = Config.unpackAvert(Adversiting.getAdversiting_name());
            } else {
                Config.unpackAvert(Adversiting.getAdversiting_name());
            }

            //Definimos la imagen con el contenido empaquetado iniciálmente
            Image imagenAdvertising = Adversiting.getAdversiting_image();

            //Definir contenido final
            StackPane content = null;

            //Contenedor principal de la ventana emergente
            Stage alert = new Stage();

            CheckBox checkDimiss = new CheckBox("No deseo volver a ver el anuncio");

            Button b1 = new Button("CERRAR");
            SplitPane cenito = new SplitPane();
            cenito.setOrientation(Orientation.VERTICAL);

            String filePath = ""; //TODO: Obtener por defecto de config
            filePath = Adversiting.getHtmlFold() + File.separator + "index.html";
            File f = new File(filePath);


            if (imagenAdvertising != null) {

                ImageView view = new ImageView(imagenAdvertising);

                // Each side is capped on its own, and preserveRatio then fits the image inside the
                // box. An 800 x 400 image gets a 600 x 400 box and is drawn at 600 x 300.
                if (imagenAdvertising.getWidth() > 600) {
                    width = 600;
                } else {
                    width = imagenAdvertising.getWidth();
                }
                if (imagenAdvertising.getHeight() > 500) {
                    heigth = 500;
                } else {
                    heigth = imagenAdvertising.getHeight();
                }

                view.setFitWidth(width);
                view.setFitHeight(heigth);
                view.setPreserveRatio(true);
                view.setSmooth(true);
                view.setCache(true);

                StackPane stckText = new StackPane(view);
                stckText.setPrefWidth(width);
                content = stckText;

            } else {

                WebView browser = new WebView();
                final WebEngine webEngine = browser.getEngine();
                browser.setContextMenuEnabled(false);


                //cargar anuncio con css específico
                webEngine.setJavaScriptEnabled(true);
                // JavaScript is enabled before loading, so the page's scripts run on the first
                // load.
                webEngine.load(f.toURI().toString());

                // Links can only be hooked once the document exists, so the listeners are attached
                // when the load reaches SUCCEEDED.
                webEngine.getLoadWorker().stateProperty().addListener(
                        new ChangeListener<Worker.State>() {
                            @Override
                            public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {
                                if (newState == Worker.State.SUCCEEDED) {

                                    //abre en el navegador del sistema los enlaces del anuncio
                                    EventListener listener = new EventListener() {
                                        @Override
                                        public void handleEvent(org.w3c.dom.events.Event ev) {
                                            if (ev.getType().equals(event)) {
                                                // The listener is registered on each anchor, so the
                                                // current target is that anchor even when the click
                                                // lands on a child element.
                                                HTMLAnchorElement a = (HTMLAnchorElement) ev.getCurrentTarget();
                                                if (a != null) {
                                                    String href1 = a.getHref();
                                                    if (href1 != null) {
                                                        try {
                                                            Desktop desktop = Desktop.getDesktop();
                                                            if (desktop.isSupported(Desktop.Action.BROWSE)) {
                                                                URI oURL = new URI(href1);
                                                                // The advert window closes before the browser opens.
                                                                alert.close();
                                                                desktop.browse(oURL);

                                                            } else {
                                                                System.out.println("Could not load URL: " + href1);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }

                                            }


                                        } //end handle

                                    };

                                    NodeList lista = webEngine.getDocument().getElementsByTagName(href);
                                    for (int i = 0; i < lista.getLength(); i++) {
                                        ((EventTarget) lista.item(i)).addEventListener(event, listener, false);
                                    }


                                }
                            }
                        });
                StackPane stckText = new StackPane(browser);
                stckText.setPrefHeight(500);
                stckText.setPrefWidth(900);
                content = stckText;
            }

            //HBOX CENTRADO DE LOS BOTONES
            HBox hb;
            // Spacing between the checkbox and the close button follows the content width. The
            // 900-wide web view gets 270; an image advert is at most 600 wide and gets 50. The 220
            // and 150 cases cover widths over 800 and over 600.
            if (content.getPrefWidth() >= 900) {
                hb = new HBox(270);
            } else if (content.getPrefWidth() <= 900 && content.getPrefWidth() > 800) {
                hb = new HBox(220);

            } else if (content.getPrefWidth() <= 800 && content.getPrefWidth() > 600) {
                hb = new HBox(150);
            } else {
                hb = new HBox(50);
            }

            hb.getChildren().addAll(checkDimiss, b1);

            StackPane sp3 = new StackPane(hb);
            sp3.setMinHeight(25);
            sp3.setMaxHeight(25);
            sp3.setPrefHeight(25);
            cenito.getItems().addAll(content, sp3);

            Scene scene2 = new Scene(cenito);


            scene2.getStylesheets().add(View.s_dialogCssResource.toString());

            b1.setStyle("-fx-font-weight: bold");
            //Right button
            b1.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {

                    // A ticked checkbox records in the configuration that the advert should not be
                    // shown again; the window closes either way.
                    if (checkDimiss.isSelected()) {
                        alert.close();
                        ATLmanager.getConfig().setAdversitingNotVisible();
                    } else {
                        alert.close();
                    }
                }
            });

            alert.getIcons().add(new Image(ATLmanager.class.getResourceAsStream("/images/Icon-App.png")));

            // There is no title bar, so closing is left to the CERRAR button and the link handler.
            alert.initStyle(StageStyle.UNDECORATED);

            alert.setScene(scene2);
            alert.setAlwaysOnTop(false);
            alert.show();

        } else {
            System.err.println("No existe actualmente anuncio");
        }

    }


    /**
     * Abre la vista de pedidos de la aplicación.
     */
    private void showViewOrders() {
        FXUtils.runAndWait(() -> changeView(createOrdersView()));
    }

    /**
     * Abre la vista por defecto del catálogo.
     */
    private void showViewCatalogue() {
        FXUtils.runAndWait(() -> {
            // The cart order is reloaded from disk before the catalogue view is built.
            setCurrentOrder();
            changeView(createCatalogueView());
        });
    }

    /**
     * Abre la vista del catálogo para la categoría recibida como parámetro.
     * @param category categoría a mostrar. Debe ser una categoría padre de la vista activa.
     */
    private void showLastCatalogueView(CatalogueItem category) {

        // true si hay que cambiar a otra vista de catálogo; false si ya estamos en el catálogo y basta con abrir la categoría
        boolean category_name = true;
        // From inside the catalogue, the category opens in place. Otherwise the catalogue the
        // current view returns to is reused, or a new one is built, and it is shown with the
        // category selected.
        CatalogueView cv;
        if (m_currentView instanceof CatalogueView) {

            cv = (CatalogueView) m_currentView;

            category_name = false;

        } else if(m_currentView.getReturnView() instanceof CatalogueView){

            cv = (CatalogueView) m_currentView.getReturnView();
        } else {
            //sino nuevo catalogueView
            cv = createCatalogueView();
        }
        cv.resetSelection();

        if(category_name){
            cv.setSelectedItem(category);
            changeView(cv);
        } else {
            cv.openCategory(category);
        }

    }

    /**
     * Abre la vista del carrito del usuario.
     */
    private void showViewCart() {
        FXUtils.runAndWait(() -> changeView(createCartView()));
    }

    /**
     * Muestra la vista de configuración del usuario.
     */
    private void showViewAccount() {
        FXUtils.runAndWait(() -> changeView(createAccountView()));
    }

    /**
     * Muestra la ayuda para la vista en curso.
     */
    private void showViewHelp() {
        // Throwable is caught, so a failing help page does not propagate into the button handler.
        // Help opens only when NetUtils.checkHttpUrl accepts the view's URL; otherwise an
        // information alert is shown. With no current view, the downloads page opens in the
        // browser.
        try {
            if (m_currentView != null) {
                URL helpPath = m_currentView.getHelpURL();
                if (!NetUtils.checkHttpUrl(helpPath)) {
                    showAlertDialog(Alert.AlertType.INFORMATION, "Ayuda no encontrada", ("Ayuda " + m_currentView.getName()).toUpperCase(),
                            "No se ha podido cargar la información de ayuda. Puedes contactar con Estudio Fotolab en www.fotolab.example.");
                    return;
                }

                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setHeaderText("Ayuda ");
                alert.setTitle(m_currentView.getName());
                alert.setResizable(true);

                WebView web = new WebView();

                web.setPrefSize(500, 300);
                web.getEngine().load(helpPath.toString());
                // Permite abrir enlaces en el navegador del sistema.
                web.getEngine().getLoadWorker().stateProperty().addListener(new HyperlinkRedirectListener(web));

                alert.getDialogPane().setContent(web);
                alert.getDialogPane().setId("custom-alert-dialog");
                alert.getDialogPane().getStylesheets().add(View.s_dialogCssResource.toExternalForm());
                alert.showAndWait();
            } else {
                // Ir a la web de descargas
                BrowserLauncher.open("http://www.fotolab.example/descargas");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Comprueba si el usuario ha modificado el id de usuario en la vista de cuenta del cliente. Si la vista actual es AccountView
     * comprueba si el id de usuario existe y es válido. Si es correcto, guarda la configuración actualizada.
     * @return true si se está en la vista de id de usuario y no se han dado las condiciones para continuar; false en otro caso.
     */
    private boolean checkAccountChanged() {
        // Comprobamos si estamos en la vista de actualización de la cuenta de usuario (id)
        if (m_currentView instanceof AccountView && ((AccountView) m_currentView).hasIdChanged() && ((AccountView) m_currentView).isValidId()) {
            // Returns true, blocking the navigation, only when the account view holds a changed,
            // valid id that could not be saved. A successful save triggers an options update,
            // since the customer files are looked up by user code. Any other view, or an unchanged
            // or invalid id, lets navigation go on.
            boolean userUpdated = ((AccountView) m_currentView).saveUserAuth();
            if (userUpdated) {
                // Si se ha cambiado el código de usuario, se debe comprobar si se ha actualizado la librería de
                // configuración de usuario.
                updateOptionsFiles();
            }
            return !userUpdated;
        }
        return false;
    }

    /**
     * Comprueba si el usuario ha modificado los valores en el editor actual. Si el editor se ha modificado, se muestra
     * un mensaje de confirmación. Si el usuario no confirma la salida del editor, no se puede continuar la operación
     * que ha provocado la comprobación (cambio de ruta de navegación).
     * @return false si se ha cancelado la operación actual, true en otro caso.
     */
    private boolean checkEditorUpdated() {
        // && binds tighter than || in the condition below, so each view type is paired with its
        // own hasBeenUpdated. A dismissed dialog counts the same as NO.
        boolean showAlert = false;
        // Comprobamos si estamos en la vista de edición
        // TODO: Si no es necesario los remotos background, cambiar esta comparación por templates o copies
        if ((m_currentView instanceof EditorView && ((EditorView) m_currentView).hasBeenUpdated())
                || m_currentView instanceof TemplatesView && ((TemplatesView) m_currentView).hasBeenUpdated()
                || m_currentView instanceof CopiesView && ((CopiesView) m_currentView).hasBeenUpdated()) {
            showAlert = true;
        }

        if (showAlert) {
            // Lanza un mensaje de confirmación si el usuario prefiere cancelar la operación o no.
            Optional<ButtonType> result = showAlertDialog(Alert.AlertType.CONFIRMATION,
                    "Confirmar salida del editor",
                    "¡ATENCIÓN!",
                    "Si abandonas el editor actual sin pulsar \"Siguiente\", perderás los cambios realizados.\n¿Seguro que quieres continuar?");
            // Si el usuario no confirma la operación, no se puede abandonar la vista actual y se cancela.
            if (!result.isPresent() || result.get().getButtonData() == ButtonBar.ButtonData.NO) {
                return false;
            }
        }
        return true;
    }

    /**
     * Intenta cambiar el pedido actual. Cargará el pedido si y solo si se ha
     * confirmado el cambio, el carrito está vacío, o se ha podido mover
     * correctamente el carrito.
     * @param order el pedido a cargar.
     * @return true si se ha cargado correctamente el pedido, false en otro caso.
     */
    private boolean tryOrderChange(ProductOrder order) {
        // The overwrite warning appears only when the cart holds a different order by equals;
        // reopening the same order skips it.
        ProductOrder m_currentOrder = getCurrentOrder();

        // Antes de nada, compreuba si hay algún pedido en carrito (si no, continua).
        if (m_currentOrder != null && !m_currentOrder.equals(order)) {
            // Advierte al usuario del cambio de pedido
            if (!overwriteCartAlert()) {
                return false;
            }
        }

        if (!loadPreparedOrder(order)) {
            showAlertDialog(Alert.AlertType.ERROR, "ATLManager", "Fallo en carrito", "El pedido no se ha podido mover correctamente al carrito");
            return false;
        }
        return true;
    }

    /**
     * Obtiene la vista anterior en el flujo de ejecución.
     * @return vista volver o null si no se puede retroceder.
     */
    private View getBackView() {
        // Besides returning the current view's return view, this prepares the state that view
        // expects.
        View view = m_currentView.getReturnView();
        ProductOrder order = getCurrentOrder();
        Product product = getCurrentProduct();

        if (view instanceof CatalogueView) {
            if (isEditingProduct()) {
                updateAppStatus(order, null, product.getParent(), product.getProductClass(), null);
            } else {
                updateAppStatus(order, null, null, null, null);
            }
        }
        // Construyo intermediario único 'retornable'  y proceso atrás
        if (view instanceof OptionsView) {
            // Verifica si estamos en edición de producto
            if (!isEditingProduct()) {
                System.err.println("Producto en edición desconocido!");
                return null;
            }

            // Borra producto añadido al carrito actual
            if (order != null && !product.isLacSaved()) {
                order.removeProduct(product);

                // Borrar archivos del producto no confirmado
                product.clearFiles();
            }
            // Vuelve a nivel anterior (catálogo o pack).
            updateAppStatus(order, product, null, null, null);
        }

        // Construyo intermediario único 'retornable'  y proceso atrás
        if (view instanceof PackView) {
            // Verifica si estamos en edición de pack: un contenido que volvió a sus opciones ya
            // salió de su hueco (removeProduct en el ATRÁS anterior), así que se mira su padre
            Product parent = getCurrentProduct().getParent();
            if (parent != null && parent.isPack()) {
                //Vuelve al pack padre
                updateAppStatus(order, parent, null, null, null);
            } else {
                System.err.println("No estamos editando un pack!");
                return null;
            }
        }
        dropUnfinishedContent(product);
        // Obtengo vista anterior desde la vista actual.
        return view;
    }

    /**
     * Saca de su pack un contenido cuyas opciones no se terminaron (aún no está en el pedido). Si
     * el pack ya estaba en el LAC (el carrito lo guarda al abrir las opciones), se vuelve a guardar.
     */
    private void dropUnfinishedContent(Product product) {
        ProductOrder order = getCurrentOrder();
        if (product != null && product.isPackContent() && !order.getProducts().contains(product)) {
            product.getParent().removeProductContent(product.getProductClass());
            if (product.getParent().isLacSaved()) {
                order.saveToLac(new File(order.getWorkingFolder(), order.getLacName()), ATLmanager.getConfig().getOrderMetadata());
            }
        }
    }

    /**
     * Obtiene la siguiente vista en el flujo de ejecución.
     * @return vista que se mostrará o null si no se conoce cuál debe ser la siguiente.
     */
    private View getNextView() {
        //Si estamos en la vista catalogue
        if (m_currentView instanceof CatalogueView) {
            // A view type not listed here returns itself, so changeView reloads it.
            // ImageEditorView goes back to the copies view that opened it, reusing that instance
            // with its thumbnails.
            return generateCatalogueNextView();
        } //Si estamos en opciones
        else if (m_currentView instanceof OptionsView) {
            return generateOptionsNextView();
            //Si estamos en packs
        } else if (m_currentView instanceof PackView) {
            return generatePackNextView();

        } else if ((m_currentView instanceof EditorView)
                    || (m_currentView instanceof TemplatesView)
                    || (m_currentView instanceof CopiesView)) {
            return generateEditorNextView();

        } else if (m_currentView instanceof ImageEditorView) {
            return m_currentView.getReturnView();

        } else if (m_currentView instanceof CartView) {//Si estamos en carrito
            return generateCartNextView();

        } else if (m_currentView instanceof SummaryView) {//Si estamos en resumen
            return generateSummaryNextView();

        } else if (m_currentView instanceof OrdersView) {//A revisar
            return generateOrdersNextView();

        } else if (m_currentView instanceof AccountView) {//A revisar
            View vc = m_currentView.getReturnView();

            // Vuelve a cargar las opciones por si ha cambiado el código de usuario.
            updateOptionsFiles();
            // Y el pedido actual, si ha cambiado la carpeta de pedidos (un carrito se vuelve a crear con él).
            if (isExistingOrder() && !getCurrentOrder().getWorkingFolder().equals(ATLmanager.getConfig().getCartOrderFolder())) {
                setCurrentOrder();
                if (vc instanceof CartView) {
                    vc = createCartView();
                }
            }

            // Actualiza el documento XML para evitar problemas
            if (vc != null) {
                // loadXmlOptions assigns a new static document, so the view being returned to is
                // handed the reloaded one.
                vc.setXML(m_xml);
            }

            return vc;
        }

        // Si la vista actual no conoce su continuidad, continúa (por defecto).
        return m_currentView;
    }

    /**
     * Obtiene la vista siguiente a la del catálogo: la vista de opciones del producto.
     */
    private View generateCatalogueNextView() {
        if (!(m_currentView instanceof CatalogueView)) {
            System.err.println("La vista actual no es CatalogueView");
            return null;
        }

        //Siguiente vista después del catalogo
        return createOptionsView();
    }

    /**
     * Comprueba en qué posición debe continuar el flujo en base al tipo de producto en edición.
     * El método no comprobará el estado del editor actual. Por lo tanto, sin una validación previa por parte de la vista,
     * se podría provocar un error al intentar avanzar con una configuración incompleta. Dado que cada una de las vistas
     * de edición disponibles implementa un método llamado onViewFinished en ViewListener, éste deberá devolver true sólo
     * si el estado del producto es válido para continuar. En caso contrario, debe indicar al usuario del fallo que se ha producido.
     * @return la siguiente vista o null si no se puede avanzar.
     */
    private View generateOptionsNextView() {
        // Creates a cart order if none exists. Gives the product the order's next lac index when
        // it has none (index 0 or below), then adds it to the order. A pack goes to PackView as
        // the current product. Otherwise the editor chain is built and its first view returned;
        // with no editors the flow goes back to the parent pack or on to the cart.
        if (!(m_currentView instanceof OptionsView)) {
            System.err.println("La vista actual no es OptionsView");
            return null;
        }

        //Compruebo si estoy editando un producto
        if (!isEditingProduct()) {
            System.err.println("Producto en edición no encontrado");
            return null;
            //Si estoy editando un producto y existe un pedido
        } else {

            /* Si no existe un pedido inicio uno. ESTO SIEMPRE EXISTE */
            ProductOrder m_currentOrder = getCurrentOrder();

            if (!isExistingOrder()) {
                m_currentOrder = new ProductOrder(m_xml);
                m_currentOrder.setWorkingFolder(ATLmanager.getConfig().getCartOrderFolder());
                m_currentOrder.setState("En carrito");
                updateAppStatus(m_currentOrder, getCurrentProduct(), getCurrentParent(), getCurrentFilter(), null);
            }
        }

        //guardo el producto actual
        Product m_currentProduct = getCurrentProduct();
        //si el producto no tiene índice en el LAC le asigno el siguiente del pedido
        if (m_currentProduct.getLacIndex() <= 0) {
            //Actualizo al indice correcto
            m_currentProduct.setLacIndex(m_currentOrder.getNextProductIndex());
        }
        //Añado entonces el currentProduct al pedido
        m_currentOrder.addProduct(m_currentProduct);
        //Si estoy editando un pack entonces
        if (m_currentProduct.isPack()) {
            //Actualizo el currentProduct para que pase a PackView
            updateAppStatus(m_currentOrder, m_currentProduct, null, null, null);
            // The pack becomes the current product with no parent, which createPackView requires.
            return createPackView();
            //Si no inicializo las vistas que tenga el producto para la siguiente vista
        } else {
            // Inicializa la lista de vistas de edición.
            initEditorViews(m_currentProduct);

            // Si el producto tiene vistas de edición, se devuelve la primera
            if (m_currentEditorViews.size() > 0) {
                // The first editor opens; the rest follow through generateEditorNextView.
                return m_currentEditorViews.get(0);
            } // No hay vistas de edición para este producto
            else {
                // Se vuelve a la vista de pack.
                if (isEditingPack()) {
                    updateAppStatus(m_currentOrder, getCurrentParent(), null, null, null);
                    return createPackView();
                } // No era un pack, vamos al carrito.
                else {
                    updateAppStatus(m_currentOrder, null, null, null, null);
                    return createCartView();
                }
            }
        }
    }

    /**
     * Comprueba la siguiente vista a la actual en caso de que sea la de pack.
     * @return vista siguiente o null si ocurre un error.
     */
    private View generatePackNextView() {
        // With no product in edition, the catalogue comes next, carrying the parent and filter set
        // by the pack view's new-product request. A product belonging to the current parent goes
        // to its options. Anything else ends in the cart; for favourites, the lac index is first
        // taken from the cart lac on disk.
        if (!(m_currentView instanceof PackView)) {
            System.err.println("La vista actual no es PackView");
            return null;
        }
        // Si no estamos completando un pack, al catálogo
        if (!isEditingProduct()) {
            return createCatalogueView();
        } //Si el producto en edición pertenece al pack actual, a sus opciones
        else if (getCurrentParent() != null && getCurrentProduct().getParent() == getCurrentParent()) {
            return createOptionsView();
        } else {

            Product m_currentProduct = getCurrentProduct();

            //Si es un favorito
            if (Product.getFAVORITE() != "") {

                File workingFolder = ATLmanager.getConfig().getCartOrderFolder();
                ProductOrder aux = new ProductOrder(m_xml);
                aux.load(new File(workingFolder, aux.getLacName()));
                int currentCartNumProduct = aux.getNextProductIndex();
                m_currentProduct.setLacIndex(currentCartNumProduct);

            }

            updateAppStatus(getCurrentOrder(), null, null, null, null);

            return createCartView();
        }
    }

    /**
     * Comprueba si se puede avanzar hacia el resumen del carrito o continuar con la construcción del pedido.
     * @return si se puede avanzar.
     */
    private View generateCartNextView() {

        // Checked in this order:
        if (!(m_currentView instanceof CartView)) {
            System.err.println("La vista actual no es CartView");
            return null;
        }
        //Si no existe un pedido
        if (!isExistingOrder()) {
            System.err.println("El carrito está vacío");
            return null;
            //Si estoy editando un producto
        } else if (isEditingProduct()) {
            return createOptionsView();
            //Sino y estoy completando un pack
        } else if (getCurrentParent() != null && getCurrentFilter() != null) {
            return createCatalogueView();
            //Sino, si no estoy logeado y estoy en modo demo
        } else if (!ATLmanager.getConfig().checkAuth() && ATLmanager.getConfig().isDemoMode()) {
            AccountView av = createAccountView();
            av.setAuthMode(true);
            return av;

            //Sino pues damos un disclaimer si nuestro pedido tiene mas de 25 productos
        } else {

            if (m_currentOrder.getProducts().size() > MAX_PRODUCT_COUNT) {
                showAlertDialog(Alert.AlertType.WARNING, "Alerta", "Número de productos elevado", "Te recomendamos que, una vez superado el mínimo para llegar a los portes gratuitos, separes tus productos en pedidos de como máximo 25 productos");
            }

        }

        return createSummaryView();
    }

    /**
     * Comprueba la siguiente vista al editor que se está utilizando.
     * Si la lista de vistas de edición no está vacía devuelve la siguiente vista a la actual. Si no quedan vistas de
     * edición que mostrar, continúa con el flujo.
     * @return la siguiente vista o null si no se puede avanzar en el flujo de edición.
     */
    private View generateEditorNextView() {
        //Si no estoy editando un producto
        if (!isEditingProduct()) {
            // Walks the chain built by initEditorViews, using the position of the current view in
            // it. The lookup only works while no updateAppStatus call has run since the chain was
            // built, because that call empties the list. After the last editor the product is
            // attached to its parent where needed, and the flow then returns to the pack view or
            // moves on to the cart.
            System.err.println("Producto en edición no encontrado");
            return null;
        }

        //Proceso de edición de productos dentro del pack  IMPORTANTE
        int currentEditorViewIndex = m_currentEditorViews.indexOf(getCurrentView());
        //Controlo si me he pasado o no
        if (currentEditorViewIndex < 0) {
            System.err.println("[AtlManagerApp.generateEditorNextView()] La vista actual no es un editor.");
            return null;
        }

        //Saco el indice
        if (currentEditorViewIndex < m_currentEditorViews.size() - 1) {
            return m_currentEditorViews.get(currentEditorViewIndex + 1);
        }

        //Si ya he terminado salgo con el producto actual
        Product m_currentProduct = getCurrentProduct();
        //Control de productos NO COMPLEMENT
        if (m_currentProduct.getParent() != null && !m_currentProduct.isComplement() && !m_currentProduct.isPackContent()) {
            // m_currentParent is assigned directly, because going through updateAppStatus here
            // would also clear the editor chain. Products that are complements or already pack
            // content are left where they are.
            m_currentProduct.getParent().addProductContent(m_currentProduct, m_currentProduct.getProductClass());
            //aqui hace el m_currentParent
            m_currentParent = m_currentProduct.getParent();
        }

        //Si hemos completado un pack
        if (isEditingPack()) {
            // The pack becomes the current product again for the pack view.
            updateAppStatus(getCurrentOrder(), getCurrentParent(), null, null, null);
            return createPackView();
        }

        //Control de productos NO COMPLEMENT
        if (m_currentProduct.getParent() != null && !m_currentProduct.isComplement() && !m_currentProduct.isPackContent()) {
            // Reached with the same condition as above only when the pack branch did not return.
            // That means the product was attached to its parent but isEditingPack is still false.
            // The case is logged and the flow goes on to the cart.
            System.err.println("Contenido de PACK duplicado: " + m_currentProduct.getDescription() + ". Pack actual: "
                    + (m_currentParent != null ? m_currentParent.getDescription() : "NULL") + ". ");
        }
        ProductOrder m_currentOrder = getCurrentOrder();

        // With no order yet, a new one is created and product, parent and filter are kept. With an
        // existing order all three are cleared before the cart is shown.
        if (!isExistingOrder()) {
            m_currentOrder = new ProductOrder(m_xml);
            m_currentOrder.setWorkingFolder(ATLmanager.getConfig().getCartOrderFolder());
            m_currentOrder.setState("En carrito");
            updateAppStatus(m_currentOrder, getCurrentProduct(), getCurrentParent(), getCurrentFilter(), null);
        } else {
            updateAppStatus(m_currentOrder, null, null, null, null);
        }

        return createCartView();
    }

    /**
     * Comprueba la vista siguiente a la del resumen del pedido si está en proceso de envío. La siguiente vista es la de pedidos realizados.
     * @return vista de pedidos o null si no se puede avanzar.
     */
    private View generateSummaryNextView() {
        //Si no es una vista Summary
        if (!(m_currentView instanceof SummaryView)) {
            // Next on the summary saves the cart and queues it for sending; a failed save keeps
            // the user on the summary.
            System.err.println("ERROR: La vista actual no es SummaryView");
            return null;
            //Sino guardo el carrito con saveCartOrder(true)
        } else if (!saveCartOrder(true)) {
            System.err.println("ERROR: No se puede enviar el pedido del carrito");
            return null;
        }

        return createOrdersView();
    }

    /**
     * Comprueba la siguiente vista a la de pedidos.
     * @return el carrito de pedidos o null si no es posible avanzar.
     */
    private View generateOrdersNextView() {
        //Si no es una vista order
        if (!(m_currentView instanceof OrdersView)) {
            System.err.println("La vista actual no es OrdersView");
            return null;
        }

        //Cierro la vista actual y abro el carrito
        getCurrentView().onViewFinished(false);
        return createCartView();
    }

    private void resetBreadCrumb() {
        m_lastBreadCrumb = null;
    }

    /**
     * Builds the path from the root category down to the item. For item C with parents B and A,
     * the box starts as [|, C] and becomes [B, |, C], then [|, B, |, C], then [|, A, |, B, |, C].
     * The final removal leaves [A, |, B, |, C]. An item without a parent ends as [C]. A null item
     * gives null.
     */
    private Node createBreadCrumb(CatalogueItem item) {
        HBox container = new HBox();
        container.getStyleClass().add("bread-crumb-container");
        container.getChildren().clear();

        if (item == null) {
            System.err.println("No item found to generate breadcrumb");
            return null;
        }

        Separator separator = new Separator(Orientation.VERTICAL);
        container.getChildren().add(separator);

        // The item's own button uses the bread-crumb-noop class and gets no action; only ancestor
        // buttons navigate.
        Button currentNameView = new Button(item.getName().toUpperCase());
        currentNameView.getStyleClass().add("bread-crumb-noop");
        container.getChildren().add(currentNameView);

        CatalogueItem aux = item.getParent();
        while (aux != null) {
            Button aux_name = new Button(aux.getName().toUpperCase());
            aux_name.getStyleClass().add("bread-crumb-button");
            aux_name.setUserData(aux);
            // The ancestor is kept in the button's user data because aux is reassigned in the loop
            // and so cannot be captured by the lambda.
            aux_name.setOnAction(e -> showLastCatalogueView((CatalogueItem) aux_name.getUserData()));

            container.getChildren().add(0, aux_name);

            separator = new Separator(Orientation.VERTICAL);
            container.getChildren().add(0, separator);

            aux = aux.getParent();
        }

        // Limpia el primer separador
        container.getChildren().remove(0);
        return container;
    }

    /**
     * Crea una vista de catálogo.
     * @return nueva vista de catálogo.
     */
    private CatalogueView createCatalogueView() {
        // Construyo e inicializo la vista del catálogo (véase también getNextView() para la siguiente).
        CatalogueView cv = new CatalogueView(this.m_xml);
        // Parent and filter come from the current state. Selecting a product makes it current,
        // with its own parent, and presses Next, which leads to its options.
        cv.setName("Catálogo");
        cv.setParent(this.getCurrentParent());
        cv.setFilter(this.getCurrentFilter());
        cv.setReturnView(null);

        // Al seleccionar un elemento se actualiza el breadcrumb
        cv.setOnItemSelected(e -> {
            updateTitle(true);
        });

        // A partir de aquí, creamos otra vista para elección de opciones.
        cv.setOnProductSelected(e -> {
            FXUtils.runAndWait(() -> {
                updateAppStatus(getCurrentOrder(), e, e.getParent(), null, null);
                clickNextButton();
            });
        });
        return cv;
    }

    /**
     * Crea una vista para opciones de producto.
     * @return mueva vista para opciones de producto.
     */
    private OptionsView createOptionsView() {
        // Construyo e inicializo la vista de elección de tipo de producto.
        OptionsView ov = new OptionsView(m_xml);
        // Back from options returns to whichever view was current when this one was built.
        ov.setName("Opciones");
        ov.setProduct(getCurrentProduct());
        ov.setReturnView(getCurrentView());
        return ov;
    }

    /**
     * Crea la vista del carrito de la compra.
     * @return carrito cargando pedidos anteriores o el carrito en curso.
     */
    private CartView createCartView() {
        // With m_readOnlyOrder set, the cart shows that past order and its invoice, without edit
        // callbacks; otherwise it edits the current order. The catalogue crumb is reset in both
        // cases, so options reached from the cart show no stale trail.
        CartView cv = new CartView(m_xml);

        // Para mostrar los detalles de un pedido anterior (de PEDIDOS ANTERIORES)
        if (m_readOnlyOrder != null) {
            // Creo la vista en modo solo lectura con la cesta cargada.
            cv.setName("DETALLES DE PEDIDO");
            cv.setOrder(m_readOnlyOrder.getKey());
            File invoice = m_readOnlyOrder.getValue();
            if (invoice != null) {
                cv.setBillingFile(invoice);
            }
            cv.setReadOnly(true);
        } else {
            // Si se accede a carrito desde el catálogo, creo una vista normal
            cv.setName("CARRITO DE LA COMPRA");
            cv.setOrder(getCurrentOrder());
            cv.setReadOnly(false);

            // Reseteo la vista de catálogo del carrito. TODO: Se usa?
            cv.setReturnView(null);

            // Lanza el catálogo
            cv.setOnOpenCatalogue(() -> clickCatalogueButton());

            cv.setOnProductEdition((product, parent, filter) -> FXUtils.runAndWait(() -> {
                updateAppStatus(getCurrentOrder(), product, parent, filter, null);
                clickNextButton();
            }));

            cv.setClearCartRequest(() -> clearCart());
        }
        resetBreadCrumb();

        // Devuelvo la vista
        return cv;
    }

    /**
     * Returns null unless the current product is a pack, which makes changeView throw. Coming from
     * the cart, Back returns there. From anywhere else a two-level chain is built: options for the
     * pack, returning to a catalogue with no parent or filter.
     */
    private PackView createPackView() {
        if (!getCurrentProduct().isPack()) {
            System.err.println("El producto en edición debe ser un pack");
            return null;
        }

        // Construyo vistas apiladas para la vuelta. Se limita a 2 niveles.

        //Controlo el retorno de la vista
        View returnView = getCurrentView();
        //Sino el retorno es del tipo CatalogueView
        if (!(returnView instanceof CartView)) {
            CatalogueView returnView2 = createCatalogueView();
            returnView2.setParent(null);
            returnView2.setFilter(null);

            returnView = createOptionsView();
            ((OptionsView) returnView).setProduct(getCurrentProduct());

            ((OptionsView) returnView).setReturnView(returnView2);
        }

        // Crea la vista principal del pack
        PackView pv = new PackView(this.m_xml);
        pv.setName("Editor de Pack");
        pv.setPack(getCurrentProduct());
        pv.setReturnView(returnView);


        // En este método pedimos un nuevo producto para añadir al Pack
        pv.setOnNewProduct(filter -> FXUtils.runAndWait(() -> {
            // A new product for the pack starts with no product, the pack as parent and the chosen
            // filter, so Next from the pack view opens the catalogue.
            updateAppStatus(getCurrentOrder(), null, getCurrentProduct(), filter, null);
            clickNextButton();
        }));

        // Aqui editamos un producto perteneciente a un Pack
        pv.setOnProductEdition(product -> FXUtils.runAndWait(() -> {
            //es favorito ? cambiar el padre
            if (Product.getFAVORITE().matches("FAV.*")) {
                // For a favourite, the pack itself becomes the product's parent before the state
                // is set.
                m_currentParent = m_currentProduct;
                product.setParent(m_currentParent);
            }
            //Padre del producto que se esta editando
            updateAppStatus(getCurrentOrder(), product, product.getParent(), null, null);
            clickNextButton();
        }));

        // Elimina el producto del pedido actual
        pv.setOnProductRemove(product -> {
            // Removes the product from the order only; its files are left in place.
            getCurrentOrder().removeProduct(product);
        });

        return pv;
    }

    private AccountView createAccountView() {
        AccountView av = new AccountView(m_xml);
        av.setName("MI CUENTA");
        // At start-up there may be no current view, so Back then goes to a new catalogue.
        av.setReturnView(getCurrentView() != null ? getCurrentView() : createCatalogueView());
        return av;
    }

    private SummaryView createSummaryView() {
        SummaryView sv = new SummaryView(m_xml);
        sv.setName("Confirmación Pedido");
        sv.setReturnView(getCurrentView());
        sv.setOrder(getCurrentOrder());

        // Devuelvo la vista
        return sv;
    }

    /**
     * Crea la lista de vistas de edición necesarias para el producto.
     * @param product producto que se debe editar.
     */
    private void initEditorViews(Product product) {
        // Rebuilds the editor chain for one product. Each editor ends up one of three ways:
        // satisfied by an inherited option (copied onto the product and the editor disabled),
        // turned into a view, or disabled when its factory returns null. Return views form a
        // chain: with editors A, B and C, A goes back to the current view, B to A and C to B.
        m_currentEditorViews = new ArrayList<>();

        View ev = null;
        View prev = null;

        for (ProductEditor pe : product.getEditors()) {
            // If the product that supplies inherited options already holds this option, the value
            // is copied over and this editor is skipped.
            Product parent = product.getInheritedOptionSource(pe.getId());
            if (parent != null) {
                ProductOption inherited = parent.getOptionById(pe.getId());
                if (inherited != null) {
                    product.addOption(inherited);
                    pe.setEnabled(false);
                    continue;
                }
            }

            switch (pe.getType()) {
                case MODEL3D:
                    ev = createModel3DView(pe, product);
                    break;
                case TEMPLATES:
                    ev = createTemplatesView(pe, product);
                    break;
                case COPIES:
                    // TODO: Comprobar si productoParaEditor.isComplexProduct() para invocar a otro editor (Pack)
                    ev = createCopiesView(pe, product);
                    break;
                default:
            }

            // Por defecto, si no se tiene que editar el objeto, se no se debe crear el editor.
            if (ev != null) {
                // Para obtener la vista 'anterior' se trata la última de las creadas.
                prev = getCurrentView();
                if (m_currentEditorViews.size() > 0) {
                    prev = m_currentEditorViews.get(m_currentEditorViews.size() - 1);
                }
                ev.setReturnView(prev);
                m_currentEditorViews.add(ev);
                // ev is declared outside the loop. Resetting it here keeps an editor type with no
                // case in the switch from adding the previous iteration's view a second time.
                ev = null;
                prev = null;
            } else {
                // A null view means the factory found the editor unnecessary or its configuration
                // failed. The editor is marked disabled either way.
                pe.setEnabled(false);
            }
        }
    }

    /**
     * Crea una vista de edición de un modelo 3D configurado por <code>editor</code> y asignado
     * a <code>product</code>.
     *
     * @param editor editor con la información para configurar la vista.
     * @param product el producto para el que se debe crear la vista de edición del modelo 3D.
     * @return nueva vista para el modelo 3D o null si el editor no es necesario.
     */
    private EditorView createModel3DView(ProductEditor editor, Product product) {
        // The generate attribute is expanded against the product and parsed as a boolean. Any
        // value other than true, in any case, drops the editor by returning null; without the
        // attribute the editor is kept. Favourites also get a working folder inside the favourites
        // folder, named after the favourite.
        if (editor == null) {
            throw new IllegalArgumentException("El editor no puede ser null.");
        }
        if (product == null) {
            throw new IllegalArgumentException("El producto no puede ser null.");
        }
        if (editor.getType() != ProductEditorType.MODEL3D) {
            throw new IllegalArgumentException("El editor no es de tipo modelo 3D.");
        }

        // Crea la vista básica.
        EditorView ev = new EditorView(this.m_xml);
        ev.setName("Modelo 3D " + editor.getTitle());
        ev.setProduct(product);

        if (Product.getFAVORITE() != "") {
            String fav = Product.getFAVORITE();
            ev.setWorkingFoldeFav(new File(ATLmanager.getConfig().getFavouritesFolder() + File.separator + fav));
            ev.setTemplatesFolder(ATLmanager.getConfig().getCartOrderFolder());
        } else {
            ev.setTemplatesFolder(ATLmanager.getConfig().getCartOrderFolder());
        }

        String generate = editor.getAttributeValue("generate");
        if (generate != null) {
            generate = ProductOrder.expandId(generate, product, m_xml);
            if (!Boolean.parseBoolean(generate)) {
                System.out.println("No es necesario el editor '" + editor.getId() + "'");
                return null;
            }
        }

        //Devuelve si es necesario o no el editor
        return ev;
    }

    /**
     * Crea una vista de edición de plantillas configurado por <code>editor</code> y asignado
     * al producto <code>product</code>.
     * @param editor editor con la información para configurar la vista.
     * @param product producto al que se va a asociar la nueva vista.
     * @return nueva vista de edición de plantillas.
     */
    private TemplatesView createTemplatesView(ProductEditor editor, Product product) {

        // Any exception while reading the attributes, such as a non-numeric minTemplates, is
        // caught at the end and drops the whole editor by returning null. Attribute order matters:
        // fixedTemplates turns full sheets off after fullTemplates has been applied, so fixed
        // templates win.
        if (editor == null) {
            throw new IllegalArgumentException("El editor no puede ser null.");
        }
        if (product == null) {
            throw new IllegalArgumentException("El producto no puede ser null.");
        }
        if (editor.getType() != ProductEditorType.TEMPLATES) {
            throw new IllegalArgumentException("El editor no es de tipo plantillas.");
        }
        try {

            String generate = editor.getAttributeValue("generate");
            if (generate != null) {
                generate = ProductOrder.expandId(generate, product, m_xml);
                if (!Boolean.parseBoolean(generate)) {
                    System.out.println("No es necesario el editor '" + editor.getId() + "'");
                    return null;
                }
            }

            TemplatesView tv = new TemplatesView(this.m_xml);
            tv.setName("Editor de plantillas " + editor.getTitle());
            tv.setFontManager(ATLmanager.getFontManager());
            tv.setSheetsTitle(editor.getAttributeValue("sheetsTitle"));
            String showSheets = editor.getAttributeValue("showSheets");
            if (showSheets != null) {
                tv.setShowSheets(Boolean.parseBoolean(showSheets));
            } else {
                tv.setShowSheets(true);
            }
            String fullTemplates = editor.getAttributeValue("fullTemplates");
            if (fullTemplates != null) {
                tv.setFullSheetsAllowed(Boolean.parseBoolean(fullTemplates));
            }
            String sMinTemplates = editor.getAttributeValue("minTemplates");
            if (sMinTemplates != null) {
                tv.setMinTemplates(Integer.parseInt(sMinTemplates));
            }
            String sMaxTemplates = editor.getAttributeValue("maxTemplates");
            if (sMaxTemplates != null) {
                tv.setMaxTemplates(Integer.parseInt(sMaxTemplates));
            }
            String sStepTemplates = editor.getAttributeValue("stepTemplates");
            if (sStepTemplates != null) {
                // "odd" in any case selects odd counts. Otherwise only plain digits are used: "2"
                // sets a step of 2, while "-2" or "even" are ignored.
                if (sStepTemplates.equalsIgnoreCase("odd")) {
                    tv.setOddTemplates(true);
                } else {
                    if (sStepTemplates.matches("\\d+")) {
                        tv.setStepTemplates(Integer.parseInt(sStepTemplates));
                    }
                }
            }
            String cropWarning = editor.getAttributeValue("cropWarning");
            if (cropWarning != null) {
                tv.setCropWarning(Double.parseDouble(cropWarning));
            }
            String multiFileTemplates = editor.getAttributeValue("multifile");
            if (multiFileTemplates != null) {
                tv.setMultiFileTemplates(Boolean.parseBoolean(multiFileTemplates));
            }
            String addCustomImage = editor.getAttributeValue("addCustomImage");
            if (addCustomImage != null) {
                tv.setShowCustomImageTemplate(Boolean.parseBoolean(addCustomImage));
            }
            String addCustomText = editor.getAttributeValue("addCustomText");
            if (addCustomText != null) {
                tv.setShowCustomTextTemplate(Boolean.parseBoolean(addCustomText));
            }
            String includeTemplates = editor.getAttributeValue("includeTemplates");
            if (includeTemplates != null) {
                includeTemplates = ProductOrder.expandId(includeTemplates, product, m_xml);
            }
            String excludeTemplates = editor.getAttributeValue("excludeTemplates");
            if (excludeTemplates != null) {
                excludeTemplates = ProductOrder.expandId(excludeTemplates, product, m_xml);
            }
            tv.setTemplateFilters(includeTemplates, excludeTemplates);
            String fixedTemplates = editor.getAttributeValue("fixedTemplates");
            if (fixedTemplates != null) {
                fixedTemplates = ProductOrder.expandId(fixedTemplates, product, m_xml);
                tv.setFixedTemplates(fixedTemplates);
                tv.setFullSheetsAllowed(false);
                if (ATLmanager.DebugMode) {
                    System.out.println("EDITOR PLANTILLAS >> Encontradas plantillas fijas: " + fixedTemplates);
                }
            }

            Dimension2D size = ProductOrder.getProductEditorSize(product, editor, m_xml);


            //Parametros de ancho, alto para las plantillas
            if (size != null) {
                // Sizes arrive in centimetres and are passed multiplied by ten: 20 x 30 cm becomes
                // 200 x 300. The title keeps the centimetre values.
                tv.setTemplateSize(size.getWidth() * 10, size.getHeight() * 10);
                tv.setName("Editor de plantillas " + editor.getTitle()
                        + " (" + size.getWidth() + " x " + size.getHeight() + " cm)");
            } else {
                // Without a size, the editor is kept only when fixed templates were configured.
                if (!tv.isUsingFixedTemplates()) {
                    System.out.println("EDITOR PLANTILLAS >> Editor no necesario: " + editor.getId());
                    return null;
                }
            }

            // Carpeta de trabajo de plantillas (se incluyen las imágenes)
            String templatesFolder = product.getLacPrefix() + editor.getId();

            // Almaceno la identificación de las plantillas como valor del producto
            product.setOptionValueById(editor.getId(), templatesFolder, m_xml);

            //Para el editor de plantillas de cada producto

            if (Product.getFAVORITE() != "") {
                String fav = Product.getFAVORITE();
                // Nueva carpeta workingFoldeFav
                tv.setWorkingFoldeFav(new File(ATLmanager.getConfig().getFavouritesFolder() + File.separator + fav));
                // Favourites keep their templates in a PX_ folder named after the editor id,
                // instead of the lac-prefixed name stored on the product.
                tv.setTemplatesFolder(ATLmanager.getConfig().getCartOrderFolder(), "PX_" + editor.getId());
            } else {
                tv.setTemplatesFolder(ATLmanager.getConfig().getCartOrderFolder(), templatesFolder);
            }

            //El volver atras en plantillas muestra las anteriores modificadas
            try {
                // Templates already saved for this option are preloaded, so going back shows them.
                // A missing option ends in the catch, and the editor starts empty.
                ProductOption pack = product.getOptionById(editor.getId());
                ArrayList<File> files = new ArrayList<File>();

                for (Template qq : pack.getTemplates()) {
                    files.add(qq.getTemplateFile());
                }
                tv.setTemplatesList(files);
                pack = null;
                files = null;
            } catch (Exception e) {
                System.out.println("EDITOR PLANTILLAS >> No existen plantillas editadas");
            }

            // The edited templates are stored on the product under the editor id.
            tv.setOnUpdate(templates -> {
                product.setOptionTemplates(editor.getId(), templates);
            });

            // TODO: Si la razón de porqué se permite avanzar es porque el producto ya tiene plantilla, puedo rehacer esta vista y seleccionar el preview a must
            return tv;

        } catch (Exception e) {
            System.err.println("EDITOR PLANTILLAS >> Error de configuración de editor de plantillas: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Crea una vista de edición de copias configurado por <code>editor</code> y asignado
     * al producto <code>product</code>.
     *
     * @param editor editor con la información para configurar la vista.
     * @param product producto al que se va a asociar la nueva vista.
     * @return nueva vista de edición de copias.
     */
    private CopiesView createCopiesView(ProductEditor editor, Product product) {
        // An editor without a size returns null before generate is looked at. Numeric and boolean
        // attributes are expanded against the product first, so they may take product values. A
        // value that fails to parse drops the whole editor through the outer catch.
        if (editor == null) {
            throw new IllegalArgumentException("El editor no puede ser null.");
        }
        if (product == null) {
            throw new IllegalArgumentException("El producto no puede ser null.");
        }
        if (editor.getType() != ProductEditorType.COPIES) {
            throw new IllegalArgumentException("El editor no es de tipo copias.");
        }

        try {
            // Crea la vista.
            CopiesView cv = new CopiesView(this.m_xml);
            Dimension2D size = ProductOrder.getProductEditorSize(product, editor, m_xml);
            if (size == null) {
                return null;
            }

            //Parametros con min y max, esto sirve para el product y para el multi file
            cv.setImagesSize(new Dimension2D(size.getWidth() * 10, size.getHeight() * 10));
            cv.setName("Copias " + editor.getTitle()
                    + " (" + size.getWidth() + " x " + size.getHeight() + " cm)");

            String generate = editor.getAttributeValue("generate");
            if (generate != null) {
                generate = ProductOrder.expandId(generate, product, m_xml);
                if (!Boolean.parseBoolean(generate)) {
                    System.out.println("No es necesario el editor '" + editor.getId() + "'");
                    return null;
                }
            }

            // Almaceno la identificación de las copias como valor del producto para datos del LAC
            String filesFolder = product.getLacPrefix() + editor.getId();
            // The folder name (lac prefix plus editor id) is stored as the option value and also
            // used as the working folder inside the cart.
            product.setOptionValueById(editor.getId(), filesFolder, m_xml);

            // Set the working Folder
            cv.setWorkingFolder(ATLmanager.getConfig().getCartOrderFolder(), filesFolder);

            //Cargamos la opcion dentro del options
            try {
                // A missing option ends in the empty catch, and the editor starts without files.
                ProductOption pack = product.getOptionById(editor.getId());
                cv.setFiles(pack.getFiles());
            } catch (Exception e) {

            }

            // Obtiene las cotas de copias y ficheros definidas en el editor.
            String minCopies = editor.getAttributeValue("minCopies");
            if (minCopies != null) {
                cv.setMinCopies(Integer.parseInt(ProductOrder.expandId(minCopies, product, m_xml)));
            }
            String maxCopies = editor.getAttributeValue("maxCopies");
            if (maxCopies != null) {
                cv.setMaxCopies(Integer.parseInt(ProductOrder.expandId(maxCopies, product, m_xml)));
            }
            String stepCopies = editor.getAttributeValue("stepCopies");
            if (stepCopies != null) {
                cv.setStepCopies(Integer.parseInt(ProductOrder.expandId(stepCopies, product, m_xml)));
            }
            String fixedCopies = editor.getAttributeValue("fixedCopies");
            if (fixedCopies != null) {
                cv.setFixedCopies(Boolean.parseBoolean(ProductOrder.expandId(fixedCopies, product, m_xml)));
            }
            String minFiles = editor.getAttributeValue("minFiles");
            if (minFiles != null) {
                cv.setMinFiles(Integer.parseInt(ProductOrder.expandId(minFiles, product, m_xml)));
            }
            String maxFiles = editor.getAttributeValue("maxFiles");
            if (maxFiles != null) {
                cv.setMaxFiles(Integer.parseInt(ProductOrder.expandId(maxFiles, product, m_xml)));
            }
            String allowSorting = editor.getAttributeValue("allowSorting");
            if (allowSorting != null) {
                cv.setSortingEnabled(Boolean.parseBoolean(ProductOrder.expandId(allowSorting, product, m_xml)));
            }
            String allowedFiles = editor.getAttributeValue("allowedFiles");
            if (allowedFiles != null) {
                cv.setFilesAllowed(ProductOrder.expandId(allowedFiles, product, m_xml));
            }
            String allowedBorders = editor.getAttributeValue("allowedBorders");
            if (allowedBorders != null) {
                cv.setBordersAllowed(ProductOrder.expandId(allowedBorders, product, m_xml));
            }
            String defaultBorder = editor.getAttributeValue("defaultBorder");
            if (defaultBorder != null) {
                cv.setBorderDefault(ProductOrder.expandId(defaultBorder, product, m_xml));
            }

            // Lanza el editor de la imagen cuando se selecciona una miniatura para editar.
            cv.setOnImageEdit(thumbnail -> {
                // The image editor replaces this view; its Save and Cancel come back to this same
                // instance.
                ImageEditorView ev = createImageEditorView(product, cv.getThumbnailList(), thumbnail);
                if (ev != null) {
                    changeView(ev);
                }
            });

            // Guarda los ficheros seleccionados y el total de ficheros del producto
            cv.setOnUpdate((files, count) -> {
                product.setOptionFiles(editor.getId(), files);
                // The total counts each file once per unit: 12 files for a product of 3 units
                // gives 36.
                product.setTotalFilesCount(count * product.getUnits());
            });

            // Para desarrollo en modo DEBUG
            cv.setOnCssRefresh(() -> reloadCss());
            return cv;
        } catch (Exception e) {
            System.err.println("Error de configuración de editor de copias: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Crea una vista de edición de imagen para la imagen recibida como parámetro.
     *
     * @param product   producto a asociar a la nueva vista de imagen.
     * @param imageList lista de todas las imágenes del editor.
     * @param thumb     miniatura de la imagen seleccionada para editar.
     *
     * @return nueva vista de edición de imágenes.
     */
    private ImageEditorView createImageEditorView(Product product, List<FXThumbnail> imageList, FXThumbnail thumb) {
        // Builds an edit list parallel to imageList and opens at the tapped thumbnail, found by
        // file. If several thumbnails share that file the last one wins; if none matches, the
        // first is opened. Saving copies crop and rotation back by index, so imageList must keep
        // its order and size until then.
        if (imageList == null) {
            throw new IllegalArgumentException("El producto no puede ser null.");
        }
        if (thumb == null) {
            throw new IllegalArgumentException("La miniatura no puede ser null.");
        }

        ImageEditorView ev = new ImageEditorView(m_xml);
        try {
            //Vuelve a la vista actual al terminar
            ev.setReturnView(getCurrentView());
            ev.setFixedCrop(false);
            ev.setFixedCropRatio(true);
            ev.setFixedRotation(false);
            ev.setShowCancelButton(false);

            //Seteo la lista de edición de la vista que crea
            int selected = 0;
            ArrayList<ImageEditorView.EditorImage> editList = new ArrayList<>();

            //Recorro el array de imagenes
            for (int i = 0; i < imageList.size(); i++) {

                //Cojo la imagen del editor
                FXThumbnail thumbnail = imageList.get(i);
                //Marco como seleccionada la miniatura pulsada
                if (thumbnail.getFile().equals(thumb.getFile())) {
                    selected = i;
                }
                //Añadimos a la lista de edicion de imagenes
                editList.add(new ImageEditorView.EditorImage(thumbnail.getFile(), thumbnail.getCrop(), thumbnail.getRotation()));
            }

            ev.setEditList(editList, selected);

            //Al guardar se trasladan los cambios a las miniaturas
            ev.setOnSave(() -> {

                for (int i = 0; i < imageList.size(); i++) {

                    try {

                        //Para cada imagen en la lista de imagenes
                        FXThumbnail currentThumbnail = imageList.get(i);

                        //Actualizamos currentThumbnail con el valor de editList
                        currentThumbnail.setCrop(editList.get(i).getCrop());
                        currentThumbnail.setRotation(editList.get(i).getRotation());

                    } catch (IllegalArgumentException e) {

                        e.printStackTrace();
                    }

                }
                // Next from the image editor returns to the copies view it came from.
                clickNextButton();
            });

            //Boton de cancelar
            ev.setOnCancel(() -> clickBackButton());

        } catch (Exception e) {
            System.err.println("Error de configuración de editor de imágenes: " + e.getMessage());
            e.printStackTrace();
        }
        return ev;
    }

    /**
     * Crea la vista de historial de pedidos del usuario.
     *
     * @return vista con los pedidos del usuario.
     */
    private OrdersView createOrdersView() {
        // The view gets the current sender task and the shared send queue. Opening an order loads
        // it into the cart and presses Next, which leads from the orders view to the cart.
        OrdersView av = new OrdersView(m_xml, m_senderTask, m_sendQueue);
        av.setName("HISTORIAL DE PEDIDOS");
        av.setReturnView(null);  //TODO-OMG: view asignada a null para poder eliminar información del pedido actual.

        // Manejador de vaciar el carrito (real o sobrescribir)
        av.setClearCartRequest(() -> clearCart());

        // Manejador de cargar pedido hacia carrito (modo edición)
        av.setOnOpenCart(e -> {
            if (!tryOrderChange(e)) {
                return;
            }

            // Actualiza el estado de la aplicación
            updateAppStatus(getCurrentOrder(), null, null, null, null);
            clickNextButton();
        });

        // Manejador de cuando se registra el hilo de envío
        av.setOnSenderRegistered(task -> {
            if (m_senderTask != null) {
                // The listener moves from the old task to the new one, so only one task drives the
                // orders button text.
                m_senderTask.stateProperty().removeListener(m_stateListener);
            }
            m_senderTask = task;

            // Actualizar botón de pedidos con este listener
            if (m_senderTask != null) {
                m_senderTask.stateProperty().addListener(m_stateListener);
            }

            // Cambia el texto de los botones de pedidos.
            updateOrdersButtonText();
        });

        // Devuelvo la vista
        return av;
    }

    /**
     * Without an image the label is "Ver Pedidos", plus "enviando..." on a second line while
     * sending. With an image it is "enviando..." or empty.
     */
    private void updateOrdersButtonText() {
        String status = "";
        if (m_btOrders.getGraphic() == null) {
            status = "Ver Pedidos\n";
        }

        if (isSending()) {
            status += "enviando...";
        }

        m_btOrders.setText(status);
    }

    /**
     * Cambia de vista en el wizard de la aplicación.
     *
     * @param view nueva vista a mostrar.
     */
    private void changeView(View view) {
        // Clears every stylesheet, including Wizard.css added by createScene, and the previous
        // pane; addView then loads the new view's own sheet. The previous view is not finished
        // here, so callers finish it first. A null view throws, which is what a null from
        // createPackView leads to.
        if (view == null) {
            throw new IllegalArgumentException("Vista no válida");
        }

        // Borrar hojas de estilo que puedan quedar pegadas
        m_root.getScene().getStylesheets().clear();

        // Borrar el contenido cargado actualmente
        m_stackRoot.getChildren().clear();

        //Explicitly calling the garbage collector
        System.gc();

        // Carga en la pila
        addView(view);
    }

    /**
     * Finaliza la vista actual.
     * @return true si se ha podido finalizar la vista actual, false en otro caso.
     * @param flag finaliza con éxito la vista
     * @param checkEditor true si se deber comprobar el estado del editor, false en otro caso.
     */
    private boolean finishCurrentView(boolean flag, boolean checkEditor) {
        // With checkEditor true, a modified editor asks for confirmation first, and a refusal
        // returns false without calling onViewFinished. Otherwise the view's own result decides. A
        // false keeps the app on the current view so the user can correct it.
        if (!checkEditor || checkEditorUpdated()) {
            // Llama al onFinish de la vista
            boolean finished = m_currentView.onViewFinished(flag);
            if (!finished) {
                System.err.println("No se puede finalizar la vista actual.");
            }
            return finished;
        }
        System.err.println("Finalizar vista actual cancelada.");
        return false;
    }

    /**
     * Carga una nueva vista.
     *
     * @param view vista a cargar.
     */
    private void addView(View view) {
        // Registers this object as the view's listener, so its Next, Back, Finish, Cancel and bar
        // updates come back here.
        view.addListener(this);
        String css = view.getCssName();
        if (css != null) {
            chargeCss(css);
        }

        System.gc(); // DEBUG MODE, NO ES NECESARIO

        Pane pane = view.getPane();
        if (pane != null) {
            m_stackRoot.getChildren().add(pane);
            // m_currentView changes only when the view has a pane. A view without one leaves the
            // old view current while the stack is already empty. onLoad runs after the pane is on
            // the stack and before it takes focus.
            m_currentView = view;
            //Ejecuta todos lo que tenga para cargar la vista
            view.onLoad();
            // Asigno el foco a la vista
            pane.requestFocus();
        }
    }

    /**
     * Carga la hoja de estilos de una vista.
     *
     * @param cssName nombre del fichero CSS.
     * @return true si se ha cargado la hoja de estilos desde disco o, salvo para Wizard, desde los recursos.
     */
    private boolean chargeCss(String cssName) {
        // In admin mode a sheet under /css on disk takes precedence over the bundled one. On the
        // resource path, Wizard is parsed with CssParser first (errors are only printed) and then
        // added, while the result stays false. Any other bundled sheet is added only if it exists,
        // and only then is true returned.
        boolean isCSSLoaded = false;
        if (ATLmanager.getConfig().isAdminMode()) {
            //AQUI HABRIA QUE PONER EL CAMBIO POR LA RUTA DE LA GUI
            File f = new File("/css/" + cssName + ".css");
            if (f.isFile()) {
                m_root.getScene().getStylesheets().add("file:///" + f.getAbsolutePath().replace("\\", "/"));
                isCSSLoaded = true;
            }
        }

        // XXX Se hace provisional
        if(!isCSSLoaded & cssName.equals("Wizard")){
            URL cssURL = this.getClass().getResource("/css/" + cssName + ".css");
            System.out.println(cssURL);
            CssParser parser = new CssParser();
            try {
                parser.parse(cssURL);
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println(e);
            }
            m_root.getScene().getStylesheets().add(cssURL.toExternalForm());
        }
        else if (!isCSSLoaded) {
            URL cssURL = this.getClass().getResource("/css/" + cssName + ".css");
            System.out.println(cssURL);
            if (cssURL != null) {
                //Cargar la ruta en stylesheets de la ventana
                try{
                    m_root.getScene().getStylesheets().add(cssURL.toExternalForm());

                }

                catch (Exception e){
                    System.out.println(e);
                }
                isCSSLoaded = true;
            }
        }
        return isCSSLoaded;
    }

    /**
     * Lanza la acción del botón FINALIZAR del wizard. Es equivalente a clickFinishButton.
     */
    @Override
    public void onViewFinished() {
        clickFinishButton();
    }

    /**
     * Lanza la acción del botón SIGUIENTE del wizard.
     */
    @Override
    public void onViewNext() {
        clickNextButton();
    }

    /**
     * Lanza la acción del botón ATRÁS del wizard.
     */
    @Override
    public void onViewBack() {
        clickBackButton();
    }

    /**
     * Lanza la acción del botón CANCELAR del wizard.
     */
    @Override
    public void onViewCancel() {
        clickCancelButton();
    }

    /**
     * Actualiza el título y la botonera superior del wizard.
     * Este evento permite actualizar el estado de visible en función a la vista
     * actual o los datos que se mustren en ella.
     *
     * @param title   true si se muestra el título, false en otro caso.
     * @param orders  true si se activa el botón de pedidos.
     * @param catalog true si se activa el botón de catálogo.
     * @param cart    true si se activa el botón de carrito.
     * @param help    true si se activa el botón de ayuda.
     * @param config  true si se activa el botón de configuración.
     */
    @Override
    public void onTopBarUpdate(boolean title, boolean orders, boolean catalog, boolean cart, boolean help, boolean config) {
        //Se pinta el breadcrumb
        updateTitle(title);
        // updateButtonCart runs after the cart flag is applied, so it can turn the cart button off
        // again when there is no order. The title is updated whatever the flags.
        m_btOrders.setDisable(!orders);
        m_btCatalog.setDisable(!catalog);
        m_btCart.setDisable(!cart);
        updateButtonCart();
        m_btHelp.setDisable(!help);
        m_btConfig.setDisable(!config);

        // Ocultar caja de botones si todos están deshabilitados.
        if (!orders && !catalog && !cart && !help && !config) {
            // With all five flags false the box is also unmanaged, so it takes no layout space.
            m_boxButtonsTop.setVisible(false);
            m_boxButtonsTop.setManaged(false);
        } else {
            m_boxButtonsTop.setVisible(true);
            m_boxButtonsTop.setManaged(true);
        }
    }

    /**
     * Actualiza el estado de los pies del wizard.
     * Los componentes solo aparecerán cuando el texto recibido sea distinto de
     * null.
     *
     * @param enableNext   true si se activa el botón, false en otro caso.
     * @param textNext     texto del botón o null para ocultarlo.
     * @param enableBack   true si se activa el botón, false en otro caso.
     * @param textBack     texto del botón o null para ocultarlo.
     * @param enableFinish true si se activa el botón, false en otro caso.
     * @param textFinish   texto del botón o null para ocultarlo.
     * @param enableCancel true si se activa el botón, false en otro caso.
     * @param textCancel   texto del botón o null para ocultarlo.
     */
    @Override
    public void onBottomBarUpdate(boolean enableNext, String textNext, boolean enableBack, String textBack, boolean enableFinish, String textFinish, boolean enableCancel, String textCancel) {
        // NEXT
        m_btNext.setDisable(!enableNext);
        // For each button: a null text hides and unmanages it; an empty text shows it with its
        // previous label; a non-empty text replaces the label.
        m_btNext.setVisible(textNext != null);
        m_btNext.setManaged(m_btNext.isVisible());
        if (textNext != null && !textNext.isEmpty()) {
            m_btNext.setText(textNext);
            if (textNext.equals(TEXT_BT_NEXT) || textNext.equals(TEXT_BT_OK)) {
                m_btNext.setId("atl-next-button-short");
            } else {
                m_btNext.setId("atl-next-button-long");
            }
        }

        // BACK
        m_btBack.setDisable(!enableBack);
        m_btBack.setVisible(textBack != null);
        m_btBack.setManaged(m_btBack.isVisible());
        if (textBack != null && !textBack.isEmpty()) {

            m_btBack.setText(textBack);
            if (textBack.equals(TEXT_BT_BACK)) {

                m_btBack.setId("atl-back-button-short");
            } else {

                m_btBack.setId("atl-back-button-long");
            }
        }

        // FINISH
        m_btFinish.setDisable(!enableFinish);
        m_btFinish.setVisible(textFinish != null);
        m_btFinish.setManaged(m_btFinish.isVisible());
        if (textFinish != null && !textFinish.isEmpty()) {
            m_btFinish.setText(textFinish);
        }

        // CANCEL
        m_btCancel.setDisable(!enableCancel);
        m_btCancel.setVisible(textCancel != null);
        m_btCancel.setManaged(m_btCancel.isVisible());
        if (textCancel != null && !textCancel.isEmpty()) {
            m_btCancel.setText(textCancel);
        }

        // Ocultar caja de botones si todos están ocultos.
        if (textNext != null || textBack != null || textFinish != null || textCancel != null) {
            m_boxButtonsBottom.setVisible(true);
            m_boxButtonsBottom.setManaged(true);
        } else {
            m_boxButtonsBottom.setVisible(false);
            m_boxButtonsBottom.setManaged(false);
        }
    }

    /**
     * Builds, but does not show, a 330 x 120 dialog: undecorated, application-modal, always on
     * top, on a transparent background. The caller shows and closes it. The second label's
     * constructor text is replaced at once by the fixed wait message.
     */
    public static Stage createWaitDialog(String header) {
        Label headerLabel = new Label(header);
        headerLabel.setId("msg-dialog-label");

        headerLabel.setAlignment(Pos.CENTER);
        if (header != null) {
            headerLabel.setText(header);
        }

        Label label = new Label(header);
        label.setId("wait-dialog-label");
        label.setAlignment(Pos.CENTER);
        label.setText("Espera, por favor");

        ProgressIndicator pi = new ProgressIndicator(ProgressIndicator.INDETERMINATE_PROGRESS);
        pi.setId("wait-dialog-progress-indicator");
        System.gc();  //DEBUG MODE

        // Caja en el centro.
        VBox root = new VBox();
        root.setMinSize(330, 120);
        root.setId("wait-dialog-box");

        root.getChildren().addAll(headerLabel, label, pi);

        BorderPane border = new BorderPane();
        border.setCenter(root);

        Group processingGroup = new Group();
        processingGroup.getChildren().add(border);
        Scene waitDialogScene = new Scene(processingGroup, 330, 120, Color.TRANSPARENT);
        URL cssRef = AtlManagerApp.class.getResource("/css/WaitDialog.css");
        if (cssRef != null) {
            waitDialogScene.getStylesheets().add(cssRef.toExternalForm());
        }

        Stage waitDialog = new Stage(StageStyle.UNDECORATED);
        waitDialog.initModality(Modality.APPLICATION_MODAL);
        waitDialog.setScene(waitDialogScene);
        waitDialog.setAlwaysOnTop(true);
        waitDialog.centerOnScreen();

        System.gc(); //DEBUG MODE

        return waitDialog;
    }

    /**
     * Returns the shown stage so the caller can close it.
     */
    public static Stage createAndShowWaitDialog(String header) {
        Stage waitDialog = createWaitDialog(header);
        waitDialog.show();
        return waitDialog;
    }

    /**
     * Muestra un mensaje de confirmación de sobrescritura de carrito al usuario.
     *
     * @return true si el usuario acepta sobrescribir el carrito, false en otro caso.
     */
    public static boolean overwriteCartAlert() {
        // Advierte al usuario del cambio de pedido
        List<ButtonType> buttons = Arrays.asList(new ButtonType("Sí", ButtonBar.ButtonData.YES)
                , new ButtonType("No, mantener carrito", ButtonBar.ButtonData.NO));
        // Only the YES button confirms; closing the dialog keeps the cart.
        Image imageDefault = new Image(AtlManagerApp.class.getResourceAsStream("/images/Warning-S.png"));
        Optional<ButtonType> result = FXUtils.showCustomAlertDialog(Alert.AlertType.CONFIRMATION
                , "Abrir pedido"
                , "El carrito ya contiene productos actualmente."
                , "¿Quieres poner en el carrito el pedido seleccionado?\n\n¡Los productos que se encuentren ahora mismo en el carrito se perderán!"
                , buttons
                , View.s_dialogCssResource
                , imageDefault
                , ATLmanager.s_primaryStage);
        return result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.YES;
    }

    /**
     * Comprueba el estado del hilo de envíos simultáneos.
     *
     * @return true si el hilo de envíos existe y su estado es Running, false en otro caso.
     */
    public boolean isSending() {
        // Only RUNNING counts; READY, SCHEDULED and finished tasks do not.
        return m_senderTask != null && m_senderTask.getState() == Worker.State.RUNNING;
    }
}
