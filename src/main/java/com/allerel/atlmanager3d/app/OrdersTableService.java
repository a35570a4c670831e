package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlorder.order.ProductOrder;
import com.allerel.utils.net.Http;
import com.allerel.utils.utils.XMLDocument;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.TableView;

/***
 * Servicio en segundo plano para la descarga de los pedidos del servidor y su carga en una tabla
 * de vista. Descarga los pedidos desde el índice actual mediante una petición POST al servidor,
 * que devuelve un documento xml del que se cargan los pedidos.
 * 
 * Tras cada descarga, si quedan pedidos por descargar se reinicia el servicio, y si además hay
 * espacio libre en la tabla se lanza una nueva descarga.
 * 
 * Para el funcionamiento correcto, se ha de establecer un objeto tabla y un cliente.
 */
public class OrdersTableService extends Service<Void> {

	/** -------------------------------
	 * Propiedades de clase
	 * ----------------------------- */
	
	private int m_index = 0;				// Índice del pedido descargado en la lista
	private int m_orderNum = -1;	// Número de pedidos totales del cliente

	private static final int NUM_ITEMS = 10;		// Número de filas de margen al desplazar la tabla tras una carga
	
	private String m_clientCode = null;				// Código de usuario del cliente actual, por defecto null
	private String m_clientPass = null;				// Contrasena del cliente actual, por defecto null

	private TableView<ProductOrder> m_table = null;	// Referencia a la tabla de pedidos, para el control de descargas
	
	
	
	/** =======================================================================
	 * 	Ciclo de vida
	 ** ===================================================================== */

	/** -------------------------------
	 * Constructor
	 * ----------------------------- */
	
	public OrdersTableService(TableView<ProductOrder> table) {
		
		// Establecer tabla de pedidos
		m_table = table;
		// Establecer cliente actual
		m_clientCode = ATLmanager.getConfig().getUserCode();
		// Establecer contraseña del cliente actual
		m_clientPass = ATLmanager.getConfig().getUserPass();
	}
	
	/** -------------------------------
	 * Inicializador
	 * ----------------------------- */
	
	protected Task<Void> createTask() {
		return new Task<Void>() {
			@Override
			protected Void call() throws Exception {		
				// Mostrar indicador de actividad al final de la lista
				if (m_table == null) {
					System.err.println("OrderTableServiceError: El servicio OrderTableService no tiene referencia a la tabla de pedidos");
					cancel();
					return null;
				}
				
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						m_table.getItems().add(OrdersView.getLoadingRowMark());
					}
				});
				
				// Descargar pedidos
				final List<ProductOrder> orders = getOrdersFromServer();
				
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						// Eliminar indicador de actividad
						m_table.getItems().remove(m_table.getItems().size() - 1);
						
						// Agregar pedidos descargados a la lista
						for (ProductOrder order : orders) {
							if (m_table.getItems().contains(order) == false)
								m_table.getItems().add(order);
						}
						
						// Refrescar
						m_table.refresh();
					}
				});
				
				// Actualizar índice
				m_index += orders.size();
				
				// Volver al punto donde estaba la tabla previamente a la carga
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						scrollToPrevious();
					}
				});
				
				return null;
			}
		};
	}
	
	/** -------------------------------
	 * Operaciones
	 * ----------------------------- */
	
	/***
	 * Descarga pedidos del servidor desde el indice actual
	 * @return Lista de pedidos descargados desde el servidor
	 */
	private List<ProductOrder> getOrdersFromServer() {
		List<ProductOrder> orders = new ArrayList<ProductOrder>();
		
		try {
			// Referencia al cliente actual
			if (m_clientCode == null)
				throw new Exception("Número de cliente no inicializado.");
		
			// Obtener URL del servicio
			String url = ATLmanager.getConfig().getWebServiceURL("atl/get_client_orders.php");
			if (url == null)
				throw new Exception("No se puede contactar con ningún servidor.");
			
			// Consultar al servidor para obtener la lista de pedidos en xml
			Map<String,String> parameters = new HashMap<String,String>();
			parameters.put("client", m_clientCode);
			parameters.put("pass", m_clientPass);
			parameters.put("first", String.valueOf(m_index));
			
			String data = Http.post(url,parameters);
			if (data == null)
				throw new Exception("Fallo al obtener consulta del servidor.");
			
			// Cargar respuesta en objeto XMLDocument
			XMLDocument xml = new XMLDocument();
			if (xml.load(new ByteArrayInputStream(data.getBytes( Charset.forName("UTF-8") )))) {
				// Obtener el número total de pedidos del cliente
				m_orderNum = Integer.parseInt(xml.getString("/OrderList/Count/Total"));
				
				// Obtener pedidos del servidros
				orders = ProductOrder.loadOrdersFromXML(xml);
				
				// Avanzar el índice también por los pedidos no recibidos, que no se muestran
				m_index += removeUnsentOrders(orders);
			} else {
				throw new Exception("Error al cargar XML");
			}
			
		} catch (IOException e) {
			System.err.println("OrderTableService: Fallo al conectar con servidor: " + e.getMessage());
			m_orderNum = 0;
		} catch (NumberFormatException e) {
			System.err.println("OrderTableService: No se pudo obtener el numero total de pedidos del servidor");
			m_orderNum = 0;
		} catch (Exception e) {
			System.err.println("OrderTableService: " + e.getMessage());
			e.printStackTrace();
			m_orderNum = 0;
		}
		
		return orders;
	}
	
	/***
	 * Elimina de la lista pasada los pedidos con estado "No recibido"
	 * @param orders - Lista de pedidos
	 * @return Numero de pedidos eliminados
	 */
	private int removeUnsentOrders(List<ProductOrder> orders) {
		int deleteCounter = 0;
		
		for (int i=orders.size()-1; i>=0; i--) {
			ProductOrder order = orders.get(i);
			if (order.getState().equals("No recibido")) {
				orders.remove(i);
				deleteCounter++;
			}
		}
		
		return deleteCounter;
	}
	
	/***
	 * Desplaza la tabla tras una carga para volver aproximadamente a la posición visualizada
	 * anteriormente, restando las filas visibles y un margen de NUM_ITEMS filas al total.
	 */
	private void scrollToPrevious() {
		int scrollIndex = m_table.getItems().size() - getVisibleItems() - NUM_ITEMS;
		m_table.scrollTo((scrollIndex > 0) ? scrollIndex : 0);
	}
	
	/***
	 * Obtiene el numero de filas visibles que hay dentro del campo visible de la tabla
	 * evitando tomar en cuenta los headers de las columnas.
	 * @return int - numero de filas visibles
	 */
	public int getVisibleItems() {
		// se obtiene la altura de los headers, se resta del campo visible y se divide entre el
		// tamaño de las filas de datos de la tabla, y se quitan 3 posiciones como margen
		Node headerTable = m_table.lookup(".column-header-background");
		Bounds bounds = headerTable.getBoundsInLocal();
		double headerHeight = bounds.getHeight();
		
		return (int)Math.ceil((m_table.getHeight() - headerHeight) / OrdersView.getDataRowSize() - 3);
	}
	
	/***
	 * Reajusta los valores del servicio para volver a descargar desde el primer pedido
	 */
	public void resetIndex() {
		m_index = 0;
		m_orderNum = -1;
	}
	
	/** -----------------------------
	 * Estado de servicio
	 * ---------------------------- */

	@Override
	protected void cancelled() {
		super.cancelled();
		System.out.println("OrderTableService: Servicio cancelado");
	}
	
	@Override
	protected void failed() {
		super.failed();
		System.out.println("OrderTableService: Servicio ha fallado, volviendo a estado preparado");
		reset();
	}
	
	@Override
	protected void succeeded() {
		super.succeeded();
		// Reiniciar servicio en caso de que queden pedidos que descargar
		if (m_orderNum == -1 || m_orderNum > m_index) {
			reset();
			// Si hay espacio vacio en la tabla, comenzar otra descarga
			if (getVisibleItems() >= m_table.getItems().size()) {
				start();
			}
		}
	}
	
	/** -------------------------------
	 * Modificadores
	 * ----------------------------- */
	
	public void setTable(TableView<ProductOrder> table) { m_table = table; }
	public void setClient(String client) {m_clientCode = client; }
}
