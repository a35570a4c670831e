package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlmanager3d.manager.Config;
import com.allerel.atlmanager3d.manager.FTPUploader;
import com.allerel.atlmanager3d.manager.FTPUploaderListener;
import com.allerel.atlorder.order.ProductOrder;
import com.allerel.utils.net.Http;
import com.allerel.utils.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;
import javafx.util.Pair;

/***
 * Tarea programada para el envío de una lista de pedidos de productos al servidor.
 * Cada tarea de envío coordina las operaciones de preparación, envío y registro con el
 * servidor de los pedidos pasados como parámetro, emitiendo los mensajes de progreso y
 * resultado según se va procesando.
 * 
 * El envío se realiza secuencialmente, mediante una única instancia de Task, y subtareas para
 * operaciones específicas como transmisión vía FTP.
 */
public class OrdersSenderTask extends Task<Void> implements FTPUploaderListener {
	
	/** --------------------------------
	 * Interfaces de escucha
	 * ------------------------------ */
	
	/***
	 * Interfaz para implementaciones que escuchen eventos de cambio de estado
	 */
	public interface OrderStateChangeListener {
		public void onOrderStateChange(ProductOrder order, String newState);
	}
	
	/***
	 * Interfaz para implementaciones que escuchen eventos de pedido recibido por el servidor
	 */
	public interface OrderSentListener {
		public void onOrderSent(ProductOrder order, File orderPath);
	}
	
	/***
	 * Interfaz para implementaciones que escuchen el evento de finalización del envío
	 * de todos los pedidos.
	 */
	public interface FinishedListener {
		public void onFinished();
	}
	
	/** --------------------------------
	 * Propiedades de la tarea
	 * ------------------------------ */

	// Propiedades de la tarea que son observables por el resto de la aplicación
	private StringProperty m_currentFile = new SimpleStringProperty();
	private DoubleProperty m_currentSpeed = new SimpleDoubleProperty();
	private DoubleProperty m_currentOrderProgress = new SimpleDoubleProperty();
	private IntegerProperty m_currentOrderNumber = new SimpleIntegerProperty(0);
	private StringProperty m_lastError = new SimpleStringProperty();
	// Pedidos a enviar
	private final List<ProductOrder> m_orders;
	// Uploader en uso
	private FTPUploader m_ftpUploader = null;
	// Configuración
	private Config m_config = null;
	// Pedido en proceso de envío
	private ProductOrder m_currentOrder = null;
	// Listener para cambio de estado del pedido
	private OrderStateChangeListener m_orderStateChangedListener;
	// Listener para envío de pedido
	private OrderSentListener m_orderSentListener;
	// Listener por finalización de envío
	private FinishedListener m_finishedListener;
	
	
	
	/** --------------------------------
	 * Ciclo de vida de la tarea
	 * ------------------------------ */
	
	/**
	 * Constructor
	 * @param orders - Lista de pedidos a mandar
	 */
	public OrdersSenderTask(List<ProductOrder> orders) {		
		// Obtener pedidos a enviar
		m_orders = orders;
		// Obtener configuración del programa
		m_config = ATLmanager.getConfig();
	}
	
	@Override
	protected Void call() throws Exception {
		// Comprobar requisitos
		if (m_config == null) {
			System.err.println("[OrdersSenderTask.call] No se ha cargado la configuración del programa.");
			return null;
		}
		if (m_orders == null) {
			System.err.println("[OrdersSenderTask.call] No se ha inicializado la lista de pedidos a enviar.");
			return null;
		}
		// Enviar todos los pedidos en la lista
		while (isCancelled() == false && m_orders.size() > 0) {
			// Obtener el primer pedido de la lista
			ProductOrder order = m_orders.remove(0);
			
			// Comprobar estado
			if (order.isReady() == false) {
				System.err.println("[OrdersSenderTask.call] Pedido no listo para enviar: '" + order.getReference() + "'");
				continue;
			}
			
			// Iniciar pedido
			m_currentOrder = order;
			
			// Iniciar el envío del pedido
			try {
				// Inicializando conexión
				updateMessage("Inicializando...");
				// Pedir número de pedido al servidor
				updateCurrentOrderNumber(getOrderNumber(order));
				
				if (isCancelled() == false) {
					// Marcar inicio del envío del pedido
					emitOrderStateChange(order, "Enviando pedido...");
					
					// Enviar pedido
					updateMessage("");
					// Comprobar si el pedido ya fue enviado anteriormente
					if (isAlreadySent(order)) {
						// Pedido ya enviado
						// Marcar como recibido
						emitOrderStateChange(order, "Recibido");
						// Archivar y pasar al siguiente
						archiveOrderAndEmitSent(order);
						continue;
					}
					if (isCancelled() == false) {
						// Enviar archivos al servidor por FTP
						sendOrderFiles(order);
						
						// Comprobar si no se ha cancelado durante el último envío
						if (isCancelled() == false) {
							updateMessage("Finalizando...");
							// Registrar en el servidor el envío del pedido
							finishOrder(order);
							// Marcar pedido como enviado
							emitOrderStateChange(order, "Recibido");
							// Obtener facturación del servidor
							updateMessage("Sincronizando...");
							saveBillFromServer(order);
							// Notificar envío exitoso del pedido y mover la carpeta del pedido a la lista de enviados
							archiveOrderAndEmitSent(order);
						} else {
							// El pedido se ha cancelado durante el envío
							// Marcar pedido como 'Pendiente de envío'
							emitOrderStateChange(order, "Pendiente de envío");
						}
					} else {
						// El pedido se ha cancelado antes de empezar el envío
						// Marcar pedido como 'Pendiente de envío'
						emitOrderStateChange(order, "Pendiente de envío");
					}
				}
				
			} catch (Exception e) {
				// Error durante el envío del pedido
				// Marcar error en pedido
				emitOrderStateChange(order, "Error de envío");
				// Mostrar error por consola
				System.err.println("[OrdersSenderTask.call] Error: " + e.getMessage());
				continue;
			}
			
			// Si se ha cancelado, se sale del bucle
			if (isCancelled())
				break;
		}
		
		m_currentOrder = null;
		
		updateMessage("");
		
		emitFinished();
		
		return null;
	}
	
	@Override
	protected void cancelled() {
		super.cancelled();
		
		// Cancelar subtareas
		if (m_ftpUploader != null) {
			m_ftpUploader.cancelUpload();
		}
	}
	
	@Override
	protected void failed() {
		super.failed();
		
		// Cancelar subtareas
		if (m_ftpUploader != null)
			m_ftpUploader.cancelUpload();

		updateMessage("¡Error!");
		
		updateLastError(getException().getMessage());
	}

	/** --------------------------------
	 * Secuencia de operaciones con servidor
	 * ------------------------------- */
	
	/***
	 * Obtener el número de pedido del registro en el servidor
	 * Genera el fichero de pedido .lac y lo guarda en la carpeta del pedido, con el número obtenido
	 * @param order - Pedido pendiente a enviar
	 * @return - Número del pedido asociado en el servidor
	 * @throws Exception - si no se puede registrar el pedido o generar su fichero .lac
	 */
	private int getOrderNumber(ProductOrder order) throws Exception {
		int orderNum = -1;
		orderNum = order.getId();
		if (orderNum <= 0) {
			// El pedido aún no está numerado, solicitar número al servidor
			Pair<Integer,Date> result = registryOrder(order, m_config);
			orderNum = result.getKey();
			if (orderNum <= 0) {
				throw new Exception("No se puede registar nuevos pedidos en el servidor.");
			}
			
			order.setId(orderNum);
			// Actualizar fecha de registro
			if ((result.getValue() != null))
				order.setDate(result.getValue());
		}
		// Generar fichero .lac con el número obtenido
		String lacName = order.getLacName();
		String newName = orderNum + ".lac";
		if(order.saveToLac(new File(order.getWorkingFolder(), newName), m_config.getOrderMetadata()) == false) {
			throw new Exception("No se puede generar archivo LAC del pedido.");
		}
		// Si el nombre del .lac de origen no era el mismo que el de destino, borrarlo
		if (newName.equalsIgnoreCase(lacName) == false) {
			new File(order.getWorkingFolder(), lacName).delete();
		}
		
		return orderNum;
	}
	
	/***
	 * Comprueba si el pedido ya ha sido enviado al servidor anteriormente
	 * @param order - Pedido a comprobar
	 * @return - true si ya se envio con exito
	 *         - false en el otro caso (también cuando no hay servidor configurado)
	 * @throws Exception - si falla la comunicación con el servidor
	 */
	private boolean isAlreadySent(ProductOrder order) throws Exception {
		boolean result = false;
		
		// Obtener URL del servicio de consulta de estado de pedido
		final String WS_ROUTE = "atl/checkstatus.php";
		String url = m_config.getWebServiceURL(WS_ROUTE);
		if (url != null) {
			// Consultar al servidor si este pedido ya ha sido enviado
			URL serviceURL = new URL(url + "?" + "order=" + order.getId());
			try (BufferedReader in = new BufferedReader(new InputStreamReader(serviceURL.openStream()))) {
				String inputLine = null;
				if ((inputLine = in.readLine()) != null) {
					if (inputLine.trim().equals("0")) // Respuesta '0' = pedido encontrado y enviado con exito
						result = true;
				}
			}
		}
		
		return result;
	}
	
	/***
	 * Registrar el pedido en el servidor y obtener el número de pedido asignado
	 * @param order - Pedido pendiente a enviar
	 * @param config - Configuración del programa
	 * @return - Pair con el número de pedido generado por el servidor
	 *         	 y con la fecha de inicio del pedido, si la hay (null en otro caso)
	 * @throws Exception - si no hay servidor, falla la comunicación o la respuesta es inválida
	 */
	public static Pair<Integer,Date> registryOrder(ProductOrder order, Config config) throws Exception {
		try {
			String url = config.getWebServiceURL("atl/neworder.php");
			if (url == null)
				throw new Exception("Imposible encontrar servidor para obtener número de pedido.");
			
			// Generar URL de servicio
			url += "?u=" + URLEncoder.encode(config.getUserCode().trim(), "UTF-8");
			url += "&p=" + URLEncoder.encode(config.getUserPass().trim(), "UTF-8");
			url += "&Referencia=" + URLEncoder.encode(order.getReference(), "UTF-8");
			url += "&Description=" + URLEncoder.encode(order.getDescription(), "UTF-8");
			if (order.getState().equals("Pago pendiente")) {
				url += "&cardpaid";
			}
			
			// Consultar al servidor para registrar nuevo pedido
			String inputLine = null;
			String orderNum = null;
			Date date = null;
			URL serviceURL = new URL(url);
			try (BufferedReader in = new BufferedReader(new InputStreamReader(serviceURL.openStream()))) {
				if ((inputLine = in.readLine()) != null)
					orderNum = inputLine.trim();
				if ((inputLine = in.readLine()) != null) 
					date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(inputLine);
			}
			
			return new Pair<Integer,Date> (Integer.parseInt(orderNum), date);
			
		} catch (NumberFormatException e) {
			throw new Exception("El número de pedido obtenido del servidor es inválido.");	
		} catch (MalformedURLException e) {
			throw new Exception("Dirección del servidor inválida.");
		} catch (IOException e) {
			throw new Exception("Error de comunicación con el servidor.");
		} catch (ParseException e) {
			throw new Exception("Error al recuperar la fecha del pedido.");
		}
	}
	
	/***
	 * Envía todos los archivos del pedido al servidor mediante FTP.
	 * El envio del contenido se hace en carpeta con el nombre del número del pedido
	 * Para esta operación se han de haber establecido en la configuración del programa los
	 * datos de acceso al servidor.
	 * @param order - Pedido pendiente a enviar al servidor
	 * @throws Exception - si ocurre algún error durante el envío: el pedido no tiene número,
	 * 					   no existe la carpeta del pedido o falla la subida FTP
	 */
	private void sendOrderFiles(ProductOrder order) throws Exception {
		// Obtener el número de pedido del orden
		int num = order.getId();
		if (num <= 0)
			throw new Exception("Imposible obtener número del pedido.");
		
		// Comprobar si existe la carpeta de trabajo del pedido
		File order_folder = order.getWorkingFolder();
		if (order_folder.exists() == false)
			throw new Exception("No se localiza la carpeta con los datos del pedido.");
		
		String orderServerPath = "/" + num;
		
		// Crear cliente FTP
		m_ftpUploader = new FTPUploader();
		// Configurar modo seguro (1 = TLS explícito, 2 = TLS implícito)
		m_ftpUploader.setSecureMode(m_config.getFtpMode() == 1
									|| m_config.getFtpMode() == 2);
		m_ftpUploader.setImplicitMode(m_config.getFtpMode() == 2);
		m_ftpUploader.setServerData(m_config.getFTPServers(),
									"AM" + m_config.getFormattedUserCode(),
									m_config.getUserPass());
		m_ftpUploader.setBufferSize(m_config.getFtpBuffer());
		// Agregar listener a envío FTP para actualizar progresos
		m_ftpUploader.addListener(this);
		// Listar archivos a enviar (todos los contenidos en la carpeta del pedido excepto los .lac)
		File[] files = order_folder.listFiles((dir, name) -> { return !name.endsWith(".lac"); });
		for (File file : files) {
			m_ftpUploader.addFile(file, orderServerPath + "/" + file.getName());
		}
		// Agregar archivo lac con el nombre actualizado con el número del pedido obtenido del servidor
		m_ftpUploader.addFile(new File(order_folder, order.getLacName()), orderServerPath + "/" + order.getId() + ".lac");
		
		// Realizar envío de archivos y subidas
		if(m_ftpUploader.upload() == -1) {
			throw new Exception("Error de envío FTP: " + m_ftpUploader.getLastError());
		}
	}
	
	/***
	 * Notificar al servidor la finalización del envío del pedido
	 * @param order - Pedido enviado
	 * @throws Exception - si el servidor no confirma la finalización, es imposible conectar con el servidor,
	 * 					   o no se encuentra la ruta del servicio
	 */
	private void finishOrder(ProductOrder order) throws Exception {
		try {
			if (order.getId() <= 0) {
				throw new Exception("El pedido no tiene número asignado");
			}
			
			// Obtener URL del servicio
			String url = m_config.getWebServiceURL("atl/finishorder.php");
			if (url == null)
				throw new Exception("Imposible encontrar servidor para finalizar envío de pedido.");
			
			// Generar ruta para servicio de confirmación de envío
			url += "?u=" + URLEncoder.encode(m_config.getUserCode().trim(), "UTF-8");
			url += "&p=" + URLEncoder.encode(m_config.getUserPass().trim(), "UTF-8");
			url += "&idpedido=" + order.getId();
			
			// Consultar al servidor
			String inputLine = null;
			String ok = null;
			URL serviceURL = new URL(url);
			try (BufferedReader in = new BufferedReader(new InputStreamReader(serviceURL.openStream()))) {
				if ((inputLine = in.readLine()) != null) {
					ok = inputLine.trim();
				}
			}
			
			// Comprobar resultado
			if ("OK".equalsIgnoreCase(ok) == false) {
				throw new Exception("Error de finalización de pedido: " + ok);
			}
			
		} catch (MalformedURLException e) {
			throw new Exception("URL para finalizar pedido incorrecta: " + e.getMessage());
		} catch (IOException e) {
			throw new Exception("Error de comunicación durante finalización de pedido: " + e.getMessage());
		}
		
	}
	
	/***
	 * Obtiene el fichero de facturación del servidor correspondiente al pedido que acaba de ser enviado.
	 * @param order - pedido cuya facturación quiere ser obtenida
	 * @return false si no se ha podido crear el fichero, contactar con el servidor u obtener la
	 *         facturación; true en otro caso
	 */
	private boolean saveBillFromServer(ProductOrder order) {
		
		boolean ok = false;
		Config config = ATLmanager.getConfig();
		File billFile = new File(order.getWorkingFolder(), "billing.xml");
		// crear documento si no existe
		if (!billFile.exists() && !FileUtils.createFile(billFile)){
			System.err.println("Error al crear fichero de facturación en la ruta (" + billFile.getAbsolutePath() + ")");
			return ok;
		}
		
		// obtener URL del servicio de consulta de la facturacion
		final String WS_ROUTE = "atl/getBillingdoc.php";
		String url = config.getWebServiceURL(WS_ROUTE);
		if (url == null) {
			System.err.println("No es posible comunicar con ningún servidor");
			return ok;
		}
		
		try {
			// Consultar la facturación vía post request
			Map<String,String> parameters = new HashMap<String,String>();
			parameters.put("client", config.getUserCode());
			parameters.put("pass", config.getUserPass());
			parameters.put("order", Integer.toString(order.getId()));
			String data = Http.post(url,parameters);
			
			if(data == null) {
				System.err.println("Fallo al obtener fichero de facturación de pedido " + order.getId());
				return ok;
			} else if(data.startsWith("[ERROR]")){
				String mess = data.split(":")[1];
				System.err.println("Error durante la consulta: " + mess);
				return ok;
			}
			try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(billFile)))) {
				writer.write(data);
				writer.flush();
			}
			ok = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ok;
	}
	
	
	/**
	 * Archivar la carpeta del pedido enviado para dejar preparado el envío del siguiente pedido (si lo hay)
	 * Mueve la carpeta del pedido a la carpeta de pedidos completados, reemplazando la existente
	 * @param order - pedido asociado al archivo
	 * @return - true si no ha habido problemas al archivar
	 */
	private boolean archiveOrderAndEmitSent(ProductOrder order) {
		updateMessage("Archivando...");
		
		// Archivar la carpeta del pedido
		File destinationFolder = new File(ATLmanager.getConfig().getCompletedOrdersFolder().getAbsolutePath() + "/" + order.getId());
		File sourceFolder = order.getWorkingFolder();
		try {
			Files.move(sourceFolder.toPath(), destinationFolder.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// Actualizar carpeta del producto, para que cambie al de recibidos
			order.load(new File(destinationFolder, order.getLacName()));
		} catch (IOException e) {
			System.err.println("[OrdersSenderService.postSending] No se puede mover la carpeta "
					+ sourceFolder.getAbsolutePath() + " a " + destinationFolder.getAbsolutePath());
			System.err.println("[OrdersSenderService.postSending] IOException: " + e.getMessage());
			return false;
		}
		
		// Emitir envío exitoso
		emitOrderSent(order, sourceFolder);
		
		return true;
	}
	
	/** --------------------------------
	 * Control del servicio
	 * ------------------------------ */
	
	public List<ProductOrder> getOrders() { return m_orders; }
	
	public ProductOrder getCurrentOrder() { return m_currentOrder; }
	
	/***
	 * Comprueba si un pedido esta siendo enviado por el servicio
	 * @param order - pedido a comprobar
	 * @return true o false
	 */
	public boolean isSending(ProductOrder order) {
		if (m_orders == null)
			return false;
		
		for (ProductOrder o : m_orders) {
			if (order.getId() != 0) {
				// Si el id del pedido buscado no tiene valor 0, entonces se comprueba con el id de
				// todos los elementos de la tabla
				if (order.getId() == o.getId())
					return true;
			} else {
				// Si el id del pedido buscado tiene 0 (aun no se ha numerado), entonces se comprueba
				// con la ruta de la carpeta de trabajo de los pedidos de la tabla, ya que garantiza su unicidad
				if (order.getWorkingFolder().getAbsolutePath().equals(o.getWorkingFolder().getAbsolutePath()))
					return true;
			}
		}
		
		return false;
	}
	
	/***
	 * Listener por cambio de estado de un pedido por el servicio
	 * @param listener
	 */
	public void setOnOrderStateChange(OrderStateChangeListener listener) {
		m_orderStateChangedListener = listener;
	}
	
	/***
	 * Emitir evento de cambio de estado de un pedido por el servicio
	 * @param order - pedido cuyo estado ha cambiado en el servicio
	 * @param state - nuevo estado
	 */
	private void emitOrderStateChange(ProductOrder order, String state) {
		if (m_orderStateChangedListener != null)
			m_orderStateChangedListener.onOrderStateChange(order, state);
	}
	
	/***
	 * Listener por notificación de pedido recibido por el servidor tras el envío del mismo
	 * @param listener
	 */
	public void setOnOrderSent(OrderSentListener listener) {
		m_orderSentListener = listener;
	}
	
	/***
	 * Emitir evento de pedido recibido por el servidor tras el envío
	 * @param order - pedido enviado correctamente
	 * @param orderPath - carpeta de trabajo del pedido antes de archivarlo
	 */
	private void emitOrderSent(ProductOrder order, File orderPath) {
		if (m_orderSentListener != null)
			m_orderSentListener.onOrderSent(order, orderPath);
	}
	
	/***
	 * Listener para la finalización de todos los pedidos recibidos por el servicio y enviados
	 * o cancelados, validos o no validos para enviar
	 * @param listener
	 */
	public void setOnFinished(FinishedListener listener) {
		m_finishedListener = listener;
	}
	
	/***
	 * Emitir evento de finalización de envíos de pedidos por el servicio
	 */
	private void emitFinished() {
		if (m_finishedListener != null)
			m_finishedListener.onFinished();
	}
	
	/** ----------------------------------
	 * Implementación de FTPUploaderListener
	 * -------------------------------- */
	
	@Override
	public void uploadStart(File file) {
		// se inicializa el valos current file en la tabla y se resetea el progreso
		updateCurrentFile(file.getName());
		updateCurrentSpeed(0);
		updateProgress(0, 1);
	}

	@Override
	public void uploadProgress(double speed,  long totalRead, long fileSize) {
		updateCurrentSpeed(speed);
		updateProgress(totalRead, fileSize);
	}
	
	@Override
	public void uploadFinish(File file, double averageSpeed, double time, int iFile, int nFiles) {
		// se resetean los elementos de progreso
		updateCurrentSpeed(0);
		updateProgress(1, 1);
		updateCurrentOrderProgress((double)iFile / (double)nFiles);
	}
	
	@Override
	public void uploadError(String error) {
		updateCurrentSpeed(0);
		updateLastError(error);
	}
	
	/** --------------------------------
	 * Actualización de valores observables en el hilo de JavaFX Application
	 * ------------------------------ */
	
	public void setCurrentFile(String value) { m_currentFile.set(value); }
	public String getCurrentFile() { return m_currentFile.get(); }
	public StringProperty currentFileProperty() { return m_currentFile; }
	private void updateCurrentFile(String value) { Platform.runLater(() -> m_currentFile.set(value)); }
	
	public void setCurrentSpeed(double value) { m_currentSpeed.set(value); }
	public double getCurrentSpeed() { return m_currentSpeed.get(); }
	public DoubleProperty currentSpeedProperty() { return m_currentSpeed; }
	private void updateCurrentSpeed(double value) { Platform.runLater(() -> m_currentSpeed.set(value)); }
	
	public void setCurrentOrderProgress(double value) { m_currentOrderProgress.set(value); }
	public double getCurrentOrderProgress() { return m_currentOrderProgress.get(); }
	public DoubleProperty currentOrderProgressProperty() { return m_currentOrderProgress; }
	private void updateCurrentOrderProgress(double value) { Platform.runLater(() -> m_currentOrderProgress.set(value)); }
	
	public void setCurrentOrderNumber(int value) { m_currentOrderNumber.set(value); }
	public int getCurrentOrderNumber() { return m_currentOrderNumber.get(); }
	public IntegerProperty currentOrderNumberProperty() { return m_currentOrderNumber; }
	private void updateCurrentOrderNumber(int value) { Platform.runLater(() -> m_currentOrderNumber.set(value)); };
	
	public void setLastError(String value) { m_lastError.set(value); }
	public String getLastError() { return m_lastError.get(); }
	public StringProperty lastErrorProperty() { return m_lastError; }
	private void updateLastError(String value) {
		Platform.runLater(() -> { m_lastError.set(""); m_lastError.set(value); }); // Forzar que notifique cambios
	}
}
