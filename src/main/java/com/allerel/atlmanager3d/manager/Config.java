/*
 * Holds the application's settings and user session. It reads and writes them through a properties
 * file, authenticates the user against a web service, and fetches and unpacks advert files into
 * the advert folder. Every web call goes through getWebServiceURL, which picks a server that
 * answers from the list chosen by debug and local mode. checkAuth fills the name, route, partner
 * and GIP fields from the server reply. getAdvert asks for the advert file name and then blocks
 * until its download leaves the active-download list. The order subfolders are derived from the
 * orders folder, and getLocalFolder searches them for the folder of a given order.
 */
package com.allerel.atlmanager3d.manager;

import com.allerel.atlmanager3d.app.Adversiting;
import com.allerel.atlorder.order.ProductOrder;
import com.allerel.atlorder.order.ProductOrderMetadata;
import com.allerel.utils.utils.Download;
import com.allerel.utils.utils.FileUtils;
import com.allerel.utils.utils.NetUtils;
import com.allerel.ziputils.ZIPUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.image.Image;

public class Config {
	
	/**
	 * Subfolder names under the orders folder, joined to it by the getCartOrderFolder,
	 * getPreparingOrdersFolder, getCompletedOrdersFolder and getFavouritesFolder methods.
	 */
	private static final String CART_FOLDER = "cart";
	private static final String PREPARING_FOLDER = "preparing";
	private static final String COMPLETED_FOLDER = "completed";
	private static final String FAVOURITES_FOLDER = "favs";
	
	/**
	 * Host lists chosen by getFTPServers: the debug list wins when debug mode is on, then the
	 * internal list when local mode is on, otherwise the internet list.
	 */
	private static final String[] FTP_INTERNET_SERVERS = {"server.vendor.example", "server2.vendor.example", "server3.vendor.example"};
	private static final String[] FTP_INTERNAL_SERVERS = {"192.168.1.105", "192.168.1.118", "192.168.1.114"};
	private static final String[] FTP_DEBUG_SERVERS = { "localhost" };
	
	/**
	 * FTP mode codes; both setFtpMode overloads map any value other than 1 or 2 to
	 * FTP_MODE_UNSECURE, so the field only ever holds these three values.
	 */
	public static final int FTP_MODE_UNSECURE = 0;
	public static final int FTP_MODE_SECURE_EXPLICIT = 1;
	public static final int FTP_MODE_SECURE_IMPLICIT = 2;
	
	private static final String[] WEB_INTERNET_SERVERS = {"server.vendor.example", "server2.vendor.example"};
	private static final String[] WEB_INTERNAL_SERVERS = {"192.168.1.105:80", "192.168.1.118:8080"};
	private static final String[] WEB_DEBUG_SERVERS = { "localhost/ATLWebService" };
	
	/**
	 * Document paths passed as the suffix to getWebServiceURL; each one is also the path probed to
	 * decide whether a server is usable.
	 */
	public static final String WEB_DOC_BILLING = "atl/atlbilling.php";
	public static final String WEB_DOC_BILLING_CODES = "atl/billingcodes.php";
	public static final String WEB_DOC_ORDERS = "atl/get_client_orders.php";
	public static final String WEB_DOC_LAC = "atl/getLac.php";
	public static final String WEB_DOC_BILLINGDOC = "atl/getBillingdoc.php";
	public static final String WEB_DOC_CHECK_USER = "atl/checkuser.php";
	public static final String WEB_DOC_CHECK_ADVER = "atl/checkAdversiting.php";
	public static final String WEB_DOC_UPDATE_ADVER = "atl/updateAdversiting.php";
	public static final String WEB_DOC_GET_ADVER = "atl/get_Adversiting.php";
	public static final String WEB_DOC_NEW_ORDER = "atl/neworder.php";
	public static final String WEB_DOC_CHECK_STATUS = "atl/checkstatus.php";
	public static final String WEB_DOC_STATUS_NAME = "atl/get_status_name.php";
	public static final String WEB_DOC_CHECK_PAID = "atl/checkpaid.php";
	public static final String WEB_DOC_PAYMENT = "atl/payment_go.php";
	public static final String WEB_DOC_FINISH_ORDER = "atl/finishorder.php";
	public static final String WEB_DOC_FINISH_PAID = "atl/finishpayment.php";

	
	private static final String HELP_BASER_URL = "https://www.vendor.example/manager/help";
	
	/**
	 * OS family codes returned by getOSType; OS_x86 and OS_64 are the separate results of
	 * getOSArch, so OS_x86 sharing the value 0 with OS_WIN only matters if the two results are
	 * compared with each other.
	 */
	public static final int OS_UNKNOWN = -1;
	public static final int OS_WIN = 0;
	public static final int OS_MAC = 3;
	public static final int OS_UNIX = 4;
	public static final int OS_SUN = 5;
	public static final int OS_OTHER = 6;
	public static final int OS_x86 = 0;
	public static final int OS_64 = 1;
	
	public static final String SETTINGS = "ORDERDATA";
	public static final String SETTINGS_OPTIONS = "OPTIONS";
	public static final String SETTINGS_MAIN_IMAGES = "IMAGES";
	public static final String SETTINGS_TEMPLATE = "TEMPLATE";
	public static final String SETTINGS_CUSTOMTEMPLATES = "CUSTOMTEMPLATES";
	public static final String SETTINGS_CUSTOMTEMPLATES_OLD = "SHEETTEMPLATE";
	public static final String SETTINGS_CUSTOMTEXTS = "CUSTOMTEXTS";
	
	public static final int KEY_NAME = 0;
	public static final int KEY_ROUTE = 1;
	public static final int KEY_PARTNER = 2;
	public static final int KEY_GIP = 3;
	public static final int KEY_ADVERT = 4;
	
	/**
	 * Return codes of load: LOAD_FIRST_LOG for a missing file, LOAD_FAIL for any exception while
	 * reading or parsing.
	 */
	public static final int LOAD_CORRECT = 0;
	public static final int LOAD_FIRST_LOG = 1;
	public static final int LOAD_FAIL = 2;
	
	/**
	 * Property keys written by save and read by load; load also falls back to the older lower-case
	 * keys "code", "pass" and "orders_folder" when these are empty.
	 */
	public static final String PARAM_CODE = "USER_CODE";
	public static final String PARAM_PASS = "USER_PASS";
	public static final String PARAM_FOLDER = "ORDERS_FOLDER";
	public static final String PARAM_LAST_FOLDER = "LAST_USER_FOLDER";
	public static final String PARAM_DAYS = "MAINTENANCE_DAYS";
	public static final String PARAM_SORTING = "DISABLE_SORTING_MESSAGE";
	public static final String PARAM_REMOVING = "DISABLE_FINISH_MESSAGE";
	public static final String PARAM_TINT = "DISABLE_TINT_MESSAGE";
	public static final String PARAM_FIRSTORDER = "DISABLE_FIRSTORDER_MESSAGE";
	public static final String PARAM_3D_VISIBLE = "3D_VISIBLE";
	public static final String PARAM_MULTIPLE_INSTANCES = "MULTIPLE_INSTANCES";
	public static final String PARAM_FTP_MODE = "FTP_MODE";
	

	/**
	 * Downloads in progress. The copy-on-write list lets the download callbacks remove entries
	 * while isDownloadingZip is iterating over it, without a ConcurrentModificationException.
	 */
	private List<Download> m_activeDownloads = new CopyOnWriteArrayList<Download>(); 
	/**
	 * Start empty rather than null so that isUserSet and isDemoMode can call string methods on
	 * them before anything is loaded.
	 */
	private String m_user_code = "";
	private String m_user_pass = "";
	private String m_user_name = null;
	private String m_user_route = null;
	private String m_user_adversiting = null;
	private String m_adversiting_name = null;
 	private boolean m_show_client = false;
	private boolean m_user_partner = false;
	private boolean m_user_gip = false;
	/**
	 * Read from MAINTENANCE_DAYS; 0 when the key is absent.
	 */
	private int m_maintenance_days = 0;
	private boolean m_disable_sorting_message = false;
	private boolean m_disable_removing_message = false;
	private boolean m_disable_tint_message = false;
	private boolean m_disable_firstorder_message = false;
	private boolean m_3DVisible = true;
	private String m_orders_folder = null;
	private String m_last_user_folder = null;
	/**
	 * When true, the internal server lists are used instead of the internet ones, unless debug
	 * mode overrides both.
	 */
	private boolean m_local_mode = false;
	private int m_ftp_mode = Config.FTP_MODE_UNSECURE;
	/**
	 * Not written by save or read by load; it stays 32768 unless setBufferSize changes it.
	 */
	private int m_ftp_buffer = 32768;
	private boolean m_multipleInstances = false;
	
	private boolean m_adminMode = false;
	private boolean m_debugMode = false;
	
	public Config () {
	}
	
	/**
	 * Fields are assigned one by one, so if a later line throws, the fields set before it keep
	 * their new values even though LOAD_FAIL is returned.
	 */
	public int load (File file) {
		
		try {
			
			if (!file.exists()) {
				System.err.println("Fichero de configuración no encontrado");
				return LOAD_FIRST_LOG;
			}
			
			Properties config = new Properties();
			try (FileInputStream in = new FileInputStream(file.getAbsolutePath())) {
				config.load(in);
			}
			
			m_user_code = config.getProperty(PARAM_CODE, "");
			// An empty value under the new key falls back to the older key, so files written by
			// either key set both load.
			if (m_user_code.isEmpty()) m_user_code = config.getProperty("code", "");
			m_user_pass = config.getProperty(PARAM_PASS, "");
			if (m_user_pass.isEmpty()) m_user_pass = config.getProperty("pass", "");
			m_orders_folder = config.getProperty(PARAM_FOLDER, "");
			if (m_orders_folder.isEmpty()) {
				// When neither key is present, the orders folder becomes the application's default
				// orders folder path.
				m_orders_folder = config.getProperty("orders_folder", ATLmanager.getDefaultOrdersFolder().getAbsolutePath());
			}
			m_last_user_folder = config.getProperty(Config.PARAM_LAST_FOLDER, null);
			// A non-numeric value throws NumberFormatException, which the catch below turns into
			// LOAD_FAIL.
			m_maintenance_days = Integer.parseInt(config.getProperty(Config.PARAM_DAYS, "0"));
			// Boolean.parseBoolean yields false for any text other than "true" in any case, so an
			// unreadable flag leaves its message enabled rather than failing the load.
			m_disable_sorting_message = Boolean.parseBoolean(config.getProperty(Config.PARAM_SORTING, "false"));
			m_disable_removing_message = Boolean.parseBoolean(config.getProperty(Config.PARAM_REMOVING, "false"));
			m_disable_tint_message = Boolean.parseBoolean(config.getProperty(Config.PARAM_TINT, "false"));
			m_disable_firstorder_message = Boolean.parseBoolean(config.getProperty(Config.PARAM_FIRSTORDER, "false"));
			// Unlike the other flags, 3D view defaults to visible when the key is absent.
			m_3DVisible = Boolean.parseBoolean(config.getProperty(Config.PARAM_3D_VISIBLE, "true"));
			m_multipleInstances = Boolean.parseBoolean(config.getProperty(Config.PARAM_MULTIPLE_INSTANCES, "false"));
			// The String overload turns a missing, empty or unknown value into FTP_MODE_UNSECURE.
			setFtpMode(config.getProperty(Config.PARAM_FTP_MODE, ""));
			
			return LOAD_CORRECT;
			
		} catch (Exception e) {
			System.err.println("Error al cargar datos de configuración.");
			e.printStackTrace();
			return LOAD_FAIL;
		}
		
	}
	
	/**
	 * Returns false when either credential is null or on any exception. Credentials are trimmed on
	 * write, and every other field is written as text.
	 */
	public boolean save (File file) {
		
		try {
			
			if (m_user_pass == null || m_user_code == null) {
				System.err.println("Datos de identificación incorrectos");
				return false;
			}
			
			if (!file.exists()) FileUtils.createFile(file);
			
			Properties config = new Properties();
			config.setProperty(Config.PARAM_CODE, m_user_code.trim());
			config.setProperty(Config.PARAM_PASS, m_user_pass.trim());
			// A null orders folder is written as the default path, so the next load reads back a
			// concrete folder.
			config.setProperty(Config.PARAM_FOLDER, m_orders_folder != null ? m_orders_folder : ATLmanager.getDefaultOrdersFolder().getAbsolutePath());
			// The key is left out when unset, so load gets null back instead of an empty string.
			if (m_last_user_folder != null) {
				config.setProperty(PARAM_LAST_FOLDER, m_last_user_folder);
			}
			config.setProperty(Config.PARAM_DAYS, m_maintenance_days + "");
			config.setProperty(Config.PARAM_SORTING, Boolean.toString(m_disable_sorting_message));
			config.setProperty(Config.PARAM_REMOVING, Boolean.toString(m_disable_removing_message));
			config.setProperty(Config.PARAM_TINT, Boolean.toString(m_disable_tint_message));
			config.setProperty(Config.PARAM_FIRSTORDER, Boolean.toString(m_disable_firstorder_message));
			config.setProperty(Config.PARAM_3D_VISIBLE, Boolean.toString(m_3DVisible));
			config.setProperty(Config.PARAM_MULTIPLE_INSTANCES, Boolean.toString(m_multipleInstances));
			config.setProperty(Config.PARAM_FTP_MODE, Integer.toString(m_ftp_mode));
			
			// Rewrites the whole file, so keys not set above, such as the older "code" or "pass",
			// are dropped on the first save.
			try (FileOutputStream out = new FileOutputStream(file.getAbsolutePath())) {
				config.store(out, "ATL Manager Configuration");
			}
			
			System.out.println("Configuración guardada con éxito");
			
			return true;
			
		} catch (Exception e) {
			System.err.println("Error al guardar datos de configuración");
			e.printStackTrace();
			return false;
		}
		
	}
	
	public boolean checkFolder () {
		
		return checkFolder(m_orders_folder);
		
	}
	
	/**
	 * Creates the folder and any missing parents, then requires it to be writable. A null path
	 * makes new File throw NullPointerException, which is caught and gives false.
	 */
	public boolean checkFolder (String folderPath) {
		
		try {
			File folder = new File(folderPath);
			if (!folder.exists() && !folder.mkdirs()) {
				System.err.println("Error al crear carpeta de configuración de pedidos.");
				return false;
			}
			if(!folder.canWrite()) {
				System.err.println("Carpeta de pedido sin permiso de escritura.");
				return false;
			}
		} catch (Exception e) {
			System.err.println("La carpeta de pedidos no se puede validar.");
			return false;
		}
		
		return true;
		
	}
	
	public String checkAdvert() {
		
		return checkAdvert(m_user_code);
		
	}
	
	/**
	 * Returns "error" for a null code; otherwise it returns the first line of the advert-check
	 * reply, which getAdversiting also stores as the user's advert flag.
	 */
	public String checkAdvert(String user_code) {
		
		if (user_code == null)
			return "error";
		
		return (getAdversiting(user_code));
		
	}
	
	/**
	 * Returns false only when getAdversitingFilesName returns null, that is, no server answered or
	 * the reply was empty. The result of getAdversitingFiles is not checked, so true also covers a
	 * file already on disk or a failed download.
	 */
	public boolean getAdvert() {
		
		boolean started = true;
   		String fileName = getAdversitingFilesName();
   		if (fileName!=null)
   		getAdversitingFiles(fileName);
   		else
   			started = false;
			
   		return started;
		
	}
	
	/**
	 * Dispatches on the text after the last dot, compared case-sensitively. For example,
	 * "banner.jpg" becomes the Adversiting image, "promo.zip" is extracted into the advert folder
	 * and its "promo" subfolder is listed, and "banner.JPG" or a name without a dot returns false.
	 */
	public static boolean unpackAvert(String fileName) {
		
   		String FileNameRefactory = "";
   		int dotCharIndex = fileName.lastIndexOf(".");
   		if (dotCharIndex != -1) {
   			FileNameRefactory = fileName.substring(dotCharIndex);
   		}
   		else FileNameRefactory = "error";

   		if (FileNameRefactory.equals(".jpg")) {
   			File zipFile = new File(ATLmanager.getAdvertFolderPath() + "/" + fileName);
   			// Rejects names that resolve outside the advert folder, for example "../x.jpg", before
   			// anything is read.
   			if (!isInAdvertFolder(zipFile)) return false;
   			Adversiting.setAdversiting_image(new Image(zipFile.toURI().toString()));
   			return true;
   		}
   		else if (FileNameRefactory.equals(".zip")) {
   			File zipFile = new File(ATLmanager.getAdvertFolderPath() + "/" + fileName);
   			if (!isInAdvertFolder(zipFile)) return false;
   			// Extracts into the advert folder root; the code then expects the archive to create a
   			// folder named after the zip without its extension.
   			if(!ZIPUtils.unzip(zipFile, new File(ATLmanager.getAdvertFolderPath() + "/"), "qnodu_vnt_oniibdgn")) {
   				System.out.println("Error: No se puede descomprimir el archivo de anuncios.");
   				return false;
   			}
   			String nameFold = FileUtils.removeExtension(zipFile.getName());
   			File myFold = new File(ATLmanager.getAdvertFolderPath() + "/" + nameFold + "/");
   			// File.listFiles returns null when that folder does not exist, for example if the
   			// archive's top folder has another name, and that null is passed on as the file list.
   			Adversiting.setListFiles(myFold.listFiles());
   			Adversiting.setHtmlFold(myFold.toString());
   			return true;
   		}
   		else {
   			return false;
   		}
		
	}

	public boolean checkAuth () {
		
		return checkAuth(m_user_code, m_user_pass);
		
	}
	
	public boolean checkAuth (String user_code, String user_pass) {
		
		if (user_code == null || user_pass == null) return false;
		
		try {
			String userInfo = getUserInfo(user_code, user_pass);
			if (userInfo == null) {
				System.out.println("Problema al identificarse!");
				return false;
			}
			// Stored before parsing, so a later parse failure still leaves these credentials as
			// the current ones.
			this.m_user_code = user_code;
			this.m_user_pass = user_pass;
			
			// Respuesta del servidor: nombre//ruta//socio//gip
			String[] userInfoSegments = userInfo.split("//");
			if (userInfoSegments.length < 4) {
				System.out.println("Identificación no válida!");
				return false;
			}
			
			if (userInfoSegments[0] == null) {
				System.out.println("Nombre no válido!");
				return false;
			}
			m_user_name = userInfoSegments[0];

			if(userInfoSegments[1] != null) {
				setUser_route(userInfoSegments[1]);
			} else {
				setUser_route("(Consultar)");
			}
			

			if(userInfoSegments[2] != null) {
				m_user_partner = userInfoSegments[2].equalsIgnoreCase("1");
			} else {
				m_user_partner = false;
			}
			
			if(userInfoSegments[3] != null) {
				m_user_gip = userInfoSegments[3].equalsIgnoreCase("1");
			} else {
				m_user_gip = false;
			}
			
			// User code "000000" is always treated as GIP, whatever the server's fourth segment
			// says.
			if (m_user_code.equals("000000")) m_user_gip = true;
			
			System.out.println("Cliente: " + m_user_name.replace("*", "") + " -- Ruta: " + getUser_route() + (m_user_gip ? " -- Pertenece al G.I.P." : ""));
			return true;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
		
	}
	
	/**
	 * matches tests the whole string, and the families are tried in this order. For example,
	 * "linux" gives UNIX, "freebsd" matches ".*bsd", "windows 10" matches "win.*", "mac os x"
	 * matches "mac.*", and "sunos" matches "sun.*".
	 */
	public static int getOSType () {
		
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName == null || osName.length() == 0 || osName.contains("unknown")) return OS_UNKNOWN;
		
		if (osName.matches("linux|.*unix|.*bsd")) return OS_UNIX;
		
		if (osName.matches("win.*")) return OS_WIN;
		
		if (osName.matches("mac.*")) return OS_MAC;
		
		if (osName.matches("sun.*|solaris")) return OS_SUN;
		
		return OS_OTHER;
		
	}
	
	/**
	 * Any architecture name containing "64" counts as 64-bit, so "amd64" and "aarch64" give OS_64,
	 * while "x86" or "arm" give OS_x86.
	 */
	public static int getOSArch () {
		
		String osArch = System.getProperty("os.arch").toLowerCase();
		if (osArch.contains("64")) return OS_64;
		return OS_x86;
		
	}
	
	/**
	 * Returns the first reply line, trimmed, or null when no server answers, the request fails,
	 * the reply is empty, or the server answers "0", which means rejected credentials.
	 */
	public String getUserInfo (String user_code, String user_pass) {
		
		String userInfo = null;
		
		BufferedReader br = null;
		try {
			
			String url = this.getWebServiceURL(WEB_DOC_CHECK_USER);
			if (url == null) {
				System.err.println("No hay servidores disponibles para autentificar al usuario.");
				return null;
			}
			// The code and password are trimmed and sent as the u and p query parameters of the
			// check-user document.
			url += "?u=" + user_code.trim() + "&p=" + user_pass.trim();
			URL downloadPage = new URL(url);

			br = new BufferedReader(new InputStreamReader(downloadPage.openStream()));
			String line;
			if((line = br.readLine()) != null) {
				userInfo = line.trim();
			}
			// "0" is the rejection reply; turning it into null lets checkAuth treat it like a
			// connection failure.
			if ("0".equals(userInfo)) userInfo = null;
			
		} catch (MalformedURLException e) {
			System.err.println("URL inválido para validar usuario: " + e.getMessage());
		} catch (IOException e) {
			System.err.println("Error de comunicación con servidor durante validación de usuario: " + e.getMessage());
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch (Exception e) {}
			}
		}
		
		return userInfo;
		
	}
	
	/**
	 * Returns the first reply line and stores it as the user's advert flag. It returns "" when the
	 * request fails before reading and null when the reply has no lines.
	 */
	public String getAdversiting (String user_code) {
		
		String adversiting = "";
		
		BufferedReader br = null;
		try {
			
			String url = this.getWebServiceURL(WEB_DOC_CHECK_ADVER);
			if (url == null) {
				System.err.println("No hay servidores disponibles para autentificar al usuario.");
			}
			url += "?u=" + user_code.trim();
			URL downloadPage = new URL(url);
			br = new BufferedReader(new InputStreamReader(downloadPage.openStream()));
			adversiting = br.readLine();
			setUser_adversiting(adversiting);
			
		} catch (MalformedURLException e) {
			System.err.println("URL inválido para validar usuario: " + e.getMessage());
		} catch (IOException e) {
			System.err.println("Error de comunicación con servidor durante validación de usuario: " + e.getMessage());
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch (Exception e) {}
			}
		}
		
		return adversiting;
		
	}


	/**
	 * The first reply line is the advert file name, stored both here and on Adversiting. The
	 * result is null when no server answers or the reply is empty, and "" when the request fails.
	 */
	public String getAdversitingFilesName () {
		
		BufferedReader br = null;
		String adverName = "";
		
		try {
			
			String url = this.getWebServiceURL(WEB_DOC_GET_ADVER);
			if (url == null) {
				System.err.println("No hay servidores disponibles para obtener el anuncio.");
				return null;
			}
			URL downloadPage = new URL(url);

			br = new BufferedReader(new InputStreamReader(downloadPage.openStream()));
			adverName = br.readLine();
			setAdversiting_name(adverName);
			Adversiting.setAdversiting_name(adverName);
		} catch (MalformedURLException e) {
			System.err.println("URL inválido para validar usuario: " + e.getMessage());
		} catch (IOException e) {
			System.err.println("Error de comunicación con servidor durante validación de usuario: " + e.getMessage());
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch (Exception e) {}
			}
		}
		
		return adverName;
		
	}

	public void setAdversitingNotVisible() {
		setAdversitingNotVisible( m_user_code);
	}
	
	/**
	 * A "YES" reply sets the advert flag to "1" and clears the local advert files; any other
	 * reply, including an empty one, sets it to "0". The flag is left unchanged when no server
	 * answers or the request fails.
	 */
	public void setAdversitingNotVisible (String user_code) {
		

		BufferedReader br = null;
		try {
			
			String url = this.getWebServiceURL(WEB_DOC_UPDATE_ADVER);
			if (url == null) {
				System.err.println("No hay servidores disponibles para autentificar al usuario.");
				return;
			}
			url += "?u=" + user_code.trim();
			URL downloadPage = new URL(url);
			br = new BufferedReader(new InputStreamReader(downloadPage.openStream()));
			if ("YES".equals(br.readLine())) {
				setUser_adversiting("1");
				deleteAdvertFiles();
			}
			else {
				setUser_adversiting("0");
			}
		} catch (MalformedURLException e) {
			System.err.println("URL inválido para validar usuario: " + e.getMessage());
		} catch (IOException e) {
			System.err.println("Error de comunicación con servidor durante validación de usuario: " + e.getMessage());
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch (Exception e) {}
			}
		}
		
		return;
		
	}
	
	/**
	 * Removes every entry in the advert folder: subfolders through FileUtils.deleteFolder and
	 * plain files directly. It does nothing when the folder cannot be listed.
	 */
	public void deleteAdvertFiles() {
	
		File myFold = new File(ATLmanager.getAdvertFolderPath() + "/");
		File[] list_files = myFold.listFiles();
		
		if (list_files != null) {
			for (File file_aux : list_files) {
				
				if(file_aux.isDirectory()) {
					FileUtils.deleteFolder(file_aux, true);
				} else {
					file_aux.delete();
				}
			}
		}
		
		return;
		
	}

	
	/**
	 * Downloads only when no file of that name exists yet, and returns true only when a download
	 * was actually started. While a download is active, the call blocks until one of the callbacks
	 * removes it from m_activeDownloads.
	 */
	public boolean getAdversitingFiles (String fileName) {
		boolean started = false;
		
		File shapeFile = new File(ATLmanager.getAdvertFolderPath() + "/" + fileName);
		// Names that resolve outside the advert folder, or to the folder itself (such as ""), are
		// refused before any download.
		if (!isInAdvertFolder(shapeFile)) {
			System.err.println("[AdvertDownloaded FAILED] Nombre de anuncio no válido: " + fileName);
			return started;
		}
		String url = "https://www.vendor.example/manager/adverisiting/" + fileName;
		
		URL shapeURL = null;
		boolean download_shape = false;
		if(!shapeFile.isFile()) {
			download_shape = true;
		}
		
		if(download_shape) {
			try {
				shapeURL = new URL(url);
				System.out.println("Descargando " + fileName + "...");
				Download shapeDwn = new Download(shapeURL, shapeFile);
				shapeDwn.setOnDownloadProgress(download -> {
					final String fileProgress =
							String.format("Descargando anuncio " + fileName + "\n%.1f%% (%.2f KB/s)",
									download.getProgress(), download.getSpeed());
					System.out.println(fileProgress);
				});
				shapeDwn.setOnDownloadCompleted(download -> {
					System.out.println("Descarga de " + fileName + " finalizada.");
					// Removing the entry is what ends the waiting loop below; the error callback
					// does the same, so a failed download also releases it.
					m_activeDownloads.remove(shapeDwn);
				});
				shapeDwn.setOnDownloadError(download -> {
					System.err.println("[AdvertDownloaded FAILED] " + download.getLastError());
					m_activeDownloads.remove(shapeDwn);
				});
				// Added before init so that the entry is in the list when the waiting loop starts,
				// and the callbacks have something to remove.
				m_activeDownloads.add(shapeDwn);
				shapeDwn.init();
				started = true;
			} catch (MalformedURLException e) {
				System.err.println("[AdvertDownloaded FAILED] Error intentando descargar el anuncio desde " + shapeURL);
			}
			
			// Espera activa hasta que la descarga termine
			while (isDownloadingZip(fileName)) {
				System.out.println("DESCARGANADO ANUNCIO " + fileName);
			}
		}
		
		return started;
		
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. The base folder
	 * itself is excluded, so an empty name fails as well as "../x.zip".
	 */
	private static boolean isInAdvertFolder (File file) {
		try {
			File base = new File(ATLmanager.getAdvertFolderPath() + "/").getCanonicalFile();
			File target = file.getCanonicalFile();
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Matches by file name alone, ignoring case, against every active download.
	 */
	private boolean isDownloadingZip (String fileName) {
		for (Download download : m_activeDownloads) {
			if(download.getFile().getName().equalsIgnoreCase(fileName)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isUserSet () {
		
		// Requires both credentials to be non-blank after trimming.
		return (!m_user_code.trim().isEmpty() && !m_user_pass.trim().isEmpty());
		
	}
	
	public void setLocalMode (boolean local) {
		m_local_mode = local;
	}
	
	public boolean isLocalMode () {
		return m_local_mode;
	}
	
	/**
	 * Compares without trimming, so whitespace-only credentials count as neither demo mode nor a
	 * set user.
	 */
	public boolean isDemoMode () {
		return (m_user_code.isEmpty() && m_user_pass.isEmpty());
	}

	public void setFtpMode (int mode) {
		
		if (mode == FTP_MODE_SECURE_EXPLICIT) m_ftp_mode = FTP_MODE_SECURE_EXPLICIT;
		else if (mode == FTP_MODE_SECURE_IMPLICIT) m_ftp_mode = FTP_MODE_SECURE_IMPLICIT;
		else m_ftp_mode = FTP_MODE_UNSECURE;
		
	}
	
	/**
	 * A null or non-numeric value throws inside the try and falls through to unsecure. For
	 * example, " 2 " gives implicit and "7" gives unsecure.
	 */
	public void setFtpMode (String value) {
		
		try {
			
			m_ftp_mode = Integer.parseInt(value.trim());
			
			if (m_ftp_mode == FTP_MODE_SECURE_EXPLICIT || m_ftp_mode == FTP_MODE_SECURE_IMPLICIT) return;
			
		} catch (Exception e) {}
		
		m_ftp_mode = FTP_MODE_UNSECURE;
		
	}
	
	public int getFtpMode () {
		return m_ftp_mode;
	}
	
	public void setBufferSize (int size) {
		m_ftp_buffer = size;
	}
	
	public int getFtpBuffer() {
		return m_ftp_buffer;
	}
	
	public String getUserCode() {
		return m_user_code;
	}
	
	/**
	 * Left-pads with zeros up to six characters, so "1234" becomes "001234"; longer codes are
	 * returned unchanged.
	 */
	public String getFormattedUserCode () {
		
		if (m_user_code == null) return "";
		String formattedCode = m_user_code;
		while (formattedCode.length() < 6) formattedCode = "0" + formattedCode;
		return formattedCode;
		
	}
	
	public void setUserCode(String m_user_code) {
		this.m_user_code = m_user_code;
	}
	
	
	public String getUserPass() {
		return m_user_pass;
	}
	
	public void setUserPass(String m_user_pass) {
		this.m_user_pass = m_user_pass;
	}

	public String getUserName() {
		return m_user_name;
	}

	public void setUserName(String m_user_name) {
		this.m_user_name = m_user_name;
	}

	public String getUserRoute() {
		return getUser_route();
	}

	public void setUserRoute(String m_user_route) {
		setUser_route(m_user_route);
	}

	public boolean isUserPartner() {
		return m_user_partner;
	}

	public void setUserPartner(boolean m_user_partner) {
		this.m_user_partner = m_user_partner;
	}


	public boolean showClient() {
		return m_show_client;
	}

	public void setShowclient(boolean m_show_client) {
		this.m_show_client = m_show_client;
	}

	public boolean isUserGip() {
		return m_user_gip;
	}

	public void setUserGip(boolean m_user_gip) {
		this.m_user_gip = m_user_gip;
	}

	public int getMaintenanceDays() {
		return m_maintenance_days;
	}

	public void setMaintenanceDays(int m_maintenance_days) {
		this.m_maintenance_days = m_maintenance_days;
	}

	/**
	 * Falls back to the default orders folder when unset. The folder getters below use the raw
	 * field instead, and a null parent makes new File resolve the subfolder name alone, relative
	 * to the working directory.
	 */
	public String getOrdersFolder() {
		return (m_orders_folder != null) ? m_orders_folder : ATLmanager.getDefaultOrdersFolder().getAbsolutePath();
	}

	public void setOrdersFolder(String m_orders_folder) {
		this.m_orders_folder = m_orders_folder;
	}

	public String getLastUserFolder () {
		return m_last_user_folder;
	}
	
	public void setLastUserFolder (String userFolder) {
		m_last_user_folder = userFolder;
	}

	public File getCartOrderFolder() {
		return new File(m_orders_folder, CART_FOLDER);
	}

	public File getPreparingOrdersFolder() {
		return new File(m_orders_folder, PREPARING_FOLDER);
	}

	public File getCompletedOrdersFolder() {
		return new File(m_orders_folder, COMPLETED_FOLDER);
	}

	public File getFavouritesFolder() {
		return new File(m_orders_folder, FAVOURITES_FOLDER);
	}
	
	/**
	 * Positive ids first try completed/<id>/<id>.lac. Then each preparing subfolder is scanned,
	 * and the first one is returned that holds a .lac whose base name equals the id, or whose own
	 * name equals the order date formatted as in folderNameFormat. Example: id 57 finds
	 * completed/57 when completed/57/57.lac exists. Returns null when nothing matches or the
	 * preparing folder cannot be listed.
	 */
	public File getLocalFolder (ProductOrder order) {
		
		int id = order.getId();
		String sId = Integer.toString(id);
		
		if (id > 0) {
			File completedFolder = new File(getCompletedOrdersFolder(), sId);
			File completedFile = new File(completedFolder, sId + ".lac");
			if (completedFolder.isDirectory() && completedFile.isFile()) {
				return completedFolder;
			}
		}
		
		File preparingFolder = getPreparingOrdersFolder();
		File[] foldersInside = preparingFolder.listFiles((File pathname) -> {
			return pathname.isDirectory();
		});
		if (foldersInside == null) {
			System.err.println("[Config.getLocalFolder] Error listando carpeta " + preparingFolder);
			return null;
		}
		
		// Preparing folders may be named by a timestamp with second precision, which is how orders
		// without an id match.
		SimpleDateFormat folderNameFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		
		for (File folder : foldersInside) {
			
			File[] filesInside = folder.listFiles((File pathname) -> {
					return pathname.getName().toLowerCase().endsWith(".lac");
				});
			if (filesInside == null) {
				System.err.println("[Config.getLocalFolder] Error listando carpeta " + folder);
				continue;
			}
			
			for (File file : filesInside) {
				
				if (FileUtils.removeExtension(file.getName()).equals(sId)) {
					return folder;
				}
				
				// The date comparison runs only inside this loop, so a dated folder matches only
				// if it holds at least one .lac file.
				Date date = order.getDate();
				if (date != null) {
					String dateFolderName = folderNameFormat.format(date);
					if (folder.getName().equals(dateFolderName)) {
						return folder;
					}
				}
				
			}
			
		}
		
		return null;
		
	}

	public boolean isMultipleInstances () {
		return m_multipleInstances;
	}
	
	public boolean getDisableSortingAlert() {
		return m_disable_sorting_message;
	}

	public void setDisableSortingAlert(boolean disableSortingAlert) {
		this.m_disable_sorting_message = disableSortingAlert;
	}


	public boolean getDisableRemovingAlert() {
		return m_disable_removing_message;
	}

	public void setDisableRemovingAlert(boolean disableRemovingAlert) {
		this.m_disable_removing_message = disableRemovingAlert;
	}
	
	public boolean getDisableTintAlert() {
		return m_disable_tint_message;
	}

	public void setDisableTintAlert(boolean disableTintAlert) {
		this.m_disable_tint_message = disableTintAlert;
	}
	
	public boolean getDisableFirstOrderAlert() {
		return m_disable_firstorder_message;
	}

	public void setDisableFirstOrderAlert(boolean disableFirstOrderAlert) {
		this.m_disable_firstorder_message = disableFirstOrderAlert;
	}
	
	public boolean is3DVisible() {
		return m_3DVisible;
	}

	public void set3DVisible(boolean m_3dvisible) {
		this.m_3DVisible = m_3dvisible;
	}
		
	/**
	 * Name and route stay null until checkAuth or their setters fill them; the two options
	 * versions are read from the options zips each time.
	 */
	public ProductOrderMetadata getOrderMetadata () {
		
		ProductOrderMetadata metadata = new ProductOrderMetadata();
		metadata.setCustomerCode(m_user_code);
		metadata.setCustomerName(m_user_name);
		metadata.setCustomerRoute(getUser_route());
		metadata.setAppVersion(ATLmanager.getAppVersion());
		metadata.setOptionsVersion(ATLmanager.getZipVersion(ATLmanager.getOptionsZip().getAbsolutePath()));
		metadata.setCustomOptionsVersion(ATLmanager.getZipVersion(ATLmanager.getCustomOptionsZip().getAbsolutePath()));
		return metadata;
		
	}
	
	/**
	 * Debug mode takes precedence over local mode.
	 */
	public String[] getFTPServers () {
		if (isDebugMode()) return FTP_DEBUG_SERVERS;
		return isLocalMode() ? FTP_INTERNAL_SERVERS : FTP_INTERNET_SERVERS;
	}
	
	public String[] getWebServiceServers () {
		if (isDebugMode()) return WEB_DEBUG_SERVERS;
		return isLocalMode() ? WEB_INTERNAL_SERVERS : WEB_INTERNET_SERVERS;
	}
	
	/**
	 * Probes each server at most once, starting at a random index and wrapping around. For
	 * example, with 3 servers and a start of 2 it tries 2, 0, 1. Returns the first entry whose
	 * suffix URL passes NetUtils.checkHttpUrl, or null if none does; an empty list runs no
	 * iterations and returns null.
	 */
	public String getWebServiceServer (String suffix) {
		
		String[] servers = getWebServiceServers();
		int len = servers.length;
		
		// Empieza por un servidor aleatorio y prueba los demás en orden circular
		int random = (int)(Math.random() * len);
		
		String wsServer = null;
		for (int i = 0; i != len; i++, random = (random + 1) % len) {
			
			String url = "http://" + servers[random] + "/" + suffix;
			
			try {
				// Probes the exact document that will be requested, so a server only counts if it
				// serves this path.
				if (NetUtils.checkHttpUrl(new URL(url))) {
					return servers[random];
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			
		}
		
		return wsServer;
		
	}
	
	/**
	 * Each call probes servers again; callers then open their own connection to the returned URL.
	 */
	public String getWebServiceURL (String suffix) {
		
		String server = this.getWebServiceServer(suffix);
		if (server == null) return null;
		
		return "http://" + server + "/" + suffix;
		
	}
	
	public String getHelpURL (String helpFile) {
		return HELP_BASER_URL + "/" + helpFile;
	}
	

	public boolean isAdminMode () {
		return m_adminMode;
	}
	
	public void setAdminMode (boolean admin) {
		m_adminMode = admin;
	}
	
	
	public boolean isDebugMode () {
		return m_debugMode;
	}
	
	public void setDebugMode (boolean debug) {
		m_debugMode = debug;
	}

	/**
	 * Holds whatever was last stored: the raw reply line from getAdversiting, or "1" or "0" from
	 * setAdversitingNotVisible.
	 */
	public String isUser_adversiting() {
		return m_user_adversiting;
	}

	public void setUser_adversiting(String m_user_adversiting) {
		this.m_user_adversiting = m_user_adversiting;
	}

	public String getAdversiting_name() {
		return m_adversiting_name;
	}

	public void setAdversiting_name(String m_adversiting_name) {
		this.m_adversiting_name = m_adversiting_name;
	}

	public String getUser_route() {
		return m_user_route;
	}

	public void setUser_route(String m_user_route) {
		this.m_user_route = m_user_route;
	}
	


}
