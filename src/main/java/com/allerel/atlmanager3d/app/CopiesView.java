package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlorder.order.ProductFile;
import com.allerel.atlorder.order.ProductOrder;
import com.allerel.utils.jfx.FXProgressDialog;
import com.allerel.utils.jfx.FXSlider;
import com.allerel.utils.jfx.FXThumbnail;
import com.allerel.utils.jfx.FXThumbnail.ThumbnailType;
import com.allerel.utils.jfx.FXUtils;
import com.allerel.utils.utils.FileUtils;
import com.allerel.utils.utils.PDFUtils;
import com.allerel.utils.utils.XMLDocument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Dimension2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

public class CopiesView extends View {

	BorderPane m_mainPane = null;
	StackPane m_imagesBox = null;
	TilePane m_thumbnailPanel = null;
	ScrollPane m_scrollImages = null;
	
	Button m_addImgButton = null;
	
	Spinner<Integer> m_spinnerCopies = null;
	/**
	 * Largest fraction of the image area that automatic framing may crop before it switches to
	 * fit.
	 */
	public static final double AUTOADJUST_MAXCROP = 0.15;		// Máximo corte autoadaptable
	Label m_lblTotalCopies = null;
	
	ToggleGroup m_bordersToggleGroup = null;
	ToggleGroup m_adjustToggleGroup = null;

	FXSlider m_sliderZoom = null;
	
	private File m_workingFolder = null;
	private File m_lastUserFolder = null;
	private String m_basename = null;
	private List<ProductFile> m_files = null;
	private Dimension2D m_imagesSize = null;
	private int m_min_copies = 1;
	private int m_max_copies = 0;
	private int m_step_copies = 0;
	private boolean m_fixed_copies = false;
	private int m_min_files = 1;
	private int m_max_files = 0;
	private boolean m_sorting_enabled = false;
	private String m_files_allowed = FILE_TYPE_JPG;
	private String m_borders_allowed = null;
	private String m_border_default = null;
	
	private long m_lastThumbId = 0;
	
	private boolean m_updated = false;							// Indicador de cambios respecto a estado inicial
	
	private String m_saveError = null;
	
	private BooleanProperty m_adjustImagesVisible = new SimpleBooleanProperty(false);
	
	private static final String FILE_TYPE_JPG = "JPG";
	private static final String FILE_TYPE_PDF = "PDF";
	private static final String FILE_TYPE_IPF = "IPF"; 
	
	public static final String DEFAULT_FILETYPE = FILE_TYPE_JPG;
	
	private static final int ADJUST_MODE_AUTO = 0;
	private static final int ADJUST_MODE_FIT = 1;
	private static final int ADJUST_MODE_FILL = 2;
	
	private static final String BORDERS_NONE = "DEF"; 
	private static final String BORDERS_WHITE_THIN = "16777215"; 	// "#FFFFFF"
	private static final String BORDERS_WHITE_WIDE = "WHITE"; 
	private static final String BORDERS_BLACK_THIN = "0"; 			// "#000000" 
	private static final String BORDERS_BLACK_WIDE = "BLACK"; 
	
	private static final int THUMBNAIL_SIZE = 300;
	
	/**************************************************************************/
	/* Constructores */
	/**************************************************************************/
	
	/**
	 * <p>Constructor.
	 * 
	 * @param xml Datos asociados a la vista
	 */
	public CopiesView(XMLDocument xml) {
		super(xml);
		if (ATLmanager.DebugMode) {
			System.out.println(">>Generada Vista CopiesView con ID " + getViewUID());
		}
		
		// Generación imágenes internas por defecto, utilizadas en esta vista
		addImageData("PHOTO_ICON_M", "/images/Photo-Icon-M.png");
		addImageData("ADD_IMAGE_S", "/images/Add-Image-S.png");
		addImageData("REMOVE_IMAGE_S", "/images/Remove-Image-S.png");
		addImageData("SELECT_ALL_S", "/images/Select-All-S.png");
		addImageData("UNSELECT_ALL_S", "/images/Unselect-All-S.png");
		
		// Ajustar el servicio de gestión de color usado al tratar imágenes
        try { 
        	// These are process-wide system properties that choose the Java 2D colour-management
        	// provider and the PDFBox CMYK conversion. They affect every later image operation in
        	// the JVM, and any failure setting them is ignored.
        	System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");
        	System.setProperty("org.apache.pdfbox.rendering.UsePureJavaCMYKConversion", "true");
        } catch (Throwable th) {}
	}
	
	/**
	 * <p>Obtiene el nombre del panel superior asociado en la hoja de estilos CSS
	 * 
	 * @return Nombre del panel superior
	 */
	@Override
	public String getCssName() { 
		return "CopiesView"; 
	}
	
	/**
	 * <p> Actuaciones cuando la vista se carga en pantalla.
	 */
	@Override
	public void onLoad() {
		
		// Activar top buttons panel
		emitTopBarUpdate(true, true, true, true, true, true);
		
		// Inicializar miniaturas panel
		if (m_thumbnailPanel.getChildren().size() == 0) m_mainPane.setCenter(getNoImagesPane());
		// The empty-panel info pane is set beforehand because the children listener only fires on
		// changes.
		loadCurrentFiles();
		
		// Buscar última carpeta utilizada por el usuario
		try {
			String lastFolderPath = ATLmanager.getConfig().getLastUserFolder();
			if (lastFolderPath != null) m_lastUserFolder = new File(lastFolderPath);
		} catch (Exception e) {}
		
		// Configurar botones navegación inferiores
		emitBottomBarUpdate(m_thumbnailPanel.getChildren().size() > 0, "SIGUIENTE", 
				(getReturnView() != null), "ATRÁS", false, null, false, null);
	}
	
	/**
	 * <p> Actuaciones al completar la vista. <br>
	 * Redefiniendo método de clase View
	 */
	@Override
	public boolean onViewFinished(boolean saveChanges) {
		
		// Guardar miniaturas generadas como ficheros de trabajo
		if (saveChanges) {
			
			// Comprobar números de copias
			if (!checkCopies()) return false;
			
			// Guardar imágenes actuales e incorporar estructura de datos ProductFile a pedido
			if (!saveCurrentFiles()) return false;
			// Listeners are notified only after a successful save, so they receive the rebuilt
			// m_files list.
			emitUpdate();
		}	
		
		// Registrar última carpeta utilizada por el usuario
		if (m_lastUserFolder != null)
			ATLmanager.getConfig().setLastUserFolder(m_lastUserFolder.getAbsolutePath());
		// The last folder is stored even when changes are discarded.
		return true; 
	}

	/**************************************************************************/
	/* Carga de imágenes */
	/**************************************************************************/
	
	/**
	 * <p> Crear panel de miniaturas de imágenes. <br>
	 * Heredado de la clase "View"; <br>
	 */
	@Override 
	public Pane createPane() {
		
		// Construir panel botones
		VBox buttonsBox = new VBox();
		buttonsBox.setMaxHeight(Double.MAX_VALUE);
		buttonsBox.setId("buttons-box");
		// The buttons are built first so m_lblTotalCopies exists before the children listener that
		// updates it is registered.
		buildButtons(buttonsBox);
		
		// Introducir botones de acción en panel scrolleable
		ScrollPane buttonsScrollPane = new ScrollPane(buttonsBox);
		buttonsScrollPane.setMaxHeight(Double.MAX_VALUE);
		buttonsScrollPane.setId("copies-right-scroll");
		
		// Crear panel contenedor de miniaturas de imágenes 
		m_thumbnailPanel = new TilePane();
		m_thumbnailPanel.setId("thumbnails-panel");
		m_thumbnailPanel.setTileAlignment(Pos.CENTER);
		m_thumbnailPanel.setPrefTileWidth(THUMBNAIL_SIZE + 50);
		m_thumbnailPanel.setPrefTileHeight(THUMBNAIL_SIZE);
		
		// Introducir panel contenedor en panel scrolleable
		m_scrollImages = new ScrollPane(m_thumbnailPanel);
		m_scrollImages.setId("thumbnails-scroll");
		m_scrollImages.setFitToWidth(true);
		m_scrollImages.setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
		m_scrollImages.setHbarPolicy(ScrollBarPolicy.NEVER);
		
		// Crear panel de miniaturas
		m_imagesBox = new StackPane();
		m_imagesBox.setId("thumbnails-box");
		m_imagesBox.getChildren().add(m_scrollImages);
		
		// Construir panel principal
		m_mainPane = new BorderPane();
		m_mainPane.setId("main-pane");
		m_mainPane.setRight(buttonsScrollPane); 
		
		// Establecer gestores ratón necesarios
		setDragsAndDropListeners();
		
		// Establecer gestor cambios en contenido de panel de miniaturas
		setThumbnailPanelListener();
		
		// setThumbnailPanelListener has created m_addImgButton by now, and getNoImagesPane needs
		// it. onLoad must therefore run after createPane.
		return m_mainPane;
	}
	
	/**
	 * <p> Definir gestor de cambios de las miniaturas del panel.
	 */
	private void setThumbnailPanelListener() {
		
		// Crear botón añade tus fotos, por si no hay imágenes iniciales
		m_addImgButton = new Button("Añade tus fotos");
		m_addImgButton.setId("add-images-hint-button");
		m_addImgButton.setOnAction(event -> clickAdd());
				
		// Definir gestor de cambios en miniaturas
		m_thumbnailPanel.getChildren().addListener(
				
				new ListChangeListener<Node>() {
					@Override
					public void onChanged(Change<? extends Node> c) {
						// This swaps between the info pane and the thumbnails on every change of
						// the panel contents, so removing the last image shows the info pane
						// again.
						if (c.getList().size() == 0) {
							m_mainPane.setCenter(getNoImagesPane());	// Mostrar panel info si no hay imágenes
						}
						else {
							m_mainPane.setCenter(m_imagesBox);
						}
						// Guarded because the label exists only after buildButtons has run.
						if (m_lblTotalCopies != null) {
							m_lblTotalCopies.setText("Total: " + getTotalCopies());
						}
					}
				});
	}
	
	/**
	 * <p> Obtener nodo panel informativo, para mostrar cuando no hay imágenes
	 * 
	 * @return Nodo panel con información y número de copias y ficheros admitido
	 */
	private VBox getNoImagesPane() {
		VBox infoBox = new VBox();
		infoBox.setId("no-images-box");
		
		Label title = new Label("Imágenes");
		title.setId("no-images-title-label");
		infoBox.getChildren().add(title);
		
		// Construir contenedor información y arrastrar archivos
		try {
			ImageView addImg = new ImageView(getImageById("PHOTO_ICON_M"));
			infoBox.getChildren().add(addImg);
		}
		catch (Exception e) {
			System.err.println("No se ha podido cargar la imagen 'Photo-Icon-M.png'");
		}
		
		infoBox.getChildren().add(m_addImgButton);
		
		if (m_min_copies > 1) {
			Label minCopiesLbl = new Label("Nº Mínimo Copias: " + m_min_copies);
			minCopiesLbl.getStyleClass().add("no-images-info-label");
			infoBox.getChildren().add(minCopiesLbl);
		}
		if (m_max_copies > 0) {
			Label maxCopiesLbl = new Label("Nº Máximo Copias: " + m_max_copies);
			maxCopiesLbl.getStyleClass().add("no-images-info-label");
			infoBox.getChildren().add(maxCopiesLbl);
		}
		if (m_step_copies > 0) {
			Label stepCopiesLbl = new Label("Nº Copias por lote: " + m_step_copies);
			stepCopiesLbl.getStyleClass().add("no-images-info-label");
			infoBox.getChildren().add(stepCopiesLbl);
		}
		if (m_min_files > 1) {
			Label minFilesCopiesLbl = new Label("Nº Mínimo Ficheros: " + m_min_files);
			minFilesCopiesLbl.getStyleClass().add("no-images-info-label");
			infoBox.getChildren().add(minFilesCopiesLbl);
		}
		if (m_max_files > 0) {
			Label maxFilesCopiesLbl = new Label("Nº Máximo Ficheros: " + m_max_files);
			maxFilesCopiesLbl.getStyleClass().add("no-images-info-label");
			infoBox.getChildren().add(maxFilesCopiesLbl);
		}
		
		// Establecer gestor "Arrastrar y soltar" con ratón el panel
		infoBox.setOnDragOver(
				event -> dragFilesOver(event));
		
		infoBox.setOnDragDropped(
				event -> {
					System.out.println("DragEvent");
					dropFiles(event);
				});
		
		return infoBox;
	}
	
	/**************************************************************************/
	/* Métodos de referencia de datos externa */
	/**************************************************************************/
	
	/**
	 * <p> Establecer ruta hacia imágenes de trabajo.
	 *  
	 * @param workingFolder Carpeta de trabajo principal de ficheros de imágenes
	 * @param basename Nombre base de las imágenes
	 */
	public void setWorkingFolder(File workingFolder, String basename) {
		m_workingFolder = workingFolder;
		// A folder that cannot be created is only logged. saveCurrentFiles later rejects a missing
		// folder.
		if (!m_workingFolder.isDirectory()) { 
			if (!m_workingFolder.mkdirs()) System.err.println(
					"No se puede crear carpeta de trabajo del editor de plantillas: " + 
					m_workingFolder.getAbsolutePath());
		}
		m_basename = basename;
	}
	
	/**
	 * <p> Establecer lista ficheros imagen.
	 * 
	 * @param files Lista actual de ficheros imagen
	 */
	public void setFiles(List<ProductFile> files) {
		m_files = files;
	}
	
	/**
	 * <p> Obtener tamaño para el cuál ajustar las imágenes.
	 * 
	 * @return Tamaño para las imágenes (Width, Height)
	 */
	public Dimension2D getImagesSize() { 
		return m_imagesSize; 
	}
	
	/**
	 * <p> Establecer tamaño para el cuál ajustar las imágenes.
	 * 
	 * @param imageSize Tamaño para las imágenes (Width, Height)
	 */
	public void setImagesSize(Dimension2D imageSize) {
		m_imagesSize = imageSize;
	}
	
	/**
	 * <p> Obtener número mínimo de copias.
	 * 
	 * @return Número mínimo de copias
	 */
	public int getMinCopies() { return m_min_copies; }
	
	/**
	 * <p> Establecer número mínimo de copias.
	 * 
	 * @param min_copies Número mínimo de copias
	 */
	public void setMinCopies(int min_copies) {
		// Zero is accepted as no minimum. Negative values are ignored.
		if (min_copies >= 0) m_min_copies = min_copies; 
	}
	
	/**
	 * <p> Obtener número máximo de copias.
	 * 
	 * @return Número máximo de copias
	 */
	public int getMaxCopies() { return m_max_copies; }
	
	/**
	 * <p> Establecer número máximo de copias.
	 * 
	 * @param max_copies Número máximo de copias
	 */
	public void setMaxCopies(int max_copies) {
		if (max_copies >= 0) m_max_copies = max_copies; 
	}
	
	/**
	 * <p> Obtener múltiplo de número de copias. <br>
	 * Utilizado para especificar número de copias que añadir al realizar lotes.
	 * 
	 * @return Múltiplo de número de copias
	 */
	public int getStepCopies() { return m_step_copies; }
	
	/**
	 * <p> Establecer múltiplo de número de copias.<br>
	 * Utilizado para especificar número de copias que añadir al realizar lotes. 
	 * 
	 * @param step_copies Múltiplo de número de copias
	 */
	public void setStepCopies(int step_copies) {
		if (step_copies >= 0) m_step_copies = step_copies; 
	}
	
	/**
	 * <p> Comprobar si el número de copias está fijado.
	 * 
	 * @return valor de la comprobación
	 */
	public boolean isFixedCopies() { return m_fixed_copies; }
	
	/**
	 * <p> Establecer si el número de copias está fijado.
	 * 
	 * @param fixed_copies valor de la comprobación
	 */
	public void setFixedCopies(boolean fixed_copies) { m_fixed_copies = fixed_copies; }
	
	/**
	 * <p> Obtener número mínimo de ficheros imagen para el producto.
	 * 
	 * @return Número mínimo de ficheros
	 */
	public int getMinFiles() { return m_min_files; }
	
	/**
	 * <p> Establecer número mínimo de ficheros para el producto.
	 * 
	 * @param min_files Número mínimo de ficheros
	 */
	public void setMinFiles(int min_files) {
		// The minimum number of files never drops below 1.
		if (min_files >= 1) m_min_files = min_files; 
	}
	
	/**
	 * <p> Obtener número máximo de ficheros imagen para el producto.
	 * 
	 * @return Número máximo de ficheros
	 */
	public int getMaxFiles() { return m_max_files; }
	
	/**
	 * <p> Establecer número máximo de ficheros para el producto.
	 * 
	 * @param max_files Número máximo de ficheros
	 */
	public void setMaxFiles(int max_files) {
		// Zero means no maximum, for both files and copies.
		if (max_files >= 0) m_max_files = max_files; 
	}

	/**
	 * <p> Comprobar si la opción de ordenar las imágenes está habilitada.
	 * 
	 * @return Parámetro de habilitación de orden en el montaje
	 */
	public boolean isSortingEnabled() { return m_sorting_enabled; }
	
	/**
	 * <p> Modificar parámetro de habilitación de orden en el montaje.
	 * 
	 * @param sorting_enabled Parámetro de habilitación de orden en el montaje
	 */
	public void setSortingEnabled(boolean sorting_enabled) { 
		m_sorting_enabled = sorting_enabled; 
	}

	/**
	 * <p> Obtener tipo(s) de ficheros permitidos para montaje.
	 * 
	 * @return Lista formatos de archivos admitidos
	 */
	public String getFilesAllowed() { return m_files_allowed; }
	
	/**
	 * <p> Establecer tipo(s) de ficheros permitidos para montaje.
	 * 
	 * @param files_allowed Lista formatos de archivos admitidos
	 */
	public void setFilesAllowed(String files_allowed) { 
		m_files_allowed = files_allowed; 
	}
	
	/**
	 * <p> Obtener bordes permitidos para imágenes.
	 * 
	 * @return Lista bordes disponibles para las imágenes de montaje
	 */
	public String getBordersAllowed() { return m_borders_allowed; }
	
	/**
	 * <p> Establecer bordes disponibles para imágenes (ninguno por defecto).
	 * 
	 * @param borders_allowed Lista bordes disponibles para las imágenes de montaje
	 */
	public void setBordersAllowed(String borders_allowed) {
		m_borders_allowed = borders_allowed;
	}
	
	/**
	 * <p> Obtener borde por defecto.
	 * 
	 * @return Borde por defecto de las imágenes de montaje
	 */
	public String getBorderDefault() { return m_border_default; }
	
	/**
	 * <p> Establecer borde predeterminado para las imágenes.
	 * 
	 * @param border_default Borde por defecto de las imágenes de montaje
	 */
	public void setBorderDefault(String border_default) {
		m_border_default = border_default;
	}
	
	/**
	 * <p> Obtener lista miniaturas cargadas.
	 * 
	 * @return Todas las miniaturas cargadas de ficheros imágenes
	 */
	public ArrayList<FXThumbnail> getThumbnailList() { 
		ArrayList<FXThumbnail> r = new ArrayList<FXThumbnail>();
		for (Node n : m_thumbnailPanel.getChildren()) {
			FXThumbnail thumb = (FXThumbnail) n;
			r.add(thumb);
		}
		return r; 
	}
	
	/**
	 * <p> Establecer lista miniaturas.
	 * 
	 * @param thumbnails Miniaturas de ficheros imágenes
	 */
	public void setThumbnailList(ArrayList<FXThumbnail> thumbnails) {
		m_thumbnailPanel.getChildren().clear();
		for (FXThumbnail thumb : thumbnails) {
			m_thumbnailPanel.getChildren().add(thumb);
		}
	}
	
	/**
	 * <p> Cancelar carga de imágenes: libera las imágenes de las miniaturas
	 * y vacía el panel.
	 */
	public void cancelImagesLoad() {
		// Images are released before the nodes are removed, and the empty panel then brings back
		// the info pane.
		System.out.println("Canceling image load...");
		for (Node n : m_thumbnailPanel.getChildren()) {
			((FXThumbnail) n).setImage(null);
		}
		m_thumbnailPanel.getChildren().clear();
	}
	
	/**
	 * <p> Comprobar si la vista ha sufrido algún cambio.
	 * 
	 * @return Indicador de cambio de estado de la vista
	 */
	public boolean hasBeenUpdated() { return m_updated; }
		
	/**************************************************************************/
	/* Construcción panel de botones */
	/**************************************************************************/
	
	/**
	 * <p> Construcción panel inicial de botones.
	 * 
	 * @param buttonsBox Contenedor de botones editables para imágenes
	 */
	private void buildButtons(VBox buttonsBox) {
		try {
			
			// Crear panel box de imágenes
			HBox imagesBox = new HBox();
			imagesBox.setId("images-title-box");
			
			Label imagesLabel = new Label("IMÁGENES");
			imagesBox.getChildren().add(imagesLabel);
			HBox.setHgrow(imagesLabel, Priority.ALWAYS);
			
			buttonsBox.getChildren().add(imagesBox);
			
			// Crear panel botones imágenes: añadir, eliminar, seleccionar todo y quitar selección
			FlowPane imgBtnPane = new FlowPane();
			imgBtnPane.setId("top-buttons-flow-pane");
	
			Button addBtn = new Button();
			addBtn.setText("añadir imágenes");
			Image addBtnImg =  getImageById("ADD_IMAGE_S");
			if (addBtnImg != null) addBtn.setGraphic(new ImageView(addBtnImg));
			addBtn.setId("add-button");
			addBtn.setOnAction(event -> clickAdd());
			imgBtnPane.getChildren().add(addBtn);
			
			Button rmvBtn = new Button();
			rmvBtn.setText("eliminar imágenes");
			Image rmvBtnImg = getImageById("REMOVE_IMAGE_S");
			if (rmvBtnImg != null) rmvBtn.setGraphic(new ImageView(rmvBtnImg));
			rmvBtn.setId("rmv-button");
			rmvBtn.setOnAction(event -> clickRemove());
			imgBtnPane.getChildren().add(rmvBtn);
			
			Button selectAllBtn = new Button();
			selectAllBtn.setText("seleccionar todo");
			Image selectAllBtnImg = getImageById("SELECT_ALL_S");
			if (selectAllBtnImg != null) selectAllBtn.setGraphic(new ImageView(selectAllBtnImg));
			selectAllBtn.setId("select-all-button");
			selectAllBtn.setOnAction(event -> clickSelectAll());
			imgBtnPane.getChildren().add(selectAllBtn);
			
			Button unselectAllBtn = new Button();
			unselectAllBtn.setText("quitar selección");
			Image unselectBtnImg = getImageById("UNSELECT_ALL_S");
			if (unselectBtnImg != null) unselectAllBtn.setGraphic(new ImageView(unselectBtnImg));
			unselectAllBtn.setId("select-none-button");
			unselectAllBtn.setOnAction(event -> clickSelectNone());
			imgBtnPane.getChildren().add(unselectAllBtn);
	
			// Añadir panel botones 
			buttonsBox.getChildren().add(imgBtnPane);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Crear panel de copias
		VBox copiesBox = new VBox();
		copiesBox.visibleProperty().bind(m_adjustImagesVisible);
		copiesBox.setId("copies-number-box");
		
		// Crear panel titular y número total copias
		HBox titleBox = new HBox();
		titleBox.setId("copies-title-box");
		
		Label copiesLabel = new Label();
		copiesLabel.setText("Número de copias");
		copiesLabel.getStyleClass().add("options-title");
		
		m_lblTotalCopies = new Label();
		m_lblTotalCopies.setId("copies-total-label");
		m_lblTotalCopies.setText("Total: 0");
		
		titleBox.getChildren().addAll(copiesLabel, m_lblTotalCopies);
		
		// Construir panel spinner para establecer el número de copias en miniaturas seleccionadas
		if (isFixedCopies()) {
			copiesBox.getChildren().add(titleBox);
		}
		else {
			HBox spinnerBox = new HBox();
			spinnerBox.setId("copies-spinner-box");
			
			m_spinnerCopies = new Spinner<Integer>();
			
		    // Copies range from 1 to Integer.MAX_VALUE in steps of 1, starting at 1.
		    SpinnerValueFactory<Integer> valueFactory = 
		    		new SpinnerValueFactory.IntegerSpinnerValueFactory(1, Integer.MAX_VALUE, 1, 1);
		    m_spinnerCopies.setValueFactory(valueFactory);
		    m_spinnerCopies.setTooltip(new Tooltip("Indique el número de copias que asignar a todas las miniaturas seleccionadas"));
		    
		    m_spinnerCopies.setEditable(true);
		    m_spinnerCopies.setId("set-copies-spinner");
		    
		    // Gestionar cambios de valores por teclado: enlazar editor con el valor del spinner
		    TextFormatter<Integer> myFormat = new TextFormatter<Integer>(
		    		valueFactory.getConverter(), valueFactory.getValue());
		    // An editable Spinner only commits typed text on Enter. Binding the editor's formatter
		    // to the value factory makes typed numbers take effect when APLICAR is pressed.
		    m_spinnerCopies.getEditor().setTextFormatter(myFormat);
		    valueFactory.valueProperty().bindBidirectional(myFormat.valueProperty());
	
		    Button setCopiesBtn = new Button();
		    setCopiesBtn.setText("APLICAR");
		    setCopiesBtn.setId("set-copies-button");
		    setCopiesBtn.setOnAction(event -> clickSetCopies());
		    
		    spinnerBox.getChildren().addAll(m_spinnerCopies, setCopiesBtn);
		    
		    copiesBox.getChildren().addAll(titleBox, spinnerBox);
		}
		
		// Añadir panel opciones de copias
		buttonsBox.getChildren().add(copiesBox);
		
		FlowPane toggleOptions = new FlowPane();
		toggleOptions.setId("toggle-options-flow-pane");
		toggleOptions.setHgap(35);
		toggleOptions.setVgap(15);
		
		// Panel borde: sin bordes si el tamaño del producto es "cero"
		if (m_imagesSize != null && m_imagesSize.getWidth() == 0 && m_imagesSize.getHeight() == 0) {
			// A product size of 0x0 disables borders for the whole view. This must run before the
			// border panel is built and before any thumbnail is given borders.
			m_borders_allowed = null;
		}
		
		// Panel borde, se incluye en el panel opciones inferior si se disponen opciones
		if (m_borders_allowed != null) {
			
			VBox borderBox = new VBox();
			borderBox.setId("set-borders-box");
			
			m_bordersToggleGroup = new ToggleGroup();
			
			Label borderLabel = new Label("Bordes");
			borderLabel.getStyleClass().add("options-title");
			
			borderBox.getChildren().add(borderLabel);
			
			// m_borders_allowed is used as a regular expression that the whole id must match. An
			// id not covered by the pattern gets no radio button.
			if (BORDERS_NONE.matches(m_borders_allowed)) {
				RadioButton noneBorderBtn =  new RadioButton("Sin Bordes");
				noneBorderBtn.setUserData(BORDERS_NONE);
				noneBorderBtn.getStyleClass().add("set-borders-checkbox");
				noneBorderBtn.setId("set-border-none");
				noneBorderBtn.setOnAction(event -> clickImagesBorder(BORDERS_NONE));
				borderBox.getChildren().add(noneBorderBtn);
				m_bordersToggleGroup.getToggles().add(noneBorderBtn);
			}
			
			if (BORDERS_WHITE_THIN.matches(m_borders_allowed)) {
				RadioButton whiteBorderBtn = new RadioButton("Blancos");
				whiteBorderBtn.setUserData(BORDERS_WHITE_THIN);
				whiteBorderBtn.getStyleClass().add("set-borders-checkbox");
				whiteBorderBtn.setId("set-border-white-thin");
				whiteBorderBtn.setOnAction(event -> clickImagesBorder(BORDERS_WHITE_THIN));
				borderBox.getChildren().add(whiteBorderBtn);
				m_bordersToggleGroup.getToggles().add(whiteBorderBtn);
			}
			
			if (BORDERS_WHITE_WIDE.matches(m_borders_allowed)) {
				RadioButton whiteBorderBtn = new RadioButton("Blancos anchos");
				whiteBorderBtn.setUserData(BORDERS_WHITE_WIDE);
				whiteBorderBtn.getStyleClass().add("set-borders-checkbox");
				whiteBorderBtn.setId("set-border-white-wide");
				whiteBorderBtn.setOnAction(event -> clickImagesBorder(BORDERS_WHITE_WIDE));
				borderBox.getChildren().add(whiteBorderBtn);
				m_bordersToggleGroup.getToggles().add(whiteBorderBtn);
			}
			
			if (BORDERS_BLACK_THIN.matches(m_borders_allowed)) {
				RadioButton blackBorderBtn = new RadioButton("Negros");
				blackBorderBtn.setUserData(BORDERS_BLACK_THIN);
				blackBorderBtn.getStyleClass().add("set-borders-checkbox");
				blackBorderBtn.setId("set-border-black-thin");
				blackBorderBtn.setOnAction(event -> clickImagesBorder(BORDERS_BLACK_THIN));
				borderBox.getChildren().add(blackBorderBtn);
				m_bordersToggleGroup.getToggles().add(blackBorderBtn);
			}
			
			if (BORDERS_BLACK_WIDE.matches(m_borders_allowed)) {
				RadioButton blackBorderBtn = new RadioButton("Negros anchos");
				blackBorderBtn.setUserData(BORDERS_BLACK_WIDE);
				blackBorderBtn.getStyleClass().add("set-borders-checkbox");
				blackBorderBtn.setId("set-border-black-wide");
				blackBorderBtn.setOnAction(event -> clickImagesBorder(BORDERS_BLACK_WIDE));
				borderBox.getChildren().add(blackBorderBtn);
				m_bordersToggleGroup.getToggles().add(blackBorderBtn);
			}
					
			// Child 0 is the title label, so the border panel is shown only when at least one
			// option was added.
			if (borderBox.getChildren().size() > 1) {
				toggleOptions.getChildren().add(borderBox);
			}
		}
		
		// Panel ajuste medidas de imágenes (crop), se incluye en el panel opciones inferior
		if (m_imagesSize != null && m_imagesSize.getWidth() != 0 && m_imagesSize.getHeight() != 0) {
		
			// The framing options need a non-zero width and height, since clickImagesAdjust builds
			// its crop rectangle from them.
			m_adjustToggleGroup = new ToggleGroup();
			
			VBox adjustBox = new VBox();
			adjustBox.setId("set-adjust-box");
			adjustBox.visibleProperty().bind(m_adjustImagesVisible);
			
			Label adjustLabel = new Label("Encuadrar imágenes");
			adjustLabel.getStyleClass().add("options-title");
			
			HBox hboxAdjust = new HBox();
			hboxAdjust.getStyleClass().add("set-adjust-radio-box");
			RadioButton fitToggleBtn =  new RadioButton("Encajar");
			fitToggleBtn.setUserData(ADJUST_MODE_FIT);
			fitToggleBtn.getStyleClass().add("set-adjust-radio-button");
			fitToggleBtn.setOnAction(event -> clickImagesAdjust(ADJUST_MODE_FIT));
			hboxAdjust.getChildren().add(fitToggleBtn);
			
			HBox hboxAdjust2 = new HBox();
			hboxAdjust2.getStyleClass().add("set-adjust-radio-box");
			RadioButton fillToggleBtn =  new RadioButton("Rellenar");
			fillToggleBtn.setUserData(ADJUST_MODE_FILL);
			fillToggleBtn.getStyleClass().add("set-adjust-radio-button");
			fillToggleBtn.setOnAction(event -> clickImagesAdjust(ADJUST_MODE_FILL));
			hboxAdjust2.getChildren().add(fillToggleBtn);
			
			HBox hboxAdjust3 = new HBox();
			hboxAdjust3.getStyleClass().add("set-adjust-radio-box");
			RadioButton autoToggleBtn =  new RadioButton("Automático");
			autoToggleBtn.setUserData(ADJUST_MODE_AUTO);
			autoToggleBtn.getStyleClass().add("set-adjust-radio-button");
			autoToggleBtn.setOnAction(event -> clickImagesAdjust(ADJUST_MODE_AUTO));
			hboxAdjust3.getChildren().add(autoToggleBtn);
			
			adjustBox.getChildren().addAll(adjustLabel, hboxAdjust, hboxAdjust2, hboxAdjust3);

		    m_adjustToggleGroup.getToggles().addAll(
		    		fitToggleBtn, fillToggleBtn, autoToggleBtn);

			toggleOptions.getChildren().add(adjustBox);
		}
		
		buttonsBox.getChildren().add(toggleOptions);
		
		
		// Añadir Slider control zoom
		VBox zoomBox = new VBox();
		zoomBox.setId("slider-box");
		
		m_sliderZoom = new FXSlider("zoom", Pos.CENTER_LEFT, false);
		m_sliderZoom.setMax(600);
		m_sliderZoom.setMin(150);
		m_sliderZoom.setCurrent(THUMBNAIL_SIZE);
		m_sliderZoom.setTicks(10, 2, false, false, true);
		m_sliderZoom.setOnUpdate(
				() -> clickSetZoom(Long.valueOf(Math.round(m_sliderZoom.getCurrent())).intValue())
				);
				 
		zoomBox.getChildren().add(m_sliderZoom);
		
		zoomBox.setAlignment(Pos.BOTTOM_LEFT);
		
		// Introducir panel zoom al panel botones	
		VBox.setVgrow(zoomBox, Priority.ALWAYS);
		buttonsBox.getChildren().add(zoomBox);
	}
	
	/**************************************************************************/
	/* Inserción ficheros imagen */
	/**************************************************************************/
	
	/**
	 * <p> Definición de eventos en los cuales se lanzan operaciones de
	 * "Arrastrar y soltar" ("Drags & Drops") <br>
	 * Eventos: <br>
	 * -Cliquear ratón sobre componente u objeto <br>
	 * -Arrastrar componente con ratón clicado <br>
	 * -Soltar componente arrastrado dentro de otro contenedor <br>
	 * -Soltar ratón dentro del contenedor final
	 */
	private void setDragsAndDropListeners() {
		
		// Crear manejador evento clicar y arrastrar ratón
		m_scrollImages.setOnDragDetected(
				event -> {});

		m_scrollImages.setOnDragOver(
				event -> dragFilesOver(event));
		
		// Crear manejador evento entrar ratón con archivos
		m_scrollImages.setOnDragEntered(
				event -> {});
		
		// Crear manejador evento salir ratón con archivos
		m_scrollImages.setOnDragExited(
				event -> {});
		
		// Crear manejador evento soltar ratón con archivos
		m_scrollImages.setOnDragDropped(
				event -> dropFiles(event));
		
		// Crear manejador evento terminar de arrastrar ratón
		m_scrollImages.setOnDragDone(
				event -> {});	
	}
	
	/**
	 * <p> Tratamiento evento "Arrastrar archivos sobre panel". <br>
	 * Aceptar transferencia. Consumir evento. <br>
	 * (Se controlan tipos de datos desde el evento Drop.)
	 * 
	 * @param event Evento Drag over ejecutado
	 */
	private void dragFilesOver(DragEvent event) {
		if (!event.getDragboard().hasFiles()) {
			System.err.println("ONLY FILES ARE ACCEPTED!");
		} else {
			event.acceptTransferModes(TransferMode.COPY);
	        event.consume();
		}
	}
	
	/**
	 * <p> Tratamiento evento "Soltar ficheros sobre panel"
	 * 
	 * @param event Evento Drop ejecutado
	 */
	private void dropFiles(DragEvent event) {
		
		Dragboard db = event.getDragboard();
		boolean success = false;

		if (db.hasFiles()) {
			
			// Comprobar tipo de archivo
			if (m_files_allowed == null) {
				// The same JPEG default as in clickAdd, kept for later drops.
				m_files_allowed = FILE_TYPE_JPG;
			}
			success = true;
			
			List<File> dragFiles = db.getFiles();
			List<File> acceptedFiles = new ArrayList<File>();
			for (File file : dragFiles) {
				String ext = FileUtils.getExtension(file.getName()).toLowerCase();
				
				// The allowed types are checked by substring, so a value naming several types
				// accepts all of them.
				if ((m_files_allowed.contains(FILE_TYPE_JPG) && ext.matches("jpe?g")) ||
					(m_files_allowed.contains(FILE_TYPE_PDF) && ext.equals("pdf")) ||
					(m_files_allowed.contains(FILE_TYPE_IPF) && ext.equals("ipf"))) 
					acceptedFiles.add(file);
				else {
					System.err.println("NOT ACCEPTED FILE: " + file.getAbsolutePath());
				}
			}

			// Dropped files go through the same type, name and PDF filters as files picked in the
			// dialog.
			loadImages(filterImages(acceptedFiles));
		}
		event.setDropCompleted(success);
		event.consume();	
	}
	
	/**
	 * <p> Clic sobre el botón para añadir imágenes. <br>
	 * Selección y carga de archivos de imágenes.
	 */
	private void clickAdd() {
		ArrayList<String> ext = new ArrayList<String>();

		// Lanzar diálogo que permite seleccionar varios ficheros imágenes
		FileChooser chooser = new FileChooser();
		chooser.setTitle("Selecciona uno o varios ficheros");
		if (m_lastUserFolder != null && m_lastUserFolder.exists() && 
				m_lastUserFolder.isDirectory()) { 
			chooser.setInitialDirectory(m_lastUserFolder);
		}

		// Comprobar tipo de archivo
		if (m_files_allowed == null) {
			// A null file type defaults to JPEG, and the default is kept for later calls.
			m_files_allowed = FILE_TYPE_JPG;
		}
		
		// Establecer los tipos de ficheros aceptados para cada vista
		List<String> allowedExts = new ArrayList<String>();
		if (m_files_allowed.contains(FILE_TYPE_JPG)) {
			allowedExts = Arrays.asList("*.jpg", "*.jpeg", "*.JPG", "*.JPEG");
			chooser.getExtensionFilters().add(new ExtensionFilter("Imágenes JPEG", allowedExts));
			ext.addAll(allowedExts);
		}
		if (m_files_allowed.contains(FILE_TYPE_PDF)) {
			allowedExts = Arrays.asList("*.pdf", "*.PDF");
			chooser.getExtensionFilters().add(new ExtensionFilter("Ficheros PDF", allowedExts));
			ext.addAll(allowedExts);
		}
		if (m_files_allowed.contains(FILE_TYPE_IPF)) {
			allowedExts = Arrays.asList("*.ipf", "*.IPF");
			chooser.getExtensionFilters().add(new ExtensionFilter("Ficheros IPF", allowedExts));
			ext.addAll(allowedExts);
		}

		// The combined filter is inserted first so that all allowed types are visible by default.
		chooser.getExtensionFilters().add(0, new ExtensionFilter("Ficheros", ext));
		List<File> files = chooser.showOpenMultipleDialog(null);

		// Crear páneles de cada imagen e insertar en el panel de miniaturas
		if (files != null) { 

			// Si hay ficheros procedentes de dialog cargarlos
			loadImages(filterImages(files));
		}
	}
	
	/**
	 * <p> Filtrado de las imágenes seleccionadas por el usuario. <br>
	 * Comprobación del tipo de fichero con ficheros ya añadidos. <br>
	 * 
	 * @param imageFiles Lista ficheros imágenes procedentes de <i>DragDrop</i> o <i>Dialog</i>
	 * @return Ficheros imágenes
	 */
	private List<File> filterImages(List<File> imageFiles) {
		
		String ext = null;
		String typePattern = ".*\\.(?i)jpe?g";
		
		// Tipo de fichero según la primera miniatura existente o, si no hay, el primer fichero nuevo
		List<FXThumbnail> currentThumbnails = getThumbnailList();
		// The accepted type is fixed by the first existing thumbnail, or by the first new file if
		// the panel is empty. This keeps one file type per product.
		if (currentThumbnails != null && currentThumbnails.size() > 0) {
			ext = FileUtils.getExtension(currentThumbnails.get(0).getFile().getName());
		} 
		else if (imageFiles.size() > 0) {
			ext = FileUtils.getExtension(imageFiles.get(0).getName());
		}
		
		// Sin ficheros que filtrar
		if (ext == null) return new ArrayList<File>();
		
		// PDF and IPF hide the framing options. JPEG, or any other extension, shows them.
		if (ext.matches("(?i)pdf")) {
			typePattern = ".*\\.(?i)pdf";
			m_adjustImagesVisible.set(false);
		}
		else if (ext.matches("(?i)ipf")) {
			typePattern = ".*\\.(?i)ipf";
			m_adjustImagesVisible.set(false);
		}
		else {
			typePattern = ".*\\.(?i)jpe?g";
			m_adjustImagesVisible.set(true);
		}

		// Filtrar imagenes entre las seleccionadas o soltadas y ya existentes por nombre
		List<File> filesFiltered = new ArrayList<File>();
		for (File file : imageFiles) {
			// New files whose name does not match the chosen type are dropped silently.
			if (file.getName().matches(typePattern)) {
				filesFiltered.add(file);
			}
		}
		
		// Obtener nombres ficheros ya sean JPEG o PDF
		List<String> currentFilesName = getCurrentFilesName();
		List<File> toRemove = new ArrayList<File>();
		boolean showError = true;
		
		// Comprobar existencia nombre de fichero
		for (File f : filesFiltered) {
			// Duplicates are detected by file name, not full path. Only the first conflict raises
			// a dialog.
			if (currentFilesName.contains(f.getName())) {
				toRemove.add(f);
				if (showError) {
					AtlManagerApp.showAlertDialog(AlertType.INFORMATION, "Editor de copias", 
							"Conflicto en nombres de ficheros",
							"Ya existe un fichero con nombre \"" + f.getName() + 
							"\". \n\nEl fichero \"" + f.getAbsolutePath() + 
							" no se añadirá. \n\nIntenta renombrar la imagen antes de " +
							"añadirla al editor.");
					showError = false;
				}
			} else {
				// Accepted names are added to the list so that two files with the same name in one
				// batch are also rejected.
				currentFilesName.add(f.getName());
			}
		}
		
		// Eliminar ficheros con nombre ya existente
		filesFiltered.removeAll(toRemove);
		
		// Comprobar extensión para el tipo de archivo PDF
		if (".pdf".matches(typePattern)) {
			
			// Limitar a un único archivo si existen archivos previos y filtrar si son varios
			if (currentThumbnails.size() > 0) {
				// Only one PDF is allowed per product. With thumbnails already present, every new
				// PDF is dropped. This dialog is skipped if a name-conflict dialog was already
				// shown in this call.
				if (showError) {
					AtlManagerApp.showAlertDialog(AlertType.INFORMATION, "Editor de copias", 
							"Sólo se puede añadir un fichero PDF",
							"Agrupa todas las imágenes del mismo tamaño en un único " +
							"documento PDF para imprenta,o bien envía directamente las imágenes en formato JPG.");
				}
				filesFiltered.clear();
			} else {
				if (filesFiltered.size() > 0) {
					// With an empty panel only the first PDF of the batch is kept.
					filesFiltered.subList(1, filesFiltered.size()).clear();
				}
			}
		}
		
		return filesFiltered;
	}
	
	/**
	 * <p> Carga de las imágenes filtradas en el dialog de selección de imágenes o 
	 * del drag and drop.
	 * 
	 * @param files Ficheros imágenes a cargar
	 * @return Operación correcta
	 */
	private boolean loadImages(List<File> files) {
		
		//Creamos el progressBar
		FXProgressDialog pDialog = new FXProgressDialog(m_mainPane.getScene().getWindow(), 
				"Cargando imágenes");
		
		// Generar nueva tarea imágenes
		Task<Boolean> imageTasks =	new Task<Boolean>() {
			@Override
			protected Boolean call() throws Exception {
				
				//Carga las imágenes en la barra de progreso
				updateMessage("Cargando imágenes...");
				updateProgress(0, 0);
				int filesSize = files.size();
				
				int i = 0;
				// A one-element array lets the anonymous Runnable see the current ProductFile.
				// Reusing it each iteration is possible because runAndWait blocks until the
				// Runnable has run.
				final ProductFile[] pf = new ProductFile[1];
				for (i = 0; i < filesSize; i++) {
					// The task runs off the JavaFX thread, so progress is reported here and
					// thumbnails are added through runAndWait.
					updateProgress(i, filesSize);
					
					pf[0] = new ProductFile(files.get(i).getAbsolutePath(), 1);
					// New files get a generated crop only when a product size exists.
					FXUtils.runAndWait(new Runnable() {
						@Override
						public void run() { addThumbnail(pf[0], (m_imagesSize != null)); } 
					});
				}

				updateMessage("Actualizando...");
				// An empty list returns before the last-folder and change flag are touched.
				if (files.isEmpty()) return true;		// Si no hay ficheros abortar
				
				FXUtils.runAndWait(() -> m_mainPane.setCenter(m_imagesBox));
				// The parent folder of the first file becomes the starting folder for the next
				// file dialog. It is persisted in onViewFinished.
				m_lastUserFolder = files.get(0).getParentFile();	// Carpeta inicial para siguientes selecciones de ficheros
			
				m_updated = true;
				return true;
			}
		};
		pDialog.open(imageTasks, true);
		// Only an explicit false counts as failure. A null value, from a task that did not finish,
		// is treated as success.
		if (imageTasks.getValue() != null && !imageTasks.getValue()) {
			System.err.println("[CopiesView.loadImages] Error durante carga de imágenes");
			return false;
		}
		return true;
	}
	
	/**************************************************************************/
	/* Métodos click botones panel */
	/**************************************************************************/

	/**
	 * <p> Clic sobre el botón para eliminar imágenes. <br>
	 * Eliminación del panel de miniaturas. <br>
	 */
	private void clickRemove() {
		
		ArrayList<FXThumbnail> selectedThumbs = new ArrayList<FXThumbnail>();
		
		// Buscar todas los paneles de miniaturas seleccionadas
		for (Node n : m_thumbnailPanel.getChildren()) {
			if (n instanceof FXThumbnail) {
				FXThumbnail thumb = (FXThumbnail) n;
				if (thumb.isSelected()) {
					selectedThumbs.add(thumb);
				}
			}
		}
		
		// Solicitar confirmación para eliminación
		String delOption = ((selectedThumbs.size() == 0) ? "todas las imágenes" : "las imágenes seleccionadas");  
		String contentMessage = "¿Seguro que desea eliminar " + delOption + "?";
		Optional<ButtonType> result = AtlManagerApp.showAlertDialog(AlertType.CONFIRMATION, 
				"Eliminar imágenes", "", contentMessage);
		// Anything other than an explicit YES, including closing the dialog, cancels the removal.
		if (!result.isPresent() || result.get().getButtonData() != ButtonData.YES) {
			return;
		}
				
		// Eliminar todas(no hay selección) o las miniaturas seleccionadas
		if (selectedThumbs.size() == 0) {
			// With no selection, the confirmed action removes every thumbnail.
			m_thumbnailPanel.getChildren().clear();
		}
		else {
			for (FXThumbnail thumb : selectedThumbs) {
				m_thumbnailPanel.getChildren().remove(thumb);
			}
		}
			
		// Actualizar estado botones navegación
		emitBottomBarUpdate(m_thumbnailPanel.getChildren().size() > 0, "SIGUIENTE", 
				(getReturnView() != null), "ATRÁS", false, null, false, null);
		m_updated = true;
	}
	
	/**
	 * <p> Clic sobre el botón seleccionar todo.
	 */
	private void clickSelectAll() {
		for (Node n : m_thumbnailPanel.getChildren()) {
			if (n instanceof FXThumbnail) {
				FXThumbnail thumb = (FXThumbnail) n;
				thumb.setSelection(true, true);
			}
		}
	}
	
	/**
	 * <p> Clic sobre el botón quitar selección.
	 */
	private void clickSelectNone() {
		for (Node n : m_thumbnailPanel.getChildren()) {
			if (n instanceof FXThumbnail) {
				FXThumbnail thumb = (FXThumbnail) n;
				thumb.setSelection(false, false);
			}
		}
	}
	
	/**
	 * <p> Clic sobre el botón "poner copias" (Setting copies on thumbnails). 
	 * Asigna el número de copias del spinner a las miniaturas seleccionadas.
	 */
	private void clickSetCopies() {
		try {
			
			// Modificar número copias miniaturas seleccionadas
			boolean at_least_one_selection = false;
			
			// Copies go only to selected thumbnails. Without a selection the user is told and
			// nothing changes.
			int copiesToSet = m_spinnerCopies.getValue();
			
			for (Node n : m_thumbnailPanel.getChildren()) {
				
				if (n instanceof FXThumbnail) {
					FXThumbnail thumb = (FXThumbnail) n;
					if (!thumb.isSelected()) continue;
					
					at_least_one_selection = true;
					
					thumb.setCopies(copiesToSet);
				}
			}
			
			// Comprobar seleccionó miniatura(s) imagen(es)
			if (!at_least_one_selection) {
				AtlManagerApp.showAlertDialog(AlertType.INFORMATION, "Establecer copias", "",
						"Por favor, selecciona las miniaturas a las que deseas aplicar el número de copias");
				return;
			}
			
			// Finalmente actualizar label total copias
			m_lblTotalCopies.setText("Total: " + getTotalCopies());
			m_updated = true;
		
		} catch (NumberFormatException e) {
			e.printStackTrace();
			AtlManagerApp.showAlertDialog(AlertType.ERROR, "Establecer copias", "",
					"El valor introducido para el número de copias no es un número válido");
		}
		
	}
	
	/**
	 * <p> Clic sobre el botón "ajustar imágenes": <br>
	 * Ajusta las imágenes JPEG seleccionadas a las medidas del producto.
	 * 
	 * @param adjust Tipo de ajuste de las imágenes (Automático, relleno, ajustar)
	 */
	private void clickImagesAdjust(int adjust) { 
		
		// Comprobar si hay tamaño al que ajustar las miniaturas
		if (m_imagesSize == null) {
			System.err.println("No hay tamaño para el fondo");
			return;
		}
		
		// Ajustar imagen, seleccionada en las miniaturas, a los bordes del fondo
		boolean at_least_one_selection = false;
		for (Node n : m_thumbnailPanel.getChildren()) {
			if (!(n instanceof FXThumbnail)) continue;
			FXThumbnail thumb = (FXThumbnail) n;
			if (!thumb.isSelected()) continue;
			// Only selected JPEG thumbnails with a loaded image are framed. PDF and IPF thumbnails
			// are skipped.
			if (!thumb.isJpgThumbnail()) continue;
			Image img = thumb.getImage();
			if (img == null) continue;
			
			at_least_one_selection = true;
			
			double imgW = img.getWidth();
			double imgH = img.getHeight();
				
			// Orientar el plano de recorte igual que la imagen
			Rectangle cropRectangle = new Rectangle(m_imagesSize.getWidth(), m_imagesSize.getHeight());
			// Swap the crop rectangle when image and print area have opposite orientation, i.e.
			// the two width-minus-height differences have opposite signs. Example: a 4000x3000
			// image (diff +1000) with a 10x15 size (diff -5) gives a negative product, so the crop
			// becomes 15x10. A square on either side gives zero and never swaps.
			if ((imgW - imgH) * (cropRectangle.getWidth() - cropRectangle.getHeight()) < 0) {
				cropRectangle = new Rectangle(m_imagesSize.getHeight(), m_imagesSize.getWidth());
			}

			// Calcular rectángulo interior tamaño max en imagen para rectángulo recorte
			Rectangle newRect;
			
			Rectangle imgRectangle = new Rectangle(imgW, imgH);
			
			newRect = FXUtils.fitRectangle(imgRectangle, cropRectangle);

			// Selector de modo
			int newAdjust = -1;
			switch (adjust) {
			case ADJUST_MODE_AUTO:
				// Fraction of the image area that would be cut away if the image were filled into
				// newRect. Example: for a 4000x3000 image and a newRect of 4000x2667, (12,000,000
				// - 10,668,000) / 12,000,000 ≈ 0.111. That is below AUTOADJUST_MAXCROP (0.15), so
				// automatic mode picks fill.
				double prcntArea = 
						(imgW * imgH - newRect.getWidth() * newRect.getHeight()) / (imgW * imgH);
					// More than 15% of the area lost means automatic mode fits instead of filling,
					// so no crop is applied.
					if (prcntArea > AUTOADJUST_MAXCROP) {
						newAdjust = ADJUST_MODE_FIT;
						break;
					}
					// Ya rellena: se deja sin cambios
					if (thumb.getAdjust() == ADJUST_MODE_FILL) {
						// In automatic mode a thumbnail already in fill mode keeps its current
						// crop. This also skips setAdjust below, but the thumbnail still counts as
						// selected.
						continue;
					}
					// fall through
			case ADJUST_MODE_FILL:
				// Reached directly or by fall-through from automatic mode when the lost area is
				// within the limit.
				newAdjust = ADJUST_MODE_FILL;
				break;
			case ADJUST_MODE_FIT:	
				newAdjust = ADJUST_MODE_FIT;
				break;
			default:
				break;
			}
			
			// The crop is only recomputed when the mode changes. Applying the same mode again
			// leaves any existing crop, including one edited elsewhere, untouched.
			if (newAdjust != thumb.getAdjust()) {
				Rectangle crop = null;
				
				if (newAdjust == ADJUST_MODE_FIT) {
					
					// Sin recorte
					thumb.setCrop(crop);
				}
				else {
					// Thumbnails with borders get setGenerateCrop instead of an explicit crop
					// rectangle.
					if (thumb.getBordersSize() != null) {
						// Con bordes, la miniatura calcula su propio recorte
						thumb.setGenerateCrop(true);
					}
					else {
						// Convertir las medidas del recorte a proporciones del tamaño imagen
						crop = new Rectangle(
								newRect.getX() / imgW, newRect.getY() / imgH, 
								newRect.getWidth() / imgW, newRect.getHeight() / imgH);
						// The crop is stored as fractions of the image size, not pixels. Example:
						// newRect (0, 166.5, 4000, 2667) on a 4000x3000 image becomes (0, 0.0555,
						// 1.0, 0.889).
						thumb.setCrop(crop);
					}
				}
			}
		
			thumb.setAdjust(newAdjust);
		}
		
		// Comprobar seleccionó miniatura(s) imagen(es)
		if (!at_least_one_selection) {
			// Without a valid selection the radio choice is cleared, so the toggle does not show a
			// mode that was never applied.
			m_adjustToggleGroup.selectToggle(null);
			AtlManagerApp.showAlertDialog(AlertType.ERROR, "Establecer encuadre", "",
					"Por favor, selecciona las miniaturas a las que deseas aplicar el encuadre");
			return;
		}
		
		m_updated = true;
	}
	
	/**
	 * <p> Clic sobre el botón Bordes del panel opciones. <br>
	 * 
	 * @param border Identificador del borde 
	 */
	private void clickImagesBorder(String border) {
		
		// Añadir borde a imágenes seleccionadas
		boolean at_least_one_selection = false;
		for (Node n : m_thumbnailPanel.getChildren()) {
			
			if (!(n instanceof FXThumbnail)) continue;
			FXThumbnail thumb = (FXThumbnail) n;
			if (!thumb.isSelected()) continue;
			
			at_least_one_selection = true;
			setThumbnailBorders(thumb, border);
			
		}
		
		// Comprobar seleccionó miniatura(s) imagen(es)
		if (!at_least_one_selection) {
			// Clears the radio choice for the same reason as in clickImagesAdjust.
			m_bordersToggleGroup.selectToggle(null);
			 AtlManagerApp.showAlertDialog(AlertType.ERROR, "Establecer bordes", "",
					 "Por favor, selecciona las miniaturas a las que deseas aplicar los bordes");
			return;

		}
		
		m_updated = true;
	}
	
	/**
	 * <p> Establecer zoom de las miniaturas.
	 * 
	 * @param size Nuevo tamaño thumbnails
	 */
	private void clickSetZoom(int size) {
		// Tiles are 50 wider than tall, matching createPane, and the slider keeps the height
		// between 150 and 600.
		m_thumbnailPanel.setPrefTileWidth(size + 50);
		m_thumbnailPanel.setPrefTileHeight(size);
		for (Node n : m_thumbnailPanel.getChildren()) {
			if (!(n instanceof FXThumbnail)) continue;
			FXThumbnail thumb = (FXThumbnail) n;
			thumb.setSize(m_thumbnailPanel.getPrefTileWidth(), 
					m_thumbnailPanel.getPrefTileHeight());
		}
	}
	
	/**************************************************************************/
	/* Métodos utilidad */
	/**************************************************************************/
	
	/**
	 * <p> Método para ajustar estado y valor de las opciones basadas en 
	 * objetos "RadioButtons" o "Toggle Buttons" en el panel opciones. <br>
	 * Cuando es seleccionado una miniatura o con mayor número de seleccionadas, <br>
	 * se fuerza al estado válido común. Si no lo hubiera se selecciona ninguno. 
	 */
	private void suitToggleOptions() {

		boolean compareBorders = false;
		boolean compareAdjust = false;
		
		String borderId = "";
		int adjustId = -1;
		
		// Establecer valor toggles comparadores a partir de la primera miniatura seleccionada
		int i = 0;
		List<Node> thumbnails = m_thumbnailPanel.getChildren();
		for (; i < thumbnails.size(); i++) {
			if (!((Node) thumbnails.get(i) instanceof FXThumbnail)) continue;
			FXThumbnail thumb = (FXThumbnail) thumbnails.get(i);
			if (!thumb.isSelected()) continue;
			
			compareBorders = true;
			compareAdjust = true;
			
			String thumbBorderId = getThumbnailBorderId(thumb);
			if (thumbBorderId == null) thumbBorderId = BORDERS_NONE;
			borderId = thumbBorderId;
			adjustId = getThumbnailAdjustId(thumb);
			break;
		}
		
		// Iterar para buscar coincidencias con más miniaturas seleccionadas
		while (i < thumbnails.size()) {
			// Both comparisons start true only if a selected thumbnail was found. This loop
			// restarts at that same thumbnail, which trivially matches itself, and stops early
			// once both comparisons have failed.
			if (!compareBorders && !compareAdjust) break;	// Si las comparaciones ya fallaron salir bucle
		
			Node node = (Node) thumbnails.get(i);
			i++;
			if (!(node instanceof FXThumbnail)) continue;
			FXThumbnail thumb = (FXThumbnail) node;
			if (!thumb.isSelected()) continue;
			
			// Borders and framing are compared independently, so one toggle group can keep a
			// common value while the other is cleared.
			if (!getThumbnailBorderId(thumb).equals(borderId)) compareBorders = false;
			if (adjustId != getThumbnailAdjustId(thumb)) compareAdjust = false;
		}
		
		// Borde común a las seleccionadas: Seleccionar borde. Sino seleccionar ninguno
		if (m_borders_allowed != null) {
			// m_bordersToggleGroup exists only when borders were allowed at build time, which this
			// check mirrors.
			if (compareBorders) {
				for (Toggle tgl : m_bordersToggleGroup.getToggles()) {
					if (borderId.equals((String) tgl.getUserData())) {
						tgl.setSelected(true);
						break;
					}
				}
			} 
			else {
				m_bordersToggleGroup.selectToggle(null);
			}
		}
			
		// Ajuste común a las seleccionadas: Seleccionar ajuste. Sino seleccionar ninguno
		if (m_imagesSize != null && m_adjustToggleGroup != null) {
			// With nothing selected, compareAdjust stays false and the framing toggle is cleared.
			if (compareAdjust) {
				for (Toggle tgl : m_adjustToggleGroup.getToggles()) {
					if (adjustId == ((Integer) tgl.getUserData()).intValue()) {
						tgl.setSelected(true);
						break;
					}
				}
			} 
			else {
				m_adjustToggleGroup.selectToggle(null);
			}
		}
	}

	/**************************************************************************/
	/* Métodos manejo archivos */
	/**************************************************************************/
	
	/**
	 * <p> Carga de ficheros de imagen existentes en la carpeta de trabajo.
	 * 
	 * @return Valor indicador de operación correcta
	 */
	private boolean loadCurrentFiles() {
		
		// Comprobar si se han compartido los datos externos
		if (m_workingFolder == null || m_basename == null) {
			System.err.println("[CopiesView.initializeThumbnailPanel] Carpeta de trabajo no encontrada");
			return false;
		}
		
		if (m_files != null) {
			
			//Creamos el progressBar
			FXProgressDialog pDialog = new FXProgressDialog(m_mainPane.getScene().getWindow(), 
					"Cargar copias");
			
			Task<Boolean> loadTasks =	new Task<Boolean>() {
				@Override
				protected Boolean call() throws Exception {
					
					// Procesar ficheros de imagen asociados al producto
					int counter = 0;
					// The loop stops and returns false as soon as the progress dialog is no longer
					// showing, which is how a user abort is detected.
					for (ProductFile productFile : m_files) {
						
						//No se ha pedido abortar la carga de imagenes
						if(!pDialog.isShowing()) return false;
					
						// Buscar si la miniatura de la imagen no está ya cargada
						File imgFile = new File (productFile.getPath());
						// Files whose path already has a thumbnail are skipped but still counted
						// toward progress.
						if (getThumbnail(imgFile) == null) {
						
							//Actualiza el texto en la barra de carga
							FXUtils.runAndWait(() -> updateMessage("Cargando '" +
									cleanFileName(productFile.getName()) + "' ... "	));
							
							// Añadir miniatura al panel
							FXUtils.runAndWait(() -> addThumbnail(productFile, false));
						}
						
						//Actualiza el progreso
						counter++;
						final int progress = counter;
						FXUtils.runAndWait(() -> updateProgress(progress, m_files.size()));
					}
					
					// Mostrar opciones de ajuste sólo para ficheros JPEG
					if (m_files != null && m_files.size() > 0) {
						// Framing visibility is decided by the first file only, using the same
						// rule as filterImages.
						String ext = FileUtils.getExtension(m_files.get(0).getName());
						if (ext.matches("(?i)pdf")) {
							FXUtils.runAndWait(() -> m_adjustImagesVisible.set(false));
						}
						else if (ext.matches("(?i)ipf")) {
							FXUtils.runAndWait(() -> m_adjustImagesVisible.set(false));
						}
						else {
							FXUtils.runAndWait(() -> m_adjustImagesVisible.set(true));
						}
					}
					
					// The task closes its own dialog. It is opened with false here, unlike the
					// load and save dialogs, which are opened with true.
					FXUtils.runAndWait(() -> pDialog.close() );
					return true;
				}
			};
			pDialog.open(loadTasks, false);
			return true;
		}
		else {
			return true;
		}
	}
	
	/**
	 * <p> Almacenamiento de ficheros de imagen bajo el prefijo asociado al producto
	 * en la carpeta de trabajo. <br>
	 * Copia las imágenes según modificaciones realizadas, y crea/actualiza las 
	 * estructuras de datos asociadas.
	 * 
	 * @return Valor indicador de operación correcta
	 */
	private boolean saveCurrentFiles() {
		
		// Comprobar carpeta de trabajo
		if (m_workingFolder == null || !m_workingFolder.exists()) {
			AtlManagerApp.showAlertDialog(AlertType.ERROR, "Guardar imágenes", "Carpeta no válida.",
					"No se encuentra la carpeta de trabajo donde guardar las imágenes");
			return false;
		}
		
		// Comprobar nombretag imágenes
		if (m_basename == null) {
			AtlManagerApp.showAlertDialog(AlertType.ERROR, "Guardar imágenes", "Prefijo no válido.",
					"No se encuentra el prefijo que asociar a las imágenes actuales");
			return false;
		}
		
		// Cleared before each save so that an error from an earlier attempt does not block this
		// one.
		m_saveError = null;
		
		//Creamos el progressBar
		FXProgressDialog pDialog = new FXProgressDialog(m_mainPane.getScene().getWindow(), 
				"Guardar copias");
		
		Task<Boolean> saveTask =	new Task<Boolean>() {
			@Override
			protected Boolean call() throws Exception {
		
				// Comprobar ficheros que ya no están en el panel de miniaturas y eliminarlos de la carpeta de trabajo si ya estaban
				if (m_files != null) {
					FXUtils.runAndWait(() -> updateMessage("Limpiando ficheros obsoletos..."));
					
					//Compara todos los archivos de m_files con el contenido de m_thumbnailPanel.
					for (ProductFile productFile : m_files) {
						// Working-folder files whose ProductFile no longer has a thumbnail are
						// deleted before the list is rebuilt. A failed delete is only logged and
						// does not stop the save.
						File thumbFile = new File (productFile.getPath());
						FXThumbnail thumb = getThumbnail(thumbFile);
						if (thumb == null) {
							// The file is looked up by name inside the working folder, wherever
							// the ProductFile path pointed.
							File imgFile = new File (m_workingFolder, thumbFile.getName());
							try {
								if (ATLmanager.DebugMode) {
									System.out.println(">> DEBUG >> Eliminando fichero: " + 
											imgFile.getAbsolutePath());
								}
								Files.delete(imgFile.toPath());
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				
				FXUtils.runAndWait(() -> updateMessage("Guardando imágenes..."));
				
				// Instanciar nuevo array estructuras de datos con ficheros imagen
				m_files = new ArrayList<ProductFile>();
			
				// Guardar miniaturas en fichero, y establecer array de nuevos ficheros
				for (Node n : m_thumbnailPanel.getChildren()) {
					
					// m_files is rebuilt in panel order, so the saved order follows the thumbnail
					// order, including any reordering by drag and drop.
					FXThumbnail thumb = (FXThumbnail) n;
					File imgFile = thumb.getFile();
					
					// m_files.size() is the number of thumbnails saved so far, which is used as
					// the progress count.
					FXUtils.runAndWait(() -> updateProgress(m_files.size(), m_thumbnailPanel.getChildren().size()));
					// Comprobar fichero en carpeta de trabajo
					File currentFile = null;
					// File paths containing "FAV" get a target name built from the order's next
					// product index, not from the current basename.
					if (imgFile.getPath().contains("FAV")) {
						File currentOrderFolder = ATLmanager.getConfig().getCartOrderFolder();
						ProductOrder currentOrder = new ProductOrder(m_xml);
						currentOrder.load(new File(currentOrderFolder, currentOrder.getLacName()));
						int productIndex = currentOrder.getNextProductIndex();
						String originalFileName = imgFile.getName();
						String fileName = originalFileName;
						// Up to two leading prefix tokens are stripped from names matching this
						// pattern. Example: "PX_COPIES_photo.jpg" becomes "photo.jpg".
						if (originalFileName.matches("PX_(FILES|COPIES)_.*")) {
							fileName = originalFileName.substring(originalFileName.indexOf("_") + 1);
							if (fileName.matches("(FILES|COPIES)_.*")) fileName = fileName.substring(fileName.indexOf("_") + 1);
						}
						int idPosition = m_basename.indexOf("_");
						// This replaces m_basename itself for the rest of the view, keeping the
						// text from the first underscore on. Example: basename "P3_ABC" with next
						// index 5 becomes "P5_ABC", and the file is saved as "P5_ABC_photo.jpg".
						m_basename = "P" + productIndex + m_basename.substring(idPosition);
						
						fileName = m_basename + "_" + fileName;
						currentFile = new File(m_workingFolder, fileName);
					}
					else {
						currentFile = new File(m_workingFolder, m_basename + "_" + thumb.getName());
					}
					
					// A file is copied only when the target is missing or its modification time
					// differs from the source. Otherwise the existing working copy is reused.
					if (!currentFile.exists() || imgFile.lastModified() != currentFile.lastModified()) {
						
						// Copiar imagen procesada a carpeta de trabajo
						try {
							if (ATLmanager.DebugMode) {
								System.out.println(">> DEBUG >> Copiando fichero: " + 
										imgFile.getAbsolutePath() + " a " + currentFile.getAbsolutePath());
							}
							Files.copy(imgFile.toPath(), currentFile.toPath(), 
									StandardCopyOption.REPLACE_EXISTING);
						} catch (IOException e) {	
							e.printStackTrace();
							m_saveError = "Error al copiar " + imgFile.getName();
							pDialog.close();
							return null;
						}
					}
					
					// Comprobar tamaño fichero de salida
					if (currentFile.length() == 0) {
						// A zero-length target aborts the whole save. The error text is the only
						// signal, because the task always returns null.
						m_saveError = imgFile.getName() + " (Tamaño 0 KB).";
						pDialog.close();
						return null;
					}
					
					// Actualizar estructura de datos con el nuevo fichero de salida
					ProductFile workFile = new ProductFile();
					workFile.setPath(currentFile.getAbsolutePath());
					workFile.setCopies(thumb.getCopies());
					workFile.setRotation(thumb.getRotation());
					workFile.setCrop(thumb.getCrop());
					
					// The border is saved as the id recovered from the thumbnail's size and
					// colour, not as the id that was clicked.
					workFile.setBorders(getThumbnailBorderId(thumb));
					m_files.add(workFile);
				}
				
				//Cierra el progressbar
				pDialog.close();
				// The task's return value is not used. saveCurrentFiles decides success only from
				// m_saveError.
				return null;
			}
		};
		pDialog.open(saveTask, true);
		
		// Comprobar error(es) durante el guardado 
		if (m_saveError != null) {
			// Reached only after the dialog returns. Any copy or size error reports the failure
			// and keeps the view open.
			System.err.println("ERROR: " + m_saveError);
			FXUtils.showCustomAlertDialog(
					AlertType.ERROR, "Guardar copias", "Error al mover fichero",
					m_saveError, null, null, null, null);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Only the first failing rule is reported, in the order min copies, max copies, step, min
	 * files, max files. Choosing Continuar accepts an incomplete product and returns true.
	 */
	private boolean checkCopies() {
		int total = getTotalCopies();
		
		List<ButtonType> buttons = Arrays.asList(
				new ButtonType("Continuar", ButtonBar.ButtonData.YES), 
				new ButtonType("Cancelar", ButtonBar.ButtonData.NO));
		String msg = "Si continuas, el producto quedará incompleto y no podrás " + 
				"enviarlo al laboratorio hasta que lo completes. ¿Quieres " + 
				"continuar igualmente?";
		Optional<ButtonType> option;
		
		String header;
		// m_min_copies may be 0, meaning no minimum. A zero maximum or step also means no limit.
		if (m_min_copies > 0 && total < m_min_copies) {
			header = "El producto necesita al menos " + m_min_copies + 
					" copia" + (m_min_copies > 1 ? "s" : "");
			option = FXUtils.showCustomAlertDialog(AlertType.CONFIRMATION, 
					"Copias insuficientes", header, msg, buttons, 
					s_dialogCssResource, null, ATLmanager.s_primaryStage);
			if (option.isPresent() && option.get().getButtonData() == ButtonData.YES) 
				return true;
			return false;
		}
		else if (m_max_copies > 0 && total > m_max_copies) {
			header = "El producto admite como máximo " + m_max_copies + 
					" copia" + (m_max_copies > 1 ? "s" : "");
			option = FXUtils.showCustomAlertDialog(AlertType.CONFIRMATION, 
					"Demasiadas copias", header, msg, buttons, 
					s_dialogCssResource, null, ATLmanager.s_primaryStage);
			if (option.isPresent() && option.get().getButtonData() == ButtonData.YES) 
				return true;
			return false;
		}
		
		else if (m_step_copies > 0 && total % m_step_copies != 0) {
			// Example: step 10 with 25 copies in total fails because 25 % 10 = 5.
			header = "El número de copias debe ser múltiplo de " + m_step_copies;
			option = FXUtils.showCustomAlertDialog(AlertType.CONFIRMATION, 
					"Lote incompleto", header, msg, buttons, 
					s_dialogCssResource, null, ATLmanager.s_primaryStage);
			if (option.isPresent() && option.get().getButtonData() == ButtonData.YES) 
				return true;
			return false;
		}
		else if (m_thumbnailPanel.getChildren().size() < m_min_files) {
			// No zero guard here because setMinFiles keeps m_min_files at 1 or more.
			header = "El producto necesita al menos " + m_min_files + 
					" archivo" + (m_min_files > 1 ? "s" : "");
			option = FXUtils.showCustomAlertDialog(AlertType.CONFIRMATION, 
					"Archivos insuficientes", header, msg, buttons, 
					s_dialogCssResource, null, ATLmanager.s_primaryStage);
			if (option.isPresent() && option.get().getButtonData() == ButtonData.YES) 
				return true;
			return false;
		}
		else if (m_max_files > 0 && m_thumbnailPanel.getChildren().size() > m_max_files) {
			header = "El producto admite como máximo " + m_max_files + 
					" archivo" + (m_max_files > 1 ? "s" : "");
			option = FXUtils.showCustomAlertDialog(AlertType.CONFIRMATION, 
					"Demasiados archivos", header, msg, buttons, 
					s_dialogCssResource, null, ATLmanager.s_primaryStage);
			if (option.isPresent() && option.get().getButtonData() == ButtonData.YES) 
				return true;
			return false;
		}
		
		return true;
	}
	
	/**************************************************************************/
	/* Métodos miniaturas */
	/**************************************************************************/
	
	/**
	 * <p> Añadir miniatura imagen al panel con copias y recorte.
	 * 
	 * @param productFile Estructura asociada a la imagen, con nombre y copias
	 * @param addcrop Generar el recorte en la miniatura en lugar de usar el del fichero
	 */
	private void addThumbnail(ProductFile productFile, boolean addcrop) {
		File imgFile = new File(productFile.getPath());
		
		// Comprobar si la miniatura ya está
		if (getThumbnail(imgFile) != null) {
			// A path already in the panel is ignored, so the same file is never shown twice.
			System.err.println("El fichero " + productFile.getPath() + " ya está en el panel");
			return;
		}
		
		// A PDF's page count replaces the stored number of copies. A count of -1 keeps the stored
		// value.
		int copies = productFile.getCopies();
		
		// Asignar número de copias igual al número de páginas si es PDF
		if (FileUtils.getExtension(imgFile.getName()).matches("(?i)pdf")) {
			int numSheets = PDFUtils.countPdfSheets(imgFile);
			if (numSheets > -1) copies = numSheets;
		}
		
		// Generar nuevo panel con miniatura imagen y copias
		FXThumbnail thumb = 
				new FXThumbnail(imgFile, getThumbnailsStyle(imgFile));
		thumb.setPrintArea(m_imagesSize);
		thumb.setSize(m_thumbnailPanel.getTileWidth(), m_thumbnailPanel.getTileHeight());
		// Ids come from an ever-increasing counter and are never reused. Drag-and-drop swapping
		// looks thumbnails up by these ids.
		thumb.setId(Long.toString(++m_lastThumbId));
		thumb.setName(cleanFileName(productFile.getName()));
		thumb.setMinCopies(1);
		thumb.setCopies(copies);
		thumb.setRotation(productFile.getRotation());
		// New thumbnails start in fill mode, and one loaded without a crop in fit mode.
		// clickImagesAdjust compares against this when choosing what to change.
		thumb.setAdjust(addcrop || productFile.getCrop() != null ? ADJUST_MODE_FILL : ADJUST_MODE_FIT);
		setThumbnailBorders(thumb, productFile.getBorders());
		if (addcrop) {
			thumb.setGenerateCrop(true);
		}
		else {
			thumb.setCrop(productFile.getCrop());
		}
		
		// Establecer eventos thumb al eliminar, seleccionar o cambiar orden
		thumb.setOnRemove(fxthumbnail -> thumbnailRemoved(fxthumbnail));
		thumb.setOnOpen(
				fxthumbnail -> { 
					if (fxthumbnail.getThumbnailType() == ThumbnailType.JPEG) thumbnailEdited(fxthumbnail);
				});
		thumb.setOnSelect((fxthumbnail, selection) -> {
			thumbnailSelected(fxthumbnail, selection);
			suitToggleOptions();
		});
		thumb.setOnUpdate(
				(fxthumbnail, copies_updated) -> m_lblTotalCopies.setText("Total: " + getTotalCopies()));
		thumb.setOnDrop(
				(String srcId, String tgtId) -> thumbnailChanged(srcId, tgtId));
		
		// Añadir miniatura al panel
		m_thumbnailPanel.getChildren().add(thumb);
		// The CSS refresh is requested only when the panel goes from empty to one thumbnail.
		if (m_thumbnailPanel.getChildren().size() == 1) emitCssRefresh();
		
		// Actualizar estado botones navegación
		emitBottomBarUpdate(m_thumbnailPanel.getChildren().size() > 0, "SIGUIENTE", 
				(getReturnView() != null), "ATRÁS", false, null, false, null);
	}
	
	/**
	 * Removes the basename and the one separator character after it. Example: basename "P1_X"
	 * turns "P1_X_photo.jpg" into "photo.jpg". Names without the prefix are returned unchanged.
	 */
	private String cleanFileName(String filename) {
		if (filename.startsWith(m_basename)) 
			return filename.substring(m_basename.length() + 1);
		return filename;
	}
	
	/**
	 * <p> Obtener los nombres todos los ficheros añadidos actualmente.
	 * 
	 * @return Nombre de los ficheros asociados a las imágenes cargadas en el panel (sin el prefijo del producto)
	 */
	private List<String> getCurrentFilesName() {
		List<String> filesName = new ArrayList<String>();
		List<FXThumbnail> thumbnails = getThumbnailList();
		for (FXThumbnail thumb : thumbnails) {
			filesName.add(thumb.getName());
		}
		return filesName;
	}
		
	/**
	 * <p> Establecer borde sobre miniatura en función del identificador.
	 * 
	 * @param thumb Miniatura imagen
	 * @param borderId Identificador borde
	 */
	private void setThumbnailBorders(FXThumbnail thumb, String borderId) {
		if (thumb == null || thumb.getPrintArea() == null) return;
		
		// Si no hay identificador se usa el borde por defecto del producto, si está permitido
		if (borderId == null) {	
			// A missing border id falls back to the product default only if the default matches
			// the whole m_borders_allowed pattern. Otherwise the borders are cleared.
			if (m_border_default != null && m_borders_allowed != null && m_border_default.matches(m_borders_allowed)) {
				borderId = m_border_default;
			}
			else {
				thumb.setBorders(null, null);
				return;
			}
		}
		
		// Color blanco o negro
		Color color = Color.WHITE;
		// Only the two black ids select black. Every other id, including BORDERS_NONE, keeps
		// white.
		if (borderId.equals(BORDERS_BLACK_THIN) || 
			borderId.equals(BORDERS_BLACK_WIDE)) {
			color = Color.BLACK;
		}
		// BORDERS_NONE clears the size but keeps a colour. The later branches do not match it, so
		// this is the final state.
		if (borderId.equals(BORDERS_NONE)) {
			thumb.setBorders(null, color);
		}
		
		if (borderId.equals(BORDERS_WHITE_THIN) || 
			borderId.equals(BORDERS_BLACK_THIN)) {
			
			// Thin border is 4% of the longer side of the print area, stored as a fraction of each
			// side. Example: print area 10x15 gives 0.6, so width fraction 0.06 and height
			// fraction 0.04. The longer side's fraction always equals the factor exactly.
			double bordersSize = 0.04 * 
					Math.max(thumb.getPrintArea().getWidth(), thumb.getPrintArea().getHeight());
			double borderWidth = bordersSize / thumb.getPrintArea().getWidth();
			double borderHeight = bordersSize / thumb.getPrintArea().getHeight();
			
			thumb.setBorders(new Dimension2D(borderWidth, borderHeight), color);
		}
		
		if (borderId.equals(BORDERS_WHITE_WIDE) || 
				borderId.equals(BORDERS_BLACK_WIDE)) {
			
			// Same scheme as the thin border with a larger factor. Example: for 10x15, 0.0655556 *
			// 15 ≈ 0.983, giving width fraction ≈ 0.0983 and height fraction ≈ 0.0656.
			double bordersSize = 0.06555555555555556 * 
					Math.max(thumb.getPrintArea().getWidth(), thumb.getPrintArea().getHeight());
			double borderWidth = bordersSize / thumb.getPrintArea().getWidth();
			double borderHeight = bordersSize / thumb.getPrintArea().getHeight();
			
			thumb.setBorders(new Dimension2D(borderWidth, borderHeight), color);
		}
	}
	
	/**
	 * <p> Obtener el identificador de borde asociado sobre una miniatura.
	 * 
	 * @param thumb Miniatura imagen
	 * @return Identificador borde
	 */
	private String getThumbnailBorderId(FXThumbnail thumb) {
		
		// Color bordes
		Color bordersColor = thumb.getBordersColor();
		
		Dimension2D bordersSize = thumb.getBordersSize();
		
		if (bordersSize != null) {
			// A zero border size counts as no border. A null size skips all checks and also ends
			// as BORDERS_NONE.
			if (bordersSize.getWidth() == 0 && bordersSize.getHeight() == 0) {
				return BORDERS_NONE;
			}
			
			// Identificar el borde por aproximación a los tamaños conocidos
			double min = Math.min(bordersSize.getWidth(), bordersSize.getHeight());
			// The border type is recovered from the smaller fraction, which equals the factor used
			// in setThumbnailBorders. The ±0.01 windows around 0.0656 and 0.04 do not overlap, so
			// the check order does not decide the result. Sizes matching neither fall through to
			// BORDERS_NONE. These factors must stay in step with setThumbnailBorders.
			if (Math.abs(min - 0.06555555555555556) < 0.01) {
				if (bordersColor != null && bordersColor == Color.BLACK) {
					return BORDERS_BLACK_WIDE;
				}
				else {
					return BORDERS_WHITE_WIDE;
				}
			}
			if (Math.abs(min - 0.04) < 0.01) {
				if (bordersColor != null && bordersColor == Color.BLACK) {
					return BORDERS_BLACK_THIN;
				}
				else {
					return BORDERS_WHITE_THIN;
				}
				
			}
		}
		
		// Every path returns a non-null id, which suitToggleOptions relies on when it calls equals
		// on the result.
		return BORDERS_NONE;
	}
	
	/**
	 * <p> Obtener el identificador asociado al encuadre sobre una miniatura.
	 * 
	 * @param thumbnail Miniatura imagen
	 * @return Identificador encuadre
	 */
	private int getThumbnailAdjustId(FXThumbnail thumbnail) {
		
		int adjust = thumbnail.getAdjust();
		
		// Sin encuadre asignado: deducirlo del recorte
		if (adjust == -1) {
			// Thumbnails with no recorded mode are treated as fit when they have no crop and as
			// fill otherwise.
			adjust = (thumbnail.getCrop() == null) ? 
					ADJUST_MODE_FIT : ADJUST_MODE_FILL;
		}
		
		return adjust;
	}
	
	/**
	 * <p> Obtener el estilo de las miniaturas en función del producto.
	 * 
	 * @param file Fichero a partir del cual calcular el estilo de la miniatura
	 * @return Composición parámetros estilo miniatura
	 */
	private int getThumbnailsStyle(File file) {
		// Indicadores de estilo de FXThumbnail
		int style = 0;
		
		style |= 0x02;
		
		// Flag bits are the ones FXThumbnail interprets. Fixed copies leave out 0x04 and 0x08.
		if (m_min_copies > 0 && !m_fixed_copies) {
			style |= 0x04;
		}
		
		if (m_min_files <= 1 && !m_fixed_copies) {
			style |= 0x08;
		}
		
		if (m_sorting_enabled) {
			style |= 0x40;
		}
		
		style |= 0x10;
		
		// JPEG photos (.jpg or .jpeg, any case) can be opened in the image editor.
		if (file.getName().toLowerCase().matches(".*\\.jpe?g")) {
			style |= 0x20;
		}
		
		return style;
	}
	
	/**
	 * <p> Obtener una miniatura a partir del fichero.
	 * 
	 * @param file Ficheros a partir del cual obtener la miniatura. 
	 * @return Objeto miniatura panel
	 */
	private FXThumbnail getThumbnail(File file) {
		
		for (Node n : m_thumbnailPanel.getChildren()) {
			if (!(n instanceof FXThumbnail)) continue;
			FXThumbnail thumb = (FXThumbnail) n;
			// File.equals compares path names, so the same file reached through different paths is
			// not matched.
			if (thumb.getFile().equals(file)) {
				return thumb;
			}
		}
		
		return null;
	}
	
	/**
	 * <p> Obtener una miniatura a partir del identificador.
	 * 
	 * @param thumbId Identificador miniatura
	 * @return Objeto miniatura panel
	 */
	private FXThumbnail getThumbnail(String thumbId) {
		
		for (Node n : m_thumbnailPanel.getChildren()) {
			if (!(n instanceof FXThumbnail)) continue;
			if (n.getId().equals(thumbId)) {
				return (FXThumbnail) n;
			}
		}
		
		return null;
	}
	
	/**
	 * <p> Obtener la posición de una miniatura en el panel, a partir de su
	 * identificador asociado.
	 * 
	 * @param thumbId Identificador miniatura
	 * @return Índice de la miniatura en el panel, o -1 si ésta no está en el panel
	 */
	private int getThumbnailIndex(String thumbId) {
		
		for (int i = 0; i < m_thumbnailPanel.getChildren().size(); i++) {
			Node n = m_thumbnailPanel.getChildren().get(i);
			if (!(n instanceof FXThumbnail)) continue;
			if (n.getId().equals(thumbId)) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * <p> Obtener el número total de copias de todas las miniaturas.
	 * 
	 * @return Total de copias
	 */
	private int getTotalCopies() {
		int total = 0;
		for (int i = 0; i < m_thumbnailPanel.getChildren().size(); i++) {
			Node n = m_thumbnailPanel.getChildren().get(i);
			if (!(n instanceof FXThumbnail)) continue;
			total += ((FXThumbnail) n).getCopies();
		}
		
		return total;
	}
	
	/**************************************************************************/
	/* Gestor eventos de miniaturas (thumbnails) en el panel */
	/**************************************************************************/
	
	/**
	 * <p> Reacción al evento de "seleccionar miniatura" de los objetos hijo.
	 * 
	 * @param thumbnail Miniatura sobre la cuál se ha producido el evento
	 * @param selected Indicador recibido con el evento de selección
	 */
	private void thumbnailSelected(FXThumbnail thumbnail, boolean selected) {
		
		// Si la miniatura queda seleccionada sin indicador, deseleccionar el resto
		if (thumbnail.isSelected() && !selected) {
			// A selection event with a false flag leaves only this thumbnail selected. Select-all
			// passes true, so it does not trigger this.
			for (Node node : m_thumbnailPanel.getChildren()) {
				if (!(node instanceof FXThumbnail)) continue;
				FXThumbnail otherThumb = (FXThumbnail) node;
				if (otherThumb.equals(thumbnail)) continue;
				otherThumb.setSelection(false, false);
			}
		}
	}
	
	private void thumbnailRemoved(FXThumbnail thumb) {
		m_thumbnailPanel.getChildren().remove(thumb);
		emitBottomBarUpdate(m_thumbnailPanel.getChildren().size() > 0, "SIGUIENTE", 
				(getReturnView() != null), "ATRÁS", false, null, false, null);
		m_updated = true;
	}
	
	/**
	 * <p> Reacción al evento "Editar miniatura" de los objetos hijo. <br>
	 *
	 * @param thumbnail Miniatura para la cual se iniciará su edición 
	 */
	private void thumbnailEdited(FXThumbnail thumbnail) {
		emitImageEdit(thumbnail);
	}
	
	/**
	 * <p> Reacción al evento de swap de miniaturas (thumbnails) en el panel. <br>
	 * 
	 * @param dragId	 	Id. miniatura a mover 
	 * @param targetId 		Id. miniatura a la cuál se traslada
	 */
	private void thumbnailChanged(String dragId, String targetId) {
		
		int indexSrc = getThumbnailIndex(dragId);
		if (indexSrc < 0) {
			System.err.println("Thumbnail drap source not found (ID = " + dragId + ")");
			return; 
		}
		int indexTgt = getThumbnailIndex(targetId);
		if (indexTgt < 0) {
			System.err.println("Thumbnail drop target not found (ID = " + targetId + ")");
			return; 
		}
		
		// Intercambiar Thumbnails
		System.out.println("Changed content from Thumbnail " + 
				m_thumbnailPanel.getChildren().get(indexSrc).toString() +
				" to Thumbnail " + m_thumbnailPanel.getChildren().get(indexTgt).toString());
		// The swap works on a copy and then replaces all children. Swapping inside the live
		// children list would briefly put one node in two positions, which JavaFX rejects.
		ObservableList<Node> originList = 
				FXCollections.<Node>observableArrayList(m_thumbnailPanel.getChildren());
		Collections.swap(originList, indexSrc, indexTgt);
		m_thumbnailPanel.getChildren().setAll(originList);
	}

	
	/**************************************************************************/
	/* Interfaces servicio eventos externos */
	/**************************************************************************/
	
	/**
	 * <p> Registro de notificación cambio ejecutado externamente sobre la vista.
	 */
	public interface UpdateListener {
		/**
		 * <p> Emisión de evento cambio sobre los ficheros.
		 * 
		 * @param files Lista ficheros con configuración de las miniaturas del 
		 * montaje
		 * @param copies Nuevo número copias establecidas
		 */
		public void onUpdate(List<ProductFile> files, int copies);
	}
	private UpdateListener m_updateListener;
	
	/**
	 * <p> Establecer gestor de evento de emisión externa cambios en la vista
	 * 
	 * @param updateListener Objeto gestor del evento actualización externa vista
	 */
	public void setOnUpdate(UpdateListener updateListener) {
		m_updateListener = updateListener;
	}
	
	/**
	 * <p> Emitir notificación evento de actualización de vista desde la vista.
	 */
	private void emitUpdate() {
		if (m_updateListener != null) {
			// Sends the list rebuilt by the last save together with the current total of copies.
			m_updateListener.onUpdate(m_files, getTotalCopies());
		}
	}

	/**************************************************************************/
	
	/**
	 * <p> Registro de notificación cuando es requerida la edición de una de
	 * las imágenes de las miniaturas del montaje. <br>
	 * Sólo se emite para miniaturas JPEG.
	 */
	public interface ImageEditListener {
		/**
		 * <p> Emisión de evento edición sobre una de las miniaturas del montaje. <br>
		 * 
		 * @param thumbnail Miniatura del montaje sobre la cuál llevar a cabo la edición
		 */
		public void onImageEdit(FXThumbnail thumbnail);
	}
	private ImageEditListener m_imageEditListener;
	
	/**
	 * <p> Establecer gestor evento de emisión externa para la edición de una 
	 * de las imágenes del montaje. <br>
	 * 
	 * @param imageEditListener Objeto gestor del evento para inicio edición externa sobre miniatura
	 */
	public void setOnImageEdit(ImageEditListener imageEditListener) {
		m_imageEditListener = imageEditListener;
	}
	
	/**
	 * <p> Emitir notificación evento para edición externa miniatura "thumbnail". <br>
	 */
	private void emitImageEdit(FXThumbnail thumbnail) {
		if (m_imageEditListener != null) {
			m_imageEditListener.onImageEdit(thumbnail);
		}
	}
	
	/**************************************************************************/
	
	/**
	 * <p> Interfaz notificación evento de solicitud actualización estilo de hoja
	 * de estilos CSS. <br>
	 * (Utilizado cuando el montaje ha pasado de tener ninguna miniatura a tenerlas.)
	 */
	public interface CssRefreshListener {
		/**
		 * <p> Evento emitido desde la vista al añadirse una miniatura si no 
		 * existían éstas previamente. <br>
		 */
		public void onRefresh();
	}
	private CssRefreshListener m_refreshListener;
	
	/**
	 * <p> Establecer gestor de evento de actualización hoja de estilos. <br>
	 * 
	 * @param refreshListener Objeto gestor del evento actualización estilo hoja de estilos CSS
	 */
	public void setOnCssRefresh(CssRefreshListener refreshListener) {
		m_refreshListener = refreshListener;
	}
	
	/**
	 * <p> Emitir notificación evento de actualización de estilo de vista desde la vista.
	 */
	private void emitCssRefresh() {
		if (m_refreshListener != null) {
			m_refreshListener.onRefresh();
		}
	}

	/**************************************************************************/
	/* Métodos auxiliares para testeo */
	/**************************************************************************/

	/**
	 * <p> Finalización objeto para mostrar los objetos pendientes de
	 * recolección (Objetos sin referencias que serán eliminados por el colector
	 * de basura)
	 */
	@Override
	protected void finalize() throws Throwable {
		System.out.println("Vista 'CopiesView' con ID " + getViewUID() + " sin referencias");
		super.finalize();
	}
}
