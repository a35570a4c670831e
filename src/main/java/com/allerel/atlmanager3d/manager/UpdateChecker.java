package com.allerel.atlmanager3d.manager;

import com.allerel.atlmanager3d.app.View;
import com.allerel.utils.jfx.BrowserLauncher;
import com.allerel.utils.jfx.FXDownloadDialog;
import com.allerel.utils.jfx.FXUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

public class UpdateChecker implements Runnable {

	public Thread m_threadUpdate = null;
	
	private String m_appName = null;
	private String m_appVersion = null;
	private String m_downloadURLPC;
	private String m_downloadURLMac;
	private String m_checkVersionURL;
	private File m_file = null;
	private boolean m_manualDownload = false;
	private boolean m_downloadRes = true;
	private boolean m_mboxResult = false;
	
	private SetupStartedListener m_setupStartedListener;
	
	/**
	 * Constructor.
	 * @param appName Nombre del programa.
	 * @param appVersion Identificador de versión del programa.
	 * @param checkVersionURL URL con la versión publicada accesible por HTTP.
	 * @param downloadURLPC URL de descarga del instalador para Windows.
	 * @param downloadURLMac URL de descarga del instalador para Mac.
	 * @param file Fichero destino para descargar el instalador.
	 * @param manualDownload Si es true, informa también cuando no hay actualizaciones.
	 */
	public UpdateChecker(String appName, String appVersion, String checkVersionURL, String downloadURLPC, String downloadURLMac, File file, boolean manualDownload) {
		
		m_appName = appName;
		m_appVersion = appVersion;
		m_downloadURLPC = downloadURLPC;
		m_downloadURLMac = downloadURLMac;
		m_checkVersionURL = checkVersionURL;
		m_file = file;
		m_manualDownload = manualDownload;
		
	}
	
	
	/**
	 * Lanza el hilo principal comprobador de actualizaciones.
	 */
	public void init() {

		if (m_threadUpdate != null && m_threadUpdate.isAlive())
			return;
		
		m_threadUpdate = new Thread(this);
		m_threadUpdate.setName("UpdateChecker");
		m_threadUpdate.start();
		
	}
	
	
	
	
	
	
	
	/**
	 * HILO PRINCIPAL
	 * Obtiene la última versión del programa desde el servidor remoto y, si
	 * es más reciente que la versión actual del programa, se descarga el instalador
	 * (desplegando un diálogo informativo con barra de progreso) y se abre una
	 * ventana para aceptar o cancelar la actualización.
	 */
	@Override
	public void run() {

		try {

			// Obtenemos la última versión publicada
			String lastVersion = getLastVersion();
			if (lastVersion == null)
				return;
		
			System.out.println("Versión actual: " + m_appVersion +
						   " - Última versión: " + lastVersion);
		
			// Comparamos las versiones
			if (compareVersions(m_appVersion, lastVersion) >= 0) {
				if (m_manualDownload)
					messageBox_NoUI("Actualización " + m_appName, "No se han encontrado nuevas versiones de "+m_appName+".", Alert.AlertType.INFORMATION);
				System.out.println("\t> No hay actualizaciones disponibles.");
				return;
			}
			
			// Actualización disponible
			int os = Config.getOSType();
			
			// Descargamos la actualización
			if (os != 3) { // En el sistema de tipo 3 no se descarga, se lanza la descarga al navegador web
	
				if (!downloadLastVersion()) {
					System.out.println("\t> La actualización no se ha descargado.");
					return;
				}
				
				if (!messageBox_NoUI("Actualización descargada",
						"Se ha descargado una nueva versión de " + m_appName + ".\n" +
						"¿Quieres instalarla ahora?",
						Alert.AlertType.CONFIRMATION)) {
					
					System.out.println("\t> Instalación de la actualización cancelada.");
					return;
					
				}
				
			}
			
			// Instalador descargado y aceptado: Iniciamos la intalación
			if (installUpdate(os))
				return;
			System.out.println("\t> La actualización no ha sido instalada.");
			
		} catch (Throwable tw) {
			tw.printStackTrace();
		}
		
	}
 	
	
	
	
	/**
	 * Conecta con el servidor web del fichero de versión y obtiene el
	 * número de la versión.
	 * @return la versión publicada, o null si no se ha podido obtener
	 */
	private String getLastVersion() {
		
		String lastVersion = null;
		BufferedReader br = null;
		
		try {
			// Descargamos el fichero de versión
			URL whatsmyip = new URL(m_checkVersionURL);
			br = new BufferedReader(new InputStreamReader(whatsmyip.openStream()));
			String line;
			if ((line = br.readLine()) != null)
				lastVersion = line.trim();
		}
		
		catch (Exception ex) {
			System.err.println("Error de conexión al servidor para comprobar número de versión: " + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
				
		finally {
			if (br != null) try {br.close();} catch (Exception e) {}
		}
		
		return lastVersion;
		
	}


	public static int compareVersions(String v1, String v2) {
		
		try {
			
			String[] levels1 = v1.split("\\.");
			String[] levels2 = v2.split("\\.");
			  
			int i, lvl1, lvl2, length = Math.max(levels1.length, levels2.length);
			for (i = 0; i < length; i++) {
				
				// Analizar nivel 1
				try {
					lvl1 = Integer.parseInt(levels1[i]);
				} catch (Exception e) {
					lvl1 = 0;
				} 
				
				// Analizar nivel 2
			    try {
			    	lvl2 = Integer.parseInt(levels2[i]);
			    } catch (Exception e) {
			    	lvl2 = 0;
			    }
			    
			    // Comparar niveles
			    if (lvl1 != lvl2)
			    	return lvl1 - lvl2; // resultado diferente de 0, salimos
			    
			    // lvl1 == lvl2 -> continuamos comprobando (a no ser que no haya más niveles)
			    
			}

			return 0; // versiones idénticas

		} catch (Exception e) {
			
			// Excepción -> terminar devolviendo versiones idénticas
			e.printStackTrace();
			return 0;
			
		}
				
	}
	
	
	
	/**
	 * Descarga el instalador de la aplicación, muestra una barra
	 * de progreso informativa y devuelve el resultado.
	 * @return true si la descarga se ha completado exitosamente o
	 * 		false si se ha cancelado o si ha habido algún error.
	 */
	private boolean downloadLastVersion() {
		
		// Crear directorios si no existen
		m_file.getParentFile().mkdirs();
		if (!m_file.getParentFile().canWrite())
			return false;
		
		// Descargar actualización
		m_downloadRes = false;
		FXUtils.runAndWait(() -> {
			
			FXDownloadDialog downloader = new FXDownloadDialog(
					m_downloadURLPC,
					m_file,
					"Actualización " + m_appName);
			
			// Aplicar css
			URL dialogCssResource = getClass().getResource("/css/Wizard.css");
			if (dialogCssResource != null)
				downloader.addCss(dialogCssResource);
			
			// Abrir descarga y obtener resultado
			m_downloadRes = downloader.showAndWait().orElse(false);
			
		});

		return m_downloadRes;
		
	}
	
	
	/**
	 * Lanza el instalador una vez descargado (sistema de tipo 0) o abre el
	 * navegador web para que el usuario descargue el instalador (resto de
	 * sistemas). Muestra los diálogos necesarios.
	 * @param os tipo de sistema operativo
	 * @return false si no se ha podido ejecutar el instalador, true en otro caso
	 */
	private boolean installUpdate(int os) {
		
		String filePath = m_file.getAbsolutePath();
		if (os == 0) {
			
			try {
				Runtime.getRuntime().exec(new String[] {filePath});
				emitSetupStarted();
			} catch (Exception ex) {
				System.err.println("Error abriendo instalador: " + ex.getMessage());
				messageBox_NoUI("Error de Actualización",
							"No se puede ejecutar el actualizador automático.\n" +
							"Por favor, descargue la última versión desde\n"+
							"http://www.updates.example/descargas/",
							Alert.AlertType.ERROR);
				return false;
			}
	
		} else {
			
			String msg =
					"Existe una versión más reciente de ATL Manager.\n" +
					"A continuación se abrirá tu navegador para descargar el instalador.";
			msg += " Una vez descargado, abre el instalador y sigue las instrucciones para actualizar el programa.";
			
			if (messageBox_NoUI("Actualización manual", msg + "\n\n¿Quieres actualizar ahora?", Alert.AlertType.CONFIRMATION)) {
				BrowserLauncher.open(m_downloadURLMac);
				emitSetupStarted();
			}
			
		}
		
		return true;
		
	}
	
	
	/**
	 * Muestra un messagebox modal de JavaFX desde cualquier hilo,
	 * espera a que se cierre y recoge la respuesta.
	 * @param title Título del mensaje
	 * @param message Mensaje a mostrar
	 * @param type Tipo de alerta; CONFIRMATION añade el botón de cancelar
	 * @return true si se ha aceptado el mensaje, false si no.
	 */
	private boolean messageBox_NoUI(String title, String message, Alert.AlertType type) {
		
		FXUtils.runAndWait(() -> {
			
			// Hilo de JavaFX
			List<ButtonType> buttonTypes = new ArrayList<>();
			ButtonType btOK = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);
			buttonTypes.add(btOK);
			if (type == Alert.AlertType.CONFIRMATION)
				buttonTypes.add(new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE));
			
			// Mostrar messagebox
			Optional<ButtonType> result = FXUtils.showCustomAlertDialog(
					type,
					title,
					"",
					message,
					buttonTypes,
					View.s_dialogCssResource,
					null,
					ATLmanager.s_primaryStage);

			// Asignar resultado
			if (result.isPresent())
				m_mboxResult = result.get().equals(btOK);
			
		});
	
		return m_mboxResult;
		
	}
	
	
	
	/**
	 * Define el listener al que se avisa cuando se inicia la instalación.
	 * @param setupStartedListener listener a avisar
	 */
	public void setOnSetupStarted(SetupStartedListener setupStartedListener) {
		m_setupStartedListener = setupStartedListener;
	}
	
	
	private void emitSetupStarted() {
		if (null != m_setupStartedListener)
			m_setupStartedListener.onSetupStarted();
	
		// Al iniciarse la instalación se borra la carpeta de favoritos
		if(ATLmanager.getConfig().getFavouritesFolder().exists())
			deleteFile(ATLmanager.getConfig().getFavouritesFolder());
	}
	
	/**
	 * Borra un fichero o, si es un directorio, todo su contenido de forma recursiva.
	 */
	public static void deleteFile(File file) {
		if(file.isDirectory()) 
		{
            for (File subFile : file.listFiles()) 
            	deleteFile(subFile); 
        }
		file.delete();
	}
	
	interface SetupStartedListener {
		void onSetupStarted();
	}
	

}
