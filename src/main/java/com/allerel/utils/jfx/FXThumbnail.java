package com.allerel.utils.jfx;

import com.allerel.utils.imaging.ImageMetadata;
import com.allerel.utils.imaging.ImageOrientation;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.geometry.Dimension2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class FXThumbnail extends Group {
	
	
	//- PSEUDOCLASES -------------------------------------------------
	
	private static PseudoClass SELECTED_CLASS = PseudoClass.getPseudoClass("selected");
	private static PseudoClass ACTIVE_CLASS = PseudoClass.getPseudoClass("active");
	private static PseudoClass TARGET_CLASS = PseudoClass.getPseudoClass("target");
	private static PseudoClass SOURCE_CLASS = PseudoClass.getPseudoClass("source");
	
	
	//- CONSTANTES ---------------------------------------------------
	
	private static final String SRC_DEFAULT_ICON_UPLINK = "/images/icon-uplink.png";
	private static final String SRC_DEFAULT_ICON_FOLDER = "/images/icon-folder.png";
	private static final String SRC_DEFAULT_ICON_JPEG = "/images/icon-jpg.png";
	private static final String SRC_DEFAULT_ICON_PDF = "/images/icon-pdf.png";
	private static final String SRC_DEFAULT_ICON_IPF = "/images/icon-ipf.png";
	private static final String SRC_DEFAULT_ICON_ERROR = "/images/icon-error.png";
	
	/**
	 * Each style is its own bit and they are combined with OR. For example, STYLE_SELECTABLE |
	 * STYLE_DRAGGABLE is 66.
	 */
	public static final int STYLE_NONE = 				0;
	public static final int STYLE_SELECTABLE = 			2;
	public static final int STYLE_VISIBLE_COPIES = 		4;
	public static final int STYLE_EDITABLE_COPIES = 	8;
	public static final int STYLE_DELETABLE = 			16;
	public static final int STYLE_EDITABLE = 			32;
	public static final int STYLE_DRAGGABLE = 			64;
	public static final int STYLE_PARENT_LINK = 		128;
	
	// Tamaño por defecto de la miniatura (puede cambiarse con setSize)
	private static final int DEFAULT_THUMB_WIDTH = 200;
	private static final int DEFAULT_THUMB_HEIGHT = 200;
	
	// Margen entre el borde de la miniatura y la imagen
	private static final int THUMB_IMAGE_PADDING = 10;
	
	// Máximo ratio de diferencia entre el generated crop y el print area
	private static final double MAX_RATIO_DIFFERENCE = 0.05;
	
	
	//- PARÁMETROS DE LA MINIATURA -----------------------------------
	
	private File m_file = null;
	private String m_name = null;
	private int m_copies = 0;
	private int m_min_copies = 0;
	private Dimension2D m_printArea = null;
	private Dimension2D m_bordersSize = null;
	private Color m_bordersColor = Color.WHITE;
	private Rectangle m_crop = null;
	private boolean m_generateCrop = false;
	private int m_rotation = 0;
	private boolean m_selected = false;
	private int m_style = STYLE_NONE;
	private ThumbnailType m_type = ThumbnailType.UNKNOWN;
	private HashMap<ThumbnailType, Image> m_icons = null;
	private HashMap<ThumbnailType, Image> m_defaultIcons = null;
	private Image m_image = null;
	private boolean m_isJpgThumbnail = false;	// Indica si m_image es la propia imagen o sólo un icono
	private boolean m_jpgIsLoading = false;
	/**
	 * Defaults to -1 and is only stored and returned in this class.
	 */
	private int m_selectedAdjust = -1;
	
	
	//- ELEMENTOS DE LA MINIATURA ------------------------------------
	
	private Rectangle m_backgroundArea = null;
	private ProgressIndicator m_loaderIndicator = null;
	private Group m_imageGroup = null;		// Grupo que contiene la imagen
	private Rectangle m_imageGroupRect = null;	// Rectángulo general del grupo que contiene la imagen
	private Rectangle m_imageRect = null;	// Rectángulo de la imagen sobre el que se ajusta el recorte
	private Rectangle m_printRect = null;	// Rectángulo de la zona de impresión
	private ImageView m_imageView = null;	// Vista de la imagen final
	
	private Button m_btEdit = null;
	private Button m_btRemove = null;
	
	private HBox m_boxCopies = null;
	private Label m_lblCopies = null;
	private Button m_btCopiesPlus = null;
	private Button m_btCopiesMinus = null;
	
	private Label m_lblName = null;

	
	//- LISTENERS ----------------------------------------------------
	
	private SelectListener m_selectListener;
	private OpenListener m_openListener;
	private RemoveListener m_removeListener;
	private UpdateListener m_updateListener;
	private DropListener m_dropListener;
	
	ScheduledThreadPoolExecutor m_executor;
	ScheduledFuture<?> m_scheduledFuture;
	
	/**
	 * Clases de miniatura
	 */
	public enum ThumbnailType {
		UNKNOWN("Desconocido"),
		UPLINK("Enlace a padre"),
		FOLDER("Carpeta"),
		JPEG("JPEG"),
		PDF("PDF"),
		IPF("IPF");
		
		private String m_description = null;
		
		private ThumbnailType(String name) {
			m_description = name;
		}
		
		@Override
		public String toString() {
			return m_description;
		}
	}
	
	/**
	 * Campos de la miniatura que pueden actualizarse
	 */
	public enum ThumbnailField {
		IMAGE ("Imagen"),
		NAME ("Nombre"),
		COPIES ("Copias");
		
		private String m_description = null;
		
		private ThumbnailField(String name) {
			m_description = name;
		}
		
		@Override
		public String toString() {
			return m_description;
		}
	}
	
	
	/**************************************************************
	* CONSTRUCTOR
	***************************************************************/
	public FXThumbnail(File file, int style) {
		
		m_file = file;
		m_style = style;
		
		build();
	}
	
	
	/**************************************************************
	* GETTERS & SETTERS
	***************************************************************/
	
	/**
	 * Devuelve el fichero al que hace referencia la miniatura
	 */
	public File getFile() {
		return m_file;
	}
	
	/**
	 * Devuelve la imagen de la miniatura (null si no está cargada)
	 */
	public Image getImage() {
		return m_image;
	}
	
	/**
	 * Establece la imagen de la miniatura
	 * 
	 * Este método también cancela una carga en curso
	 */
	public void setImage(Image image) {
		
		// Any background JPEG load is cancelled before the image is replaced, so its listener
		// cannot overwrite the new image.
		cancelLoad();
		m_jpgIsLoading = false;
		
		m_image = image;
		
		// Null leaves no image and no redraw; the next updateImage loads from the file again.
		if (m_image != null) {
			updateImage();
			emitUpdate(ThumbnailField.IMAGE);
		}
	}
	
	/**
	 * Indica si m_image almacena la imagen JPEG concreta o sólo un icono
	 */
	public boolean isJpgThumbnail() {
		return m_isJpgThumbnail;
	}
	
	/**
	 * Establece si m_image almacena la imagen JPEG concreta o sólo un icono
	 */
	public void setJpgThumbnail(boolean isJpgThumbnail) {
		m_isJpgThumbnail = isJpgThumbnail;
	}
	
	/**
	 * Devuelve el nombre de la miniatura
	 */
	public String getName() {
		return m_name;
	}
	
	/**
	 * Establece el nombre de la miniatura
	 */
	public void setName(String name) {
		
		if (name == null) {
			
			System.err.println("THUMBNAIL ERROR: Nombre de la miniatura no válido");
			return;
		}
		
		m_name = name;
		
		updateName();
		emitUpdate(ThumbnailField.NAME);
	}
	
	/**
	 * Obtiene el número de copias
	 */
	public int getCopies() {
		return m_copies;
	}
	
	/**
	 * Establece el número de copias
	 */
	public void setCopies(int copies) {
		
		// A value below the minimum is ignored, but the label refresh and the COPIES update still
		// happen.
		if (copies >= m_min_copies) {

			m_copies = copies;
		}
		
		updateCopies();
		emitUpdate(ThumbnailField.COPIES);
	}
	
	/**
	 * Obtiene el número mínimo de copias que admite esta miniatura
	 */
	public int getMinCopies() {
		return m_min_copies;
	}
	
	/**
	 * Establece un mínimo para el número de copias que admite esta miniatura
	 */
	public void setMinCopies(int minCopies) {
		
		m_min_copies = minCopies;
		
		// Raising the minimum pulls the copies up through setCopies, which also emits a COPIES
		// update.
		if (m_copies < m_min_copies) {
			setCopies(m_min_copies);
		}
	}
	
	/**
	 * Devuelve el tamaño de la zona de impresión del papel
	 */
	public Dimension2D getPrintArea() {
		return m_printArea;
	}
	
	/**
	 * Establece el tamaño de la zona de impresión del papel
	 * 
	 * Si el tamaño da 0px x 0px se considera como eliminación
	 * de la opción printarea
	 */
	public void setPrintArea(Dimension2D printArea) {
		
		// Only 0x0 clears the print area. A size with a single zero side is stored as it is.
		if (printArea != null && printArea.getWidth() == 0 && printArea.getHeight() == 0) {
			m_printArea = null;
		} else {
			m_printArea = printArea;
		}
	}
	
	/**
	 * Devuelve el encuadre aplicado (coordenadas relativas (%) a la imagen original)
	 * Coordenadas (x, y), ancho (width) y alto (height) del encuadre
	 */
	public Rectangle getCrop() {
		return m_crop;
	}
	
	/**
	 * Establece el recorte a aplicar sobre la imagen original (coordenadas relativas (%) a la imagen original)
	 * Coordenadas (x, y), ancho (width) y alto (height) del encuadre
	 */
	public void setCrop(Rectangle crop) throws IllegalArgumentException {
		
		if (crop != null) {
			
			// Each value is a fraction of the original image, 0 to 1 inclusive, and each is
			// checked on its own.
			if (crop.getX() < 0 || crop.getX() > 1)
				throw new IllegalArgumentException("Valor no válido para la X del encuadre");
			
			if (crop.getY() < 0 || crop.getY() > 1)
				throw new IllegalArgumentException("Valor no válido para la Y del encuadre");
			
			if (crop.getWidth() < 0 || crop.getWidth() > 1)
				throw new IllegalArgumentException("Valor no válido para la ANCHURA del encuadre");
			
			if (crop.getHeight() < 0 || crop.getHeight() > 1)
				throw new IllegalArgumentException("Valor no válido para la ALTURA del encuadre");
		}
		
		m_crop = crop;
		// A crop set by hand and an automatic crop are exclusive: this clears the flag, and
		// setGenerateCrop clears the crop.
		m_generateCrop = false;
		
		updateImage();
	}
	
	public void setAdjust(int adjust) {
		
		m_selectedAdjust = adjust;
	}
	
	public int getAdjust() {
		return m_selectedAdjust;
	}
	
	/**
	 * Establece si generar automáticamente el encuadre en base al tamaño del área de impresión
	 */
	public void setGenerateCrop(boolean generateCrop) {
		
		m_generateCrop = generateCrop;
		m_crop = null;
		
		updateImage();
	}
	
	/**
	 * Indica si el encuadre actual se ha generado automáticamente en base al tamaño del área de impresión
	 */
	public boolean isGeneratedCrop() {
		return m_generateCrop;
	}
	
	/**
	 * Obtiene el tamaño de los bordes del papel (relativos al área de impresión)
	 */
	public Dimension2D getBordersSize() {
		return m_bordersSize;
	}
	
	/**
	 * Obtiene el color de los bordes del papel
	 */
	public Color getBordersColor() {
		return m_bordersColor;
	}
	
	/**
	 * Establece el tamaño (relativo al área de impresión) y el color
	 * de los bordes del papel (si el tamaño está a null no se aplica
	 *  ningún borde y si el tamaño tiene alguna medida a 0 da error)
	 */
	public void setBorders(Dimension2D bordersSize, Color bordersColor) {
		
		if (bordersColor == null)
			bordersColor = Color.WHITE;

		// Null means no borders. A zero side would leave no border width, so it is refused.
		if (bordersSize != null && (bordersSize.getWidth() == 0 || bordersSize.getHeight() == 0))
			throw new IllegalArgumentException("Tamaño del borde no válido");
		
		m_bordersSize = bordersSize;
		m_bordersColor = bordersColor;
		
		// Regeneramos el encuadre para las nuevas medidas con el borde aplicado
		if (m_crop != null)
			generateImageCrop();
		
		updateImage();
	}
	
	/**
	 * Devuelve en grados la rotación que se ha aplicado a la imagen
	 */
	public int getRotation() {
		return m_rotation;
	}
	
	/**
	 * Establece en grados la rotación que se ha aplicado a la imagen
	 */
	public void setRotation(int degrees) {
		
		// Java's % keeps the sign: 450 gives 90 and -450 gives -90. The checks below only test %
		// 180, so negative values work.
		m_rotation = degrees % 360;	// Se reduce a menos de una vuelta
		
		updateImage();
	}
	
	/**
	 * Devuelve el estado de selección de la miniatura
	 */
	public boolean isSelected() {
		return m_selected;
	}
	
	/**
	 * Establece el estado de selección de la miniatura
	 */
	public void setSelection(boolean selected, boolean fromUser) {

		if (!isSelectable()) {
			return;
		}

		m_selected = selected;

		updateSelection();
		emitSelect(fromUser);
	}
	
	/**
	 * Devuelve la clase de la miniatura
	 */
	public ThumbnailType getThumbnailType() {
		return m_type;
	}
	
	/**
	 * Establece la clase de la miniatura
	 * 
	 * Actualiza los botones de incrementar/disminuir copias según el tipo de fichero
	 */
	public void setThumbnailType(ThumbnailType type) {
		
		m_type = type;
		
		updateThumbUnitButtons();
	}
	
	/**
	 * Asigna los iconos representativos de cada tipo de fichero
	 */
	public void setIcons(HashMap<ThumbnailType, Image> icons) {
		
		m_icons = icons;
	}
	
	/**
	 * Devuelve el estilo de la miniatura
	 */
	public int getThumbnailStyle() {
		return m_style;
	}
	
	/**
	 * Devuelve el tamaño de la miniatura
	 */
	public Double[] getSize() {
		return new Double[] {m_backgroundArea.getWidth(), m_backgroundArea.getHeight()};
	}
	
	/**
	 * Fija el tamaño de la miniatura
	 * 
	 * Se ajustan todos los elementos de la miniatura y la imagen
	 */
	public void setSize(double width, double height) {
		
		// The size bindings set in setControlsBounds resize every child from this rectangle.
		m_backgroundArea.setWidth(width);
		m_backgroundArea.setHeight(height);
		
		updateImage();
	}
	
	/**
	 * Indica si la miniatura es seleccionable (por el usuario)
	 */
	public boolean isSelectable() {

		if ((m_style & STYLE_SELECTABLE) != 0) {
			return true;
		}

		return false;
	}
	
	/**
	 * Indica si se muestra el número de copias en la miniatura
	 */
	public boolean isVisibleCopies() {

		if ((m_style & STYLE_VISIBLE_COPIES) != 0) {
			return true;
		}

		return false;
	}
	
	/**
	 * Indica si se puede editar el número de copias de la miniatura (botones)
	 */
	public boolean isEditableCopies() {

		if ((m_style & STYLE_EDITABLE_COPIES) != 0) {
			return true;
		}

		return false;
	}
	
	/**
	 * Indica si se puede eliminar la miniatura
	 */
	public boolean isDeletable() {

		if ((m_style & STYLE_DELETABLE) != 0) {
			return true;
		}

		return false;
	}
	
	/**
	 * Indica si se puede modificar la imagen asociada a la miniatura
	 */
	public boolean isEditable() {
		
		if ((m_style & STYLE_EDITABLE) != 0) {
			return true;
		}

		return false;
	}
	
	/**
	 * Indica si se puede mover la miniatura a través del DragAndDrop
	 */
	public boolean isDraggable() {

		if ((m_style & STYLE_DRAGGABLE) != 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Indica si se estableció como miniatura-enlace al padre
	 */
	public boolean isParentLink() {

		if ((m_style & STYLE_PARENT_LINK) != 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Actualiza los botones de incremento/disminución de copias
	 */
	private void updateThumbUnitButtons() {
		
		boolean managed = false;
		
		// Only JPEG thumbnails keep the +/- buttons in layout. This overrides the managed state
		// set from the style in createCopiesBox.
		if (m_type == ThumbnailType.JPEG)
			managed = true;
		
		m_btCopiesMinus.setManaged(managed);
		m_btCopiesPlus.setManaged(managed);
	}
	
	/**
	 * Clonado de thumbnail
	 */
	@Override
	public FXThumbnail clone() {
		
		// The copy shares the same Image, print area and icon map objects. Listeners, name,
		// rotation and the generate-crop flag are not carried over.
		FXThumbnail cloned = new FXThumbnail(m_file, m_style);
		
		cloned.setCopies(m_copies);
		cloned.setMinCopies(m_min_copies);
		cloned.setPrintArea(m_printArea);
		cloned.setCrop(m_crop);
		cloned.setBorders(m_bordersSize, m_bordersColor);
		cloned.setSelection(m_selected, false);
		cloned.setImage(m_image);
		cloned.setThumbnailType(m_type);
		cloned.setJpgThumbnail(m_isJpgThumbnail);
		cloned.setIcons(m_icons);
		cloned.setSize(m_backgroundArea.getWidth(), m_backgroundArea.getHeight());
		
		return cloned;
	}
	
	/**
	 * Devuelve la información de la miniatura en formato string
	 */
	@Override
	public String toString() {
		// Needs a non-null file.
		return "[" + m_file.getName() + ", " + m_copies + " copies]";
	}
	
	
	/**************************************************************
	* MÉTODOS
	***************************************************************/
	
	/**
	 * Actualiza el estado de la miniatura en base a si está seleccionada
	 */
	private void updateSelection() {
		
		if (m_selected)
			pseudoClassStateChanged(SELECTED_CLASS, true);		
		else
			pseudoClassStateChanged(SELECTED_CLASS, false);
	}
	
	/**
	 * Actualiza el nombre de la miniatura
	 */
	private void updateName() {
		
		if (m_name != null) {
			m_lblName.setText(m_name);
			// The tooltip shows the node id, not the name.
			m_lblName.setTooltip(new Tooltip("IMAGE " + getId()));	// Por si el nombre está cortado (o con espacios y queremos identificarlo)
		}
	}
	
	/**
	 * Actualiza el número de copias de la miniatura
	 */
	private void updateCopies() {
		
		// A negative count is not shown; the label keeps its earlier text.
		if (m_copies >= 0) {
			m_lblCopies.setText(Integer.toString(m_copies));
		}
	}
	
	/**
	 * Actualiza la imagen o el icono
	 */
	private void updateImage() {
		
		// While a JPEG or PDF load is pending, redraws are skipped. The load's own completion
		// calls this method again.
		if (m_jpgIsLoading)
			return;
		
		m_loaderIndicator.setVisible(true);
		
		m_imageGroup.getChildren().remove(m_printRect);
		m_imageGroup.getChildren().remove(m_imageView);
		m_imageGroup.getChildren().removeIf(node -> node instanceof BorderPane);
		
		// With no image, loadImageFile puts an icon in m_image and starts any JPEG or PDF load.
		// While that load is pending, the return leaves the loader indicator showing.
		if (m_image == null) {
			try {
				loadImageFile();
			} catch (Exception err) {
				err.printStackTrace();
			}
			
			/* Momentáneamente m_image tiene el icono correspondiente (cuando se cargue el JPG, cambia
			 * este valor, vuelve a llamarse a este método y entonces se muestra la imagen) */
			if (m_jpgIsLoading || m_image == null)
				return;
		}
		
		m_imageView.setImage(m_image);
		
		if (m_isJpgThumbnail) {
			showJpgImage();
			
		} else {	// Icono o miniatura de PDF
			
			// Icons are drawn at half the image area. PDF previews use the full area, because
			// m_isJpgThumbnail stays false for them and they come through this branch too.
			double scale = 0.5;
			
			if (m_type == ThumbnailType.PDF)
				scale = 1;
			
			m_imageView.setFitWidth(m_imageGroupRect.getWidth() * scale);
			m_imageView.setFitHeight(m_imageGroupRect.getHeight() * scale);
			
			BorderPane childContainer = new BorderPane();
			childContainer.getStyleClass().add("-fx-thumbnail-center-pane");
			childContainer.prefWidthProperty().bind(m_imageGroupRect.widthProperty());
			childContainer.prefHeightProperty().bind(m_imageGroupRect.heightProperty());
			childContainer.setCenter(m_imageView);
			
			m_imageGroup.getChildren().add(childContainer);
		}
		
		m_loaderIndicator.setVisible(false);
	}
	
	/**
	 * Carga la imagen del fichero sobre m_image (según icono o image thumbnail)
	 */
	private void loadImageFile() throws Exception {
		
		m_isJpgThumbnail = false;
		
		// A missing file gets the UNKNOWN icon from the caller's map, which may be null if that
		// map has no such entry.
		if (m_file == null || !m_file.exists()) {
			
			System.err.println("THUMBNAIL LOAD ERROR: File does not exist");
			m_image = m_icons.get(ThumbnailType.UNKNOWN);
			
			return;
		}
		
		cancelLoad();	// Por si habia una carga de una imagen anterior
		
		// Asignamos la imagen correspondiente a la miniatura
		if (isParentLink()) {							// Enlace al padre
			setThumbnailType(ThumbnailType.UPLINK);
			
		} else if (m_file.isDirectory()) {				// Carpeta
			setThumbnailType(ThumbnailType.FOLDER);
			
		} else {
			
			// The type comes from the extension, ignoring case. Any other extension keeps the
			// previous type, which is UNKNOWN at first.
			String fileName = m_file.getName().toLowerCase();
			
			if (fileName.endsWith(".pdf")) {						// PDF
				setThumbnailType(ThumbnailType.PDF);
				
			} else if (fileName.endsWith(".ipf")) {					// IPF
				setThumbnailType(ThumbnailType.IPF);
				
			} else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {	// JPEG
				setThumbnailType(ThumbnailType.JPEG);
			}
		}
		
		// The icons set by the caller are tried first, then the built-in defaults. A type neither
		// map holds leaves m_image null and nothing is drawn.
		m_image = m_icons.get(m_type);	// Asignamos el icono o nos aseguramos de que no está a null
		
		if (m_image == null) {
			
			m_image = m_defaultIcons.get(m_type);
			
			if (m_image == null) {
				System.err.println("THUMBNAIL IMAGE ERROR: File icon can't be found");
				return;
			}
		}
		
		// Para JPEG usamos m_image para leer el fichero de imagen e insertar sus datos
		if (m_type == ThumbnailType.JPEG) {
			
			m_jpgIsLoading = true;
			ImageMetadata md = ImageMetadata.getInstance(m_file);

			double width = m_backgroundArea.getWidth();
			double height = m_backgroundArea.getHeight();

			// Para la carga de la imagen invertimos el ancho y alto del thumb si la orientación
			// es LEFT y RIGHT
			if (md.getOrientation() == ImageOrientation.LEFT || md.getOrientation() == ImageOrientation.RIGHT) {

				double ancho = width;

				width = height;
				height = ancho;
			}

			// Handler para cuando se acabe de cargar el fichero JPG
			Image jpgImage = new Image(m_file.toURI().toURL().toExternalForm(), width, height, true, false, true);
			m_image = jpgImage;
			m_image.progressProperty().addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue,
						Number newValue) {

					// Progress reaches 1.0 on both success and failure, so isError decides which
					// path runs.
					if ((double)newValue == 1.0 && m_image == jpgImage) {
						
						if (m_image.isError()) {
							
							System.err.println("*** FXThumbnail Load ERROR: " + m_file.getName());
							
							// Ponemos la imagen de la miniatura errónea
							m_image = m_defaultIcons.get(ThumbnailType.JPEG);
							
						} else {
							
							m_isJpgThumbnail = true;
							
							// AJUSTE ROTACIÓN INICIAL
					        ImageOrientation orientation = md.getOrientation();
					        
							// The orientation is turned into an on-screen rotation: LEFT is 90,
							// RIGHT is -90, DOWN is 180, and any other value leaves the rotation
							// as it was.
							switch (orientation) {

							case LEFT:

								m_rotation = 90;
								break;

							case RIGHT:

								m_rotation = -90;
								break;

							case DOWN:

								m_rotation = 180;
								break;

							default:

								break;
							}
						}

						m_jpgIsLoading = false;

						// Actualizamos la miniatura
						updateImage();
					}
				}
			});
			
			
		} else if (m_type == ThumbnailType.PDF) {
			
			m_jpgIsLoading = true;

			// The size is read on the calling thread before the worker starts, and the lambda
			// captures it.
			double width = m_backgroundArea.getWidth();
			double height = m_backgroundArea.getHeight();
			
			/* Iniciamos un thread que asignará la imagen al mismo image view cuando la
			 * haya cargado. Mientras tanto se muestra el icono correspondiente */
			Thread thread = new Thread(() -> {
				
				PDDocument document = null;		// Handler del documento PDF
				
				try (ByteArrayOutputStream jpegStream = new ByteArrayOutputStream(); InputStream jpegStream2 = null) {
					
					document = PDDocument.load(m_file);		// Cargar documento PDF
					// Only the first page is rendered, at five times the page's size in points.
					BufferedImage bi = new PDFRenderer(document).renderImage(0, 5);
					
					ImageIO.write(bi, "JPG", jpegStream);	// Convertir a JPG en memoria
					
					// Tenemos que volver a ejecutar en el hilo de JFX
					Platform.runLater(() -> {
						
						m_image = new Image(new ByteArrayInputStream(jpegStream.toByteArray()), width, height, true, false);
						m_jpgIsLoading = false;
						
				        updateImage();
				        
					});
				    
				} catch (IOException err) {
					System.err.println("[FXThumbnail] Error al leer PDF para generar miniatura (" + m_file.getAbsolutePath() + ")");
					err.printStackTrace();
					Platform.runLater(() -> { m_jpgIsLoading = false; updateImage(); });
					
				} catch (Exception err) {
					System.err.println("[FXThumbnail] No se ha podido genrar miniatura (" + m_file.getAbsolutePath() + ")");
					err.printStackTrace();
					Platform.runLater(() -> { m_jpgIsLoading = false; updateImage(); });
				
				} finally {
					
					m_jpgIsLoading = false;
					
					if (document != null) {
						try {
							document.close();
						} catch (Exception err) {}
					}
				}
		    });
			
			thread.setName("PDFThumbLoader");
			// As a daemon thread, the renderer does not keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}
	}
	
	/**
	 * Corta la carga de la imagen en curso
	 */
	private void cancelLoad() {
		
		if (m_image != null) {
			m_image.cancel();
		}
	}
	
	/**
	 * Ajusta imagen y área de impresión en la miniatura
	 */
	private void showJpgImage() {
		
		if (m_printArea != null)
			showPrintArea();
		
		// 1. AJUSTAR LA IMAGEN SOBRE LA ZONA DE IMAGEN DEL THUMBNAIL
		if (m_rotation % 180 == 0) {
			
			m_imageRect = FXUtils.fitRectangle(m_imageGroupRect, new Rectangle(m_image.getWidth(), m_image.getHeight()));
		
		} else {		// En caso de rotación


			m_imageRect = FXUtils.fitRectangle(m_imageGroupRect, new Rectangle(m_image.getHeight(), m_image.getWidth()));
		}

		// 2. GENERAR/AJUSTAR EL CROP PARA LA IMAGEN SEGÚN ZONA DE IMPRESIÓN (si lo hay)
		if (m_crop == null && m_generateCrop)
			generateImageCrop();	// Nos indica que seguimos esperando generar automáticamente el crop

		// 3. APLICAR CROP SOBRE EL FIT RECTANGLE
		if (m_crop != null) {

			Rectangle2D viewport = getRealCrop();	// Convertir crop a Rectangle2D con valores reales
			
			// A crop kept from an earlier paper size or border may no longer match the paper
			// ratio, so it is rebuilt here and converted to pixels again.
			if (!checkCrop(viewport)) {
				
				generateImageCrop();				// Re-generamos el crop
				viewport = getRealCrop();			// Y volvemos a convertirlo a su forma real
			}

			if (m_rotation % 180 == 0) {

				m_imageRect = FXUtils.fitRectangle(m_imageGroupRect, new Rectangle(viewport.getWidth(), viewport.getHeight()));
			
			} else {		// En caso de rotación


				m_imageRect = FXUtils.fitRectangle(m_imageGroupRect, new Rectangle(viewport.getHeight(), viewport.getWidth()));
			}

			m_imageView.setViewport(viewport);

		} else {	// En caso contrario, tenemos que eliminar el recorte existente si lo hubiera
			m_imageView.setViewport(null);
		}

		// 4. AJUSTAR EL AREA DE LA IMAGEN AL AREA DE PAPEL (si lo hay)
		if (m_printArea != null) {

			adjustImageToPrintArea();	// Ajustar el tamaño de la imagen a la zona de impresión
		}

		// 5. ROTAR
		m_imageView.setRotate(m_rotation);

		if (m_rotation % 180 == 0) {

			m_imageView.setX(m_imageRect.getX());
			m_imageView.setY(m_imageRect.getY());
			m_imageView.setFitWidth(m_imageRect.getWidth());
			m_imageView.setFitHeight(m_imageRect.getHeight());

		} else {		// En caso de rotación

			// The view is laid out unrotated and then turned about its centre, so it is shifted to
			// make the turned box land on m_imageRect. For a 160x120 rect, padding is 20, so the
			// view sits at (x+20, y-20) with fit 120x160, and a quarter turn leaves a 160x120 box
			// at (x, y).
			double padding = (m_imageRect.getWidth() - m_imageRect.getHeight()) / 2;

			m_imageView.setX(m_imageRect.getX() + padding);
			m_imageView.setY(m_imageRect.getY() - padding);
			m_imageView.setFitWidth(m_imageRect.getHeight());
			m_imageView.setFitHeight(m_imageRect.getWidth());

		}

		m_imageGroup.getChildren().add(m_imageView);
	}
	
	/**
	 * Dibuja la zona de impresión del papel en la miniatura
	 */
	private void showPrintArea() {
		
		if (m_printArea == null)
			return;
		
		// Ajustamos la orientación del Area de papel si es necesario
		adjustPrintAreaOrientation();

		// Rectángulo de la zona de impresión
		m_printRect = FXUtils.fitRectangle(m_imageGroupRect, new Rectangle(m_printArea.getWidth(), m_printArea.getHeight()));
		m_printRect.getStyleClass().add("fx-thumbnail-print-area");
		
		if (m_bordersColor == null)
			m_bordersColor = Color.WHITE;
		
		// Estilo de la zona de impresión
		m_printRect.setFill(m_bordersColor);

		// m_printRect is a new node on every draw. updateImage removes the previous one by
		// reference before redrawing.
		m_imageGroup.getChildren().add(m_printRect);
	}
	
	/**
	 * Gira el área de impresión si su orientación no coincide con la de la imagen
	 * (con el crop actual si lo hay)
	 */
	private void adjustPrintAreaOrientation() {
		
		double printRatio = m_printArea.getWidth() / m_printArea.getHeight();
		double imageRatio;

		if (m_crop != null) {

			if (getRotation() % 180 == 0)
				imageRatio = (m_crop.getWidth() * m_image.getWidth()) / (m_crop.getHeight() * m_image.getHeight());

			else
				imageRatio = (m_crop.getHeight() * m_image.getHeight()) / (m_crop.getWidth() * m_image.getWidth());
			
		} else {

			if (getRotation() % 180 == 0)
				imageRatio = m_image.getWidth() / m_image.getHeight();

			else
				imageRatio = m_image.getHeight() / m_image.getWidth();
		}

		// The print area is swapped in place and stays swapped. A ratio of exactly 1 on either
		// side never swaps.
		if ((printRatio > 1 && imageRatio < 1) || (printRatio < 1 && imageRatio > 1))
			m_printArea = new Dimension2D(m_printArea.getHeight(), m_printArea.getWidth());
	}
	
	/**
	 * Ajusta el tamaño de la imagen (y el crop si lo hay) dentro de las dimensiones del área
	 * de impresión (descontando el tamaño de los bordes si los hay)
	 */
	private void adjustImageToPrintArea() {

		// Cálculo de bordes (si los hay)
		Rectangle borders = null;

		if (m_bordersSize != null) {

			double deltaBorderSize = Math.min(m_printRect.getWidth() * m_bordersSize.getWidth(), m_printRect.getHeight() * m_bordersSize.getHeight());
			
			borders = new Rectangle();
			
			borders.setX(m_printRect.getX() + deltaBorderSize);
			borders.setY(m_printRect.getY() + deltaBorderSize);
			borders.setWidth(m_printRect.getWidth() - 2 * deltaBorderSize);
			borders.setHeight(m_printRect.getHeight() - 2 * deltaBorderSize);
		}

		Rectangle printRect = m_printRect;

		if (borders != null)
			printRect = borders;

		if (m_crop != null) {

			// This uses the viewport set in step 3 of showJpgImage, so that step must run first.
			Rectangle2D viewport = m_imageView.getViewport();

			if (m_rotation % 180 == 0) {

				m_imageRect = FXUtils.fitRectangle(printRect, new Rectangle(viewport.getWidth(), viewport.getHeight()));

			} else {		// En caso de rotación

				m_imageRect = FXUtils.fitRectangle(printRect, new Rectangle(viewport.getHeight(), viewport.getWidth()));
			}

		} else {

			if (m_rotation % 180 == 0) {

				m_imageRect = FXUtils.fitRectangle(printRect, new Rectangle(m_image.getWidth(), m_image.getHeight()));

			} else {		// En caso de rotación

				m_imageRect = FXUtils.fitRectangle(printRect, new Rectangle(m_image.getHeight(), m_image.getWidth()));
			}
		}
	}
	
	/**
	 * Genera el rectángulo de encuadre de la imagen en base a
	 * la zona de impresión del papel y el encuadre original si lo hay
	 * 
	 * Los valores se expresan en porcentajes con respecto a la imagen
	 */
	private void generateImageCrop() {

		if (m_printArea == null)
			return;

		// This reads m_printRect as last drawn by showPrintArea, so the print area must be drawn
		// before a crop is generated.
		double zoneWidth = m_printRect.getWidth();
		double zoneHeight = m_printRect.getHeight();
		
		// Tener en cuenta que el encuadre debe generarse DESPUÉS de aplicar los bordes a la imagen final
		if (m_bordersSize != null) {
			
			// The border is one width on all four sides: the smaller of the two relative sizes
			// applied to its own side. For a 200x300 zone with 0.05x0.05 borders, min(10, 15) =
			// 10, leaving 180x280.
			double deltaBorder = Math.min(zoneWidth * m_bordersSize.getWidth(), zoneHeight * m_bordersSize.getHeight());
			
			zoneWidth -= 2 * deltaBorder;
			zoneHeight -= 2 * deltaBorder;
		}
		
		// The rotation already there (from the JPEG orientation) is kept when it fits the paper:
		// a multiple of 180 where 0 is wanted, 90 or -90 where 90 is wanted. Otherwise it is turned.
		boolean turned = (m_printRect.getWidth() - m_printRect.getHeight()) * (m_image.getWidth() - m_image.getHeight()) < 0;
		if (turned != (m_rotation % 180 != 0)) {
			m_rotation = turned ? 90 : 0;
		}

		// Casos: area de papel horizontal - imagen vertical; area de papel vertical - imagen horizontal
		if (turned) {

			double ancho = zoneWidth;
			
			zoneWidth = zoneHeight;
			zoneHeight = ancho;
		}

		// Calcular el rectangulo con la proporción del AREA DE PAPEL ajustado dentro de la foto
		Rectangle fitrect = FXUtils.fitRectangle(new Rectangle(m_image.getWidth(), m_image.getHeight()), new Rectangle(zoneWidth, zoneHeight));

		// Caso en el que tenemos un crop aplicado
		if (m_crop != null) {

			/* Nos referenciamos a la imagen real aplicando el recorte existente
			 * para apoyarnos sobre éste a la hora de generar el rectangulo de recorte */
			Rectangle2D oldCrop = getRealCrop();

			// Obtenemos el nuevo fit sobre el Area de papel, para tenerlo en cuenta en el encuadre sobre el crop existente
			Rectangle printfitrect = FXUtils.fitRectangle(new Rectangle(oldCrop.getWidth(), oldCrop.getHeight()), new Rectangle(zoneWidth, zoneHeight));

			// Rellenamos el corte con el fit obtenido
			fitrect.setX(oldCrop.getMinX() + printfitrect.getX());
			fitrect.setY(oldCrop.getMinY() + printfitrect.getY());
			fitrect.setWidth(printfitrect.getWidth());
			fitrect.setHeight(printfitrect.getHeight());
		}

		// The crop is stored as fractions of the loaded image. A 4000x2667 fit at y 166 on a
		// 4000x3000 image gives (0, 0.055, 1.0, 0.889).
		m_crop = new Rectangle(fitrect.getX() / m_image.getWidth(), fitrect.getY() / m_image.getHeight(), fitrect.getWidth() / m_image.getWidth(), fitrect.getHeight() / m_image.getHeight());
		
		m_generateCrop = false;	// Hemos generado el crop automáticamente
	}
	
	/**
	 * Genera el crop en valores absolutos con respecto a la imagen original en base a los porcentajes relativos a la imagen
	 */
	private Rectangle2D getRealCrop() {
		return new Rectangle2D(m_crop.getX() * m_image.getWidth(), m_crop.getY() * m_image.getHeight(), m_crop.getWidth() * m_image.getWidth(), m_crop.getHeight() * m_image.getHeight());
	}
	
	/**
	 * Comprueba que los valores del encuadre antiguo son válidos para la nueva zona de papel
	 * (teniendo en cuenta m_printArea y bordes)
	 * 
	 * Se comprueba que el ratio del crop no difiera más de MAX_RATIO_DIFFERENCE del ratio del área de impresión + bordes
	 */
	private boolean checkCrop(Rectangle2D crop) {
		
		// isGeneratedCrop is true only while a crop is still waiting to be generated, and any crop
		// then passes.
		if (isGeneratedCrop() || m_printArea == null) {
			return true;
		}
		
		// This works in print area units, not m_printRect pixels. Only the ratio is compared, so
		// the scale does not matter.
		double bordersWidth = m_printArea.getWidth();
		double bordersHeight = m_printArea.getHeight();
		
		if (m_bordersSize != null) {
			
			double deltaBorder = Math.min(bordersWidth * m_bordersSize.getWidth(), bordersHeight * m_bordersSize.getHeight());
			
			bordersWidth -= 2 * deltaBorder;
			bordersHeight -= 2 * deltaBorder;
		}
		
		// Both ratios are width over height. The tolerance is an absolute difference: a 150x100
		// print area gives 1.5, so a 1200x800 crop (1.5) passes and a 1000x800 crop (1.25) is
		// regenerated.
		double cropRatio = crop.getWidth() / crop.getHeight();
		double bordersRatio;
		
		// At 90 or 270 degrees the crop is shown turned, so the paper ratio is inverted before it
		// is compared.
		if (getRotation() % 180 == 0)
			bordersRatio = bordersWidth / bordersHeight;
		
		else
			bordersRatio = bordersHeight / bordersWidth;
		
		if (Math.abs(bordersRatio - cropRatio) > MAX_RATIO_DIFFERENCE) {
			System.err.println("[DEBUG]!! Encuadre no válido, generando uno nuevo...");
			return false;

		} else {
			return true;
		}
	}
	
	
	/**************************************************************
	* MONTAR LA MINIATURA
	***************************************************************/
	/**
	 * Construye la vista de la miniatura en base a su estado
	 */
	private void build() {
		
		//- ESTILOS ------------------------------------------------------
		getStyleClass().add("fx-thumbnail");
		
		//- FONDO --------------------------------------------------------
		m_backgroundArea = new Rectangle(0, 0, DEFAULT_THUMB_WIDTH, DEFAULT_THUMB_HEIGHT);		// Rectangulo de fondo
		m_backgroundArea.getStyleClass().add("fx-thumbnail-background");
		getChildren().add(m_backgroundArea);
		
		//- ICONOS POR DEFECTO -------------------------------------------
		setIcons(createDeaultIcons());
		
		//- ELEMENTOS ----------------------------------------------------
		createImagePane();
		createCopiesBox();
		createNodeName();
		
		//- AJUSTES PARA TODOS LOS ELEMENTOS -----------------------------
		setControlsBounds();
		
		//- LISTENERS ----------------------------------------------------
		if (isSelectable() || isDraggable()) {
			
			setOnMouseMoved(event -> {
				
				if (m_imageGroup.getBoundsInParent().contains(event.getX(), event.getY()))
					pseudoClassStateChanged(ACTIVE_CLASS, true);
				else
					pseudoClassStateChanged(ACTIVE_CLASS, false);
			});
		}
		
		if (isSelectable() || isEditable()) {
			
			// The executor exists only for selectable or editable thumbnails. It has one thread,
			// so click tasks run in order, and that thread ends once idle.
			m_executor = new ScheduledThreadPoolExecutor(1);
			m_executor.allowCoreThreadTimeOut(true);
			// Cancelled single-click tasks are dropped from the queue at once rather than left
			// there until their delay ends.
			m_executor.setRemoveOnCancelPolicy(true);
			
			setOnMouseClicked(new EventHandler<MouseEvent>() {
				
				@Override
				public void handle(MouseEvent event) {
					
					// Ctrl is checked before the button, so Ctrl with any mouse button toggles
					// selection as a multi-select.
					if (event.isControlDown()) {
						
						controlClickAction();
						return;
					}

					if (event.getButton().equals(MouseButton.PRIMARY)) {

						if (event.getClickCount() == 1) {

							// SIMPLE CLICK (se retrasa para distinguirlo del doble click)
							m_scheduledFuture = m_executor.schedule(() -> {

								Platform.runLater(() -> singleClickAction());

							}, 250, TimeUnit.MILLISECONDS);
							
						} else if (event.getClickCount() > 1) {
							
							// A double click only acts if the single-click task is still pending.
							// If 250 ms have already passed, the selection was toggled and no edit
							// happens. The third click of a triple click finds the task already
							// cancelled and does nothing.
							if (m_scheduledFuture != null && !m_scheduledFuture.isCancelled() && !m_scheduledFuture.isDone()) {
								
								m_scheduledFuture.cancel(false);
								
								doubleClickAction();
							}
						}
					}
				}
			});
		}
		
		
		//- DRAG AND DROP ------------------------------------------------
		if (isDraggable()) {
			addDragAndDropEvents();
		}
	}
	
	/**
	 * Crea los iconos por defecto que podrán verse en función
	 * del tipo de miniatura
	 */
	private HashMap<ThumbnailType, Image> createDeaultIcons() {
		
		m_defaultIcons = new HashMap<ThumbnailType, Image>();
		
		// Cargamos los iconos (si alguno no se puede cargar, no se agrega)
		try {
			m_defaultIcons.put(ThumbnailType.UPLINK, new Image(this.getClass().getResourceAsStream(SRC_DEFAULT_ICON_UPLINK)));
		} catch (Exception err) {}
		try {
			m_defaultIcons.put(ThumbnailType.FOLDER, new Image(this.getClass().getResourceAsStream(SRC_DEFAULT_ICON_FOLDER)));
		} catch (Exception err) {}
		try {
			m_defaultIcons.put(ThumbnailType.JPEG, new Image(this.getClass().getResourceAsStream(SRC_DEFAULT_ICON_JPEG)));
		} catch (Exception err) {}
		try {
			m_defaultIcons.put(ThumbnailType.PDF, new Image(this.getClass().getResourceAsStream(SRC_DEFAULT_ICON_PDF)));
		} catch (Exception err) {}
		try {
			m_defaultIcons.put(ThumbnailType.IPF, new Image(this.getClass().getResourceAsStream(SRC_DEFAULT_ICON_IPF)));
		} catch (Exception err) {}
		try {
			m_defaultIcons.put(ThumbnailType.UNKNOWN, new Image(this.getClass().getResourceAsStream(SRC_DEFAULT_ICON_ERROR)));
		} catch (Exception err) {}
		
		return m_defaultIcons;
	}
	
	/**
	 * Crea el contenedor para la imagen
	 */
	private void createImagePane() {
		
		// Botón para editar la vista previa de la imagen
		m_btEdit = new Button("E");
		m_btEdit.getStyleClass().add("fx-thumbnail-bt-edit");
		m_btEdit.setOnAction(event -> editThumbnail());
		
		// Botón para eliminar la vista previa de la imagen
		m_btRemove = new Button("X");
		m_btRemove.getStyleClass().add("fx-thumbnail-bt-remove");
		m_btRemove.setOnAction(event -> removeThumbnail());
		
		// Both buttons are added if either is allowed, because the image area's size is bound to
		// both of their widths. The one not allowed is hidden.
		if (isEditable() || isDeletable()) {
			
			getChildren().add(m_btEdit);
			getChildren().add(m_btRemove);
		}
		
		// Ocultamos los botones que no se permiten
		if (!isEditable())
			m_btEdit.setVisible(false);
		
		if (!isDeletable())
			m_btRemove.setVisible(false);
		
		// Contenedor que servirá para la imagen y capturas de la imagen
		m_imageGroup = new Group();
		getChildren().add(m_imageGroup);
		
		// Rectángulo general de la zona de imagen
		m_imageGroupRect = new Rectangle(DEFAULT_THUMB_WIDTH, DEFAULT_THUMB_HEIGHT);
		m_imageGroupRect.getStyleClass().add("fx-thumbnail-image-area");
		m_imageGroup.getChildren().add(m_imageGroupRect);
		
		// Objeto para mostrar la carga de la miniatura
		m_loaderIndicator = new ProgressIndicator(ProgressIndicator.INDETERMINATE_PROGRESS);
		m_loaderIndicator.getStyleClass().add("fx-thumbnail-loader");
		m_imageGroup.getChildren().add(m_loaderIndicator);
		
		// Rectángulo para representar el área de impresión
		m_printRect = new Rectangle(0, 0, 100, 100);
		m_printRect.getStyleClass().add("fx-thumbnail-print-area");
		
		// Objeto para mostrar la imagen
		m_imageView = new ImageView();
		m_imageView.getStyleClass().add("fx-thumbnail-image-view");
		m_imageView.setPreserveRatio(true);
	}
	
	/**
	 * Evento para cuando clickamos sobre el botón edit del thumbnail
	 */
	private void editThumbnail() {
		
		emitOpen();
	}
	
	/**
	 * Evento para cuando clickamos sobre el botón delete del thumbnail
	 */
	private void removeThumbnail() {
		
		// Only the JPEG Image load can be cancelled here; a running PDF render goes on.
		cancelLoad();	// Cancelar la carga del jpg (no la conversión de PDF)
		
		emitRemove();
	}
	
	/**
	 * Seleccionar miniatura por click simple
	 */
	private void singleClickAction() {
		
		if (!isSelectable()) {	// No continuamos si el thumbnail no se puede seleccionar
			return;
		}
		
		setSelection(!m_selected, false);
	}

	/**
	 * Seleccionar multiples miniaturas por Ctr. + click
	 */
	private void controlClickAction() {
		
		if (!isSelectable()) {	// No continuamos si el thumbnail no se puede seleccionar
			return;
		}
		
		setSelection(!m_selected, true);
	}
	
	/**
	 * Editar miniatura por doble click
	 */
	private void doubleClickAction() {
		
		if (!isEditable())		// No continuamos si el thumbnail no es editable
			return;
		
		editThumbnail();
	}
	
	/**
	 * Establece la etiqueta con el texto del contador de copias
	 */
	private void createCopiesBox() {
		
		m_boxCopies = new HBox();
		m_boxCopies.getStyleClass().add("fx-thumbnail-copies-box");
		
		if (isVisibleCopies())			// Sólo si se muestran las copias
			getChildren().add(m_boxCopies);
		
		// Botón para disminuir el número de copias de la imagen
		m_btCopiesMinus = new Button("-");
		m_btCopiesMinus.getStyleClass().add("fx-thumbnail-bt-copies");
		m_btCopiesMinus.setManaged(isEditableCopies());		// Setea o esconde el elemento en base a isEditableCopies()
		m_btCopiesMinus.setOnAction(event -> setCopies(m_copies - 1));
		
		if (isEditableCopies()) {		// Sólo si se pueden editar las copias
			m_boxCopies.getChildren().add(m_btCopiesMinus);
		}
		
		// Etiqueta de texto con el número de copias
		m_lblCopies = new Label("0");
		m_lblCopies.getStyleClass().add("fx-thumbnail-label-copies");
		m_boxCopies.getChildren().add(m_lblCopies);
		
		// Botón para incrementar el número de copias de la imagen
		m_btCopiesPlus = new Button("+");
		m_btCopiesPlus.getStyleClass().add("fx-thumbnail-bt-copies");
		m_btCopiesPlus.setManaged(isEditableCopies());
		m_btCopiesPlus.setOnAction(event -> setCopies(m_copies + 1));
		
		if (isEditableCopies()) {		// Sólo si se pueden editar las copias
			m_boxCopies.getChildren().add(m_btCopiesPlus);
		}
	}
	
	/**
	 * Establece la etiqueta con el nombre de la imagen
	 */
	private void createNodeName() {
		
		m_lblName = new Label();
		m_lblName.getStyleClass().add("fx-thumbnail-label-name");
		getChildren().add(m_lblName);
	}
	
	/**
	 * Adapta los controles al tamaño de todo el conjunto de elementos de la miniatura
	 */
	private void setControlsBounds() {
		
		//- BINDING NAME -------------------------------------------------
		m_lblName.prefWidthProperty().bind(m_backgroundArea.widthProperty());
		m_lblName.layoutXProperty().bind(m_backgroundArea.xProperty());
		m_lblName.layoutYProperty().bind(m_backgroundArea.heightProperty().subtract(m_lblName.heightProperty()));
		
		//- BINDING BOX COPIES -------------------------------------------
		m_boxCopies.prefWidthProperty().bind(m_backgroundArea.widthProperty());
		m_boxCopies.layoutXProperty().bind(m_backgroundArea.xProperty());
		m_boxCopies.layoutYProperty().bind(m_backgroundArea.heightProperty().subtract(m_lblName.heightProperty()).subtract(m_boxCopies.heightProperty()));
		
		//- BINDING BUTTONS ----------------------------------------------
		m_btEdit.layoutXProperty().bind(m_backgroundArea.xProperty().add(THUMB_IMAGE_PADDING));
		m_btEdit.layoutYProperty().bind(m_backgroundArea.yProperty().add(THUMB_IMAGE_PADDING));
		m_btRemove.layoutXProperty().bind(m_backgroundArea.widthProperty().subtract(m_btRemove.widthProperty()).subtract(THUMB_IMAGE_PADDING));
		m_btRemove.layoutYProperty().bind(m_backgroundArea.yProperty().add(THUMB_IMAGE_PADDING));
		
		//- BINDING IMAGE GROUP AND IMAGEVIEW ----------------------------
		m_imageGroup.layoutXProperty().bind(m_btEdit.widthProperty().add(THUMB_IMAGE_PADDING * 2));
		m_imageGroup.layoutYProperty().bind(m_backgroundArea.yProperty().add(THUMB_IMAGE_PADDING));
		// The image area is the background minus both buttons and four paddings. On a 200 wide
		// thumbnail with 30 wide buttons that is 200 - 30 - 30 - 40 = 100.
		m_imageGroupRect.widthProperty().bind(m_backgroundArea.widthProperty().subtract(m_btEdit.widthProperty()).subtract(m_btRemove.widthProperty()).subtract(THUMB_IMAGE_PADDING * 4));
		// The height loses the name label, the copies box and two paddings, so the image sits
		// above both labels.
		m_imageGroupRect.heightProperty().bind(m_backgroundArea.heightProperty().subtract(m_lblName.heightProperty()).subtract(m_boxCopies.heightProperty()).subtract(THUMB_IMAGE_PADDING * 2));
		
		//- BINDING LOADER INDICATOR -------------------------------------
		m_loaderIndicator.layoutXProperty().bind(m_imageGroupRect.widthProperty().subtract(m_loaderIndicator.widthProperty()).divide(2));
		m_loaderIndicator.layoutYProperty().bind(m_imageGroupRect.heightProperty().subtract(m_loaderIndicator.heightProperty()).divide(2));
	}
	
	
	//- DRAG AND DROP ------------------------------------------------
	private void addDragAndDropEvents() {
		
		setOnDragDetected(event -> dragInit(event));
		setOnDragOver(event -> dragOver(event));
		setOnDragEntered(event -> dragEntered(event));
		setOnDragExited(event -> dragExited(event));
		setOnDragDropped(event -> dragDrop(event));
		setOnDragDone(event -> dropFinish(event));
	}

	private void dragInit(MouseEvent event) {
		
		// The node id is the drag payload and is handed to the drop listener, so a thumbnail
		// without an id cannot be dragged.
		if (getId() == null) {
			event.consume();
			return;
		}
		
		Dragboard db = startDragAndDrop(TransferMode.MOVE);
        db.setDragView(m_imageGroup.snapshot(null, null));
        pseudoClassStateChanged(SOURCE_CLASS, true);
        ClipboardContent content = new ClipboardContent();
        content.putString(getId());
        db.setContent(content);
        event.consume();
	}
	
	private void dragOver(DragEvent event) {
		
		// Drags started on this same thumbnail are not accepted, so it cannot be dropped on
		// itself.
		if (event.getGestureSource() != this && event.getDragboard().hasString()) {
            event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            event.consume();
        }
	}

	private void dragEntered(DragEvent event) {
		
		if (event.getGestureSource() != this && event.getDragboard().hasString()) {
			// While it is a drop target the selected look is hidden. dragExited restores it from
			// m_selected.
			pseudoClassStateChanged(SELECTED_CLASS, false);
			pseudoClassStateChanged(TARGET_CLASS, true);
        }
	}
	
	private void dragExited(DragEvent event) {
		
		pseudoClassStateChanged(TARGET_CLASS, false);
		updateSelection();	// Según el estado de m_selected, mostrará el estado seleccionado o el que había
	}

	private void dragDrop(DragEvent event) {
		
	    Dragboard db = event.getDragboard();
	    boolean success = false;
	    
	    if (db.hasString()) {
	        emitDrop(db.getString());
	        success = true;
	    }

	    event.setDropCompleted(success);
	    event.consume();
	}
	
	private void dropFinish(DragEvent event) {
		
		pseudoClassStateChanged(SOURCE_CLASS, false);
	}
	

	
	/**************************************************************
	* LISTENERS
	***************************************************************/
	
	public interface UpdateListener {
		
		void OnUpdate(FXThumbnail thumbnail, ThumbnailField field);
	}
	public interface SelectListener {
		
		void OnSelect(FXThumbnail thumbnail, boolean byClick);	// byClick=true indica selección múltiple (Ctrl + click)
	}
	
	public interface RemoveListener {
		
		void OnRemove(FXThumbnail thumbnail);
	}
	
	public interface OpenListener {
		
		void OnOpen(FXThumbnail thumbnail);
	}
	
	public interface DropListener {
		
		void OnDrop(String dragId, String dropId);
	}
	
	public void setOnSelect(SelectListener listener) {
		this.m_selectListener = listener;
	}
	
	public void setOnOpen(OpenListener listener) {
		this.m_openListener = listener;
	}
	
	public void setOnRemove(RemoveListener listener) {
		this.m_removeListener = listener;
	}
	
	public void setOnUpdate(UpdateListener listener) {
		this.m_updateListener = listener;
	}
	
	public void setOnDrop(DropListener listener) {
		this.m_dropListener = listener;
	}
	
	/**
	 * Emite un evento de selección
	 */
	private void emitSelect(boolean byUser) {
		
		if (m_selectListener != null)
			m_selectListener.OnSelect(this, byUser);
	}
	
	/**
	 * Emite un evento para abrir/editar el documento
	 */
	private void emitOpen() {
		
		if (m_openListener != null)
			m_openListener.OnOpen(this);
	}
	
	/**
	 * Emite un evento de borrado de miniatura
	 */
	private void emitRemove() {
		
		if (m_removeListener != null)
			m_removeListener.OnRemove(this);
	}
	
	/**
	 * Emite un evento de actualización del campo especificado
	 */
	private void emitUpdate(ThumbnailField thumbField) {
		
		if (m_updateListener != null)
			m_updateListener.OnUpdate(this, thumbField);
	}
	
	/**
	 * Emite un evento de soltado con el identificador arrastrado y el de esta miniatura
	 */
	private void emitDrop(String targetId) {
		
		if (m_dropListener != null) {
			
			// The first argument is the id carried on the dragboard, which is the dragged
			// thumbnail's. The second is this thumbnail's id, the drop target.
			m_dropListener.OnDrop(targetId, this.getId());
		}
	}
	
}
