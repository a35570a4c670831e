/*
 * Starts the JavaFX order wizard. main turns the command-line flags into static fields. start then
 * loads the configuration from the data folder, takes a file lock unless several instances are
 * allowed, runs the startup checks, shows the main window, starts maintenance and update checks,
 * and may ask for identification in a modal window before initializing the app. Static helpers
 * give the rest of the program folders under one data folder, options XML from zips or a debug
 * folder, and SHA-1 comparisons with server copies that decide whether options or fonts need
 * updating. close is the exit path for start, the main window and the updater.
 */
package com.allerel.atlmanager3d.manager;

import com.allerel.atlmanager3d.app.AtlManagerApp;
import com.allerel.atlmanager3d.app.View;
import com.allerel.atlmanager3d.utils.FontManager;
import com.allerel.atlmanager3d.utils.HashCalculator;
import com.allerel.utils.utils.NetUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

/**
 * Clase de arranque del asistente de pedidos.
 * Todos los datos del programa se guardan en una única carpeta: la propiedad del sistema
 * "atlmanager.home" o, si no se indica, la carpeta ATLmanager3D del usuario.
 * Argumentos: --debug[=carpeta con options/], --admin, --local.
 */
public class ATLmanager extends Application {

	/**
	 * Set by main before launch; in this mode getOptionsXml reads plain folders instead of zips,
	 * and start skips the update check.
	 */
	public static boolean DebugMode = false;
	/**
	 * Text after "--debug="; stays null for a plain "--debug", and options/ is then looked up
	 * relative to the working directory.
	 */
	public static String DebugOptionsPath = null;
	public static Stage s_primaryStage = null;

	private static final String APP_VERSION = "3.0.0";
	private static final String UPDATES_URL = "https://www.updates.example/atlmanager/";
	private static final String OPTIONS_XML_NAME = "options.xml";
	private static final String OLD_OPTIONS_XML_NAME = "orderoptions.xml";

	private static boolean s_adminMode = false;
	private static boolean s_localMode = false;
	/**
	 * start replaces this with the configuration it loads, so getConfig returns an empty default
	 * Config until then.
	 */
	private static Config s_config = new Config();
	private static FontManager s_fontManager = null;
	private static AtlManagerApp s_app = null;
	/**
	 * Held for the whole run and released in close.
	 */
	private static FileLock s_lock = null;

	public static void main(String[] args) {
		// Unknown arguments are ignored and repeated ones are harmless; all arguments are still
		// passed on to launch.
		for (String arg : args) {
			if (arg.equals("--debug") || arg.startsWith("--debug=")) {
				DebugMode = true;
				if (arg.startsWith("--debug=")) DebugOptionsPath = arg.substring("--debug=".length());
			} else if (arg.equals("--admin")) {
				s_adminMode = true;
			} else if (arg.equals("--local")) {
				s_localMode = true;
			}
		}
		launch(args);
	}

	@Override
	public void start(Stage stage) {
		s_primaryStage = stage;

		Config config = new Config();
		// The returned startup code drives both the default orders folder below and startupCheck.
		int startup = config.load(getConfigFile());
		config.setDebugMode(DebugMode);
		config.setAdminMode(s_adminMode);
		config.setLocalMode(s_localMode);
		if (startup == Config.LOAD_FIRST_LOG) {
			config.setOrdersFolder(getDefaultOrdersFolder().getAbsolutePath());
		}
		// Published before the lock and AtlManagerApp are created, so code calling getConfig sees
		// the loaded values.
		setConfig(config);

		// Short-circuit: when several instances are allowed, no lock is attempted and lockOk is
		// true; otherwise it is false when another process holds the lock, and startupCheck
		// decides what follows.
		boolean lockOk = config.isMultipleInstances() || lockInstance();

		s_app = new AtlManagerApp();
		// the alerts of startupCheck take the stage as owner, which needs a scene
		stage.setScene(s_app.createScene());
		// A failed check ends the whole process through close.
		if (!s_app.startupCheck(startup, lockOk)) {
			close();
			return;
		}

		stage.setTitle("Asistente de pedidos " + APP_VERSION);
		stage.getIcons().add(new Image(ATLmanager.class.getResourceAsStream("/images/Icon-App.png")));
		stage.setWidth(1280);
		stage.setHeight(800);
		stage.setMaximized(true);
		stage.setOnCloseRequest(e -> close());
		stage.show();

		setFontManager(new FontManager(getFontsFile()));

		// completed/ appears with the first order sent; Maintenance lists it
		if (config.getMaintenanceDays() > 0 && config.getCompletedOrdersFolder().isDirectory()) {
			new Maintenance().start();
		}

		// In debug mode the update check is skipped; otherwise, once the setup has been started,
		// the app is closed on the JavaFX thread.
		if (!DebugMode) {
			UpdateChecker checker = new UpdateChecker("Asistente de pedidos", APP_VERSION, UPDATES_URL + "update/version.txt",
					UPDATES_URL + "update/setup.exe", UPDATES_URL + "update/setup.dmg",
					new File(getDataFolder(), "setup/setup.exe"), false);
			checker.setOnSetupStarted(() -> Platform.runLater(() -> close()));
			checker.init();
		}

		// A view is returned only when identification is needed; showModal blocks until that
		// dialog closes, so initialize runs afterwards.
		View accountView = s_app.checkUserId();
		if (accountView != null) {
			showModal(accountView, stage);
		}

		s_app.initialize();
	}

	/** Muestra una vista (la de cuenta en modo identificación) en una ventana modal. */
	private static void showModal(View view, Stage owner) {
		Stage dialog = new Stage();
		dialog.initOwner(owner);
		dialog.initModality(Modality.WINDOW_MODAL);
		dialog.setTitle("Identificación");

		BorderPane root = new BorderPane(view.getPane());
		Button save = new Button(" GUARDAR ");
		save.setOnAction(e -> {
			if (view.onViewFinished(true)) dialog.close();
		});
		// A close request is consumed while the view rejects its data, so the dialog cannot be
		// dismissed until the data is accepted.
		dialog.setOnCloseRequest(e -> {
			if (!view.onViewFinished(true)) e.consume();
		});
		HBox buttons = new HBox(save);
		buttons.setAlignment(Pos.CENTER_RIGHT);
		buttons.setPadding(new Insets(10));
		root.setBottom(buttons);

		Scene scene = new Scene(root, 600, 400);
		// Wizard.css is added before the view's own stylesheet, so the view's rules are applied
		// after the shared ones.
		scene.getStylesheets().add(ATLmanager.class.getResource("/css/Wizard.css").toExternalForm());
		URL css = ATLmanager.class.getResource("/css/" + view.getCssName() + ".css");
		if (css != null) scene.getStylesheets().add(css.toExternalForm());
		dialog.setScene(scene);
		// shown in the same moment as the main window, the scene's size is not applied by itself
		dialog.setMinWidth(600);
		dialog.setMinHeight(400);
		// onLoad runs before showAndWait, because showAndWait blocks until the dialog closes.
		view.onLoad();
		dialog.showAndWait();
	}

	/** Cierra el programa: finaliza la aplicación, libera el bloqueo y termina el proceso. */
	private static void close() {
		try {
			// finalize runs only when a view is current; exceptions are only printed, so the lock
			// is still released and the process still exits.
			if (s_app != null && s_app.getCurrentView() != null) s_app.finalize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (s_lock != null) s_lock.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Platform.exit();
		// System.exit ends the JVM even when the maintenance or update threads are still running.
		System.exit(0);
	}

	private static boolean lockInstance() {
		try {
			File lockFile = new File(getDataFolder(), "instance.lock");
			// tryLock returns null when another process holds the lock, which makes this false;
			// any exception gives false as well. The lock file lives in the data folder, so
			// instances with different data folders do not block each other.
			s_lock = new RandomAccessFile(lockFile, "rw").getChannel().tryLock();
			return s_lock != null;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// CONFIGURACIÓN

	public static Config getConfig() {
		return s_config;
	}

	public static void setConfig(Config config) {
		s_config = config;
	}

	public static File getConfigFile() {
		return new File(getDataFolder(), "config.properties");
	}

	public static File getDefaultOrdersFolder() {
		return new File(getDataFolder(), "orders");
	}

	public static String getAppVersion() {
		return APP_VERSION;
	}

	// CARPETAS

	private static File getDataFolder() {
		// The "atlmanager.home" property wins; otherwise ATLmanager3D under the user's home.
		// mkdirs runs on every call and its result is not checked.
		File folder = new File(System.getProperty("atlmanager.home", System.getProperty("user.home") + "/ATLmanager3D"));
		folder.mkdirs();
		return folder.getAbsoluteFile();
	}

	private static String getFolderPath(String name) {
		// Every folder getter goes through here, so each call also asks for the subfolder to be
		// created.
		File folder = new File(getDataFolder(), name);
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	public static String getAdvertFolderPath() {
		return getFolderPath("advert");
	}

	public static String getTemplatesFolderPath() {
		return getFolderPath("templates");
	}

	public static String getTexturesFolderPath() {
		return getFolderPath("textures");
	}

	public static String getModelsFolderPath() {
		return getFolderPath("models");
	}

	public static String getCatalogueFolderPath() {
		return getFolderPath("catalogue");
	}

	// OPCIONES

	public static File getOptionsZip() {
		return new File(getFolderPath("options"), "atloptions.zip");
	}

	public static File getCustomOptionsZip() {
		return new File(getFolderPath("options"), "atlcustomoptions.zip");
	}

	public static File getOldOptionsZip() {
		return new File(getFolderPath("options"), "atloptions_old.zip");
	}

	public static File getOldCustomOptionsZip() {
		return new File(getFolderPath("options"), "atlcustomoptions_old.zip");
	}

	public static String getOldOptionsXmlName() {
		return OLD_OPTIONS_XML_NAME;
	}

	/**
	 * Devuelve el XML de opciones genérico (userCode null) o el del cliente indicado (null si no tiene).
	 * En modo debug se lee de la carpeta DebugOptionsPath/options.
	 */
	public static InputStream getOptionsXml(String userCode) throws IOException {
		// A null userCode means the generic options, an empty one returns null, and any other
		// value means customer options. In debug, DebugOptionsPath "/dev" with userCode "C12"
		// gives "/dev/options/C12/options.xml".
		boolean custom = userCode != null;
		if (custom && userCode.isEmpty()) return null;
		if (DebugMode) {
			File xml = new File((DebugOptionsPath != null ? DebugOptionsPath + "/" : "") + "options/" + (custom ? userCode + "/" : "") + OPTIONS_XML_NAME);
			return xml.isFile() ? new FileInputStream(xml) : null;
		}
		// Outside debug, the options.xml entry is read from the matching zip; a missing zip or
		// entry gives null.
		File zip = custom ? getCustomOptionsZip() : getOptionsZip();
		if (!zip.isFile()) return null;
		ZipFile zipFile = new ZipFile(zip);
		FileHeader header = zipFile.getFileHeader(OPTIONS_XML_NAME);
		return header != null ? zipFile.getInputStream(header) : null;
	}

	/**
	 * Comprueba si hay una versión distinta del zip de opciones en el servidor.
	 * @param userCode null para las opciones genéricas, o el código del cliente.
	 * @param old true para comprobar los zips con los nombres antiguos.
	 */
	public static boolean checkOptionsUpdates(String userCode, boolean old) {
		File local;
		if (userCode == null) {
			local = old ? getOldOptionsZip() : getOptionsZip();
		} else {
			if (userCode.isEmpty()) return false;
			local = old ? getOldCustomOptionsZip() : getCustomOptionsZip();
		}
		// The server path mirrors the local file name; userCode "C12" with old true checks
		// options/C12/atlcustomoptions_old.zip.
		return isRemoteFileChanged(UPDATES_URL + "options/" + (userCode != null ? userCode + "/" : "") + local.getName(), local);
	}

	/** Versión de un zip (fecha de modificación), o null si no existe. */
	public static String getZipVersion(String zipPath) {
		File zip = new File(zipPath);
		if (!zip.isFile()) return null;
		// Fourteen digits in local time, so comparing two versions as strings follows their
		// modification order.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(zip.lastModified()));
	}

	// FUENTES

	public static File getFontsFile() {
		return new File(getFolderPath("fonts"), "fonts.zip");
	}

	public static boolean checkFontsUpdates() {
		return isRemoteFileChanged(UPDATES_URL + "fonts/fonts.zip", getFontsFile());
	}

	public static FontManager getFontManager() {
		return s_fontManager;
	}

	public static void setFontManager(FontManager fontManager) {
		s_fontManager = fontManager;
	}

	// RED

	public static String getRandomServer(String suffix) {
		return getConfig().getWebServiceServer(suffix);
	}

	public static String getRemoteModelHash(String modelId) {
		return getRemoteHash("http://www.assets.example/atlmanager//models/" + modelId + ".zip");
	}

	public static String getRemoteTexturesHash(String groupId) {
		return getRemoteHash("http://www.assets.example/atlmanager//textures/" + groupId + ".zip");
	}

	public static String getRemoteTemplateHash(String templateZipName) {
		return getRemoteHash("https://downloads.example/manager/templates/" + templateZipName + ".zip");
	}

	public static String getRemoteCatalogueImageHash(String type, String imageId) throws IOException {
		URL url = new URL("http://www.photo-lab.example/manager/catalogue/" + type + "/" + imageId + ".png");
		// A missing image gives null; unlike getRemoteHash, network and hashing errors are thrown
		// to the caller as IOException.
		if (!NetUtils.urlExists(url)) return null;
		try {
			return HashCalculator.calcSHA1(url);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/** SHA-1 del fichero remoto, o null si no existe o no se puede obtener. */
	private static String getRemoteHash(String url) {
		try {
			URL remote = new URL(url);
			if (!NetUtils.urlExists(remote)) return null;
			return HashCalculator.calcSHA1(remote);
		} catch (Exception e) {
			System.err.println("[ATLmanager] No se puede obtener el hash de " + url + ": " + e.getMessage());
			return null;
		}
	}

	/** true si el fichero remoto existe y el local falta o es distinto. */
	private static boolean isRemoteFileChanged(String url, File local) {
		// An unreachable or missing remote file counts as unchanged; a missing local file or one
		// that cannot be hashed counts as changed. The hex comparison ignores letter case.
		String remoteHash = getRemoteHash(url);
		if (remoteHash == null) return false;
		if (!local.isFile()) return true;
		try {
			return !remoteHash.equalsIgnoreCase(HashCalculator.calcSHA1(local));
		} catch (Exception e) {
			return true;
		}
	}
}
