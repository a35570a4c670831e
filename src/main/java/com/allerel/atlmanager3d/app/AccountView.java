package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlmanager3d.manager.Config;
import com.allerel.utils.jfx.BrowserLauncher;
import com.allerel.utils.jfx.FXUtils;
import com.allerel.utils.utils.StringUtils;
import com.allerel.utils.utils.XMLDocument;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.css.PseudoClass;
import javafx.geometry.Orientation;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

/**
 * Vista con los datos de la cuenta del usuario, incluídos:
 * <ul>
 * <li>Datos de cliente</li>
 * <li>Preferencias en los pedidos</li>
 * </ul>
 * 
 */
public class AccountView extends View {

	//Constantes
	private static final PseudoClass ERROR_PSEUDO_CLASS = PseudoClass.getPseudoClass("error");

	//Campos de texto y áreas
	private TextField m_txtCode = null;
	private TextField m_txtPass = null;
	private TextField m_txtName = null;
	private Label m_lblValidate = null;
	private ImageView m_ivValidate = null;
	private ProgressIndicator m_progressIndicator = null;
	private TextField m_txtOrdersFolder = null;
	private Button m_btnOrdersFolder = null;
	private Spinner<Integer> m_spinMaintenance = null;
	private CheckBox m_checkSortingMessages = null;
	private CheckBox m_checkDeletingMessages = null;
	private CheckBox m_checkTintedMessages = null;
	private CheckBox m_checkFirstOrderMessages = null;
	private CheckBox m_checkFtpSecure;

	//Estados de vista
	private boolean m_authMode = false;
	private boolean m_isValidId = false;
	private boolean m_idChanged = false;
	private String m_saveError = null;

	/**
	 * Constructor
	 * @param document XMLDocument que contiene los datos principales de la vista
	 */
	public AccountView(XMLDocument document) {
		super(document);

		//Mostrar mensaje
		if (ATLmanager.DebugMode) System.out.println(">>Generada Vista AccountView con ID " + getViewUID());

		//Cargar imágenes
		addImageData("CHECK_MINT_S", "/images/Check-Mint-S.png");
		// Image ids registered here are the ones clickValidate and checkAuth swap between with
		// getImageById.
		addImageData("WARNING_S", "/images/Warning-M.png");
	}

	/* (non-Javadoc)
	 * @see com.allerel.atlmanager3d.app.View#getCssName()
	 */
	@Override
	public String getCssName() {
		return "AccountView";
	}

	/* (non-Javadoc)
	 * @see com.allerel.atlmanager3d.app.View#onLoad()
	 */
	@Override
	public void onLoad() {
		// loadConfig reads the fields that createPane builds. If they are still null, the
		// exception is caught in loadConfig and reported as a configuration load error.
		emitTopBarUpdate(false, true, true, true, true, false);
		emitBottomBarUpdate(
			true, " GUARDAR ",
			true, " CANCELAR ",
			false, null, false, null);

		//Cargar configuración
		loadConfig();
	}

	/* (non-Javadoc)
	 * @see com.allerel.atlmanager3d.app.View#onViewFinished(boolean)
	 */
	@Override
	public boolean onViewFinished(boolean closing) {

		//Detener los threads de ejecución
		stopThreadExecutor(true);

		//Comprobar si está cerrando la vista
		if (closing) {
			// An error of an earlier attempt (e.g. a folder since corrected) is not this one's.
			m_saveError = null;

			//Crear diálogo
			final Stage waitDialog = AtlManagerApp.createWaitDialog("Comprobando datos de usuario...");

			//Crear thread de realización de comprobación en segundo plano
			final Thread validateThread = new Thread(() -> {

				//Comprobar usuario
				checkAuth(checkAccountChanged());

				//Cerrar diálogo
				FXUtils.runAndWait(() -> waitDialog.close());
			});

			//Lanzar thread de comprobación al mostrar el diálogo
			waitDialog.setOnShown((t) -> {
				// Started only once the dialog is showing, so the close queued by runAndWait
				// cannot happen before showAndWait begins waiting.
				validateThread.start();
			});

			//Parar thread al cerrar diálogo
			waitDialog.setOnCloseRequest((e) -> {
				// If the user closes the wait dialog, showAndWait returns at once. The checks
				// below then see whatever state checkAuth had reached.
				validateThread.interrupt();
			});

			//Mostrar diálogo al usuario y esperar a que termine
			waitDialog.showAndWait();

			//Si ha habido un error al guardar los cambios en la configuración de la cuenta
			if (m_saveError != null) {

				//Mostrar mensaje al usuario y salir
				AtlManagerApp.showAlertDialog(
					AlertType.WARNING, "ERROR",
					"Error de configuración",
					m_saveError);
				// Returning false keeps the view open so the user can correct the account data.
				return false;
			}

			//Si el usuario y/o contraseña no se han podido identificar
			else if (!isValidId()) {

				//Avisar al usuario y salir
				Optional<ButtonType> opRet = AtlManagerApp.showAlertDialog(
					AlertType.CONFIRMATION,
					"Error de identificación",
					"¿Quieres trabajar sin identificarte?",
					"Recuerda que no podrás enviar los pedidos al laboratorio ni ver el precio de los productos.");
				// Only a button whose data is YES continues. Closing the dialog or choosing any
				// other button keeps the view open. In this branch saveConfig is never called, so
				// edited preferences are not written.
				if (opRet.isPresent() && opRet.get().getButtonData() == ButtonData.YES) {

					//Cargar la conf en memoria como desidentificada
					Config config = ATLmanager.getConfig();
					// Credentials are cleared only in the in-memory configuration through
					// setConfig. Nothing is saved to the configuration file here.
					config.setUserCode("");
					config.setUserPass("");
					config.setUserName("Ninguno");
					config.setUserRoute("012");
					config.setUserPartner(false);
					config.setUserGip(false);
					ATLmanager.setConfig(config);
				}

				//Indicar al usuario si quiere seguir o salir
				else return false;
			}

			//Si no se ha podido validar la carpeta de pedidos o guardar la configuración del usuario
			else if (!saveConfig()) {
				// Reached when validation passed but the folder check or the file write failed.
				// saveConfig has already set the message.
				if (m_saveError != null)
					AtlManagerApp.showAlertDialog(
						AlertType.ERROR, "ERROR",
						"Error de configuración",
						m_saveError);
				return false;
			}
		}
		// Also returned when the view is not closing, with no validation or saving done.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.allerel.atlmanager3d.app.View#createPane()
	 */
	@Override
	public Pane createPane() {

		//Crear etiqueta
		Label lblName = new Label(getName());
		lblName.setId("account-title-label");

		//Crear caja
		VBox titleBox = new VBox();
		titleBox.setId("account-title-box");
		titleBox.getChildren().addAll(lblName);

		//Crear cajas de contenido
		VBox clientBox = new VBox();
		clientBox.setId("left-box");
		clientBox.getStyleClass().add("account-content-box");
		createClientDataContent(clientBox);
		VBox prefsBox = new VBox();
		prefsBox.setId("right-box");
		prefsBox.getStyleClass().add("account-content-box");
		// The preferences box is still built in auth mode so its fields exist for loadConfig and
		// saveConfig. setAuthMode must therefore be called before createPane for the hiding to
		// apply.
		prefsBox.setVisible(!isAuthMode());
		createOrderPreferencesContent(prefsBox);

		//Crear scroll de contenido
		ScrollPane scroll = new ScrollPane();
		scroll.setId("account-main-scroll-pane");
		scroll.setFitToWidth(true);

		//Crear contenedor de ventana principal
		TilePane mainTile = new TilePane(Orientation.HORIZONTAL);
		mainTile.setId("account-main-tile");

		//Añadir cajas
		mainTile.getChildren().add(clientBox);
		mainTile.getChildren().add(prefsBox);

		//Cargar scroll con contenido
		scroll.setContent(mainTile);

		//Crear panel de ventana
		BorderPane pane = new BorderPane();
		pane.setId("account-pane");
		pane.setTop(titleBox);
		pane.setCenter(scroll);

		//Devolver panel principal
		return pane;
	}

	/**
	 * Rellena la caja de datos de cliente.
	 * <ul>
	 * <li> Crea el panel con los campos de usuario, contraseña y nombre comercial.</li>
	 * <li> Añade la caja de validación y la caja de contacto.</li>
	 * </ul>
	 * @param clientBox Caja principal para construir el contenido
	 */
	private void createClientDataContent(VBox clientBox) {

		//Crear panel superior conteniendo los datos del usuario
		TitledPane clientPane = new TitledPane();
		clientPane.getStyleClass().add("account-titled-pane");
		clientPane.setText("Datos de cliente");

		//Crear tabla
		GridPane table = new GridPane();
		table.setId("account-client-table");

		//Cargar tabla con contenido
		VBox paneContent = new VBox();
		paneContent.getStyleClass().add("account-titled-pane-content");
		paneContent.getChildren().add(table);

		//Establecer contenido en caja
		clientPane.setContent(paneContent);

		//Crear campo del usuario
		Label lblCode = new Label("Usuario: ");
		lblCode.getStyleClass().add("account-client-label");
		m_txtCode = new TextField();
		m_txtCode.getStyleClass().add("account-client-text");
		m_txtCode.setPromptText("Nº de Cliente");
		m_txtCode.setTooltip(new Tooltip("Escriba aquí su número de cliente, con 6 digitos"));
		// Pads the code with leading zeros on focus loss, e.g. "123" becomes "000123". Empty text
		// is left as is so the empty-user check in clickValidate still applies.
		m_txtCode.focusedProperty().addListener((observable, oldValue, newValue) -> {

			//Si se pierde el foco
			if (!newValue) {

				//Si el usuario está vacío salir
				if (m_txtCode.getText() == null || m_txtCode.getText().isEmpty()) {
					return;
				}

				//Completar código con ceros a la izquierda
				String code = StringUtils.leftPad(m_txtCode.getText(), 6, '0');
				m_txtCode.setText(code);
			}
		});

		//Crear campo de contraseña
		Label lblPass = new Label("Contraseña: ");
		lblPass.getStyleClass().add("account-client-label");
		m_txtPass = new TextField();
		m_txtPass.getStyleClass().add("account-client-text");
		m_txtPass.setPromptText("12345678-A");
		m_txtPass.setTooltip(new Tooltip("Escriba aquí su NIF/CIF, generalmente con guión y con la letra en mayúsculas"));

		//Crear campo del nombre de cliente
		Label lblName = new Label("Nombre comercial: ");
		lblName.getStyleClass().add("account-client-label");
		m_txtName = new TextField();
		m_txtName.getStyleClass().add("account-client-text");
		m_txtName.setEditable(false);

		//Crear indicador de validación
		m_progressIndicator = new ProgressIndicator();
		m_progressIndicator.setId("account-validate-progress");
		m_progressIndicator.setVisible(false);
		// If the image cannot be loaded, m_ivValidate stays null and the label below is shown
		// without a graphic.
		try {
			m_ivValidate = new ImageView(getImageById("CHECK_MINT_S"));
			m_ivValidate.setId("account-validate-image");
			m_ivValidate.setSmooth(true);
			m_ivValidate.setPreserveRatio(true);
			m_ivValidate.setFitWidth(30);
			m_ivValidate.setFitHeight(30);
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_lblValidate = new Label("");
		m_lblValidate.setId("account-validate-label");
		if (m_ivValidate != null) m_lblValidate.setGraphic(m_ivValidate);
		Button btnValidate = new Button("VALIDAR");
		btnValidate.setId("account-validate-button");
		btnValidate.setOnAction((e) -> clickValidate());
		HBox validateBox = new HBox();
		validateBox.setId("account-validate-box");

		//Añadir elementos
		validateBox.getChildren().addAll(m_progressIndicator, m_lblValidate, btnValidate);

		//Añadir a la tabla
		table.add(lblCode, 0, 0);
		table.add(m_txtCode, 1, 0, 1, 1);
		table.add(lblPass, 0, 1);
		table.add(m_txtPass, 1, 1, 1, 1);
		table.add(lblName, 0, 2);
		table.add(m_txtName, 1, 2, 4, 1);
		table.add(validateBox, 0, 4, 5, 1);

		//Columnas niveladas
		ColumnConstraints column0 = new ColumnConstraints(150);
		ColumnConstraints column1 = new ColumnConstraints(110);
		ColumnConstraints column2 = new ColumnConstraints(50);
		ColumnConstraints column3 = new ColumnConstraints();
		column3.setHgrow(Priority.ALWAYS);
		column3.setFillWidth(true);

		//Añadir columnas
		table.getColumnConstraints().add(column0);
		table.getColumnConstraints().add(column1);
		table.getColumnConstraints().add(column2);
		table.getColumnConstraints().add(column3);

		//Crear caja para el contacto
		Label lblQuestion = new Label("¿Olvidaste la contraseña o aún no eres cliente?");
		lblQuestion.setId("account-contact-label");
		Button btnContact = new Button("Contacta con nosotros");
		btnContact.setId("account-contact-button");
		btnContact.getStyleClass().add("blue-button");
		btnContact.setOnAction((e) -> BrowserLauncher.open("http://www.lens-lab.example/contacto"));
		HBox contactBox = new HBox();
		contactBox.setId("account-contact-box");

		//Añadir a la caja
		contactBox.getChildren().addAll(lblQuestion, btnContact);

		//Añadir cajas
		clientBox.getChildren().addAll(clientPane, contactBox);
	}

	/**
	 * Rellena la caja de preferencias de pedidos
	 * <ul>
	 * <li> Crea el panel con la carpeta de pedidos, el mantenimiento y las alertas.</li>
	 * <li> Añade la caja de soporte.</li>
	 * </ul>
	 * @param prefsBox Caja principal para construir el contenido
	 */
	private void createOrderPreferencesContent(VBox prefsBox) {

		//Crear panel superior conteniendo las preferencias de pedidos
		TitledPane prefsPane = new TitledPane();
		prefsPane.getStyleClass().add("account-titled-pane");
		prefsPane.setText("Preferencias de pedidos");

		//Crear caja
		VBox preferencesBox = new VBox();
		preferencesBox.setId("account-preferences-box");

		//Cargar caja con contenido
		VBox paneContent = new VBox();
		paneContent.getStyleClass().add("account-titled-pane-content");
		paneContent.getChildren().add(preferencesBox);

		//Establecer contenido en caja
		prefsPane.setContent(paneContent);

		//Crear carpeta de pedidos
		Label lblFolder = new Label("Carpeta local de pedidos: ");
		lblFolder.setId("account-folder-label");
		m_txtOrdersFolder = new TextField();
		m_txtOrdersFolder.setTooltip(new Tooltip("Carpeta en la que ATLManager guarda una copia de sus pedidos"));
		m_txtOrdersFolder.setId("account-folder-text");
		HBox.setHgrow(m_txtOrdersFolder, Priority.ALWAYS);
		m_btnOrdersFolder = new Button("BUSCAR");
		m_btnOrdersFolder.setId("account-folder-button");
		m_btnOrdersFolder.setOnAction((e) -> clickFolderSearch());
		HBox folderBox = new HBox();
		folderBox.getStyleClass().add("account-preferences-row");
		folderBox.getChildren().addAll(lblFolder, m_txtOrdersFolder, m_btnOrdersFolder);

		//Crear mantenimiento
		Label lblMaintenance = new Label("Limpiar pedidos con una antigüedad mayor de ");
		lblMaintenance.setId("account-maintenance-label");
		// Range 0 to 366 days, starting at 0, in steps of 1. Zero means old orders are not
		// removed, as the tooltip states.
		m_spinMaintenance = new Spinner<>(0, 366, 0, 1);
		m_spinMaintenance.setId("account-maintenance-spin");
		m_spinMaintenance.setEditable(true);
		String tooltipTxt = "- Escriba un número entre 0 y 366.\n- Un cero índica que no se eliminarán los pedidos antiguos.";
		m_spinMaintenance.setTooltip(new Tooltip(tooltipTxt));
		Label lblDays = new Label("días. ");
		lblDays.setId("account-maintenance-days");
		HBox maintenanceBox = new HBox();
		maintenanceBox.getStyleClass().add("account-preferences-row");
		maintenanceBox.getChildren().addAll(lblMaintenance, m_spinMaintenance, lblDays);

		//Mensaje de ordenación
		m_checkSortingMessages = new CheckBox("Deshabilitar alerta de ordenación");
		m_checkSortingMessages.getStyleClass().add("account-checkbox");
		HBox sortingMsgBox = new HBox();
		sortingMsgBox.getStyleClass().add("account-preferences-row");
		sortingMsgBox.getChildren().add(m_checkSortingMessages);

		//Mensaje de eliminación
		m_checkDeletingMessages = new CheckBox("Deshabilitar alerta de eliminación");
		m_checkDeletingMessages.getStyleClass().add("account-checkbox");
		HBox deletingMsgBox = new HBox();
		deletingMsgBox.getStyleClass().add("account-preferences-row");
		deletingMsgBox.getChildren().add(m_checkDeletingMessages);

		//Mensaje de grabado tintado
		m_checkTintedMessages = new CheckBox("Deshabilitar alerta de grabados tintados");
		m_checkTintedMessages.getStyleClass().add("account-checkbox");
		HBox tintedMsgBox = new HBox();
		tintedMsgBox.getStyleClass().add("account-preferences-row");
		tintedMsgBox.getChildren().add(m_checkTintedMessages);

		//Mensaje de primer pedido
		m_checkFirstOrderMessages = new CheckBox("Deshabilitar alerta de primer pedido");
		m_checkFirstOrderMessages.getStyleClass().add("account-checkbox");
		HBox firstOrderMsgBox = new HBox();
		firstOrderMsgBox.getStyleClass().add("account-preferences-row");
		firstOrderMsgBox.getChildren().add(m_checkFirstOrderMessages);

		//Mensaje de envío seguro FTP
		m_checkFtpSecure = new CheckBox("Enviar en modo seguro");
		m_checkFtpSecure.getStyleClass().add("account-checkbox");
		HBox ftpModeBox = new HBox();
		ftpModeBox.getStyleClass().add("account-preferences-row");
		ftpModeBox.getChildren().add(m_checkFtpSecure);

		//Añadir a la caja
		preferencesBox.getChildren().addAll(folderBox, maintenanceBox, firstOrderMsgBox, sortingMsgBox, deletingMsgBox, tintedMsgBox, ftpModeBox);

		//Crear caja para el soporte
		Label lblSupport = new Label("¿Tienes problemas que la Ayuda no puede resolver?");
		lblSupport.setId("account-contact-label");
		Button btnSupport = new Button("Solicita Soporte Online");
		btnSupport.setId("account-contact-button");
		btnSupport.getStyleClass().add("blue-button");
		btnSupport.setOnAction((e) -> {
			String alertContent = "Se le va a redirigir a la página de descarga del software AnyDesk. Descarguelo y contacte con nuestro servicio técnico de ATL.\n¿Deseas continuar?";
			ButtonType btnDownload = new ButtonType("Ir a descargar", ButtonData.OK_DONE);
			ButtonType btnCancel = new ButtonType("Cancelar", ButtonData.CANCEL_CLOSE);
			List<ButtonType> buttonsList = Arrays.asList(btnDownload, btnCancel);
			Optional<ButtonType> opRet = FXUtils.showCustomAlertDialog(
				AlertType.CONFIRMATION,
				"Solicitar Soporte Técnico",
				"", alertContent, buttonsList,
				View.s_dialogCssResource, null,
				ATLmanager.s_primaryStage);
			// Both a dismissed dialog (empty result) and Cancel return. Comparing by identity
			// works because btnCancel is the same instance passed in the button list.
			if (!opRet.isPresent() || opRet.get() == btnCancel) return;
			BrowserLauncher.open("https://anydesk.com/es/downloads/");
		});
		HBox supportBox = new HBox();
		supportBox.setId("account-contact-box");

		//Añadir a la caja
		supportBox.getChildren().addAll(lblSupport, btnSupport);

		//Añadir cajas
		prefsBox.getChildren().addAll(prefsPane, supportBox);
	}

	/**
	 * Validar usuario y contraseña
	 * <ul>
	 * <li>Borrar propiedad de texto de los componentes.</li>
	 * <li>Comprobar que usuario y contraseña no están vacios.</li>
	 * <li>Ocultar botón y mostrar cargando.</li>
	 * <li>Comprobar los datos en un nuevo hilo.</li>
	 * </ul>
	 */
	private void clickValidate() {

		//Eliminar propiedad de texto
		m_txtCode.pseudoClassStateChanged(ERROR_PSEUDO_CLASS, false);
		m_txtPass.pseudoClassStateChanged(ERROR_PSEUDO_CLASS, false);

		//Borrar mensajes de validación
		m_lblValidate.setText("");
		m_ivValidate.setImage(getImageById("CHECK_MINT_S"));

		//Si no hay usuario mostrar aviso
		if (m_txtCode.getText() == null || m_txtCode.getText().trim().isEmpty()) {

			//Mostrar aviso al usuario
			m_txtCode.pseudoClassStateChanged(ERROR_PSEUDO_CLASS, true);
			m_lblValidate.setText("Usuario NO VÁLIDO");
			m_ivValidate.setImage(getImageById("WARNING_S"));
			setValidId(false);
			return;
		}

		//Si no hay contraseña mostrar aviso
		if (m_txtPass.getText() == null || m_txtPass.getText().trim().isEmpty()) {

			//Mostrar aviso al usuario
			m_txtPass.pseudoClassStateChanged(ERROR_PSEUDO_CLASS, true);
			m_lblValidate.setText("Contraseña NO VÁLIDA");
			m_ivValidate.setImage(getImageById("WARNING_S"));
			setValidId(false);
			return;
		}

		//Ocultar indicador de validación y mostrar de ejecución
		m_ivValidate.setVisible(false);
		m_progressIndicator.setVisible(true);

		//Indicar que se ha modificado el usuario
		m_idChanged = true;

		//Realizar comprobación de usuario y contraseña
		launchThread(() -> checkAuth(false));
	}

	/**
	 * Una vez pulsado el botón de SELECCIONAR CARPETA
	 * <ul>
	 * <li>Si el usuario cancela salir.</li>
	 * <li>Si selecciona una carpeta esta se escribe
	 * en la etiqueta de ruta de carpeta.</li>
	 * </ul>
	 */
	private void clickFolderSearch() {

		//Abrir selector de carpeta
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle("Seleccione carpeta donde guardar los pedidos");
		File folder = chooser.showDialog(null);

		//Si el usuario ha seleccionado una carpeta
		if (folder != null) {

			//Asignar ruta de carpeta
			m_txtOrdersFolder.setText(folder.getAbsolutePath());
		}
	}
	
	/**
	 * Hace corroboración de que los datos del usuario (usuario y contraseña) 
	 * son correctos.
	 * <ul>
	 * <li>Cargar configuración temporal con datos introducidos.</li>
	 * <li>Comprobar autenticación.</li>
	 * <li>En el caso de que lo sea.</li>
	 * <ul>
	 * <li>Si se indica, guardar los datos en la configuración</li>
	 * <li>Mostrar el nombre empresarial en caja de texto</li>
	 * <li>Indicar usuario validado</li>
	 * </ul>
	 * <li>En el caso de que no lo sea</li>
	 * <ul>
	 * <li>Indicar usuario NO validado</li>
	 * <li>Resaltar campos de usuario y contraseña</li>
	 * <li>Mostrar avisos</li>
	 * </ul>
	 * <li>Mostrar indicador finalizado</li>
	 * </ul>
	 * @param updateConfig Verdadero para guardar los datos validados en la configuración
	 */
	private void checkAuth(boolean updateConfig) {

		//Comprobación de usuario válido
		try {

			//Rellena campos de usuario
			Config tempConfig = new Config();
			// A temporary Config is used so a failed check leaves the shared configuration
			// untouched. It asks the same servers as the program's configuration.
			tempConfig.setDebugMode(ATLmanager.getConfig().isDebugMode());
			tempConfig.setLocalMode(ATLmanager.getConfig().isLocalMode());
			tempConfig.setUserCode(m_txtCode.getText());
			tempConfig.setUserPass(m_txtPass.getText());
			tempConfig.setOrdersFolder(m_txtOrdersFolder.getText());

			//Comprueba autenticación de usuario
			if (tempConfig.checkAuth()) {

				//Guardar error por si lo hay
				if (updateConfig) {
					// Reset before this attempt so an earlier save error does not survive a
					// successful save.
					m_saveError = null;

					//Guardar ruta de usuario en configuración
					Config config = ATLmanager.getConfig();
					config.setUserCode(tempConfig.getUserCode());
					config.setUserPass(tempConfig.getUserPass());
					config.setOrdersFolder(tempConfig.getOrdersFolder());

					//Guardar configuración
					if (!config.save(ATLmanager.getConfigFile()))
						m_saveError = "Se ha producido un error al guardar la configuración. "
							+ "Por favor, inténtalo de nuevo.";
				}

				//Mostrar mensaje en caja de texto de nombre
				FXUtils.runAndWait(() -> m_txtName.setText(tempConfig.getUserName()));
				// Set before the runAndWait block, which reads it to decide whether to show the
				// warning.
				setValidId(true);

			} else {

				//Mostrar mensaje al usuario
				setValidId(false);
			}

			//Ejecutar de forma síncrona (wait)
			FXUtils.runAndWait(() -> {

				//Si no se ha validado
				if (!isValidId()) {

					//Mostrar aviso al usuario
					m_txtCode.pseudoClassStateChanged(ERROR_PSEUDO_CLASS, true);
					m_txtPass.pseudoClassStateChanged(ERROR_PSEUDO_CLASS, true);
					m_lblValidate.setText("Usuario y/o contraseña NO VÁLIDOS");
					m_ivValidate.setImage(getImageById("WARNING_S"));
				}

				//Mostrar validación
				m_ivValidate.setVisible(true);
				m_progressIndicator.setVisible(false);
			});

		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Guarda la configuración en base al contenido del panel.
	 * <ul>
	 * <li>Validación carpetas.</li>
	 * <li>Guardar ruta de usuario en configuración.</li>
	 * </ul>
	 * @return Devuelve verdadero en el caso de que se guarde la configuración
	 */
	private boolean saveConfig() {
		// Cleared so onViewFinished only reports an error produced by this call.
		m_saveError = null;

		//Obtener configuración actual
		Config config = ATLmanager.getConfig();

		//Obtener rutas de carpetas y verificarlas
		// Returns before any setting is applied and before anything is written to the file.
		if (!config.checkFolder(m_txtOrdersFolder.getText())) {
			m_saveError = "La carpeta dónde se guardarán los pedidos no se puede "
				+ "validar. Por favor, comprueba que la carpeta exista y que la "
				+ "aplicación puede crear ficheros en ella.";
			return false;
		}

		//Guardar ruta de usuario en configuración
		config.setOrdersFolder(m_txtOrdersFolder.getText());
		config.setLastUserFolder(ATLmanager.getConfig().getLastUserFolder());
		config.setMaintenanceDays(m_spinMaintenance.getValue());
		config.setDisableFirstOrderAlert(m_checkFirstOrderMessages.isSelected());
		config.setDisableSortingAlert(m_checkSortingMessages.isSelected());
		config.setDisableRemovingAlert(m_checkDeletingMessages.isSelected());
		config.setDisableTintAlert(m_checkTintedMessages.isSelected());
		// Stored as 1 for secure mode and 0 otherwise. loadConfig treats any nonzero value as
		// secure.
		config.setFtpMode((m_checkFtpSecure.isSelected()) ? 1 : 0);

		//Guardar configuración
		if (!config.save(ATLmanager.getConfigFile())) {
			m_saveError = "Se ha producido un error al guardar la configuración. "
				+ "Por favor, inténtalo de nuevo.";
			return false;
		}

		//Mostrar mensaje
		if (ATLmanager.DebugMode) System.out.println("Configuración guardada con éxito");
		return true;
	}

	/**
	 * Carga la configuración actual en el panel
	 * <ul>
	 * <li>Coger valor de configuración.</li>
	 * <li>Cargar valores en el panel.</li>
	 * <li>Revalidar usuario y contraseña.</li>
	 * </ul>
	 * @return Devuelve verdadero en el caso de que se haya cargado toda la configuración correctamente
	 */
	private boolean loadConfig() {
		try {

			//Obtener configuración
			Config config = ATLmanager.getConfig();

			//Cargar datos en la vista
			m_txtCode.setText(config.getUserCode());
			m_txtPass.setText(config.getUserPass());
			m_txtOrdersFolder.setText(config.getOrdersFolder());

			//Configurar valor del spinner de mantenimiento
			m_spinMaintenance.getValueFactory().setValue(config.getMaintenanceDays());

			//Configurar alertas y modo de envío
			m_checkSortingMessages.setSelected(config.getDisableSortingAlert());
			m_checkDeletingMessages.setSelected(config.getDisableRemovingAlert());
			m_checkTintedMessages.setSelected(config.getDisableTintAlert());
			m_checkFirstOrderMessages.setSelected(config.getDisableFirstOrderAlert());
			m_checkFtpSecure.setSelected(config.getFtpMode() != 0);

			//Realizar comprobación de usuario y contraseña
			launchThread(() -> checkAuth(false));
			// True means the fields were filled. The background authentication result is not
			// reflected here.
			return true;

		} catch (Exception ex) {

			//Mostrar error
			ex.printStackTrace();
			AtlManagerApp.showAlertDialog(
				AlertType.WARNING, "ERROR",
				"Error de configuración",
				"Error al cargar los datos de configuración");
			return false;
		}
	}

	/**
	 * Guarda exclusivamente los datos de autentificación.
	 * @return Verdadero al guardar el usuario correctamente
	 */
	public boolean saveUserAuth() {

		//Obtener configuración
		Config config = ATLmanager.getConfig();
		config.setUserCode(m_txtCode.getText());
		config.setUserPass(m_txtPass.getText());

		//Guardar
		if (!config.save(ATLmanager.getConfigFile()))
			return false;

		//Devolver verdadero
		return true;
	}
	
	/**
	 * Comprueba si el usuario o la contraseña actuales difieren
	 * de los que están registrados
	 */
	public boolean checkAccountChanged() {

		//Obtener datos de configuración
		String user = ATLmanager.getConfig().getUserCode();
		String pass = ATLmanager.getConfig().getUserPass();

		//Devolver comprobación
		return !m_txtCode.getText().equals(user)
			|| !m_txtPass.getText().equals(pass);
	}

	/**
	 * Establecer modo de autenticación únicamente
	 * @param authMode Valor a establecer
	 */
	public void setAuthMode(boolean authMode) {
		// Read by createPane to hide the order preferences box.
		m_authMode = authMode;
	}

	/**
	 * Devolver verdadero en el caso de que esté en modo de autenticación
	 * @return ...
	 */
	public boolean isAuthMode() {
		return m_authMode;
	}

	/**
	 * Establecer si el usuario está validado o no
	 * @param isValidId Confirmación de validación de usuario
	 */
	public void setValidId(boolean isValidId) {
		m_isValidId = isValidId;
	}

	/**
	 * Devuelve verdadero en el caso de que el usuario esté validado
	 * @return ...
	 */
	public boolean isValidId() {
		return m_isValidId;
	}
	
	/**
	 * Devuelve verdadero al cambiar el ID de la cuenta
	 */
	public boolean hasIdChanged() {
		// True once the user has pressed VALIDAR with both fields filled, whatever the outcome.
		return m_idChanged;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		if (ATLmanager.DebugMode) {
			System.out.println("Vista 'AccountView' con ID " + getViewUID() + " sin referencias");
			super.finalize();
		}
	}

}
