package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlmanager3d.manager.Config;
import com.allerel.atlorder.order.Product;
import com.allerel.atlorder.order.ProductOrder;
import com.allerel.utils.jfx.BrowserLauncher;
import com.allerel.utils.jfx.FXProgressDialog;
import com.allerel.utils.jfx.FXUtils;
import com.allerel.utils.net.Http;
import com.allerel.utils.utils.FileUtils;
import com.allerel.utils.utils.XMLDocument;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**Clase perteneciente a la infraestructura ATL que crea la vista de pedidos.
 */
public class OrdersView extends View {

	// Nombres de las columnas
	private static final String[] COLUMN_NAMES = new String[] {"Nº de PEDIDO","FECHA","DESCRIPCIÓN","REFERENCIA","ESTADO","ENVIAR","FACTURA","ACTIVIDAD"};
	// Número de columna para cada una
	private static final int
		TABLE_COL_ORDER = 0,
		TABLE_COL_DATE	= 1,
		TABLE_COL_DESC	= 2,
		TABLE_COL_REFER	= 3,
		TABLE_COL_STATE	= 4,
		TABLE_COL_SEND	= 5,
		TABLE_COL_ACTV	= 7;

	private List<String> m_completedOrders = null;
	private TableView<ProductOrder> m_orderTable = null;
	private Button m_btClientBills = null;
	private Button m_sendOrder = null;
	private Button m_updateTabButton = null;
	private Button m_selectAllButton = null;
	private Label  m_stateLabel = null;
	private Label  m_sendingRate = null,m_sendingFile = null;
	private Label  m_errorLabel = null;
	private ProgressBar m_progressBar = null;
	private ProgressBar m_orderProgressBar = null;
	private OrdersTableService m_tableService = null;
	private OrdersSenderTask   m_senderTask = null;
	private Queue<ProductOrder>	m_sendQueue;
	private ScrollBar m_tableScroll = null;
	private Label m_progressLabel = null;

	private BooleanProperty m_isSending = new SimpleBooleanProperty(false);

	private static final String SEND_BUTTON_N = "Cancelar envío";
	private static final String SEND_BUTTON_Y = "Iniciar envío";
	private static final String LOADING_ROW_STATE = "LoadingRow";
	private static final ProductOrder LOADING_ROW_MARK = new ProductOrder(0,null,null,null,LOADING_ROW_STATE,null);
	private static final int DATA_ROW_SIZE = 24;			// Tamaño de cada una de las filas de datos de la tabla
	private static final int TABLE_SCROLL_WIDTH = 23;
	private static final String SERVER_TAG = "svr-";
	
	/**Constructor de la clase*/
	public OrdersView(XMLDocument xmlData,OrdersSenderTask senderTask,Queue<ProductOrder> sendQueue) {

		super(xmlData);

		m_senderTask = senderTask;
		m_sendQueue = sendQueue;

		if (ATLmanager.DebugMode)
			System.out.println(">>Generada Vista OrdersView con ID "+getViewUID());
	}

	// Escuchadores para el proceso de envío de pedidos
	private ChangeListener<Worker.State> stateListener = (val, state, newState) ->
		m_isSending.set(newState == Worker.State.RUNNING);

	private ChangeListener<Number> speedListener = (val,spd,newSpd) -> {
		if (m_sendingRate != null) {
			String newSpeed = String.format("%.1f", newSpd);
			m_sendingRate.setText(String.format("%6s KiB/s", newSpeed));
		}
	};

	/**Actualiza el mensaje en pantalla con el número de pedido que se está enviando.
	 */
	private ChangeListener<Number> orderNumberListener = (val,num,newNum) -> {
		if (m_progressLabel != null)
			m_progressLabel.setText("Enviando "+newNum+"...");
	};

	/**Actualiza el valor de la barra de progreso de envío general de pedidos.
	 */
	private ChangeListener<Number> orderProgressListener = (val,progress,newProgress) -> updateOrderProgress();

	/**Actualiza la barra de progreso del fichero en envío y el estado del pedido en la tabla.
	 */
	private ChangeListener<Number> fileProgressListener = (val,progress,newProgress) -> {

		if (m_progressBar != null)
			m_progressBar.setProgress(newProgress.doubleValue());

		// Determinar si ha variado el estado del pedido en envío
		ProductOrder sendingOrder = m_senderTask.getCurrentOrder();
		if (sendingOrder != null) {
			ProductOrder prodOrder = getTableOrder(sendingOrder);
			if (prodOrder != null && !prodOrder.getState().equals(sendingOrder.getState())) {
				prodOrder.setState(sendingOrder.getState());
				m_orderTable.refresh();
			}
		}

		// Actualizar las notificaciones relativas al envío de pedidos
		updateOrderProgress();
	};

	private ChangeListener<String> messageListener = (val,msg,newMsg) -> {
		if (m_stateLabel != null)
			m_stateLabel.setText(newMsg);
	};

	/**Actualiza el label en pantalla con el error detectado durante el envío.
	 */
	private ChangeListener<String> errorListener = (val,error,newError) -> {
		if (m_errorLabel != null) {
			String errorText = (newError.trim().isEmpty())?"":"ERROR: "+newError+" - Reintentando...";
			m_errorLabel.setText(errorText);
		}
	};

	/**Carga más pedidos al llegar al final de la tabla.
	 */
	private ChangeListener<Number> scrollListener = (val, oldValue, newValue) -> {
		if (m_tableService != null && m_tableScroll.getMax() == newValue.doubleValue()
				&& m_tableService.getState() == Worker.State.READY)
			m_tableService.start();
	};

	/**Carga más pedidos cuando la altura de la tabla permite mostrar más filas.
	 */
	private ChangeListener<Number> heightListener = (val, oldValue, newValue) -> {
		if (m_tableService != null && m_tableService.getVisibleItems() >= m_orderTable.getItems().size()
				&& m_tableService.getState() == Worker.State.READY)
			m_tableService.start();
	};

	private CartListener m_cartOpenListener;
	private CartClearListener m_cartClearListener;
	private SenderRegisteredListener m_senderRegisteredListener;

	/**Actualiza la barra de progreso del pedido actual y la notificación en pantalla del estado.
	 */
	private void updateOrderProgress() {

		// Notificación en pantalla del número de pedido enviado (y su porcentaje)
		double progress = m_senderTask.getCurrentOrderProgress();
		int number = m_senderTask.getCurrentOrderNumber();
		if (m_orderProgressBar != null)
			m_orderProgressBar.setProgress(progress);
		if (m_progressLabel != null)
			m_progressLabel.setText(String.format("Enviando %d (%.1f %%)", number, progress*100));
		// Borrar label de estado de error
		if (m_errorLabel != null)
			m_errorLabel.setText("");
	}

	/**Quita los escuchadores de la vista de las propiedades del envío actual.
	 */
	private void removeSenderListeners() {
		m_senderTask.stateProperty().removeListener(stateListener);
		m_sendingFile.textProperty().unbind();
		m_senderTask.progressProperty().removeListener(fileProgressListener);
		m_senderTask.messageProperty().removeListener(messageListener);
		m_senderTask.lastErrorProperty().removeListener(errorListener);
		m_senderTask.currentSpeedProperty().removeListener(speedListener);
		m_senderTask.currentOrderNumberProperty().removeListener(orderNumberListener);
		m_senderTask.currentOrderProgressProperty().removeListener(orderProgressListener);
	}

	/**Registra al escuchador {@link OrdersSenderTask}.
	 */
	private void registerSender(OrdersSenderTask newSender) {

		if (m_senderTask != null) {
			removeSenderListeners();
			m_senderTask.setOnOrderStateChange(null);
			m_senderTask.setOnOrderSent(null);
			m_senderTask.setOnFinished(null);
		}

		m_senderTask = newSender;

		if (m_senderTask != null) {
			m_senderTask.stateProperty().addListener(stateListener);
			m_sendingFile.textProperty().bind(m_senderTask.currentFileProperty());
			m_senderTask.progressProperty().addListener(fileProgressListener);
			m_senderTask.messageProperty().addListener(messageListener);
			m_senderTask.lastErrorProperty().addListener(errorListener);
			m_senderTask.currentSpeedProperty().addListener(speedListener);
			m_senderTask.currentOrderNumberProperty().addListener(orderNumberListener);
			m_senderTask.currentOrderProgressProperty().addListener(orderProgressListener);
			// Actualización del campo de estado del pedido cuando se produzca un cambio en el mismo
			m_senderTask.setOnOrderStateChange((p,s) -> updateOrderState(p,s));
			// Cambiar datos en la tabla al completar el envío de un pedido
			m_senderTask.setOnOrderSent((p,f) -> Platform.runLater(() -> orderSent(p,f)));
			// Cuando finalice el proceso de envío...
			m_senderTask.setOnFinished(() -> Platform.runLater(() -> {
				registerSender(null);
				processSendQueue();
				clickUpdateTable();	// Vaciar y volver a cargar tabla
			}));
			m_isSending.set(m_senderTask.getState() == Worker.State.RUNNING);
		}
		else {
			m_isSending.set(false);
		}

		emitSenderRegistered(m_senderTask);
	}

	/**Fuerza un cambio de estado para el pedido en la lista.
	 * Si la referencia del pedido está asociada a una fila de la tabla, se cambiará su estado en la tabla
	 * @param order Referencia al pedido cuyo estado se desea modificar.
	 * @param newState Referencia a la cadena de texto con el nuevo estado
	 */
	private void updateOrderState(ProductOrder order, String newState) {
		order.setState(newState);	// Por precaución realizamos el cambio directamente sobre el objeto
		Platform.runLater(() -> {
			ProductOrder prodOrder = getTableOrder(order);
			if (prodOrder != null) {
				if (prodOrder != order)
					prodOrder.setState(newState);
				m_orderTable.refresh();
			}
		});
	}

	/**Devuelve la referencia al objeto {@link ProductOrder} de la tabla.
	 * Se comprobará tanto la referencia al objeto como la carpeta de trabajo local 
	 * @param prodOrder Referencia al pedido que se busca en la tabla.
	 * Realizado para controlar entre las diferentes referencias asignadas cuando se añaden/eliminan filas de la tabla.
	 */
	private ProductOrder getTableOrder(ProductOrder prodOrder) {
		return getTableOrder(prodOrder,prodOrder.getWorkingFolder());
	}

	/**Devuelve la referencia al objeto {@link ProductOrder} de la tabla.
	 * Se comprobará tanto la referencia al objeto como la carpeta de trabajo local 
	 * @param prodOrder Referencia al pedido que se busca en la tabla.
	 * Realizado para controlar entre las diferentes referencias asignadas cuando se añaden/eliminan filas de la tabla.
	 * @param orderFolder Carpeta donde se encuentra el pedido. No se cambia la referencia al objeto ProductOrder (si no se encuentra se devolverá null)
	 */
	private ProductOrder getTableOrder(ProductOrder prodOrder,File orderFolder) {

		if (m_orderTable != null) {
			ObservableList<ProductOrder> orderList = m_orderTable.getItems();
			for (ProductOrder row:orderList) {
				if (row == getLoadingRowMark())
					break;
				if (prodOrder == row)
					return prodOrder;
				File referFolder = orderFolder;
				File rowFolder = row.getWorkingFolder();
				if (referFolder != null && rowFolder != null && referFolder.getAbsolutePath().equals(rowFolder.getAbsolutePath()))
					return row;
			}
		}

		return null;
	}

	/**Procesa el paso a enviado de un pedido en la tabla. Puede tratarse de un pedido desde un recurso local o nuevo.
	 * Si se localiza el pedido en la tabla (por referencia o por su directorio de trabajo) se borrará de la lista y se sustituirá por el nuevo,
	 * que se añadirá a la lista a continuación de las filas de los pedidos locales.
	 * @param prodOrder Referencia al objeto {@link ProductOrder} desde el que iniciar el proceso. Debe estar asociado con todos los datos obtenidos del servidor en el proceso de envío
	 * @param oldFolder Referencia al directorio de trabajo local del pedido (si existe). Permitirá localizar el pedido antes de su actualización en la tabla
	 * para eliminarlo.
	 */
	private void orderSent(ProductOrder prodOrder,File oldFolder) {

		if (m_completedOrders != null)
			m_completedOrders.add(Integer.toString(prodOrder.getId()));

		// Buscar el pedido en la lista para actualizar sus datos
		ProductOrder rowOrder = getTableOrder(prodOrder, oldFolder);

		if (m_orderTable != null) {
			// Borrado del pedido antiguo si se localizó
			if (rowOrder != null)
				m_orderTable.getItems().remove(rowOrder);
			// Añadir el nuevo pedido
			m_orderTable.getItems().add(getPreparingOrdersNum(),prodOrder);
			m_orderTable.refresh();
		}

		m_stateLabel.setText("");
	}

	/**Obtiene el número de pedidos almacenados localmente.
	 * @return Valor entero que indica el número de pedidos en la lista local. Valor positivo o nulo.
	 */
	private int getPreparingOrdersNum() {

		int idx = 0;

		if (m_orderTable == null) {
			System.err.println("[OrdersView.getPreparingOrdersNum] La referencia a la tabla es null.");
			return 0;
		}

		for (ProductOrder order:m_orderTable.getItems()) {
			if (order.getId() > 0 || order == getLoadingRowMark())
				break;
			idx ++;
		}

		return idx;
	}

	/**Limpiar pantallas antes de que vuelva a mostrarse la vista.
	 */
	@Override
	public void onLoad() {

		// Establecer estado inicial de los botones de la ventana principal
		emitTopBarUpdate(false,false,true,true,true,true);
		emitBottomBarUpdate(false,null,false,null,false,null,false,null);

		loadLocalOrders();

		m_tableService = new OrdersTableService(m_orderTable);
		if (!ATLmanager.getConfig().isDemoMode())
			initInfiniteScroll();

		// Registrar envío como si se acabaran de abrir los pedidos
		if (m_senderTask != null)
			registerSender(m_senderTask);

		processSendQueue();
	}

	private void processSendQueue() {

		// Lanzar el envío de todos los pedidos almacenados en la cola de envío de pedidos
		// En el caso de que ya estuviera en proceso un envío no se formalizará
		if (m_senderTask == null) {
			List<ProductOrder> sendOrders = new ArrayList<>();
			while (!m_sendQueue.isEmpty()) {
				ProductOrder order = m_sendQueue.poll();
				if (order != null)
					sendOrders.add(order);
			}

			if (!sendOrders.isEmpty())
				launchSenderTask(sendOrders);
		}
	}

	 /**Limpiar pantalla y liberar todos los recursos ocupados por el controlador de la vista.
	  */
	@Override
	public boolean onViewFinished(boolean appClose) {
		if (m_senderTask != null)
			removeSenderListeners();
		if (m_tableService != null)
			m_tableService.cancel();
		m_tableService = null;
		if (m_orderTable != null)
			m_orderTable.getItems().clear();
		return true;
	}

	/**Crea el panel con la tabla y el panel superior con sus botones asociados
	 */
	@Override
	public Pane createPane() {
		
		BorderPane bp = new BorderPane();
		bp.setId("main-orders-pane");

		createTable();
		bp.setCenter(m_orderTable);
		bp.setTop(createTopMenu());
		// Registrar gestores de eventos
		initHandlers();
		setStateTitle();

		if (!ATLmanager.getConfig().isDemoMode())
			m_sendOrder.setDisable(false);

		return bp;
	}

	/**Obtiene el nombre de la clase CSS principal que debe usarse para esta vista.
	 * @return Cadena de texto con el nombre de la clase CSS.
	 */
	@Override
	public String getCssName() {
		return "OrdersView";
	}

	//-----------------------------------------------------------
	// TABLA PRINCIPAL
	//-----------------------------------------------------------

	/**Crea y personaliza la tabla donde se van a mostrar los pedidos del usuario.
	 */
	private void createTable() {

		// Crear tabla de pedidos, con selección simple
		m_orderTable = new TableView<>();
		m_orderTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

		// COLUMNA: Nº PEDIDO
		TableColumn<ProductOrder,ProductOrder> column = new TableColumn<>(COLUMN_NAMES[TABLE_COL_ORDER]);
		// Asignar CSS para la primera columna de la tabla
		column.setSortable(false);
		column.getStyleClass().add("first-column");
		column.prefWidthProperty().bind(m_orderTable.widthProperty().subtract(TABLE_SCROLL_WIDTH).multiply(0.10));
		column.setCellValueFactory((TableColumn.CellDataFeatures<ProductOrder,ProductOrder> f)
				-> new ReadOnlyObjectWrapper<>(f.getValue()));
		// Definir cómo se visualizan las filas
		column.setCellFactory((TableColumn<ProductOrder,ProductOrder> p)
				-> renderCellId());
		m_orderTable.getColumns().add(column);

		// Columna: FECHA
		TableColumn<ProductOrder,String> dateColumn = new TableColumn<>(COLUMN_NAMES[TABLE_COL_DATE]);
		dateColumn.setSortable(false);
		dateColumn.prefWidthProperty().bind(m_orderTable.widthProperty().subtract(TABLE_SCROLL_WIDTH).multiply(0.12));
		dateColumn.setCellValueFactory((TableColumn.CellDataFeatures<ProductOrder,String> f) -> {
			Date orderDate = f.getValue().getDate();
			if (f.getValue().getState().equals(LOADING_ROW_STATE))
				return new ReadOnlyStringWrapper("");
			else if (orderDate == null)
				return new ReadOnlyStringWrapper("Sin Fecha");
			else
				if (f.getValue().getId() <= 0)
					return new ReadOnlyStringWrapper("Pendiente de envío");
			else {
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					return new ReadOnlyStringWrapper(sdf.format(orderDate));
			}
		});
		m_orderTable.getColumns().add(dateColumn);

		// Columna: NOMBRE PEDIDO
		column = new TableColumn<>(COLUMN_NAMES[TABLE_COL_DESC]);
		column.setSortable(false);
		column.prefWidthProperty().bind(m_orderTable.widthProperty().subtract(TABLE_SCROLL_WIDTH).multiply(0.26));
		column.setCellValueFactory((TableColumn.CellDataFeatures<ProductOrder,ProductOrder> p)
				-> new ReadOnlyObjectWrapper<>(p.getValue()));
		column.setCellFactory((TableColumn<ProductOrder,ProductOrder> p)
				-> renderCellDescription());
		m_orderTable.getColumns().add(column);

		// Columna: REFERENCIA PEDIDO
		column = new TableColumn<>(COLUMN_NAMES[TABLE_COL_REFER]);
		column.setSortable(false);
		column.prefWidthProperty().bind(m_orderTable.widthProperty().subtract(TABLE_SCROLL_WIDTH).multiply(0.26));
		column.setCellValueFactory((TableColumn.CellDataFeatures<ProductOrder,ProductOrder> p)
				-> new ReadOnlyObjectWrapper<>(p.getValue()));
		column.setCellFactory((TableColumn<ProductOrder,ProductOrder> p)
				-> renderCellReference());
		m_orderTable.getColumns().add(column);

		// Columna: ESTADO
		column = new TableColumn<>(COLUMN_NAMES[TABLE_COL_STATE]);
		column.setSortable(false);
		column.prefWidthProperty().bind(m_orderTable.widthProperty().subtract(TABLE_SCROLL_WIDTH).multiply(0.12));
		column.setCellValueFactory((TableColumn.CellDataFeatures<ProductOrder,ProductOrder> p)
				-> new ReadOnlyObjectWrapper<>(p.getValue()));
		column.setCellFactory((TableColumn<ProductOrder,ProductOrder> p)
				-> renderCellState());
		m_orderTable.getColumns().add(column);

		// Columna: ENVIAR
		column = new TableColumn<>(COLUMN_NAMES[TABLE_COL_SEND]);
		column.setSortable(false);
		column.prefWidthProperty().bind(m_orderTable.widthProperty().subtract(TABLE_SCROLL_WIDTH).multiply(0.06));
		column.setCellValueFactory((TableColumn.CellDataFeatures<ProductOrder,ProductOrder> f)
				-> new ReadOnlyObjectWrapper<>(f.getValue()));
		column.setCellFactory((TableColumn<ProductOrder,ProductOrder> p)
				-> renderCellSend());
		m_orderTable.getColumns().add(column);

		// COLUMNA: ACTIVIDAD
		column = new TableColumn<>(COLUMN_NAMES[TABLE_COL_ACTV]);
		column.getStyleClass().add("last-column");
		column.setSortable(false);
		column.prefWidthProperty().bind(m_orderTable.widthProperty().subtract(TABLE_SCROLL_WIDTH).multiply(0.08));
		column.setCellValueFactory((TableColumn.CellDataFeatures<ProductOrder,ProductOrder> f)
				-> new ReadOnlyObjectWrapper<>(f.getValue()));
		column.setCellFactory((TableColumn<ProductOrder,ProductOrder> p)
				-> renderCellActions());
		m_orderTable.getColumns().add(column);
	}

	/**Se ajusta el aspecto visual de la celda donde se mostrará el número del pedido.
	 */
	private TableCell<ProductOrder,ProductOrder> renderCellId() {
		return new TableCell<ProductOrder,ProductOrder>() {
			@Override
			public void updateItem(ProductOrder value,boolean empty) {
				super.updateItem(value,empty);
				if (empty)
					setGraphic(null);
				else {
					if (value != null && value.getId() > 0) {
						Label orderIdTab = new Label(Integer.toString(value.getId()));
						orderIdTab.getStyleClass().add("order-tab-label");
						setGraphic(orderIdTab);
					}
					else
						setGraphic(new Label(""));
				}
			}
		};
	}

	/**Se ajusta el aspecto visual de la celda donde se mostrará la descripción del pedido.
	 * También se gestiona los pedidos pendientes de carga.
	 */
	private TableCell<ProductOrder,ProductOrder> renderCellDescription() {
		return new TableCell<ProductOrder,ProductOrder>() {
			@Override
			public void updateItem(ProductOrder value,boolean empty) {
				super.updateItem(value,empty);
				if (empty || value.getState().equals(LOADING_ROW_STATE)) {
					setGraphic(null);
				} else {
					setGraphic(new Label(value.getDescription()));
					getTableRow().setId("");
				}
			}
		};
	}

	/**Se ajusta el aspecto visual de la celda donde se mostrará la referencia asignada por el usuario al pedido.
	 * En la fila de carga se muestra un indicador de progreso.
	 */
	private TableCell<ProductOrder,ProductOrder> renderCellReference() {
		return new TableCell<ProductOrder,ProductOrder>() {
			@Override
			public void updateItem(ProductOrder value,boolean empty) {
				super.updateItem(value,empty);
				if (empty) {
					setGraphic(null);
					getTableRow().setId("");
				} else if (value.getState().equals(LOADING_ROW_STATE)) {
					ProgressIndicator pi = new ProgressIndicator();
					getTableRow().setId("loading-row");
					setGraphic(pi);
				} else {
					setGraphic(new Label(value.getReference()));
					getTableRow().setId("");
				}
			}
		};
	}

	/**Se ajusta el aspecto visual de la celda donde se mostrará el estado en el que se encuentra el pedido.
	 */
	private TableCell<ProductOrder,ProductOrder> renderCellState() {
		return new TableCell<ProductOrder,ProductOrder>() {
			@Override
			public void updateItem(ProductOrder order,boolean empty) {
				super.updateItem(order,empty);

				if (empty || order.getState().equals(LOADING_ROW_STATE)) {
					setGraphic(null);
				} else {
					if (order.getState().equals("Enviando pedido...")) {
						ProgressBar pb = new ProgressBar();
						setGraphic(pb);
						m_orderProgressBar = pb;
					} else
						setGraphic(getStateLabel(order.getState()));
				}
			}
		};
	}

	/** Defines the behaviour and appearance for the send column of the orders table.
	 *  This column allows to start the send process for the selected orders.
	 * @return The cell for the send column.
	 */
	private TableCell<ProductOrder,ProductOrder> renderCellSend() {
		return new TableCell<ProductOrder,ProductOrder>() {
			@Override
			public void updateItem(ProductOrder value,boolean empty) {
				super.updateItem(value,empty);

				if (empty || value.getState().equals(LOADING_ROW_STATE)) {
					setGraphic(null);
				} else {
					if (value.getState().equals("Pendiente de envío") || value.getState().equals("Pagado / No enviado")) {
						if (value.isReady() && !value.getReference().equals("")) {
							CheckBox ck = new CheckBox();
							ck.getStyleClass().add("table-check-box");
							ck.setUserData(value);
							setGraphic(ck);
							// Si se está enviando el pedido, seleccionar automáticamente (útiles para envíos sucesivos)
							if (m_senderTask != null && m_senderTask.isSending(value))
								ck.setSelected(true);
							ck.disableProperty().bind(m_isSending);
						} else {
							Button cb = new Button();
							cb.getStyleClass().add("check-warning-button");
							cb.setOnAction(event -> showOrderMissingSteps(value));
							setGraphic(cb);
						}
					} else
						setGraphic(null);	// Vacío para el resto de estados
				}
			}
		};
	}

	/**Se ajusta el aspecto visual de la celda donde se mostrarán los botones de acción disponibles para un pedido.
	 * Los botones disponibles para cada fila vendrán definidos por el estado de cada uno.
	 */
	private TableCell<ProductOrder,ProductOrder> renderCellActions() {

		// Crear botones de acciones para cada pedido
		Button bt_see = new Button("Ver");
		bt_see.setTooltip(new Tooltip("Ver detalles del pedido"));
		bt_see.setId("see-cell-button");
		bt_see.getStyleClass().add("cell-button");
		Button bt_conf = new Button("Confirmar");
		bt_conf.setTooltip(new Tooltip("Confirmar pedido"));
		bt_conf.setId("confirm-cell-button");
		bt_conf.getStyleClass().add("cell-button");
		Button bt_edit = new Button("Editar");
		bt_edit.setTooltip(new Tooltip("Modificar pedido"));
		bt_edit.setId("edit-cell-button");
		bt_edit.getStyleClass().add("cell-button");
		Button bt_copy = new Button("Copiar");
		bt_copy.setTooltip(new Tooltip("Relizar copia del pedido"));
		bt_copy.setId("copy-cell-button");
		bt_copy.getStyleClass().add("cell-button");
		Button bt_erase = new Button("X");
		bt_erase.setTooltip(new Tooltip("Eliminar pedido"));
		bt_erase.setId("delete-cell-button");
		bt_erase.getStyleClass().add("cell-button");
		Button bt_track = new Button("TRACKING");
		bt_track.setTooltip(new Tooltip("Seguimiento del pedido"));
		bt_track.setId("see-cell-button");
		bt_track.getStyleClass().add("cell-button");

		// Añadir imagen al botón para que se vea más representativo
		try (
			InputStream openStr = OrdersView.class.getResourceAsStream("/images/Open-Order-Grey-XS.png");
			InputStream copyStr = OrdersView.class.getResourceAsStream("/images/Orders-Copy-Grey-XS.png");
			InputStream editStr = OrdersView.class.getResourceAsStream("/images/Orders-Edit-Grey-XS.png");
			InputStream eraseStr = OrdersView.class.getResourceAsStream("/images/Orders-Remove-Grey-XS.png");
			InputStream trackingStr = OrdersView.class.getResourceAsStream("/images/Orders-Tracking-Black-XS.png");
			InputStream confirmStr = OrdersView.class.getResourceAsStream("/images/Orders-Bill-Grey-XS.png");
		) {
			// Recuperar imagen
			if (openStr != null) {
				bt_see.setGraphic(new ImageView(new Image(openStr)));
				bt_see.setText("");
			}
			if (editStr != null) {
				bt_edit.setGraphic(new ImageView(new Image(editStr)));
				bt_edit.setText("");
			}
			if (copyStr != null) {
				bt_copy.setGraphic(new ImageView(new Image(copyStr)));
				bt_copy.setText("");
			}
			if (eraseStr != null) {
				bt_erase.setGraphic(new ImageView(new Image(eraseStr)));
				bt_erase.setText("");
			}
			if (trackingStr != null) {
				bt_track.setGraphic(new ImageView(new Image(trackingStr)));
				bt_track.setText("");
			}
			if (confirmStr != null) {
				bt_conf.setGraphic(new ImageView(new Image(confirmStr)));
				bt_conf.setText("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Enlazar desactivación con proceso de envío
		bt_see.disableProperty().bind(m_isSending);
		bt_edit.disableProperty().bind(m_isSending);
		bt_copy.disableProperty().bind(m_isSending);
		bt_erase.disableProperty().bind(m_isSending);
		bt_track.disableProperty().bind(m_isSending);
		bt_conf.disableProperty().bind(m_isSending);

		final TableCell<ProductOrder,ProductOrder> cell = new TableCell<ProductOrder,ProductOrder>() {
			@Override
			public void updateItem(ProductOrder value,boolean empty) {
				super.updateItem(value,empty);
				getStyleClass().add("last-column-cell");
				if (empty || value.getState().equals(LOADING_ROW_STATE)) {
					setGraphic(null);
				} else {
					// Crear lista vacía de botones y añadir según la acción a representar
					List<Node> buttonsList = new ArrayList<>();

					if (value.getId() > 0) {
						if (value.getState().equals("Pago pendiente")) {
							if (value.getWorkingFolder() != null)
								buttonsList.add(bt_conf);
						} else if (!value.getState().equals("En carrito")) {
								buttonsList.add(bt_see);
						}
						
						// Gestionar botón de seguimiento del pedido
						if (value.hasCourierTracking()) {
							buttonsList.add(bt_track);
							String courierName = value.getCourierName();
							if (courierName != null && courierName.trim().length() > 0)
								bt_track.setTooltip(new Tooltip("Seguimiento del pedido ("+courierName+")"));
						}
					}
					if (value.getState().equals("En carrito")) {
						getTableRow().setId("cart-row");
					} else if (value.getId() <= 0) {
						buttonsList.add(bt_edit);
					}
					// Si el proceso de copia y borrado es posible (carpeta local)
					if (ATLmanager.getConfig().getLocalFolder(value) != null) {
						buttonsList.add(bt_copy);
						buttonsList.add(bt_erase);
					}

					// Crear caja contenedora
					HBox hbox = new HBox();
					hbox.setHgrow(hbox,Priority.NEVER);
					hbox.setId("cell-buttons-box");
					hbox.getChildren().addAll(buttonsList);

					setGraphic(hbox);
				}
			}
		};

		// Definir acciones para los botones de esta columna
		bt_see.setOnAction(event -> viewOrder(cell.getItem()));

		bt_edit.setOnAction(event -> {
			emitOpenCartView(cell.getItem());
		});

		bt_erase.setOnAction(event -> {
			if (!deleteOrder(cell.getIndex()))
				showWarningMessage("Fallo al intentar borrar pedido","Se ha producido un error al intentar borrar los archivos locales del pedido.");
		});

		bt_copy.setOnAction(event -> {
			if (!copyOrder(cell.getIndex()))
				showWarningMessage("Fallo al intentar copiar pedido","Se ha producido un error al intentar realizar una copia del pedido en la carpeta local");
		});
		
		bt_track.setOnAction(event -> openTrackingWeb(cell.getItem()));
		
		bt_conf.setOnAction(event -> confirmOrder(cell.getItem()));

		return cell;
	}

	/**Carga la vista donde se puede realizar la confirmación del pedido y su envío.
	 * Si el pedido aún está sin carpeta de trabajo asignada no se abrirá.
	 * @param order Pedido para confirmar.
	 */
	private void confirmOrder(ProductOrder order) {
		
		if (order.getWorkingFolder() == null)
			return;
		
		SummaryView summaryView = new SummaryView(m_xml);
		summaryView.setName("Confirmación Pedido");
		summaryView.setReturnView(this);
		summaryView.setOrder(order);
		summaryView.open(m_orderTable.getScene().getWindow());
		summaryView.setOnClose(changed -> {if (changed) clickUpdateTable();});
	}

	/**Abre una ventana nueva donde se muestran los detalles del pedido.
	 * Visualizar la información contenida en el pedido sin permitir ninguna modificación.
	 * @param order Referencia al pedido seleccionado en la tabla.
	 */
	private void viewOrder(ProductOrder order) {

		ProductOrder openOrder = null;
		File billingFile = null;

		String errDescript = null;

		Stage waitStage = AtlManagerApp.createWaitDialog("Descargando datos del servidor. Espere, por favor...");
		waitStage.show();

		try {
			// Si no hay carpeta local debe descargarse del servidor
			File orderFolder = ATLmanager.getConfig().getLocalFolder(order);
			String lacPath = order.getId()+".lac";
			boolean download = true;

			if (orderFolder != null) {
				if (new File(orderFolder,lacPath).exists())
					download = false;
			}

			// Realizar la descarga de ficheros del servidor (el fichero para ver)
			if (download) {
				if (!downloadOrderFiles(order.getId())) {
					errDescript = "No se ha podido descargar ficheros del pedido "+order.getId()+" del servidor, no se pueden mostrar los detalles";
					return;
				} else
					orderFolder = new File(ATLmanager.getConfig().getCompletedOrdersFolder(),SERVER_TAG+order.getId());
			}

			// Cargar fichero LAC
			openOrder = new ProductOrder(m_xml);
			openOrder.setId(order.getId());
			openOrder.setDate(order.getDate());
			openOrder.setDescription(order.getDescription());
			openOrder.setWorkingFolder(orderFolder);

			File orderLacFile = new File(orderFolder,lacPath);
			if (!openOrder.load(new File(orderFolder,orderLacFile.getName()))) {
				System.err.println("[OrdersView.openOrder] Error al cargar archivo LAC: "+orderLacFile.getAbsolutePath());
				errDescript = "Error al cargar pedido "+order.getId();
				return;
			}

			billingFile = new File(orderFolder,"billing.xml");
		} catch (Exception ex) {
			ex.printStackTrace();
			errDescript = "Error al cargar pedido "+order.getId();
			return;
		} finally {
			waitStage.close();
			if (errDescript != null)
				showWarningMessage("Error",errDescript);
		}

		// Abrir ventana para mostrar la información del pedido
		CartView cartViewDialog = new CartView(m_xml);
		cartViewDialog.setOrder(openOrder);
		cartViewDialog.setBillingFile(billingFile);
		cartViewDialog.setReadOnly(true);
		cartViewDialog.open(m_orderTable.getScene().getWindow());
	}

	/**Abre la página web de seguimiento de pedidos.
	 * @param order Pedido para el que realizar el seguimiento.
	 */
	private void openTrackingWeb(ProductOrder order) {
		try {
			String webAddress = order.getTrackingUrl();
			
			// Si no se indica dirección asignar la general
			if (webAddress == null || webAddress.trim().length() == 0)
				webAddress = "http://parcelsapp.com/es/tracking/";
			
			BrowserLauncher.open(new URL(webAddress+order.getTrackingId()).toURI().toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**Inicializa la carga progresiva de pedidos en la tabla cuando la barra de desplazamiento llega al final
	 * o cuando la altura de la tabla permite mostrar más filas de las cargadas.
	 */
	public void initInfiniteScroll() {
		Task<Void> scrollTask = new Task<Void>() {
			@Override
			protected Void call() {
				// Esperar a que la tabla genere su barra de desplazamiento vertical
				m_tableScroll = lookupTableScroll();
				while (m_tableScroll == null) {
					m_tableScroll = lookupTableScroll();
					try {
						Thread.sleep(800L);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					if (isCancelled())
						return null;
				}
				return null;
			}

			@Override
			protected void succeeded() {
				// Cargar más pedidos al llegar al final de la tabla
				if (m_tableScroll != null) {
					m_tableScroll.valueProperty().removeListener(scrollListener);
					m_tableScroll.valueProperty().addListener(scrollListener);
					m_tableScroll.setVisible(true);
				}
				if (m_tableService != null && m_tableService.getState() == Worker.State.READY)
					m_tableService.start();
			}
		};
		Thread t = new Thread(scrollTask);
		t.setName("InfiniteScrollInit");
		t.start();
		m_orderTable.heightProperty().removeListener(heightListener);
		m_orderTable.heightProperty().addListener(heightListener);
	}

	/**Busca la barra de desplazamiento vertical de la tabla desde el hilo de la interfaz.
	 * @return Barra de desplazamiento vertical o null si aún no existe.
	 */
	private ScrollBar lookupTableScroll() {
		FutureTask<ScrollBar> lookupTask = new FutureTask<>(() -> (ScrollBar) m_orderTable.lookup(".scroll-bar:vertical"));
		Platform.runLater(lookupTask);
		try {
			return lookupTask.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return null;
	}

	//-----------------------------------------------------------
	// PANEL SUPERIOR: MENÚ DE BOTONES
	//-----------------------------------------------------------

	/**Crea los botones correspondientes al menú de acciones de la vista de pedidos.
	 * @return Panel que contendrá los diferentes botones de acciones posibles para
	 * la ventana de pedidos y el label que informa del estado general de pedidos.
	 */
	private Pane createTopMenu() {

		// Panel que contendrá el menú de botones de acciones de la vista
		HBox mainBox = new HBox();
		mainBox.setId("top-menu-box");

		// Panel izquierdo
		VBox leftBox = new VBox();
		leftBox.setId("top-left-box");
		Label tabName = new Label("HISTORIAL DE PEDIDOS");
		tabName.setId("view-title-label");
		m_updateTabButton = new Button("actualizar tabla");
		m_updateTabButton.setId("update-tab-button");
		leftBox.getChildren().addAll(tabName,m_updateTabButton);

		// Panel derecho
		HBox rightBox = new HBox();
		rightBox.setId("top-right-box");
		HBox.setHgrow(rightBox,Priority.ALWAYS);
		rightBox.setAlignment(Pos.TOP_RIGHT);

		// Notificaciones para el envío de ficheros generados por ATL
		VBox sendInfoBox = new VBox();
		sendInfoBox.setAlignment(Pos.TOP_CENTER);
		sendInfoBox.setId("send-info-box");
		// Descripción general del envío de pedidos
		m_sendingFile = new Label("Enviando ficheros...");
		m_sendingFile.setId("file-sending-label");
		m_sendingFile.visibleProperty().bind(m_isSending);
		// Barra de progreso
		HBox progressBox = new HBox();
		progressBox.setId("file-progress-box");
		m_progressBar = new ProgressBar(0.38);
		m_progressBar.getStyleClass().add("file-progress-bar");
		m_progressBar.visibleProperty().bind(m_isSending);
		// Velocidad de envío
		HBox rateBox = new HBox();
		rateBox.setId("file-sending-rate-box");
		m_sendingRate = new Label(String.format("%-7s%s","0.0","KBPS"));
		m_sendingRate.setId("file-sending-rate");
		m_sendingRate.visibleProperty().bind(m_isSending);
		rateBox.getChildren().add(m_sendingRate);

		progressBox.getChildren().addAll(m_progressBar,rateBox);
		// Estado del envío actual
		m_stateLabel = new Label("INFO PEDIDOS");
		m_stateLabel.setId("sending-state-label");
		// Labels de información sobre el estado lo que se está enviando (visibles solo durante el envío)
		m_progressLabel = new Label("Enviando...");
		m_progressLabel.setId("sending-progress-label");
		m_progressLabel.visibleProperty().bind(m_isSending);

		sendInfoBox.getChildren().addAll(m_sendingFile,progressBox,m_stateLabel,m_progressLabel);

		// Botones de acciones
		HBox buttonsBox = new HBox();
		buttonsBox.setId("top-buttons-box");
		// Botón: seleccionar todo
		m_selectAllButton = new Button("Seleccionar todo");
		m_selectAllButton.setId("select-all-button");
		m_selectAllButton.getStyleClass().add("top-menu-button");
		m_selectAllButton.setContentDisplay(ContentDisplay.TOP);
		// Botón: iniciar envío
		m_sendOrder = new Button();
		m_sendOrder.getStyleClass().add("top-menu-button");
		m_sendOrder.setContentDisplay(ContentDisplay.TOP);
		if (m_isSending.getValue()) {
			m_sendOrder.setText(SEND_BUTTON_N);
			m_sendOrder.setId("send-stop-button");
		} else {
			m_sendOrder.setText(SEND_BUTTON_Y);
			m_sendOrder.setId("send-start-button");
		}
		// Botón: ver facturas
		m_btClientBills = new Button("Ver facturas");
		m_btClientBills.setId("open-bills-button");
		m_btClientBills.getStyleClass().add("top-menu-button");
		m_btClientBills.setContentDisplay(ContentDisplay.TOP);

		// Incluir botones en el panel correspondiente
		buttonsBox.getChildren().addAll(m_selectAllButton,m_sendOrder,m_btClientBills);

		// Añadir paneles al sistema
		rightBox.getChildren().addAll(sendInfoBox,buttonsBox);
		mainBox.getChildren().addAll(leftBox,rightBox);
		
		// Label con el mensaje de error (inicialmente vacío)
		m_errorLabel = new Label("");
		m_errorLabel.setId("sending-error-label");
		
		// Crear y devolver el contenedor con el resultado
		VBox allBox = new VBox();
		allBox.setAlignment(Pos.TOP_CENTER);
		allBox.getChildren().addAll(mainBox,m_errorLabel);
		return allBox;
	}

	//-----------------------------------------------------------
	// GESTIÓN DE INTERACCIONES CON EL USUARIO
	//-----------------------------------------------------------

	/**Se añade el escuchador asociado  a los eventos para los diferentes elementos que conforman la eventana
	 * Estos serán el panel superior y la tabla donde se muestran los pedidos.
	 */
	private void initHandlers() {

		// Botones para el panel superior
		m_btClientBills.setOnAction(event -> clickOpenBills());
		m_sendOrder.setOnAction(event -> clickSendOrders());
		m_updateTabButton.setOnAction(event -> clickUpdateTable());
		m_selectAllButton.setOnAction(event -> {
			Set<Node> ckBoxes = m_orderTable.lookupAll(".table-check-box");
			for (Iterator<Node> itr = ckBoxes.iterator(); itr.hasNext();) {
				CheckBox checkBox = (CheckBox)itr.next();
				checkBox.setSelected(true);
			}
		});

		// Gestionar botón "update"
		m_updateTabButton.disableProperty().bind(m_isSending);
		m_isSending.addListener((observable, oldValue, newValue) -> {
			if (!newValue)
				setStateTitle();
			updateSendButton();
		});

		updateSendButton();
	}

	/**Activa el botón para enviar pedidos según el estado del proceso global de envío de pedidos.
	 */
	private void updateSendButton() {
		if (m_sendOrder == null)
			return;
		// Hacerlo dentro de un Runnable si se produce desde un hilo no principal para evitar excepción al cambiar algunos objetos de la interfaz
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if (m_isSending.getValue()) {
					m_sendOrder.setText(getStopSendingText());
					m_sendOrder.setId("send-stop-button");
				}
				else {
					m_sendOrder.setText(getStartSendingText());
					m_sendOrder.setId("send-start-button");
				}
			}
		});
	}

	/**Abre la página web en el explorador predeterminado del usuario para la consulta de facturas.
	 * Para el acceso se usan el código de usuario y la contraseña de la configuración.
	 */
	private void clickOpenBills() {

		String serverURL = "info/login.php";
		
		try {
			String websrv = ATLmanager.getRandomServer(serverURL);	// Seleccionar uno de los servidores existentes al azar
			if (websrv != null)
				BrowserLauncher.open((new URL("http://"+websrv+"/"+serverURL+"?u="+ATLmanager.getConfig().getUserCode()+"&p="+ATLmanager.getConfig().getUserPass())).toString());
			else {
				showWarningMessage("Error al conectar con servidor","Se ha producido un error al intentar contactar con el servidor.\nInténtelo más tarde o contacte con el servicio técnico.");
			}
		} catch (MalformedURLException ex) {
			System.err.println("[OrdersView] Error al generar URL a la página web de consulta de facturas");
		} catch (Exception e) {
			System.err.println("[OrdersView] Error al abrir navegador web por defecto para mostrar facturas");
		}
	}

	/**Lanza el proceso de envío de todos los pedidos seleccionado
	 */
	private void clickSendOrders () {

		// Si existe un proceso de envío ya en marcha...
		if (m_senderTask != null && m_senderTask.isRunning()) {
			m_senderTask.cancel();
			m_errorLabel.setText("");
			return;
		}

		// Cargar todos los objetos ProductOrder asociados a cada una de las casillas seleccionadas
		List<ProductOrder> prodOrderList = new ArrayList<>();
		Set<Node> ckBoxes = m_orderTable.lookupAll(".table-check-box");
		for (Iterator<Node> itr = ckBoxes.iterator(); itr.hasNext();) {
			CheckBox checkBox = (CheckBox)itr.next();
			if (checkBox.isSelected())
				prodOrderList.add((ProductOrder)checkBox.getUserData());
		}

		if (prodOrderList.size() == 0)
			showWarningMessage("Ningun pedido para enviar","Selecciona los pedidos que quieras enviar marcando la casilla correspondiente.\nSi no hay ninguna casilla en la columna ENVIAR, el pedido no se puede enviar o ya se ha enviado.");
		else {
			launchSenderTask(prodOrderList);
		}
	}

	/**Lanza el proceso de envío de pedidos y crear un hilo nuevo para ejecutar el envío.
	 *
	 * @param orders Pedidos que se desea enviar.
	 */
	private void launchSenderTask(List<ProductOrder> orders) {

		OrdersSenderTask newTask = new OrdersSenderTask(orders);
		// Notificar lista de pedidos para procesar
		registerSender(newTask);
		// Crear hilo desde el que ejecutar el envío
		Thread t = new Thread(newTask);
		t.setName("OrdersSenderTask");
		t.setDaemon(true);
		t.start();
	}

	/**Vuelve a cargar todos los pedidos existentes para volver a representarlos en
	 * la tabla de pedidos.
	 */
	private void clickUpdateTable() {
		if (m_tableService == null)
			return;
		if (m_tableService.getState() == Worker.State.SUCCEEDED || m_tableService.getState() == Worker.State.FAILED)
			m_tableService.reset();
		if (m_tableService.getState() == Worker.State.READY) {
			m_orderTable.getItems().clear();
			loadLocalOrders();
			m_orderTable.refresh();
			m_tableService.resetIndex();
			m_tableService.start();
		}
	}

	//-----------------------------------------------------------
	// OPERACIONES ASOCIADAS AL MANTENIMIENTO DE PEDIDOS
	//-----------------------------------------------------------
	
	/**Carga inicialmente los pedidos almacenados localmente para poder representarlos
	 * en la tabla.
	 */
	private void loadLocalOrders() {

		// Comprobar si ha quedado un pedido (LAC) en la carpeta 'cart'
		File cartFolder = ATLmanager.getConfig().getCartOrderFolder();
		File cartOrder = FileUtils.getNewestFile(cartFolder,"(?i).*\\.lac");
		if (cartOrder != null) {
			ProductOrder prodOrder = new ProductOrder(m_xml);
			prodOrder.setWorkingFolder(cartFolder);
			if (prodOrder.load(cartOrder)) {
				prodOrder.setState("En carrito");
				m_orderTable.getItems().add(prodOrder);
			} else
				System.err.println("[OrdersView.loadLocalOrders] Error al cargar fichero LAC de pedido en carrito ("+cartOrder.getAbsolutePath()+")");
		}

		// Obtener referencia a la lista de pedidos actual del proceso de envío de pedidos
		File preparingFolder = ATLmanager.getConfig().getPreparingOrdersFolder();
		List<ProductOrder> senderOrders = (m_senderTask != null)?m_senderTask.getOrders():null;

		// Comprobar si existen pedidos anteriores en 'preparing'
		String[] subFolders = new String[0];
		if (preparingFolder.exists()) {
			List<String> subFoldersTmp = Arrays.asList(preparingFolder.list());
			Collections.sort(subFoldersTmp);
			Collections.reverse(subFoldersTmp);
			subFolders = subFoldersTmp.toArray(new String[0]);
		} else {
			if (!preparingFolder.mkdirs())
				System.err.println("[OrdersView.loadLocalOrders] No se ha podido crear la carpeta de pedidos en preparación: "+preparingFolder.getAbsolutePath());
		}

		for (String folder:subFolders) {
			ProductOrder prodOrder = null;

			// Buscar el pedido en el proceso de envío de pedidos
			if (senderOrders != null) {
				for (ProductOrder order:senderOrders) {
					if (order.getWorkingFolder().getName().equals(folder)) {
						prodOrder = order;
						break;
					}
				}
			}

			if (prodOrder == null) {
				// Buscar el fichero LAC de pedidos
				File currentFolder = new File(preparingFolder,folder);
				File orderLAC = FileUtils.getNewestFile(currentFolder,"(?i).*\\.lac");

				if (orderLAC != null && orderLAC.exists()) {
					prodOrder = new ProductOrder(m_xml);
					prodOrder.setWorkingFolder(currentFolder);
					prodOrder.setState("Pendiente de envío");
					if (!prodOrder.load(orderLAC)) {
						System.err.println("[OrdersView.loadLocalOrders] Fallo al cargar pedido local "+folder);
						prodOrder = null;
					}
					// Si se trata de una copia de un pedido anterior...
					if (prodOrder != null && prodOrder.getId() > 0) {
						// Actualizar el pedido con el estado actualizado (recuperado del servidor)
						String state = getWebOrderState(prodOrder);
						if (state != null && !state.equals("No recibido"))
							prodOrder.setState(state);
					}
				}
			}

			if (prodOrder != null)
				m_orderTable.getItems().add(prodOrder);
		}

		// Obtener la lista de pedidos completados (LAC de cada pedido realizado almacenado en un directorio propio)
		File completedFolder = ATLmanager.getConfig().getCompletedOrdersFolder();
		if (!completedFolder.exists()) {
			if (!completedFolder.mkdirs())
				System.err.println("[OrdersView.loadLocalOrders] No se ha podido crear la carpeta de pedidos completados: "+completedFolder.getAbsolutePath());
		} else {
			m_completedOrders = new ArrayList<>();
			String[] folderList = completedFolder.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return !name.startsWith(SERVER_TAG);
				}});
			for (String folderName : folderList)
				m_completedOrders.add(folderName);
		}
		
	}

	public static ProductOrder getLoadingRowMark() {
		return LOADING_ROW_MARK;
	}

	public static int getDataRowSize() {
		return DATA_ROW_SIZE;
	}

	/**Conectar con el servidor para obtener el estado de un determinado pedido.
	 * @param order Pedido para verificar.
	 * @return Cadena de texto con el estado del pedido devuelto por el servidor.
	 */
	private String getWebOrderState(ProductOrder order) {

		try {
			String url = ATLmanager.getConfig().getWebServiceURL("atl/get_status_name.php");
			if (url == null)
				return null;

			URL actUrl = new URL(url+"?order="+order.getId());
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(actUrl.openStream()))) {
				String line = null;
				if ((line = reader.readLine()) != null)
					return line.trim();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}

	/**Borra el pedido de la tabla y su carpeta de trabajo asociada.
	 * Mostrará un cuadro de diálogo para que confirme la operación.
	 */
	private boolean deleteOrder(int rowIndex) {

		// Devolverá false si se produce algún fallo
		boolean result = true;

		// Obtener referencia al pedido en la tabla (solo se borrará en los informados por la tabla, no los LAC encontrados en la carpeta del usuario)
		ProductOrder order = m_orderTable.getItems().get(rowIndex);
		int orderID = order.getId();

		// Mostrar mensaje en pantalla para confirmar la operación de borrado
		String header = (orderID > 0)?"Pedido "+orderID:"Pedido no enviado";
		String content = "Se borrarán todos los datos del pedido. Esta acción no puede deshacerse.\n¿Quieres continuar?";
		Optional<ButtonType> val = AtlManagerApp.showAlertDialog(Alert.AlertType.CONFIRMATION,"Confirmar borrado",header,content);
		if (!val.isPresent() || val.get().getButtonData() == ButtonBar.ButtonData.NO)
			return result;

		// En el caso de pedido en carrito, se debe conservar la carpeta y sus directorios base (cart)
		boolean deleteFolder = true;
		if (order.getState().equals("En carrito"))
			deleteFolder = false;

		// Obtener la dirección de la carpeta
		File orderFolder = ATLmanager.getConfig().getLocalFolder(order);

		// Borrar carpeta asociada
		if (orderFolder == null)
			System.err.println("[OrdersView.deleteOrder] No existe la carpeta local del pedido "+orderID+" ("+order.getDescription()+")");
		else if (!FileUtils.deleteFolder(orderFolder,deleteFolder)) {
			System.err.println("[OrdersView.deleteOrder] No se ha podido borrar la carpeta: "+orderFolder.getAbsolutePath());
			return false;
		}

		// Si se trata de un pedido en carrito sacarlo de ahí
		if (order.getState().equals("En carrito"))
			emitClearCart();

		// Borrado de la lista
		m_orderTable.getItems().remove(rowIndex);

		// Mensaje informativo
		if (orderID > 0) {
			System.out.println("Pedido completado borrado");
			if (m_completedOrders != null)
				m_completedOrders.remove(Integer.toString(order.getId()));
			// Volver a mostrar el pedido eliminado en la tabla
			m_orderTable.getItems().add(rowIndex,order);
			if (!ATLmanager.getConfig().getDisableRemovingAlert()) {
				List<ButtonType> buttonList = Arrays.asList(new ButtonType(" OK ", ButtonBar.ButtonData.OK_DONE));
				Alert alert = FXUtils.createCustomAlertDialog(Alert.AlertType.INFORMATION,"Eliminar pedido",
					"Pedido local eliminado","Recuerda que esta acción solo afecta a los pedidos almacenados localmente en tu equipo. "
					+ "Para cancelar un pedido que ya ha sido enviado debes contactar con el laboratorio.",buttonList,
					p->AtlManagerApp.toogleAlertStatus("DISABLE_FINISH_MESSAGE",p),"No volver a mostrar",View.s_dialogCssResource,null,ATLmanager.s_primaryStage);
				alert.showAndWait();
			}
		}
		clickUpdateTable();
		setStateTitle();

		return result;
	}

	/**Realiza una copia local del pedido localmente en una nueva carpeta. Si está sin enviar al servidor se deberá 
	 * pasar por todo el proceso de confirmación para completar todos los pasos y poder así volver a enviarlo.
	 * Tanto la carpeta original como la nueva copia no estarán prácticamente relacionadas, sino sería cambiar el directorio de la
	 * carpeta del pedido.
	 */
	private boolean copyOrder(int rowIndex) {

		// Cuadro de diálogo de copia
		FXProgressDialog progressDialog = new FXProgressDialog(getPane().getScene().getWindow(),"Copiando pedido");
		// Crear tarea de copia
		Task<Boolean> task = new Task<Boolean>() {
			@Override
			protected Boolean call() throws Exception {

				// Obtener referencia al pedido en la tabla (la copia se realizará desde los informados por la tabla, no los LAC en la carpeta del usuario)
				ProductOrder orderCopy = m_orderTable.getItems().get(rowIndex);
				int orderID = 0;
				Date orderDate = orderCopy.getDate();
				boolean fillOrderReference = (orderCopy.getId() <= 0);	// Se le asignará referencia( -copia) si es un pedido sin enviar

				// Cargar la información del pedido
				updateMessage("Cargando pedido original...");
				updateProgress(0,0);

				Config config = ATLmanager.getConfig();
				// Obtener la referencia a la carpeta original
				File oriFolder = config.getLocalFolder(orderCopy);
				if (oriFolder == null) {
					System.err.println("[OrdersView.copyOrder] No se localiza la carpeta local del pedido "+orderCopy.getId()+" ("+orderCopy.getDescription()+")");
					return false;
				}

				// Establecer la carpeta de trabajo actual
				orderCopy.setWorkingFolder(oriFolder);
				// Asegurar que se asigna una referencia de XMLdocument al pedido (no asignada en la tabla)
				if (orderCopy.getXml() == null)
					orderCopy.setXml(m_xml);	// Usar el documento actual de la ventana
				// Recuperar fichero LAC
				File lacFile = FileUtils.getNewestFile(oriFolder,"(?i).*\\.lac");
				if (lacFile == null || !orderCopy.load(lacFile)) {
					System.err.println("[OrdersView.copyOrder] Error cargando archivo LAC: "+(lacFile != null ? lacFile.getAbsolutePath() : oriFolder.getAbsolutePath()));
					return false;
				}

				// Modificar información necesaria para la copia
				orderCopy.setDate(new Date());	// Poner la fecha actual del sistema al pedido
				if (fillOrderReference)
					orderCopy.setReference(orderCopy.getReference()+"-copia");	// Añadir sufijo -copia a la referencia
				else
					orderID = orderCopy.getId();	// Guardar el identificador asignado
				orderCopy.setId(0);				// Poner ID 0 para indicar que es un nuevo pedido

				// Crear la carpeta en PREPARING para realizar la copia
				String folderName = orderCopy.getPreparingFolderName();
				String orderFolderPath = config.getPreparingOrdersFolder().getAbsolutePath()+File.separator+folderName;
				if (!new File(orderFolderPath).mkdirs()) {
					System.err.println("Error al crear carpeta del pedido duplicado");
					restoreCopiedOrder(orderCopy,orderDate,fillOrderReference,orderID);
					return false;
				}

				// Volcar el LAC con los nuevos datos
				if (!orderCopy.saveToLac(new File(orderFolderPath+"/order.lac"),config.getOrderMetadata())) {
					System.err.println("Error al crear LAC del pedido duplicado");
					restoreCopiedOrder(orderCopy,orderDate,fillOrderReference,orderID);
					return false;
				}

				// Copiar todos los ficheros (solo los NO terminados en LAC)
				File[] filesList = oriFolder.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File file,String name) {
						return !name.endsWith(".lac");
					}});
				int step = 0;
				updateMessage("Copiando ficheros...");
				int total = filesList.length + 1;
				for (File copyFile : filesList) {
					File originFile = new File(orderFolderPath,copyFile.getName());
					if (!FileUtils.copy(copyFile,originFile,true)) {
						System.err.println("Error al copiar archivos del pedido ("+originFile.getAbsolutePath()+")");
						FileUtils.deleteFolder(new File(orderFolderPath),true);	// Borrar carpeta creada (in situación de error)
						restoreCopiedOrder(orderCopy,orderDate,fillOrderReference,orderID);
						return false;
					}
					updateProgress(++step,total);
				}

				updateMessage("Finalizando...");
				// Restaurar datos modificados
				restoreCopiedOrder(orderCopy,orderDate,fillOrderReference,orderID);

				updateProgress(++step,total);

				return true;
			}
		};

		// Mostrar el cuadro de progreso
		progressDialog.open(task,true);

		Boolean copyResult = task.getValue();
		// Si se ha realizado la copia correctamente crear en la tabla una nueva fila
		if (copyResult != null && copyResult) {
			refreshLocalOrders();	// Refrescar pedidos en 'preparing'
			m_orderTable.getSelectionModel().selectFirst();
			setStateTitle();
			return true;
		}
		System.err.println("Error al copiar pedido");
		return false;
	}

	/**Restaura los datos originales del pedido modificados durante la copia.
	 */
	private static void restoreCopiedOrder(ProductOrder orderCopy, Date orderDate, boolean fillOrderReference, int orderID) {
		orderCopy.setDate(orderDate);	// Poner fecha original
		if (fillOrderReference)
			orderCopy.setReference(orderCopy.getReference().substring(0,orderCopy.getReference().lastIndexOf('-')));
		else
			orderCopy.setId(orderID);	// Poner ID original
	}

	/**Descarga todos los ficheros necesarios para que el cliente pueda consultar sus pedidos completados.
	 * Se crea una carpeta nueva en 'completedOrders' donde se almacenan todos
	 * los archivos que se deben descargar del servidor.
	 * @param orderNum Número de pedido del servidor para el que recuperar ficheros.
	 * @return Devolverá true si todas las operaciones tiene éxito. En caso contrario false.
	 */
	private boolean downloadOrderFiles(int orderNum) {

		String orderNumStr = Integer.toString(orderNum);
		// Crear carpeta para el pedido: prefijo svr-
		String orderFolderStr = ATLmanager.getConfig().getCompletedOrdersFolder()+File.separator+SERVER_TAG+orderNumStr;
		// Crear el fichero LAC correspondiente
		File orderFile = new File(orderFolderStr,orderNumStr+".lac");
		if (!orderFile.exists()) {
			if (!FileUtils.createFile(orderFile)) {
				System.err.println("Error al crear fichero LAC del pedido "+orderNumStr+", no se ha llegado a descargar fichero");
				return false;
			}
		}
		
		File billingFile = new File(orderFolderStr,"billing.xml");
		if (!billingFile.exists()) {
			if (!FileUtils.createFile(billingFile)) {
				System.err.println("Aviso: No se ha podido crear fichero de facturación para el pedido "+orderNumStr);
			}
		}
		
		// Recuperar el LAC del servidor usando un webURL
		String wsURLstr = ATLmanager.getConfig().getWebServiceURL("atl/getLac.php");
		if (wsURLstr == null) {
			System.err.println("No es posible comunicar con ningún servidor para recuperar archivo LAC.");
			return false;
		}

		try (BufferedWriter buffWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(orderFile)))) {
			// Crear fichero donde almacenar la información de facturación del pedido del servidor
			BufferedWriter billingBuffer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(billingFile)));
			try {
				
				Map<String,String> postData = new HashMap<>();
				postData.put("client",ATLmanager.getConfig().getUserCode());
				postData.put("pass",ATLmanager.getConfig().getUserPass());
				postData.put("order",orderNumStr);
				// Descargar el LAC en donde se haya encontrado
				String lacData = Http.post(wsURLstr,postData);

				if (lacData == null) {
					System.err.println("Se ha producido algún error durante la consulta al servidor, pedido Nº "+orderNumStr);
					orderFile.delete();
					return false;
				} else if (lacData.startsWith("[ERROR]")) {
					// Formato de error: [ERROR]:mensaje
					String errorcad = lacData.split(":")[1];
					System.err.println("Error en la consulta al servidor: "+errorcad);
					orderFile.delete();
					return false;
				} else {
					//Guardar la respuesta dada por el servidor como un fichero LAC
					buffWriter.write(lacData);
					buffWriter.flush();
					
					// Obtener la información de facturación y generar un fichero con ello (Billing document - XML)
					wsURLstr = ATLmanager.getConfig().getWebServiceURL("atl/getBillingdoc.php");
					if (wsURLstr != null) {
						String billingData = Http.post(wsURLstr,postData);
	
						if (billingData == null) {
							System.err.println("Se ha producido algún error durante la consulta al servidor, pedido Nº "+orderNumStr);
							billingFile.delete();
						} else if (billingData.startsWith("[ERROR]")) {
							// Formato de error: [ERROR]:mensaje
							String errorcad = billingData.split(":")[1];
							System.err.println("Error en la consulta al servidor: "+errorcad);
							billingFile.delete();
						} else {
							//Guardar la respuesta dada por el servidor como fichero de facturación
							billingBuffer.write(billingData);
							billingBuffer.flush();
						}
					}
				}
			} finally {
				billingBuffer.close();
			}
		} catch (FileNotFoundException fex) {
			System.out.println("No se encontró fichero donde escribir el LAC ("+orderFile.getAbsolutePath()+")");
			if (orderFile.exists())
				orderFile.delete();
			fex.printStackTrace();
			return false;
		} catch (IOException ie) {
			System.err.println("Error al cerrar buffer de escritura. Error producido durante la escritura del fichero( "+orderFile.getAbsolutePath()+")");
			if (orderFile.exists())
				orderFile.delete();
			return false;
		}
		
		return true;
	}

	/**Añade en forma de cuadro de diálogo el mensaje que aparecerá y se eliminará a criterio del usuario.
	 * @param header Cadena de texto con la cabecera del mensaje
	 * @param content Cadena de texto con el contenido del mensaje
	 */
	public void showWarningMessage(String header,String content) {
		AtlManagerApp.showAlertDialog(Alert.AlertType.WARNING,"ATLManager",header,content);
	}

	/**Completa la lista con los pre-pedidos almacenados en 'preparing'.
	 * No se permite que se dupliquen.
	 */
	private void refreshLocalOrders() {

		// Obtener la lista de pedidos almacenados en la carpeta de pre-pedidos ('preparing')
		File preparingFolder = ATLmanager.getConfig().getPreparingOrdersFolder();
		String[] localFolders = preparingFolder.list();

		// Buscar familia de renglones del mismo tipo (PENDIENTE-ENVIO)
		int idx = 0;
		for (ProductOrder order:m_orderTable.getItems()) {
			if (order.getId() > 0 || order == getLoadingRowMark())
				break;
			idx ++;
		}

		// Añadir posición si tiene carrito para que no lo borre
		int offset = 0;
		String[] cartEntries = ATLmanager.getConfig().getCartOrderFolder().list((File dir, String name) -> name.endsWith(".lac"));
		if (cartEntries.length > 0) {
			offset = 1;
			idx --;	// Disminuir el bloque para que no elimine el primer pedido (que es el carrito)
		}

		// Vaciar la lista de renglones para eliminar el bloque de pre-pedidos existente
		for (int k = 0; k < idx; k ++)
			m_orderTable.getItems().remove(offset);

		// Cargar los pre-pedidos a continuación del carrito
		for (String preparingOrder :localFolders) {

			// Encontrar el fichero LAC actual (puede haber varios .lac en carpeta local)
			File orderFolder = new File(preparingFolder,preparingOrder);
			File lacFile = FileUtils.getNewestFile(orderFolder,"(?i).*\\.lac");

			// Si se localiza crear nueva nueva fila
			if (lacFile != null) {
				ProductOrder order = new ProductOrder(m_xml);
				if (!order.load(lacFile))
					System.err.println("Fallo al cargar pedido local "+preparingOrder);
				else {
					order.setState("Pendiente de envío");
					// Verificar si aún no se había añadido previamente
					if (!m_orderTable.getItems().contains(order))
						m_orderTable.getItems().add(offset,order);
				}
			} else
				System.err.println("[OrdersView.refreshLocalOrders] Carpeta 'preparing' sin archivo LAC: "+preparingOrder);
		}
		m_orderTable.refresh();
	}
	
	/**Establece el texto a mostrar para informar del estado general de los pedidos a enviar.
	 */
	private void setStateTitle() {
		Platform.runLater(() -> {
			int total = 0;
			for (ProductOrder order : m_orderTable.getItems()) {
				if (order == null)
					break;
				if (order.getState() == LOADING_ROW_STATE)
					break;
				String state = order.getState();
				if (state.equals("Pendiente de envío") || state.equals("Error de envío") ||
						state.equals("No recibido") || state.equals("Pagado / No enviado")||
						state.equals("Enviando pedido...")) {
					total ++;
				}
			}

			String totalStr = (total > 0)?Integer.toString(total):"Sin";
			String plural = (total != 1)?"s":"";
			m_stateLabel.setText(totalStr+" pedido"+plural+" pendiente"+plural);
		});
	}

	/**Genera un pequeño informe sobre los pasos que queden por dar para poder enviar un pedido.
	 * @param order Pedido para verificar.
	 */
	private void showOrderMissingSteps(ProductOrder order) {
		int idx = 0;
		String instructions = "";
		for (Product product : order.getCartProductList()) {
			if (!product.isReady()) {
				idx ++;
				instructions += idx + ".- " + product.getDescription()+"\n";
			}

			if (!order.checkRequiredComplements(product)) {
				idx ++;
				instructions += idx + ".- " + product.getMissingComplementsInfo() + "\n";
			}
		}

		// Indicar al usuario que es obligatoria la referencia
		instructions += (order.getReference().equals("")) ? "*.- Falta asignar nombre de referencia al pedido." : "";

		String header = "";
		String title;
		if (idx > 0)
	        title = "FALTA" + (idx > 1 ? "N " : " ") + idx + " PRODUCTO" + (idx > 1 ? "S " : " ") + "POR EDITAR";
		else
	        title = "PASE POR LA VISTA DE RESUMEN PARA COMPLETAR EL PEDIDO";

		showWarningMessage(title, instructions);
	}

	//-----------------------------------------------------------
	// MISCELANIA
	//-----------------------------------------------------------
	
	/**Devuelve un objeto Label para el estado de un pedido, aplicando no solo el formato textual sino tambíen gráfico.
	 * Seleccionado por la cadena de texto pasado como argumento.
	 * @param state Cadena de texto con el estado ({@link ProductOrder}) para el que devolver la representación.
	 * @return Etiqueta con el texto y aspecto asignado al código pasado como argumento.
	 */
	private Label getStateLabel(String state) {
		
		Label stateTab = new Label(state);
		stateTab.getStyleClass().add("table-state-label");
		
		switch (state)
		{
			case "En carrito":
				stateTab.getStyleClass().add("table-state-cart-label");
				break;
			case "Procesado":
				stateTab.getStyleClass().add("table-state-procesed-label");
				break;
			case "Recibido":
				stateTab.getStyleClass().add("table-state-recibed-label");
				break;
			case "Pago pendiente":
				stateTab.getStyleClass().add("table-state-nopaid-label");
				break;
			case "Pagado / No enviado":
				stateTab.getStyleClass().add("table-state-pending-label");
				break;
			case "Facturado":
				stateTab.getStyleClass().add("table-state-registred-label");
				break;
			case "Cancelado":
				stateTab.getStyleClass().add("table-state-cancelled-label");
				break;
			case "Error":
				stateTab.setText("Recibido");
				break;
			case "Pendiente de envío":
				stateTab.getStyleClass().add("table-state-pending-label");
				break;
			default:
				break;
		}
		
		return stateTab;
	}

	public static String getStartSendingText() {
		return SEND_BUTTON_Y;
	}

	public static String getStopSendingText() {
		return SEND_BUTTON_N;
	}

	public static String getLoadigRowState() {
		return LOADING_ROW_STATE;
	}

	public static File[] getServerOrderFolders() {
		File completedFolder = ATLmanager.getConfig().getCompletedOrdersFolder();
		return completedFolder.listFiles((dir,name) -> name.startsWith(SERVER_TAG));
	}

	public List<String> getCompletedOrders() {

		if (m_completedOrders != null)
			return m_completedOrders;
		return new ArrayList<>();
	}

	/**Método para veficar que se destruye la vista cuando deja de estar referenciada.
	 * @throws Throwable Excepción
	 */
	@Override
	protected void finalize() throws Throwable {
		// Si está el modo debug activo mostrar mensaje
		if (ATLmanager.DebugMode) {
			System.out.println("Vista 'OrdersView' con ID "+getViewUID()+" sin referencias");
			super.finalize();
		}
	}

	public interface CartListener {
		/**Pedido de apertura de la vista de carrito sobre un determinado pedido.
		 * @param cartOrder Referencia al pedido que se pretende abrir en una ventana nueva.
		 */
		public void onCartOpen(ProductOrder cartOrder);
	}
	
	public void setOnOpenCart(CartListener listener) {
		m_cartOpenListener = listener;
	}
	
	private void emitOpenCartView(ProductOrder cartOrder) {
		if (m_cartOpenListener != null)
			m_cartOpenListener.onCartOpen(cartOrder);
	}
	
	public interface CartClearListener {
		/**Pedido de eliminación del pedido almacenado en el carrito.
		 */
		public void clearCartRequest();
	}
	
	public void setClearCartRequest(CartClearListener listener) {
		m_cartClearListener = listener;
	}

	private void emitClearCart() {
		if (m_cartClearListener != null)
			m_cartClearListener.clearCartRequest();
	}
	
	public interface SenderRegisteredListener {
		/**Notificar que se ha registrado el envío de pedidos. Se informa referenciando a la tarea de envío de pedidos
		 * {@link OrdersSenderTask}.
		 * @param newSender Referencia al objeto de envío de pedidos o null para indicar que no hay tarea en progreso.
		 */
		public void onSenderRegistered(OrdersSenderTask newSender);
	}

	public void setOnSenderRegistered(SenderRegisteredListener listener) {
		m_senderRegisteredListener = listener;
	}
	
	private void emitSenderRegistered(OrdersSenderTask newSender) {
		if (m_senderRegisteredListener != null)
			m_senderRegisteredListener.onSenderRegistered(newSender);
	}
}
