package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlmanager3d.manager.Condition;
import com.allerel.atlmanager3d.manager.Config;
import com.allerel.atlorder.order.NeededOption;
import com.allerel.atlorder.order.OptionFilter;
import com.allerel.atlorder.order.Product;
import com.allerel.atlorder.order.ProductAttribute;
import com.allerel.atlorder.order.ProductBillingItem;
import com.allerel.atlorder.order.ProductClass;
import com.allerel.atlorder.order.ProductClassReference;
import com.allerel.atlorder.order.ProductEditor;
import com.allerel.atlorder.order.ProductEditorType;
import com.allerel.atlorder.order.ProductOption;
import com.allerel.atlorder.order.ProductOptionType;
import com.allerel.atlorder.order.ProductOptionValue;
import com.allerel.utils.jfx.FXUtils;
import com.allerel.utils.utils.XMLDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * Vista que muestra las opciones de un producto junto con su galería,
 * descripción y precios.
 *
 */
public class OptionsView extends View {

    /** Direcciones URL de las páginas web remotas */
    private static final String BASE_URL_GALLERY = "https://www.shop.example/manager/product_images.php?idProduct=";
    private static final String BASE_URL_DESCRIPTION = "https://www.shop.example/manager/product_description.php?idProduct=";

    final String OWNER = "OWNER_OPTION";

    final String OVER_STYLE = "over";

    /** Índices de las columnas de la tabla de opciones */
    final int COL_NAMES = 0;
    final int COL_VALUES = 1;

    /** Panel principal con las pestañas de galería, descripción y precios */
    BorderPane m_mainPane = null;

    /** Panel de scroll donde están las opciones del producto */
    ScrollPane m_scrollPane = null;

    /** Panel con los componentes del pack */
    VBox m_contentPane = null;

    /** Panel de selección de opciones */
    GridPane m_optionsPane = null;

    /** Título principal del producto */
    Label m_productTitle = null;

    /** Imagenes para el selector de valores de las opciones */
    Image m_imageArrowB = null;
    Image m_imageArrowG = null;
    Image m_imageArrowM = null;

    /** Motor de scripts JavaScript */
    protected javax.script.ScriptEngine js = null;

    /** Pestaña para la galeria y su visor de páginas web */
    private Tab m_tabGallery = null;
    private WebView m_browserGallery = null;

    /** Pestaña para la descripción y su visor de páginas web */
    private Tab m_tabInfo = null;
    private WebView m_browserInfo = null;

    /** Pestaña para los precios y su visor de páginas web */
    private Tab m_tabPrices = null;
    private WebView m_browserPrices = null;

    /** Lista de ventanas con pestañas */
    private TabPane m_browserTabs = null;

    /** Valores originales de los atributos, por producto e identificador. */
    private static Map<String, ProductAttribute> originales = new TreeMap<String, ProductAttribute>();

    /**
     * Producto del escritorio actual asociado a las opciones.
     */
    private Product m_product = null;

    /**
     *
     * Constructor
     *
     * @param {XMLDocument} - Configuración
     *
     */
    public OptionsView(XMLDocument config) {
        super(config);

        if (ATLmanager.DebugMode) System.out.println(">>Generada Vista OptionsView con ID " + this.getViewUID());

        ///Añade imagen de flecha atrás:
        this.addImageData("BACK_ARROW_XS", "/images/Back-Black-XS.png");

    }///Constructor

    /**
     *
     * Evento que indica que la vista ha sido cargada y situada como principal.
     *
     * Esta función puede ser reimplementada desde las vistas concretas para
     * añadir código sobre lo que se hace cuando la vista ha sido cargada.
     *
     */
    @Override
    public void onLoad() {

        ///Obtiene cadena con la ruta hasta el producto actual:
        String sBreadCrumb = this.m_product.getBreadCrumb(this.m_xml);

        ///Muestra información sobre las opciones mínimas que son necesarias
        String sText = "";

        if(this.m_product.isPack()) {
            ///Caso de Pack que se va a personalizar:
            sText = "Pulsa Siguiente para personalizar tu Pack:\n" + sBreadCrumb;
        }
        else if(this.m_product.isReady()) {
            ///Si el producto ya está listo:
            sText = "Revisa las opciones del producto:\n" + sBreadCrumb;
        }
        else {
            ///Si el producto está sin opciones personalizadas:
            sText = "Seleccciona las opciones del producto:\n" + sBreadCrumb;
        }

        ///Muestra mensaje por consola
        System.out.println(sText);
        // m_productTitle is created in createPane, so createPane must run before onLoad.
        this.m_productTitle.setText(this.m_product.getDescription());
        this.m_productTitle.setManaged(true);

        ///Forza un garbage collector de las webs:
        System.gc();


        ///Actualiza barra superior
        emitTopBarUpdate(true, true, true, true, true, true);

        ///Actualiza barra inferior
        emitBottomBarUpdate(this.m_product.isPack() || areAllOptionsSelected(), "SIGUIENTE", (getReturnView() != null), "ATRÁS", false, null, false, null);

    }///onLoad

    /**
     *
     * Evento executado cuando la vista está a punto de acabar
     *
     * @param  {boolean} - Indica si se debe o no finalizar vista
     *
     * @return {boolean} - Indica si se puede cerrar la vista
     *
     */
    @Override
    public boolean onViewFinished(boolean finish) {

        // Without finishing, the view may close without saving. When finishing, a failed save
        // keeps the view open.
        if(finish == false) return true;

        if(this.saveOptions() == false) return false;

        return true;

    }///onViewFinished

    /**
     *
     * Obtiene el nombre del estilo CSS de la vista.
     *
     * Esta función puede ser reimplementada en las vistas hijas para usar
     * un estilo distinto al de por defecto '{getId()}.css'.
     *
     * @return {String} - Nombre de CSS de la vista
     *
     */
    @Override
    public String getCssName() { return "OptionsView"; }

    /**
     *
     * Obtiene el producto asociado con las opciones actuales
     *
     * @return {Product} - Producto actual
     *
     */
    public Product getProduct() { return m_product; }

    /**
     *
     * Asigna el producto del escritorio con el que están relacionadas
     * actualmente las opciones.
     *
     * @param {Product} - Producto del escritorio de las opciones
     *
     */
    public void setProduct(Product product) { m_product = product; }

    /**
     *
     * Crea el contenido del panel de la vista
     *
     * @return {Pane} - Panel con el contenido
     */
    @Override
    public Pane createPane() {

        int iTabs = 0;

        ///Descarga la galeria de imagenes del producto en una ventana de navegador web

        ///Comprueba si la versión de Mac OS X permite cargar páginas web;
        ///si no, lo indica por consola.
        this.m_browserGallery = null;
        System.gc();

        // Web views are only built when os.name is exactly "Mac OS X". On any other system none is
        // created and iTabs stays 0. Versions 10.11, 10.12 and 10.13, with any suffix, skip the
        // web views and leave iTabs at 0.
        String os = System.getProperty("os.name");
        if(os.equals("Mac OS X")) {
            String osVersion = System.getProperty("os.version");
            System.out.println(osVersion);
            if(osVersion.matches("10.11(.*)?") || osVersion.matches("10.12(.*)?") || osVersion.matches("10.13(.*)?")) {
                System.out.println("VERSION NO COMPATIBLE CON VISION DE IMAGENES Y PRECIOS " + os + " " + osVersion);
                iTabs = 0;
            }
            else {

                ///Carga pantalla web de galeria de productos:
                String sUrl = this.m_product.getUrlGallery();
                // Gallery and description fall back to the base URL plus the product id when the
                // product has no URL of its own.
                if(sUrl == null) sUrl = BASE_URL_GALLERY + this.m_product.getId();
                if(sUrl != null) {
                    this.m_browserGallery = new WebView();
                    this.m_browserGallery.setId("browser-gallery");
                    this.m_browserGallery.getEngine().load(sUrl);
                    this.m_browserGallery.setMaxWidth(Double.MAX_VALUE);

                    System.out.println(">> GALLERY:\n" + sUrl + "\n");
                    iTabs ++;
                }

                ///////////////////////////////////////////////////////////////////////

                ///Carga pantalla web con información en HTML del producto:
                this.m_browserInfo = null;
                System.gc();

                sUrl = this.m_product.getUrlDescription();
                if(sUrl == null) sUrl = BASE_URL_DESCRIPTION + this.m_product.getId();
                if(sUrl != null) {
                    this.m_browserInfo = new WebView();
                    this.m_browserInfo.setId("browser-info");
                    this.m_browserInfo.getEngine().load(sUrl);

                    iTabs ++;
                }

                ///////////////////////////////////////////////////////////////////////

                ///Carga pantalla web con precios de productos:
                this.m_browserPrices = null;
                System.gc();

                Config config = ATLmanager.getConfig();
                // The prices tab needs a configured user and either a prices URL or at least one
                // billing item. A URL takes priority over posting the billing codes.
                if((config != null) && config.isUserSet()) {
                    sUrl = this.m_product.getUrlPrices();
                    List<ProductBillingItem> billingCodes = this.m_product.getBillingItems();
                    if((sUrl != null) || (billingCodes.size() > 0)) {
                        this.m_browserPrices = new WebView();
                        this.m_browserPrices.setId("browser-bill");
                        iTabs ++;

                        if(sUrl != null) this.m_browserPrices.getEngine().load(sUrl);
                        else {
                            // If the POST cannot be built, the view and its tab count are dropped
                            // again.
                            if(sendBillingCodesPost(config, this.m_browserPrices.getEngine(), billingCodes) == false) {
                                System.err.println("No se puede contactar con servidor para descarga de lista de códigos de facturación.");
                                this.m_browserPrices = null;
                                iTabs --;
                            }
                        }
                    }
                }

            }
        }///if OSX

        ///Añade componentes al panel izquierdo:
        VBox leftBox = new VBox();
        leftBox.setId("left-box-container");


        ///Crea visores de navegador web en ventana de pestañas:
        if(iTabs > 1) {

            ///Crea ventana de pestañas:
            this.m_browserTabs = new TabPane();
            this.m_browserTabs.setId("tab-pane");
            VBox.setVgrow(this.m_browserTabs, Priority.ALWAYS);
            this.m_browserTabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);


            ///Crea pestaña de galería y navegador web:
            if(this.m_browserGallery != null) {
                this.m_tabGallery = new Tab();
                this.m_tabGallery.setId("tab-gallery");
                this.m_tabGallery.setText("GALERÍA");
                this.m_tabGallery.setContent(this.m_browserGallery);

                this.m_browserTabs.getTabs().add(this.m_tabGallery);
            }


            ///Crea pestaña de descripción y navegador web:
            if(this.m_browserInfo != null) {
                this.m_tabInfo = new Tab();
                this.m_tabInfo.setId("tab-info");
                this.m_tabInfo.setText("DESCRIPCIÓN");
                this.m_tabInfo.setContent(this.m_browserInfo);

                // Every tab after the first gets "no-left-border". Prices checks both earlier tabs
                // for the same reason.
                if(this.m_browserGallery != null) this.m_tabInfo.getStyleClass().add("no-left-border");

                this.m_browserTabs.getTabs().add(this.m_tabInfo);
            }


            ///Crea pestaña para precios compras:
            if(this.m_browserPrices != null) {
                this.m_tabPrices = new Tab();
                this.m_tabPrices.setId("tab-prices");

                ///Quita el borde izdo. si no es la primera pestaña:
                if(this.m_browserGallery != null || this.m_browserInfo != null)
                    this.m_tabPrices.getStyleClass().add("no-left-border");

                this.m_tabPrices.setText("PRECIOS");
                this.m_tabPrices.setContent(this.m_browserPrices);

                this.m_browserTabs.getTabs().add(this.m_tabPrices);
            }

            ///Agrega todos los visores de navegador web:
            leftBox.getChildren().add(this.m_browserTabs);

        }///if - Crea pestañas
        else {
            ///Si no se puede usar pestañas, muestra directamente los
            ///navegadores web que se hayan podido crear:

            if(this.m_browserGallery != null) leftBox.getChildren().add(this.m_browserGallery);
            if(this.m_browserInfo != null) leftBox.getChildren().add(this.m_browserInfo);
            if(this.m_browserPrices != null) leftBox.getChildren().add(this.m_browserPrices);
        }///else - Crea pestañas


        ///Añade componentes al panel derecho:
        VBox rightBox = new VBox();
        rightBox.setMaxWidth(Double.MAX_VALUE);
        rightBox.setId("right-box-container");
        rightBox.getStyleClass().add("right-box-to-right");

        this.m_productTitle = new Label();
        this.m_productTitle.setId("product-title");


        TitledPane topPane = new TitledPane();
        topPane.setMaxHeight(Double.MAX_VALUE);
        topPane.getStyleClass().add("options-titled-pane");
        topPane.setId("top-titled-pane");
        topPane.setCollapsible(false);
        topPane.setAnimated(false);
        topPane.setAlignment(Pos.TOP_LEFT);


        ///Opciones de producto:
        VBox prodPane = new VBox();
        prodPane.setId("product-pane");

        if(this.m_product.isPack()) {
            ///Si es Pack, muestra elemntos del pack y complementos:
            topPane.getStyleClass().add("content-margin-remove");
            prodPane.setMinWidth(500.0);

            showPackContent(prodPane);
        }
        else {
            ///Si es producto muestra sus opciones de producto:
            prodPane.getStyleClass().add("top-margined");
            prodPane.setMinWidth(300.0);


            String sTitle = "Opciones";
            Label options = new Label();
            options.getStyleClass().add("options-title");
            options.setText(sTitle);

            showProductOptions(prodPane);

            // An options pane with no children means the product had no needed options.
            if(this.m_optionsPane.getChildren().size() == 0)
                options.setText("Producto sin opciones");

            topPane.setGraphic(options);

        }///if - Product Type

        topPane.setContent(prodPane);


        ////////////////////////////////////////////////////////////////////////////


        ///Agrega todo al Panel de derecho:
        rightBox.getChildren().addAll(this.m_productTitle, topPane);

        // The trailing separator is added only below product options, never below pack content.
        if(this.m_product.isPack() == false) {
            Separator sep1 = new Separator();
            rightBox.getChildren().add(sep1);
        }

        this.m_scrollPane = new ScrollPane(rightBox);
        this.m_scrollPane.setId("options-right-scroll");


        ////////////////////////////////////////////////////////////////////////////


        ///Crea panel principal y agrega panel de izquierda y derecha:
        this.m_mainPane = new BorderPane();

        ///Si hay ventanas de navegador web, crea panel dividido con
        ///visores de navegador web (izqda.) y derecha (opciones):
        if(leftBox.getChildren().size() > 0) {

            ///Si hay web views, las deja a la izda. y el panel derecho a la dcha.:

            SplitPane splitPane = new SplitPane();
            splitPane.setOrientation(javafx.geometry.Orientation.HORIZONTAL);
            splitPane.setId("center-split-pane");
            splitPane.getItems().addAll(leftBox, this.m_scrollPane);
            splitPane.setDividerPositions(0.5f, 0.5f);

            this.m_mainPane.setCenter(splitPane);

            ///Vigila la carga de las páginas para ocultar la galería vacía:
            addWebWorker(m_browserGallery);
            addWebWorker(m_browserInfo);

        }

        ///Si no hay visores web, crea panel izquierda-derecha (opciones):
        else {
            this.m_mainPane.setCenter(this.m_scrollPane);
        }


        ///////////////////////////////////////////////////////////////////////////////////////


        ///Crea botón de atrás:
        javafx.scene.control.Button backBtn = null;
        if(getReturnView() != null) {
            backBtn = new javafx.scene.control.Button();
            backBtn.setId("options-button-back");

            try {
                ///Lee imagenes de configuración:
                Image oImage = getImageById("BACK_ARROW_XS");
                if(oImage != null) {

                    ImageView oIView = new ImageView(oImage);

                    backBtn.setText("atrás");
                    backBtn.setGraphic(oIView);
                }
            }
            catch(Exception e) {
                e.printStackTrace();

                backBtn.setText("< atrás");
            }

            backBtn.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent e) {
                    emitViewBack();
                }
            });
        }

        ///Crea caja de navegación superior:
        HBox navBox = new HBox();
        navBox.setId("options-top-box");
        navBox.setPadding(new Insets(10.0f));
        navBox.setAlignment(Pos.CENTER_LEFT);

        if(backBtn != null) {
            navBox.getChildren().add(backBtn);
        }

        this.m_mainPane.setTop(navBox);


        return this.m_mainPane;

    }///createPane


    ///////////////////////////////////////////////////////////////////////////
    //// ///////////// MÓDULO DE CONTROL DE LA VISION DE IMAGENES WEB //////////
    ///////////////////////////////////////////////////////////////////////////


    /**
     *
     * Añade al Web View un observador de la carga de la página que,
     * si la página indica que no hay galería, la quita y activa
     * otra pestaña.
     *
     * @param {WebView} - Navegador corresnpondiente
     *
     */
    private void addWebWorker(WebView webView) {

        ///Fuerza el garbage collector:
        System.gc();

        if(webView != null) {

            WebEngine webEngine = webView.getEngine();
            // The listener fires on every load-state change. It acts only on SUCCEEDED, and only
            // when the page title, in lower case, contains "producto sin galería".
            webEngine.getLoadWorker().stateProperty().addListener((ov, oldState, newState) -> {

                System.out.println("URL Gallery Loaded: " + webEngine.getLocation());

                if (newState == Worker.State.SUCCEEDED) {

                    ///Comprueba si la página web indica la ausencia de contenido:
                    String sTitle = webEngine.getTitle();
                    if((sTitle != null) && (sTitle.toLowerCase().contains("producto sin galería"))) {

                        ///Elige otra pestaña con contenido para activarla:
                        if(m_browserTabs != null) {
                            // Another tab is selected before the gallery tab is removed. The
                            // description tab is preferred, then prices.
                            if(this.m_tabInfo != null) {
                                ///Si hay una pestaña con contenido de descripción, escoge ésta:
                                if(m_browserTabs.getSelectionModel().getSelectedItem().equals(this.m_tabInfo) == false) {
                                    m_browserTabs.getSelectionModel().select(this.m_tabInfo);
                                }
                            }
                            else if(this.m_tabPrices != null) {
                                ///Sino, activa pestaña con precios:
                                if(m_browserTabs.getSelectionModel().getSelectedItem().equals(this.m_tabPrices) == false) {
                                    m_browserTabs.getSelectionModel().select(this.m_tabPrices);
                                }
                            }

                            if(webView.equals(this.m_browserGallery) == true) {
                                ///Elimina pestaña de galería de productos:
                                m_browserTabs.getTabs().remove(this.m_tabGallery);
                            }

                            ///Comprueba después de haber modificado la pestaña si
                            ///quedó alguna y si no es así, muestra sólo las opciones:
                            if(m_browserTabs.getTabs().size() > 0) {
                                ///Ajusta la pestaña de ahora para que no se note:
                                this.m_tabInfo.getStyleClass().remove("no-left-border");
                            }///if(tab-size > 0)
                            else m_mainPane.setCenter(this.m_scrollPane);
                        }///if(tabs)
                        else m_mainPane.setCenter(this.m_scrollPane);
                    }///if(content not found)
                }///if(SUCCEEDED)
            });///webEngine.getLoadWorker

        }///if(webView)

    }///addWebWorker

    ///////////////////////////////////////////////////////////////////////////
    //// ////////// MÓDULO DE ACCESO A LA PAGINA WEB DE PRECIOS VENTAS //////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     *
     * Rellena el formulario oculto de una página web de precios
     * y envia al servidor por POST los códigos de billing.
     *
     * @param {Config}                     - Configuración con datos de usuario.
     * @param {WebEngine}                  - Motor del navegador donde cargar los códigos de billing pedidos.
     * @param {List<ProductBillingItem>}   - Lista de items de billing o categorias de precios.
     *
     * @return {boolean} - Indica si se puede montar la web
     *
     */
    private boolean sendBillingCodesPost(Config config, WebEngine browserPrices,
            List<ProductBillingItem> billingCodes) {

        String sURL = config.getWebServiceURL("atl/billingcodes.php");
        // Returns false only when no web-service URL is configured. Once the script runs, true is
        // returned whatever the server does.
        if(sURL == null) return false;

        String sCmd = "";

        ///Crea form html que se va a enviar por POST:
        sCmd += "var form = document.createElement('form');";
        sCmd += "form.setAttribute('method', 'post');";
        // Builds JavaScript that creates a hidden POST form and submits it, so the prices page is
        // loaded as the response to that POST. The fields are u, p and item0..itemN, each item
        // being "type_content". For example, two billing items produce item0 and item1. User,
        // password and item values pass through escapeJS, so quotes, backslashes and non-ASCII
        // characters become Unicode escapes inside the single-quoted literals.
        sCmd += "form.setAttribute('action', '" + sURL + "');";

        ///Añade el usuario:
        sCmd += "var u = document.createElement('input');";
        sCmd += "u.setAttribute('type', 'hidden');";
        sCmd += "u.setAttribute('name', 'u');";
        sCmd += "u.setAttribute('value', '" + this.escapeJS(config.getUserCode()) + "');";
        sCmd += "form.appendChild(u);";

        ///Añade la clave:
        sCmd += "var p = document.createElement('input');";
        sCmd += "p.setAttribute('type', 'hidden');";
        sCmd += "p.setAttribute('name', 'p');";
        sCmd += "p.setAttribute('value', '" + this.escapeJS(config.getUserPass()) + "');";
        sCmd += "form.appendChild(p);";

        ///Añade todos los códigos de precios:
        int index = 0;
        for(ProductBillingItem item : billingCodes) {

            sCmd += "var hiddenField" + index + " = document.createElement('input');";
            sCmd += "hiddenField" + index + ".setAttribute('type', 'hidden');";
            sCmd += "hiddenField" + index + ".setAttribute('name', 'item" + index + "');";
            sCmd += "hiddenField" + index + ".setAttribute('value', '" + this.escapeJS(item.getType()) +
                        "_" + this.escapeJS(item.getContent()) + "');";
            sCmd += "form.appendChild(hiddenField" + index + ");";

            index ++;
        }

        ///Añde el formulario y envia los valores
        sCmd += "document.body.appendChild(form);";
        sCmd += "form.submit();";
        sCmd += "\t\t\t\t\t";
        browserPrices.executeScript(sCmd);
        return true;

    }///sendBillingCodesPost


    /**
     *
     * Returns the given text with control and non-ASCII characters and the characters
     * ", ', \, &lt;, &gt; and &amp; escaped as JavaScript Unicode escapes.
     *
     * @param text to escape for a JavaScript string literal
     *
     * @return text with those characters escaped
     *
     */
    private String escapeJS(String text) {

        // Each char is one UTF-16 unit, so a character outside the BMP becomes two escapes.
        // Examples: 'é' becomes "\\u00e9" and '<' becomes "\\u003c". The text must not be null,
        // because its length is read first.
        final StringBuilder result = new StringBuilder(
                Math.max(16, text.length()));

        for (int i = 0; i < text.length(); i++) {

            final char c = text.charAt(i);
            if ((c < 32) || (c > 127) || (c == '"') || (c == '\'') || (c == '\\') || (c == '<') || (c == '>')
                        || (c == '&')) {
                result.append(String.format("\\u%04x", (int) c));
            } else {
                result.append(c);
            }
        }

        return result.toString();

    }///escapeJS

    /**
     *
     * Muestra una lista con los elementos del pack y sus complementos.
     *
     * @param {Pane} - Panel donde mostrar el listado de componentes
     *
     */
    private void showPackContent(Pane prodPane) {

        ///Crea el panel de contenido del pack:
        this.m_contentPane = new VBox();
        this.m_contentPane.setId("pack-content-pane");


        ////////////////////////////////////////////////////////////////////////////


        ///Añade título de los componentes del pack:
        Label dlabel = new Label();
        dlabel.setText("En el siguiente paso podrás personalizar los siguientes\ncomponentes del pack:");
        dlabel.setWrapText(true);
        dlabel.setPrefSize(300.0, 60.0);
        dlabel.setMaxWidth(Double.MAX_VALUE);
        dlabel.setMaxHeight(Double.MAX_VALUE);
        dlabel.getStyleClass().add("content-label-title");

        m_contentPane.getChildren().add(dlabel);


        ///Recorre todo el listado de componentes del pack:
        for(ProductClass pc :  this.m_product.getContents().keySet()) {
            Label label = new Label();
            label.setText(pc.getDescription());
            label.setPrefSize(200.0, 30.0);
            label.setMaxWidth(Double.MAX_VALUE);
            label.getStyleClass().add("content-label");

            Separator sep1 = new Separator();
            sep1.getStyleClass().add("content-separator");

            ///Añade componentes a la lista:
            m_contentPane.getChildren().addAll(label, sep1);
        }


        ///////////////////////////////////////////////////////////////////////
        ///Quita el último separador para que no se vea debajo del último elemento del Pack:
        m_contentPane.getChildren().remove(m_contentPane.getChildren().size() - 1);


        ////////////////////////////////////////////////////////////////////////////


        ///Añade componentes opcionales al pack:
        if(this.m_product.getComplements() != null) {
            Separator sep1 = new Separator();
            sep1.setMaxWidth(Double.MAX_VALUE);
            sep1.getStyleClass().add("complements-separator");
            m_contentPane.getChildren().add(sep1);

            Label clabel = new Label();
            clabel.setText("También tendrás disponibles los siguientes complementos opcionales:");
            clabel.setWrapText(true);
            clabel.setPrefSize(300.0, 60.0);
            clabel.setMaxWidth(Double.MAX_VALUE);
            clabel.setMaxHeight(Double.MAX_VALUE);
            clabel.getStyleClass().add("complement-label-title");

            m_contentPane.getChildren().add(clabel);


            ///Recorre todo el listado de complementos del pack:
            for(ProductClass pc :  this.m_product.getComplements()) {
                Label label = new Label();
                label.setText("· " + pc.getDescription());
                label.setPrefSize(200.0, 30.0);
                label.setMaxWidth(Double.MAX_VALUE);
                label.getStyleClass().add("complement-label");

                ///Añade componentes a la lista:
                m_contentPane.getChildren().add(label);
            }

        }///if - Add Complements


        ////////////////////////////////////////////////////////////////////////////


        ///Añade al panel:
        prodPane.getChildren().add(m_contentPane);

    }///showPackContent

    /**
     *
     * Muestra una lista con las opciones disponibles en el producto.
     *
     * @param {Pane} - Panel donde mostrar el listado de componentes
     *
     */
    private void showProductOptions(Pane prodPane) {

        try {
            this.m_optionsPane = new javafx.scene.layout.GridPane();
            this.m_optionsPane.setId("options-grid-pane");
            this.m_optionsPane.setMaxHeight(Double.MAX_VALUE);

            ///Crea 2 columnas:
            ColumnConstraints col = new ColumnConstraints();
            col.setPercentWidth(50);
            // The same constraint object is used for both columns, so each column takes 50% of the
            // width.
            this.m_optionsPane.getColumnConstraints().addAll(col, col);

            ///Crea imagenes del selector de opciones:
            this.m_imageArrowB = new Image(this.getClass().getResourceAsStream("/images/Arrow-Right-Black-XL.png"), 20, 20, true, true);
            this.m_imageArrowG = new Image(this.getClass().getResourceAsStream("/images/Arrow-Right-Grey-XL.png"), 20, 20, true, true);
            this.m_imageArrowM = new Image(this.getClass().getResourceAsStream("/images/Arrow-Right-Mint-XL.png"), 20, 20, true, true);


            ///Recorre todas las opciones necesarias del producto:
            List<ProductOption> opciones = this.m_product.getOptions();
            for(ProductOption oOpcion : opciones) {

                ///Comprueba si es o no necesaria la opción:
                if(this.m_product.isNeededOption(oOpcion) == false) continue;

                addOption(oOpcion, true);
            }


            ///Agrega tabla de opciones:
            prodPane.getChildren().add(this.m_optionsPane);

        }
        catch(Exception e) { e.printStackTrace(); }

    }///showProductOptions

    /**
     *
     * Añade una fila nueva con todos los componentes para poder seleccionar
     * la opción indicada.
     *
     * @param {ProductOption}    - Título de la nueva opción
     * @param {boolean}          - Indica si es o no necesaria la opción
     *
     */
    private void addOption(ProductOption option, boolean bVisible) {

        if(option.getType() == ProductOptionType.COMBO)
            addOptionCombo(option, bVisible);

        else if(option.getType() == ProductOptionType.TEXT)
            addOptionText(option);

        else if(option.getType() == ProductOptionType.SPINNER)
            addOptionSpin(option);

        else System.err.println("Opción de tipo desconocido: " + option.getId());

    }///addOption

    /**
     *
     * Add to the option panel a new option with an spinner to enter a value.
     *
     * @param option to add to the panel
     *
     */
    private void addOptionSpin(ProductOption option) {

        ///Crea etiqueta de título de la opción:
        Label optionTitle = new javafx.scene.control.Label(option.getDescription());
        optionTitle.setTooltip(new Tooltip(option.getDescription()));
        optionTitle.getStyleClass().add("title-label-nohover");

        ///Crea icono de flecha:
        ImageView iView = new ImageView(this.m_imageArrowG);
        iView.getStyleClass().add("title-option-arrow");

        ///Crea panel de título:
        HBox titlePane = new HBox();
        titlePane.getStyleClass().add("title-container");

        ///Crea separador entre título y selector:
        HBox topSeparator = new HBox();
        topSeparator.getStyleClass().add("arrow-container");
        topSeparator.getChildren().add(iView);

        ///Agrega título e icono:
        titlePane.getChildren().addAll(optionTitle, topSeparator);
        HBox.setHgrow(topSeparator, Priority.ALWAYS);


        ///////////////////////////////////////////////////////////////////////////


        ///Crea selector de spinner para teclear valores concretos:
        javafx.scene.control.Spinner<Double> optionValue = new Spinner<Double>();
        optionValue.getStyleClass().add("option-value-field");
        optionValue.setPrefWidth(100.0);
        optionValue.setUserData(option);

        // Every spinner bound defaults to 1.0. A missing or unparsable attribute falls back to
        // that, and an unparsable default falls back to the minimum.
        double dMin = 1.0;
        double dMax = 1.0;
        double dStep = 1.0;
        double dValue= 1.0;
        double dDigits = 0;


        //////////////////////////////////////////////////////////////////////////


        ///Lee valores desde el XML de configuración:
        org.w3c.dom.Node oOption = m_xml.getNodeById("/LabConfig/EditorData/ProductOptions/ProductOption", option.getId());
        if(oOption != null) {

            ///Lee el valor mínimo:
            String sMin = m_xml.getAttribute(oOption, "min");

            ///Lee el valor máximo:
            String sMax = m_xml.getAttribute(oOption, "max");

            ///Lee el paso:
            String sStep = m_xml.getAttribute(oOption, "step");

            ///Lee valor por defecto:
            String sDefault = m_xml.getAttribute(oOption, "default");

            ///Lee los decimales a mostrar:
            String sDigits = m_xml.getAttribute(oOption, "digits");

            try {
                dMin = Double.parseDouble(sMin);
            }
            catch(Exception e) { dMin = 1.0; }

            try {
                dMax = Double.parseDouble(sMax);
            }
            catch(Exception e) { dMax = 1.0; }

            try {
                dValue = Double.parseDouble(sDefault);
            }
            catch(Exception e) { dValue = dMin; }

            try {
                dStep = Double.parseDouble(sStep);
            }
            catch(Exception e) { dStep = 1.0; }

            try {
                dDigits = Double.parseDouble(sDigits);
            }
            catch(Exception e) { dDigits = 0; }

        }///if(oOption)


        ///Cambia valores de spinner para que se vean todos los decimales:
        FXUtils.setEditableValues(optionValue, new SpinnerValueFactory.DoubleSpinnerValueFactory(dMin, dMax, dValue, dStep / Math.pow(10.0, dDigits)));

        final double dFinalMax = dMax;
        final double dFinalMin = dMin;

        final double dFinalStep = dStep;

        ///Detecta cambios en el selector:
        optionValue.valueProperty().addListener((obs, oldValue, newValue) -> {
            System.out.println("Option Value: " + newValue);

            // Each check is active only when its bound is above 1.0. The warning does not reject
            // the value: it is still written to the option below. Example: max 100, step 5, a
            // typed 150 warns about the maximum, and 12.5 warns about the multiple.
            if((dFinalMax > 1.0) && (newValue > dFinalMax)) {
                String sCab = "El valor debe ser como MÁXIMO " + dFinalMax;
                AtlManagerApp.showAlertDialog(Alert.AlertType.WARNING, "Opciones personalizadas", this.m_product.getDescription(), sCab);
            }
            else if((dFinalMin > 1.0) && (newValue < dFinalMin)) {
                String sCab = "El valor debe ser como MÍNIMO " + dFinalMin;
                AtlManagerApp.showAlertDialog(Alert.AlertType.WARNING, "Opciones personalizadas", this.m_product.getDescription(), sCab);
            }
            else if((dFinalStep > 1.0) && (newValue % dFinalStep != 0.0)) {
                String sCab = "El valor debe ser MÚLTIPLO de " + dFinalStep;
                AtlManagerApp.showAlertDialog(Alert.AlertType.WARNING, "Opciones personalizadas", this.m_product.getDescription(), sCab);
            }

            option.setText(newValue.toString());
        });


        ////////////////////////////////////////////////////////////////////////


        ///Carga cualquier valor de opción previo:
        ProductOption oMainOption = this.m_product.getOptionById(option.getId());
        if((oMainOption != null) && (oMainOption.getText() != null) && (oMainOption.getText().isEmpty() == false)) {
            // A previously saved text must be a number, because Double.parseDouble throws on
            // anything else.
            double dDoubleVal = Double.parseDouble(oMainOption.getText());

            SpinnerValueFactory<Double> oValFact = optionValue.getValueFactory();
            oValFact.setValue(dDoubleVal);
        }


        ////////////////////////////////////////////////////////////////////////


        ///Comprueba si existe la opción en el panel:
        int iOptionIndex = getOptionIndex(option.getId());

        ///Si no existe, la agrega como nueva:
        if(iOptionIndex < 0) {
            ///Agrega título y selector al panel:
            int iRow = getOptionCount();
            this.m_optionsPane.add(titlePane, 0, iRow);
            this.m_optionsPane.add(optionValue, 1, iRow);

            ///Agrega separador:
            this.m_optionsPane.add(new Separator(), 0, iRow + 1, 1, 1);
        }

    }///addOptionSpin

    /**
     *
     * Añade una fila nueva con todos los componentes para poder teclear
     * un texto para la opción indicada.
     *
     * @param {ProductOption}    - Título de la nueva opción
     *
     */
    private void addOptionText(ProductOption option) {

        ///Crea etiqueta de título de la opción:
        Label optionTitle = new javafx.scene.control.Label(option.getDescription());
        optionTitle.setTooltip(new Tooltip(option.getDescription()));
        optionTitle.getStyleClass().add("title-label-nohover");

        ///Crea icono de flecha:
        ImageView iView = new ImageView(this.m_imageArrowG);
        iView.getStyleClass().add("title-option-arrow");


        ///Crea panel de título:
        HBox titlePane = new HBox();
        titlePane.getStyleClass().add("title-container");

        ///Crea separador entre título y selector:
        HBox topSeparator = new HBox();
        topSeparator.getStyleClass().add("arrow-container");
        topSeparator.getChildren().add(iView);

        ///Agrega título e icono:
        titlePane.getChildren().addAll(optionTitle, topSeparator);
        HBox.setHgrow(topSeparator, Priority.ALWAYS);


        ///////////////////////////////////////////////////////////////////////////

        ///Crear campo de texto para la opción:
        javafx.scene.control.TextField optionValue = new TextField();
        optionValue.getStyleClass().add("option-value-field");
        optionValue.setMaxWidth(Double.MAX_VALUE);
        optionValue.setUserData(option);
        if(option.getText() != null) optionValue.setText(option.getText());

        ///Recoge cuando el label es clicado para activarse el campo de texto:
        optionTitle.setOnMouseClicked(e -> {

            optionValue.requestFocus();
            optionValue.selectAll();
        });///optionTitle.setOnMouseClicked

        ///Al teclear en el campo se actualiza el valor de la opción interna:
        optionValue.setOnKeyTyped(e -> {

            if(option.getTextMinLength() > 0) {
                ///Comprueba que tenga la longitud mínima:
                String sText = optionValue.getText();
                // A key press pads the text with "_" up to the minimum length. For example, with
                // minimum 5, "AB" becomes "AB___". Text over the maximum is cut to it. In both
                // cases the event is consumed after the text has been set.
                while(sText.length() < option.getTextMinLength()) {
                    optionValue.setText(sText + "_");
                    optionValue.positionCaret(sText.length());
                    sText = optionValue.getText();
                }///if(min-lenth)

                e.consume();

            }///if - Min-Lenth

            if(option.getTextMaxLength() > 0) {
                ///Comprueba que tenga la longitud máxima:
                String sText = optionValue.getText();
                if(sText.length() > option.getTextMaxLength()) {
                    optionValue.setText(sText.substring(0, option.getTextMaxLength()));
                    optionValue.positionCaret(sText.length());
                }///if(max-lenth)

                e.consume();

            }///if - Max-Lenth

            ///Asigna el valor a la opción:
            option.setText(optionValue.getText());

        });//optionValue.setOnKeyTyped


        ///Comprueba si existe la opción en el panel:
        int iOptionIndex = getOptionIndex(option.getId());

        ///Si no existe, la agrega como nueva:
        if(iOptionIndex < 0) {
            ///Agrega título y selector al panel:
            int iRow = getOptionCount();
            this.m_optionsPane.add(titlePane, 0, iRow);
            this.m_optionsPane.add(optionValue, 1, iRow);

            ///Agrega separador:
            this.m_optionsPane.add(new Separator(), 0, iRow + 1, 1, 1);
        }

    }///addOptionText

    /**
     *
     * Añade una fila nueva con todos los componentes para poder seleccionar
     * la opción indicada.
     *
     * @param {ProductOption}    - Título de la nueva opción
     * @param {boolean}          - Indica si es o no necesaria la opción
     *
     */
    private void addOptionCombo(ProductOption option, boolean bVisible) {

        try {

            ///Comprueba si tiene o no valores disponibles la opción:
            if(option.getValidValuesCount() > 0) {

                ///Filtra los valores para ese producto en particular
                Map<String, String> mAdmittedValues = this.getAdmittedValues(option);

                ///Comprobar si hay opción con valor seleccionado previamente:
                ProductOptionValue oSelectedVal = this.getSelectedValue(option, mAdmittedValues);


                ///Crea opción con etiqueta de título y
                ///etiqueta de lista desplegable con valores:
                final Label label = new Label(option.getDescription());
                label.setTooltip(new Tooltip(option.getDescription()));

                // The selector starts on the value chosen by getSelectedValue, or empty when there
                // is none. The option is stored as user data so panel scans can find the row.
                final OptionValuesLabel example = new OptionValuesLabel((oSelectedVal != null) ? oSelectedVal.getId() : null, mAdmittedValues);
                example.setUserData(option);


                ///Crea icono de flecha:
                ImageView iView = new ImageView(this.m_imageArrowG);
                iView.getStyleClass().add("title-option-arrow");


                ///////////////////////////////////////////////////////////////////////////


                ///Inicializa estilo por defecto de las etiquetas de la opción:
                label.getStyleClass().add("title-label");


                ///Detecta cuando hay un cambio de selección sobre el título o el
                ///valor de la opción:
                label.hoverProperty().addListener((arg0, oldValue, newValue) -> {
                    updateTitleStyle(label, example, iView, this.m_imageArrowB, this.m_imageArrowG, this.m_imageArrowM);

                });


                ///////////////////////////////////////////////////////////////////////////


                ///Cuando se pulsa el título se activa la lista:
                label.setOnMouseClicked((MouseEvent event) -> {
                    example.showPopup();
                });


                ///Actualiza estilos del título cuando entra o sale del foco:
                example.hoverProperty().addListener((arg0, oldValue, newValue) -> {
                    updateTitleStyle(label, example, iView, this.m_imageArrowB, this.m_imageArrowG, this.m_imageArrowM);
                });

                example.setOnPopupVisible((value) -> {
                    updateTitleStyle(label, example, iView, this.m_imageArrowB, this.m_imageArrowG, this.m_imageArrowM);
                });

                ///Detecta selección de un nuevo valor de la opción:
                example.setOnValueSelected(sNewValue -> {
                    ProductOptionValue oNewValue = option.getValidValueById(example.getValueId());
                    if(oNewValue != null) {
                        updateDependentOptions(option, oNewValue);

                        updateTitleStyle(label, example, iView, this.m_imageArrowB, this.m_imageArrowG, this.m_imageArrowM);
                    }
                });


                ///////////////////////////////////////////////////////////////////////////

                ///Crea panel de título:
                HBox titlePane = new HBox();
                titlePane.getStyleClass().add("title-container");

                ///Crea separador entre título y selector:
                HBox topSeparator = new HBox();
                topSeparator.getStyleClass().add("arrow-container");
                topSeparator.getChildren().add(iView);

                ///Agrega título e icono:
                titlePane.getChildren().addAll(label, topSeparator);
                HBox.setHgrow(topSeparator, Priority.ALWAYS);


                ///////////////////////////////////////////////////////////////////////////


                ///Comprueba si existe la opción en el panel:
                int iOptionIndex = getOptionIndex(option.getId());

                ///Si no existe la agrega como nueva:
                if(iOptionIndex < 0) {

                    ///Agrega título y selector al panel:
                    int iRow = getOptionCount();
                    this.m_optionsPane.add(titlePane, 0, iRow);
                    this.m_optionsPane.add(example, 1, iRow);

                    ///Agrega separador:
                    this.m_optionsPane.add(new Separator(), 0, iRow + 1, 1, 1);

                }///Option not exists
                ///Si existe:
                else {
                    // The existing node found by getOptionIndex is the value node of a combo row,
                    // so it is cast and refreshed in place. The title and selector built above are
                    // then discarded.
                    OptionValuesLabel oPrevious = (OptionValuesLabel)this.m_optionsPane.getChildren().get(iOptionIndex);

                    oPrevious.setValues(mAdmittedValues);
                    oPrevious.setValueId((oSelectedVal != null) ? oSelectedVal.getId() : null);

                }///Option exists


                ///////////////////////////////////////////////////////////////////////////

                ///Si había ya un valor seleccionado, actualiza
                ///cualquier otra opción que éste tenga:
                if(oSelectedVal != null) {
                    // A preselected value immediately adds or refreshes its dependent options,
                    // which cascades defaults through the hierarchy.
                    updateDependentOptions(option, oSelectedVal);

                    updateTitleStyle(label, example, iView, this.m_imageArrowB, this.m_imageArrowG, this.m_imageArrowM);
                }///if
            }///if - Has Valid Values
            else System.err.println("Opción sin valores > " + option.toString());
        }
        catch(Exception e) { e.printStackTrace(); }

    }///addOptionCombo

    /**
     *
     * Obtiene los valores válidos de una opción filtrados según
     * las condiciones padre.
     *
     * @param {ProductOption} - Opción a filtrar
     *
     * @return {Map<String, String>} - Mapa identificador-descripción de valores filtrados
     *
     */
    private Map<String, String> getAdmittedValues(ProductOption option) {

        ///Obtiene el id del valor aceptado de opción heredado del producto de mayor rango:
        String sInheritedId = this.m_product.getInheritedOptionValue(option.getId());

        // LinkedHashMap keeps the admitted values in the option's own valid-value order, which is
        // the order the selector shows them.
        Map<String, String> mValues = new LinkedHashMap<String, String>();


        ///Obtiene la máscara de filtrado de valores disponibles
        ///frente a la existencia de otras opciones:
        Map<String, String> mFilters = getOptionValuesFilter(option.getId());

        // Masks are regular expressions applied with String.matches, so they must match the whole
        // id. For example, "A1" passes "A.*" but not "A". A null exclude mask means nothing is
        // excluded.
        final String sAccepted = mFilters.get("include");
        final String sDenied = mFilters.get("exclude");


        ///Recorre los valores disponibles filtrándolos y
        ///busca el valor heredado establecido por si existe:
        ProductOptionValue oInheritedVal = null;
        List<ProductOptionValue> oAdmittedVals = new ArrayList<ProductOptionValue>();
        for (ProductOptionValue oSubOption : option.getValidValues()) {

            ///Busca que sea el id heredado:
            if((sInheritedId != null) && oSubOption.getId().equals(sInheritedId))
                oInheritedVal = oSubOption;


            ///Comprueba si está en la máscara de valor incluidos,
            ///en ese caso lo añade:
            if(oSubOption.getId().matches(sAccepted)) {

                ///Comprueba si está en la máscara de no admisión:
                if(sDenied != null) {
                    if(oSubOption.getId().matches(sDenied)) continue;
                }

                oAdmittedVals.add(oSubOption);
            }
        }///for

        ///Si el valor heredado está entre los válidos,
        ///lo deja como único admitido:
        if((oAdmittedVals.contains(oInheritedVal)) && (oInheritedVal != null)) {
            mValues.put(oInheritedVal.getId(), oInheritedVal.getDescription());

            ///Devuelve el valor como solo válido:
            return mValues;
        }


        ///Si el valor heredado tiene tamaño de imagen, sólo admite
        ///los valores en los que cabe (en cualquier orientación):
        else if((oInheritedVal != null) && (oInheritedVal.getImageWidth() > 0.0) &&
                (oInheritedVal.getImageHeight() > 0.0)) {

            ///Elimina cualquier opción de valor de tamaño inferior al heredado:
            Iterator<ProductOptionValue> iterator = oAdmittedVals.iterator();
            // Removal goes through the iterator so the list can shrink while it is walked without
            // a ConcurrentModificationException.
            while(iterator.hasNext()) {
                ProductOptionValue oVal = iterator.next();

                ///Comprueba el tamaño de la imagen
                if(((oVal.getImageWidth() >= oInheritedVal.getImageWidth()) &&
                    (oVal.getImageHeight() >= oInheritedVal.getImageHeight())) ||
                    ((oVal.getImageWidth() >= oInheritedVal.getImageHeight() &&
                    (oVal.getImageHeight() >= oInheritedVal.getImageWidth()))))
                continue;

                iterator.remove();
            }///for


        }///if(oInheritedVal != null)


        ///Llena la lista de valores válidos:
        for(ProductOptionValue oValue : oAdmittedVals)
            mValues.put(oValue.getId(), oValue.getDescription());
        

        return mValues;

    }///getAdmittedValues

    /**
     *
     * Obtiene un objeto con la máscara de opciones que indica cuáles valores
     * se pueden admitir para una opción según los filtros definidos
     * en el fichero de configuración para esta opción.
     *
     * El objeto devuelto contiene como ['include'] la máscare admisión y
     * como ['exclude'] cualqueir máscara de no admisión si hubiera.
     *
     * @param {String} - Cadena con el identificador de la opción
     *
     * @return {Map<String, String>} - Máscaras de inclusión y exclusión si la hubiera
     *
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getOptionValuesFilter(String sOptionId) {

        Map<String, String> mFilters = new java.util.HashMap<String, String>();
        // Without any enabled filter every value passes: include ".*" matches any id, and the
        // exclude key stays absent, so get("exclude") returns null. The include entry is never
        // null, because it is only ever replaced by a non-null mask or ".*".
        mFilters.put("include", ".*");


        ///Obtiene la entrada de la opción en los opciones necesarias:
        NeededOption oNeeded = NeededOption.findRecursively(sOptionId, this.m_product.getNeededOptions());
        if(oNeeded == null) {
            System.err.println("[OptionsView.getOptionFilters] Opción '" + sOptionId + "' no encontrada.");
            return mFilters;
        }


        ///Recorre las máscaras de valores filtrados:
        List<OptionFilter> oFilters = oNeeded.getOptionFilters();
        for(OptionFilter oFilter : oFilters) {

            ///Obtiene datos de la máscara:
            String sAccept = oFilter.getInclude();
            String sDeny = oFilter.getExclude();

            ///Comprueba que tenga datos:
            if((sAccept == null) && (sDeny == null)) continue;

            ///Evalua la condición de la máscara
            boolean bEnabled = true;
            String sCondition = oFilter.getCondition();
            if(sCondition != null) {

                // A condition that throws counts as false, so its filter is ignored rather than
                // aborting the filter computation.
                try { bEnabled = Condition.evaluate(getOptionsMap(), sCondition); }
                catch(Exception oEx) {
                    System.err.println("[OptionsView.getOptionFilters] No se puede evaluar la condición: " + sCondition);

                    bEnabled = false;
                }
            }///if - Evaluar Filtro Condición
            ///Si la condición no es evaluable o es falsa, pasa a la siguiente máscara:
            if(bEnabled == false) continue;


            ///Agrega la parte de aceptados:
            if((mFilters.get("include") != null) && (mFilters.get("include").equals(".*") == false)) {

                ///Ya hay una máscara de incluidos concreta,
                ///sólo la sustituye si el filtro define otra.
                mFilters.put("include", ((sAccept == null) ? (mFilters.get("include")) : sAccept));
            }
            else {
                ///No se ha aplicado ninguna máscara concreta anterior,
                ///sobrescribe la lista de incluidos
                mFilters.put("include", ((sAccept == null) ? ".*" : sAccept));
            }



            ///Agrega la parte de rechazados:
            if(mFilters.get("exclude") == null) {
                ///Si no hay nada prefijado, pone la máscara de rechazados
                mFilters.put("exclude", sDeny);
            }
            else mFilters.put("exclude", ((sDeny == null) ? (mFilters.get("exclude")) : (mFilters.get("exclude") + "|" + sDeny)));


            ///Elimina la máscara de rechazados si la de incluidos es concreta.
            if(mFilters.get("include") != null) {

                ///Si la cadena de incluidos es .* deja los rechazados
                if(mFilters.get("include").equals(".*") == false) {

                    mFilters.put("exclude", null);
                }
            }


            ///Sale del bucle si es el último filtro:
            if(oFilter.isLast()) break;

        }///for - Filter List


        ///Devuelve las máscaras de inclusión/exclusión:
        return mFilters;

    }///getOptionValuesFilter

    /**
     *
     * Obtiene el valor seleccionado previamente en el diálogo de opciones
     * de ese producto que sea válido o el que se haya marcado
     * como por defecto.
     *
     * @param {ProductOption}         - Opción a evaluar
     * @param {Map<String, String>}   - Valores válidos a mostrar
     *
     * @return {ProductOptionValue} - Valore de opción seleccionada
     *
     */
    private ProductOptionValue getSelectedValue(ProductOption option,
            Map<String, String> mAdmittedValues) {


        ///Comprueba si tiene definido el valor local:
        ProductOptionValue oSelectedVal = null;
        // Priority is the option's own value if it is still admitted, then its preset value, then
        // the only admitted value. When none applies the result is null and the row starts empty.
        if((option.getValue() != null) && (mAdmittedValues.containsKey(option.getValue().getId()) == true)) {
            oSelectedVal = option.getValue();
        }

        ///Si no hay un valor oficial seleccionado, comprueba si hay
        ///alguno preseleccionado y asigna éste:
        else if(option.hasPresetValue()) {
            oSelectedVal = option.getValidValueById(option.getPresetValueId());
        }

        ///Si sólo hay un valor aceptado, lo asigna
        ///como valor seleccionado:
        else if(mAdmittedValues.size() == 1) {
            ///Usa como por defecto la primera opción válida
            oSelectedVal = option.getValidValueById((String)mAdmittedValues.keySet().iterator().next());
        }


        return oSelectedVal;

    }///getSelectedValue

    /**
     *
     * Cambia el valor aceptado de una opción de tipo combo en el panel.
     *
     * @param {ProductOption} - Opción de tipo combo a cambiar
     *
     */
    private void updateCombo(ProductOption option) {

        // Keeps the user's current choice while it is still admitted. Otherwise it auto-selects a
        // value when exactly one is admitted, or clears the selection. Dependents are refreshed
        // only when the id actually changes, or when a previous value is cleared. That limits the
        // mutual recursion with updateDependentOptions to real changes.
        try {

            ///Obtiene los valores aceptados:
            Map<String, String> mAdmittedValues = this.getAdmittedValues(option);


            ///Obtiene el valor seleccionado actualmente en el panel
            ///(hay que mantener el valor del usuario salvo
            ///que no sea válido desde aquí):
            ProductOptionValue oSelectedVal = getSelectedOptionValue(option.getId());

            ///Si hay un valor previamente seleccionado, comprueba que siga siendo válido:
            if((oSelectedVal != null) && (mAdmittedValues.keySet().contains(oSelectedVal.getId()) == false))
                oSelectedVal = null;


            ///Busca la opción y si existe, actualiza la lista de valores aceptados:
            for(Node oNode : this.m_optionsPane.getChildren()) {

                if((oNode instanceof OptionValuesLabel) == false) continue;

                if(oNode.getUserData() == option) {

                    OptionValuesLabel optionCombo = (OptionValuesLabel)oNode;

                    ///Guarda el valor preseleccionado anterior:
                    String sPreset = optionCombo.getValueId();

                    ///Actualiza la lista de valores aceptados:
                    optionCombo.setValues(mAdmittedValues);

                    ///Se establece el nuevo valor para la opción del usuario al recién seleccionado
                    ///para que lo muestre en la caja o si sólo hay 1:
                    if(oSelectedVal != null)
                        optionCombo.setValueId(oSelectedVal.getId());

                    else if(mAdmittedValues.values().size() == 1)
                        optionCombo.setValueId((String)mAdmittedValues.keySet().iterator().next());


                    ///Si el nuevo valor no es válido, se establece valor a nulo:
                    String sNewId = optionCombo.getValueId();
                    // A selected id outside the admitted values is cleared. Dependents are told
                    // the value is gone only if there was a value before.
                    if((sNewId != null) && (mAdmittedValues.keySet().contains(sNewId) == false)) {
                        optionCombo.setValueId(null);
                        if(sPreset != null)
                            updateDependentOptions(option, null);

                        ///No hay valor válido...
                        break;
                    }


                    ///Si el nuevo valor es distinto al anterior, actualiza las opciones:
                    if((sNewId != null) && (sNewId.equals(sPreset) == false))
                        updateDependentOptions(option, option.getValidValueById(sNewId));


                    ///Sale porque ha encontrado la opción:
                    break;
                }

            }///for - Opciones


        }///try
        catch(Exception e) { e.printStackTrace(); }


    }///updateCombo

    /**
     *
     * Obtiene el número de filas actualmente en el panel de opciones.
     *
     * @return {int} - Número de filas actuales
     *
     */
    private int getOptionCount() {

        // The row count is one past the highest row used by a managed child, and at least the
        // number of row constraints. Each option takes two rows: the value row and a separator
        // row. For example, with rows 0 to 3 occupied, the next option starts at row 4.
        int iCount = this.m_optionsPane.getRowConstraints().size();
        for (int i = 0; i < this.m_optionsPane.getChildren().size(); i++) {
            Node child = this.m_optionsPane.getChildren().get(i);
            if (child.isManaged()) {
                Integer rowIndex = GridPane.getRowIndex(child);
                if (rowIndex != null) { iCount = Math.max(iCount, rowIndex + 1); }
            }
        }///for

        return iCount;
    }

    /**
     *
     * Actualiza los estilos de opciones de la tabla de opciones.
     *
     * @param {Label}            - Etiqueta de título de la opción
     * @param {OptionValuesLabel} - Etiqueta de lista desplegable de opciones
     * @param {ImageView}        - Flecha indicando Valor de la opción
     * @param {Image}            - Imagen de flecha para over
     * @param {Image}            - Imagen de flecha para opciones sin valor
     * @param {Image}            - Imagen de flecha para opciones con valor
     *
     */
    private void updateTitleStyle(final javafx.scene.control.Label label, final OptionValuesLabel example,
            final ImageView iView, final Image iImageOP, final Image iImageNP, final Image iImageMP) {

        // Highlighted means hovering over the title or the selector, or the popup is open. In that
        // case the arrow is black and the active class is added. Otherwise the arrow is mint when
        // a value is chosen and grey when one is missing.
        boolean bHighlight = label.isHover() || example.isHover() || example.isPopupVisible();

        if(bHighlight == true) {

            ///Añade la clase CSS para la etiqueta de la opción cuando está activa:
            if(label.getStyleClass().contains("title-label-active") == false)
                label.getStyleClass().add("title-label-active");

            ///Cambia la imagen de la flecha a negra:
            iView.setImage(iImageOP);
        }
        else if(example.getValueId() != null) {

            ///Elimina la clase CSS para la etiqueta de la opción cuando está activa:
            label.getStyleClass().remove("title-label-active");

            ///Cambia la imagen por mint:
            iView.setImage(iImageMP);
        }
        else {

            ///Elimina la clase CSS para la etiqueta de la opción cuando está activa:
            label.getStyleClass().remove("title-label-active");

            ///Cambia la imagen por gris para indicar que hay faltan datos:
            iView.setImage(iImageNP);
        }


    }///updateTitleStyle


    ///////////////////////////////////////////////////////////////////////////
    //// ////////////////// OPCIONES DEPENDIENTES DE OPCIÓN ABIERTA ///////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     *
     * Actualiza las opciones que dependen del valor de una opción.
     *
     * @param {ProductOption}      - Opción que ha sido modificada.
     * @param {ProductOptionValue} - Valor de opción modificado.
     *
     */
    private void updateDependentOptions(ProductOption option, ProductOptionValue oValue) {

        ///Si el producto tiene opciones, quita del panel
        ///las opciones que ya no son necesarias:
        if(this.m_product.getOptions().size() > 0) removeNotNeededOptions(this.m_product.getNeededOptions());


        ///Recorre la tabla de opciones actualizando todos los
        ///valores de las opciones que son dependientes:
        if(oValue != null) {

            if(ATLmanager.DebugMode) System.out.println("Option Selected " + option.getDescription() + " (" + option.getId() + ") = " + oValue.getDescription() + " (" + oValue.getId() + ")");

            ///Recorre todas las opciones para cambiar las que están después de ésta:
            boolean enable = false;
            // Only combo rows that come after the changed option in child order are refreshed.
            // This relies on rows being appended in order, so options added later sit after the
            // ones they depend on.
            ObservableList<Node> options = m_optionsPane.getChildren();
            for(int iIndex = 0; iIndex< options.size(); iIndex++) {

                Node node = options.get(iIndex);

                if(node.getUserData() == null) continue;
                if((node.getUserData() instanceof ProductOption) == false) continue;

                try {
                    ///Obtiene la opción del valor:
                    ProductOption optionValue = (ProductOption)node.getUserData();

                    ///Comprueba el tipo de opción:
                    if(enable) {

                        if(optionValue.getType() == ProductOptionType.COMBO)
                            updateCombo(optionValue);
                    }
                    else enable = option.getId().equals(optionValue.getId());

                }
                catch(Exception e) { e.printStackTrace(); }
            }///for - Option Children


            ///Recorre las opciones necesarias para seleccionar los valores
            ///por defecto y añadir la opción correspondiente:
            NeededOption oNode = NeededOption.findRecursively(option.getId(), this.m_product.getNeededOptions());
            if(oNode == null) {
                System.err.println("[OptionsView.setOptionValue] Opción '" + option.getId() +
                                    "' no se encuentra entre las definidas para el producto.");
            }///if(oNode)
            else {

                ///Agrega todas las sub-opciones de la opción abierta con
                ///su valor por defecto:
                List<NeededOption> neededList = this.getCurrentNeededOptions(oNode.getNeededOptions());
                for(NeededOption subOption : neededList) {

                    ProductOption oSubOption = new ProductOption(subOption.getId());
                    if(oSubOption.load(this.m_xml) == false) {
                        System.err.println("[OptionsView.setOptionValue] No se puede crear la opción '" + subOption + "'.");
                        continue;
                    }

                    ///Comprueba si tiene valor por defecto para esa opción
                    ///concreta relacinado con las condiciones actuales:
                    String sDefaultOption = getCurrentDefaultValue(subOption);

                    ///Comprueba si se ha definido algún valor por defecto:
                    if(sDefaultOption != null) {

                        ///Recorre los valores disponibles para esa opción:
                        for(ProductOptionValue value : oSubOption.getValidValues()) {

                            // The default id must match a valid value id exactly, with case
                            // counted. If nothing matches, the new option is added without a
                            // value.
                            if(sDefaultOption.equals(value.getId())) {

                                ///Asigna el valor por defecto a esa opción:
                                oSubOption.setValue(value);
                                break;

                            }///if - Filter Lsit

                        }///for

                    }///if(Default Option Value)


                    ///Agrega la opción obligatoria correspondiente:
                    addOption(oSubOption, true);

                }///for(Next Needed Options)

            }///if(Already Has ProductOption)

        }///if(Change Value)


        // "SIGUIENTE" is enabled for a pack, or when every combo has a value. "ATRÁS" is shown
        // only when there is a view to return to.
        emitBottomBarUpdate(this.m_product.isPack() || areAllOptionsSelected(), "SIGUIENTE", (getReturnView() != null), "ATRÁS", false, null, false, null);

    }///updateDependentOptions

    /**
     *
     * Indica si todas las opciones del producto ya tiene valor correcto.
     *
     * @return {boolean} - Indica si todo está correcto
     *
     */
    private boolean areAllOptionsSelected() {

        // Only combo rows are checked, so text and spinner options never block "SIGUIENTE". An
        // empty panel counts as complete.
        boolean bOK = true;

        ///Recorre todos los comboBoxes para habilitar o no el botón de grabación:
        ObservableList<Node> options = m_optionsPane.getChildren();
        for(int iIndex = 0; iIndex< options.size(); iIndex++) {

            Node node = options.get(iIndex);
            if((node instanceof OptionValuesLabel) == false) continue;

            try {
                ///Comprueba si hay seleccionado valor:
                OptionValuesLabel optionCombo = (OptionValuesLabel)node;
                if(optionCombo.getValueId() == null) {
                    bOK = false;
                    break;
                }

            }
            catch(Exception e) { e.printStackTrace(); }
        }///for(opciones)


        ///Devuelve el estado OK
        return bOK;

    }///areAllOptionsSelected

    /**
     *
     * Busca y elimina del panel todas las opciones que ya no son
     * necesarias en función del listado de opciones correspondientes al product.
     *
     * @param {List<NeededOption>} - Listado de opciones necesarias
     *
     */
    private void removeNotNeededOptions(List<NeededOption> neededList) {

        ///Lista de opcioens inservibles:
        List<Node> removeList = new ArrayList<Node>();

        ///Obtiene todas las necesarias actualmente:
        List<NeededOption> existingList = getCurrentNeededOptions(neededList);

        ///Nodos de las opciones que deberían estar en el panel:
        List<Node> neededOptions = getNeededOptionsNodes(existingList);

        ///Recorre todas las opciones actuales y las marca las que no necesita:
        ObservableList<Node> options = m_optionsPane.getChildren();
        // Nodes are only collected here and removed after the loop, because removing from the
        // children list while indexing it would skip nodes. Title panes and separators of unneeded
        // rows are not in neededOptions, so they are collected too.
        for(int iIndex = 0; iIndex < options.size(); iIndex++) {

            Node node = options.get(iIndex);

            ///Comprueba si debería o no estar:
            if(neededOptions.contains(node) == false) {

                ///Agrega a lista de eliminar:
                removeList.add(node);

                if(node.getUserData() == null) continue;
                if((node.getUserData() instanceof ProductOption) == false) continue;

                ProductOption option = (ProductOption)node.getUserData();

                ///Busca cuáles son las opciones que les siguen:
                NeededOption oNeeded = NeededOption.findRecursively(option.getId(), existingList);
                if(oNeeded != null) {
                    ///Agrega la jerarquía de subopciones necesarias parq eliminar:
                    removeList.addAll(getNeededOptionsNodes(getCurrentNeededOptions(oNeeded.getNeededOptions())));
                }

                if(ATLmanager.DebugMode) System.out.println("Eliminada opción no necesaria: " + option.getDescription() + " (" + option.getId() + ")");

            }///if - Not Needed

        }///for - Options

        ///Elimina de la tabla todas las opciones que no se necesitan y
        ///que son descendientes en la jerarqía:
        options.removeAll(removeList);

    }///removeNotNeededOptions

    /**
     *
     * Obtiene todas las etiquetas que corresponden a las opcioens
     * necesarias actualmente.
     *
     * @param {List<NeededOption>} - Listado de opciones nevesarias
     *
     * @return {List<Node>} - Listado de opcioens usuario necesarias
     *
     */
    private List<Node> getNeededOptionsNodes(List<NeededOption> neededList) {

        List<Node> neededOptions = new ArrayList<Node>();

        ///Para cada opción necesaria agrega su nodo, el título anterior
        ///y el separador siguiente:
        for(NeededOption needed : neededList) {

            ObservableList<Node> options = m_optionsPane.getChildren();
            for(int i = 0; i < options.size(); i++) {

                Node node = options.get(i);

                if(node.getUserData() == null) continue;
                if((node.getUserData() instanceof ProductOption) == false) continue;

                // Each option row is added as title pane, value node, separator, in that order,
                // and only the value node carries the ProductOption as user data. So the title is
                // always at i - 1 and the separator at i + 1, and a matching value node is never
                // the first or last child. Adding rows in another order would make these offsets
                // pick the wrong nodes.
                if(((ProductOption)node.getUserData()).getId().equals(needed.getId())) {
                    neededOptions.add(node);
                    neededOptions.add(options.get(i - 1));
                    neededOptions.add(options.get(i + 1));
                }
            }///for - Current Options

        }///for - Needed Options

        return neededOptions;

    }///function(getNeededOptionsNodes)

    /**
     *
     * Obtiene todas las opciones necesarias (y sus sub-opciones)
     * cuya condición se cumple con los valores actuales.
     *
     * @param {List<NeededOption>} - Listado de opcioens necesarias
     *
     * @return {List<NeededOption>} - Listado plano de opciones necesarias actualmente
     *
     */
    private List<NeededOption> getCurrentNeededOptions(List<NeededOption> oNeededVals) {

        // Produces a flat, depth-first list with each parent before its sub-options. Sub-options
        // are visited only when their parent's condition holds. A condition that fails to evaluate
        // drops that option together with its whole subtree.
        List<NeededOption> neededList = new ArrayList<NeededOption>();

        for (NeededOption oNeeded : oNeededVals) {

            ///Comprueba la condición de la posible opción necesaria:
            String sCondition = oNeeded.getCondition();
            boolean bEnabled = true;
            if(sCondition != null) {
                try { bEnabled = Condition.evaluate(getOptionsMap(), sCondition); }
                catch(Exception oEx) {
                    System.err.println("[OptionsView.getCurrentNeededOptionIds] No se puede evaluar la condition: " + sCondition + "\n" + oEx);
                    continue;
                }
            }///if(Condition)


            ///Agrega a la lista si es necesario:
            if(bEnabled) {
                neededList.add(oNeeded);
                neededList.addAll(getCurrentNeededOptions(oNeeded.getNeededOptions()));
            }

        }///for(Needed Lit)

        return neededList;

    }///getCurrentNeededOptions

    /**
     *
     * Obtiene el valor por defecto que debe tener la opción
     * en función del valor de las condiciones actuales del sistema.
     *
     * @param {NeededOption} - Opción necesaria actualmente
     *
     * @return {String} - Identificador de opción válida o null
     *
     */
    private String getCurrentDefaultValue(NeededOption oNeeded) {

        // The last enabled filter that has a default wins, unless a filter marked last stops the
        // walk earlier. Filters without a default, or whose condition is false or cannot be
        // evaluated, are skipped before the isLast check. So they never stop the walk.
        String sOptionId = null;    ///Identificador de opción por defecto.

        ///Recorre las máscaras de prioridad de valores
        ///por defecto y obtiene la última válida según las condiciones:

        List<OptionFilter> oFilters = oNeeded.getOptionFilters();
        for(OptionFilter oFilter : oFilters) {

            ///Obtiene valor por defecto definido en el filtro:
            String sDefaultOption = oFilter.getDefaultValue();
            if(sDefaultOption == null) continue;

            ///Evalua la condición de la máscara
            boolean bEnabled = true;
            String sCondition = oFilter.getCondition();
            if(sCondition != null) {

                try { bEnabled = Condition.evaluate(getOptionsMap(), sCondition); }
                catch(Exception oEx) {
                    System.err.println("[OptionsView.getCurrentDefaultValue] No se puede evaluar la condition: " + sCondition);

                    bEnabled = false;
                }
            }///if - Evaluar Filtro Condición
            ///Si la condición no es evaluable o es falsa, pasa a la siguiente máscara:
            if(bEnabled == false) continue;


            ///Asigna el valor por defecto que se va a recomendar:
            sOptionId = sDefaultOption;


            ///Sale del bucle si es el último filtro:
            if(oFilter.isLast()) break;

        }///for - Filter List

        ///Devuelve la opción:
        return sOptionId;

    }///getCurrentDefaultValue


    ///////////////////////////////////////////////////////////////////////////
    //// /////////////////// FUNCIONES DE OBTENER DATOS DE OPCIONES ///////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     *
     * Obtiene el mapa con los datos del producto y los valores
     * seleccionados de las opciones combo, para evaluar las condiciones.
     *
     * @return {Map<String, String>} - Mapa opciones identificador-valor de opcioens
     *
     */
    private Map<String, String> getOptionsMap() {

        // Conditions see the product ID, TYPE and, when set, PRODUCT_CLASS. They also see the
        // selected value id of each combo row. Text and spinner options, and combos with no valid
        // selection, are not in the map.
        Map<String, String> mMap = new HashMap<String, String>();


        ///Agrega la información genérica no controlada por usuario:
        mMap.put("ID", this.m_product.getId());
        mMap.put("TYPE", this.m_product.getType());
        if(this.m_product.getProductClass() != null) mMap.put("PRODUCT_CLASS", this.m_product.getProductClass().getId());


        ///Recorre toda la lista de opciones del panel:
        ObservableList<Node> options = m_optionsPane.getChildren();
        for (int iIndex = 0; iIndex< options.size(); iIndex++) {

            Node node = options.get(iIndex);

            if(node.getUserData() == null) continue;
            if((node.getUserData() instanceof ProductOption) == false) continue;

            try {

                ///Obtiene la opción del valor:
                ProductOption option = (ProductOption)node.getUserData();

                ///Obtiene el valor seleccionado de las opciones combo:
                if(option.getType() == ProductOptionType.COMBO) {
                    OptionValuesLabel optionCombo = (OptionValuesLabel)node;
                    ProductOptionValue value = option.getValidValueById(optionCombo.getValueId());
                    if(value != null) mMap.put(option.getId(), value.getId());
                }

            }
            catch(Exception e) { e.printStackTrace(); }
        }///for - Option Children


        return mMap;

    }///getOptionsMap

    /**
     *
     * Obtiene el valor seleccionado para la opción indicada
     *
     * @param {String}            - Cadena con el id de la opción
     *
     * @return {ProductOptionValue} - Valor obtenido
     *
     */
    private ProductOptionValue getSelectedOptionValue(String sId) {

        ///Obtiene la posición del nodo a buscar si existe:
        int iIndex = getOptionIndex(sId);
        if(iIndex < 0) return null;

        ///Obtiene el nodo al que hay que buscar el valor:
        Node node = this.m_optionsPane.getChildren().get(iIndex);

        ///Obtiene la opción del valor:
        if(node.getUserData() == null) return null;
        if((node.getUserData() instanceof ProductOption) == false) return null;

        ProductOption option = (ProductOption)node.getUserData();


        ///Obtiene el valor seleccionado de la opción combo:
        if(option.getType() == ProductOptionType.COMBO) {
            OptionValuesLabel oCombo = (OptionValuesLabel)node;
            return option.getValidValueById(oCombo.getValueId());
        }

        return null;

    }///getSelectedOptionValue

    /**
     *
     * Obtiene la posición de un opción definida como sub-nodo
     * dentro del panel de opiones GridPane.
     *
     * @param {String} - Identificador de la ProductOption buscada
     *
     * @return {int} - Posición del nodo Hijo dentro del GridPane
     *
     */
    private int getOptionIndex(String sId) {

        ObservableList<Node> options = this.m_optionsPane.getChildren();
        for (int iIndex = 0; iIndex < options.size(); iIndex++) {

            Node node = options.get(iIndex);

            if(node.getUserData() == null) continue;
            if((node.getUserData() instanceof ProductOption) == false) continue;

            try {

                ///Compara el identificador de la opción con el buscado:
                if(((ProductOption)node.getUserData()).getId().equalsIgnoreCase(sId) == false)
                    continue;


                // Returns the index in the children list, not the grid row. The node at this index
                // is the value node, because title panes and separators carry no user data.
                return iIndex;

            }
            catch(Exception e) { e.printStackTrace(); }
        }///for

        return -1;

    }///getOptionIndex


    ///////////////////////////////////////////////////////////////////////////
    //// /////////////////// GRABACIÓN OPCIONES EN EL PRODUCTO  ////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     *
     * Guarda todos los valores de las opciones en el producto.
     *
     * @return {boolean} - Indica si la opción ha finalizado correctamente
     *
     */
    private boolean saveOptions() {

        boolean bSuccess = true;

        // A pack has no options pane, so there is nothing to save and closing is allowed.
        if(this.m_optionsPane == null) return true;

        changeCursor(javafx.scene.Cursor.WAIT);

        // Saving runs in two passes. The first only validates and collects values, and any missing
        // combo value, invalid value, empty text or cancelled confirmation returns false. Only
        // after the first pass are values written to the product. The finally block restores the
        // cursor on every exit, including the early returns.
        try {

            ///Obtiene la opción de referencia:
            ProductOption oReference = this.m_product.getOptionById("REFERENCE");


            ///Obtiene la lista de opciones que tiene elementos de editor dependientes:
            List<String> editorOptions = this.m_product.getEditorsDependentOptions();

            ///Obtiene las opciones que tienen arrastrados valors a los elementos del pack:
            List<ProductClassReference> oRefOptions = this.m_product.getReferencedOptions();


            ///Valores seleccionados de las opciones combo:
            Map<ProductOption, ProductOptionValue> valueMap = new HashMap<ProductOption, ProductOptionValue>();

            ///Lista de cambios de valor a opcioens texto o numéricas:
            Map<ProductOption, String> textMap = new HashMap<ProductOption, String>();

            ///Lista de mensajes de advertencia diferentes:
            List<String> messagesList = new ArrayList<String>();

            ///Lista de opciones dependentes a borrar documentos:
            List<ProductOption> documentsOptions = new ArrayList<ProductOption>();

            ///Lista de productos del pack a borrar documentos:
            List<Product> documentsProducts = new ArrayList<Product>();


            ///Recorre todas las opciones para salvar las que han cambiado:
            for (Node oNode : this.m_optionsPane.getChildren()) {

                if((oNode.getUserData() instanceof ProductOption) == false) continue;

                ///Obtiene la opción a guardar cada vez:
                ProductOption oOption = (ProductOption)oNode.getUserData();


                if(oOption.getType() == ProductOptionType.COMBO) {

                    ///Comprueba que sea una opción la fuente:
                    OptionValuesLabel oOptionCombo = null;
                    if(oNode instanceof OptionValuesLabel) oOptionCombo = (OptionValuesLabel)oNode;
                    else {
                        System.err.println("[OptionsView.saveOptions] Opción de tipo no válido (COMBO)");
                        continue;
                    }


                    ///Comprueba que se haya seleccionado un valor de opción:
                    if(oOptionCombo.getValueId() == null) {
                        String sMessage = "Falta por seleccionar la opción '" + oOption.getDescription() + "'";
                        AtlManagerApp.showAlertDialog(Alert.AlertType.WARNING, "Opciones de producto", this.m_product.getDescription(), sMessage);

                        return false;
                    }


                    ///Se carga el elemento seleccionado:
                    ProductOptionValue oValue = oOption.getValidValueById(oOptionCombo.getValueId());
                    if(oValue == null) {
                        String message = "El valor seleccionado para '" + oOption.getDescription() + "' no es válido.";
                        AtlManagerApp.showAlertDialog(Alert.AlertType.WARNING, "Opciones de producto", this.m_product.getDescription(), message);

                        return false;
                    }///if(oValue)

                    valueMap.put(oOption, oValue);


                    ///Busca la opción con el valor anterior a modificar:
                    boolean changed = false;
                    ProductOption mainOption = this.m_product.getOptionById(oOption.getId());

                    ///Si el nuevo es diferente al original, algo a cambiado:
                    if((mainOption != null) && (mainOption.getValue() != null) && (mainOption.getValue().equals(oValue) == false))
                        changed = true;

                    if(changed) {

                        ///Comprueba si la opción se utiliza para obtener elementos
                        ///multimedia de dibujo:
                        if(editorOptions.contains(oOption.getId())) {
                            messagesList.add("Si cambias la opción '" + oOption.getDescription() + "' se eliminarán las imágenes y/o plantillas actuales del producto.");

                            documentsOptions.add(oOption);
                        }


                        ///Comprueba si la opción hace referencia a un elemento del pack:
                        for(ProductClassReference oRefOption : oRefOptions) {
                            if(oRefOption.includes(oOption.getId())) {

                                ProductClass oTmpProdClass = oRefOption.getProductClass();
                                Product oContent = this.m_product.getParent().getContentProduct(oTmpProdClass);
                                if(oContent != null) {
                                    messagesList.add("Si cambias la opción '" + oOption.getDescription() + "' tendrás que volver a configurar el elemento del pack '" + oTmpProdClass.getDescription() + "'.");

                                    documentsProducts.add(oContent);
                                }
                            }///if(OptionReference)
                        }///for(Reference Option Products)
                    }///if(Option Changed)

                }///ProductOptionType.COMBO
                else if(oOption.getType() == ProductOptionType.TEXT) {

                    ///Comprueba que sea una opción la fuente:
                    TextField oOptionText = null;
                    if(oNode instanceof TextField) oOptionText = (TextField)oNode;
                    else {
                        System.err.println("Opción de tipo no válido (TEXTO)");
                        continue;
                    }


                    ///Comprueba que se haya rellenado algún valore de texto en la opción
                    ///(los textos de 1 a 4 caracteres se completan con espacios hasta 5):
                    String text = "";
                    // Texts of 1 to 4 characters are padded with spaces to 5. For example, "AB"
                    // becomes "AB   ". Longer texts are kept as typed. An empty text stays empty
                    // and triggers the warning below.
                    int iLength = oOptionText.getText().length();
                    if(iLength == 4) text = oOptionText.getText() + " ";
                    else if(iLength == 3) text = oOptionText.getText() + "  ";
                    else if(iLength == 2) text = oOptionText.getText() + "   ";
                    else if(iLength == 1) text = oOptionText.getText() + "    ";
                    else text = oOptionText.getText();

                    if(text.isEmpty()) {
                        String sMessage = "Falta completar el texto de la opción '" + oOption.getDescription() + "'.";
                        AtlManagerApp.showAlertDialog(Alert.AlertType.WARNING, "Opciones de producto", this.m_product.getDescription(), sMessage);

                        return false;
                    }///if(!empty)

                    textMap.put(oOption, text);

                }///ProductOptionType.TEXT
                else if(oOption.getType() == ProductOptionType.SPINNER) {

                    ///Comprueba que sea una opción la fuente:
                    Spinner oSpiner = null;
                    if(oNode instanceof Spinner) oSpiner = (Spinner)oNode;
                    else {
                        System.err.println("Opción de tipo no válido (NÚMERO)");
                        continue;
                    }

                    // The spinner's current value is saved as its Double string, for example
                    // "12.5".
                    textMap.put(oOption, ((Double)(oSpiner.getValueFactory().getValue())).toString());
                }///ProductOptionType.SPINNER

            }///for(saltar sobre las opciones en la tabla para grabarlas)


            ///Si hay mensajes de advertencia, alerta al usuario:
            if(messagesList.size() > 0) {

                String sMessage = "";

                Iterator<String> iterator = messagesList.iterator();
                while(iterator.hasNext()) sMessage += iterator.next() + "\n";
                sMessage += "¿Deseas continuar?";


                Optional<ButtonType> result = AtlManagerApp.showAlertDialog(Alert.AlertType.CONFIRMATION, "Opciones de producto", this.m_product.getDescription(), sMessage);
                // Closing the dialog without a button, or choosing a NO button, aborts the save.
                // By this point no option has been written yet.
                if((result.isPresent() == false) || (result.get().getButtonData().equals(ButtonBar.ButtonData.NO)))
                    return false;


                ///Recorre todas las opciones que se han modificado y afectan a los documentos:
                if(documentsOptions.isEmpty() == false) {
                    for(ProductOption option : documentsOptions) {

                        ///Obtiene los editores que dependen de la opción:
                        for (String sEditorId : this.m_product.getDependentEditors(option.getId())) {

                            ///Obtiene el valor para borrar el directorio de documentos:
                            ProductOption oEditorOption = this.m_product.getOptionById(sEditorId);
                            // Editor files are cleared only when the editor option's value id
                            // starts with the product's LacPrefix.
                            if((oEditorOption != null) && (oEditorOption.getValueId() != null) &&
                                    oEditorOption.getValueId().startsWith(this.m_product.getLacPrefix()))
                                ///Elimina el valor
                                oEditorOption.clearFiles();

                            ///Si encuentra un editor de tipo modelos 3d en la lista, resetea el documento 3d
                            ProductEditor oTmpEditor = this.m_product.getEditorById(sEditorId);
                            if ((oTmpEditor != null) && (oTmpEditor.getType() == ProductEditorType.MODEL3D))
                                this.m_product.clearModelFiles();

                        }///for(Product Editors)

                    }///for(Depending Option)
                }///if(Product Documetn dependent on Option)


                ///Recorre todos los elementos del pack a eliminar por cambio de opción
                for(Product oContent : documentsProducts) {

                    ///Elimina los ficheros del documento:
                    oContent.clearFiles();

                    ///Elimina el producto content a que hace referencia:
                    oContent.getParent().removeProductContent(oContent.getProductClass());

                }///for(Content Products)

            }///if(Messages)


            ///Recorre todas las opciones recopiladas para actualizar su valor:
            for(ProductOption option : valueMap.keySet()) {
                option.setValue(valueMap.get(option));
                this.m_product.addOption(option);
            }


            ///Recorre todas las opciones recopiladas de texto o numéricos para actualizar su valor:
            for(ProductOption option : textMap.keySet()) {
                option.setText(textMap.get(option));
                this.m_product.addOption(option);
            }


            ///////////////////////////////////////////////////////////////////////
            ///Elimina todas las opciones que ya no son necesarias:

            ///Obtiene la lista necesarios actualmente:
            List<NeededOption> oCurrentNeeded = this.getCurrentNeededOptions(this.m_product.getNeededOptions());


            ///Recorre todas las opcioens del producto para eliminar las que
            ///ya no sean necesarias:
            for (Iterator<ProductOption> iterator = this.m_product.getOptions().iterator(); iterator.hasNext();) {
                ProductOption option = iterator.next();

                ///Obtiene el identificador de la opción:
                String sOptionId = option.getId();


                ///Busca la opción necesaria (si existe).
                NeededOption oNeeded = NeededOption.find(sOptionId, oCurrentNeeded);


                ///Busca un editor habilitado con el mismo identificador:
                ProductEditor oEditor = this.m_product.getEditorById(sOptionId);

                if (oEditor != null) {

                    if(this.m_product.isEditorEnabled(oEditor) == false)
                        oEditor = null;

                }


                ///Si no hay referencia a un editor correcto y no existe en el listado
                ///Necesarios actual, debe eliminar esta opción.
                if ((oEditor == null) && (oNeeded == null))
                    iterator.remove();

            }///for(Matriz de opciones disponibles).


            ///Agrega de nuevo la opción de referencia si es que se encuentra entre las actuales:
            if(oReference != null) this.m_product.addOption(oReference, 0);

        }
        finally { changeCursor(null); }



        ///Recorre todos los atributos para restaurar sus valores originales
        ///y recargar sus texturas:

        List<ProductAttribute> lista = this.m_product.getAttributes();
        if (lista!= null){

            for(ProductAttribute oAttribute : lista){
                //guardar los originales con su id y campo
                String sValue = oAttribute.getValue();

                // Attribute values beginning with "%" are recorded by product and id in the static
                // originales map, which is shared by every OptionsView. Every attribute whose product
                // and id are in the map is then reset to the recorded value before its textures are
                // reloaded. This block runs only when the try block finished without an early return.
                if(sValue.matches("%.*")){
                    ProductAttribute original = new ProductAttribute(oAttribute.getId(), oAttribute.getValue());
                    original.setValueDescription(oAttribute.getValueDescription());
                    originales.put(originalKey(oAttribute.getId()), original);
                }

                for (Map.Entry<String, ProductAttribute> entry: originales.entrySet()) {
                    String id= entry.getKey();
                    ProductAttribute originalAttr = entry.getValue();

                    //recuperar los atributos originales y copiarlos en el modelo
                    if (originalKey(oAttribute.getId()).equals(id)){

                        this.m_product.setAttributeById(originalAttr.getId(), originalAttr.getValue(), originalAttr.getValueDescription());
                    }
                }

                //recargar las texturas disponibles del atributo
                oAttribute.initializeAvailableTextures(this.m_xml, this.m_product);

            }
        }


        //Ajusta las unidades del producto a los límites mínimo y máximo
        if (this.m_product.getUnits() < this.m_product.getMinUnits())
            this.m_product.setUnits(this.m_product.getMinUnits());
        if (this.m_product.getMaxUnits() > 0 &&
                this.m_product.getUnits() > this.m_product.getMaxUnits() )
            this.m_product.setUnits(this.m_product.getMaxUnits());


        ///Devuelve el estado final:
        return bSuccess;

    }///saveOptions

    /**
     * Obtiene la clave de un atributo del producto actual en el mapa de originales.
     */
    private String originalKey(String sAttributeId) {
        return this.m_product.getId() + "|" + sAttributeId;
    }


    ///////////////////////////////////////////////////////////////////////////
    //// /////////////////// Finalize Function ///////////////////////////////
    ///////////////////////////////////////////////////////////////////////////



    ///Indica por consola que la vista ya no tiene referencias
    @Override
    protected void finalize() throws Throwable {
        System.out.println("Vista 'OptionsView' con ID " + this.getViewUID() + " sin referencias");
        super.finalize();

    }///finalize

}///public class OptionsView
