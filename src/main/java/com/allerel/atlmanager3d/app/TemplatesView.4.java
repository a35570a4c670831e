package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlorder.order.Template;
import com.allerel.utils.jfx.FXProgressDialog;
import com.allerel.utils.jfx.FXSlider;
import com.allerel.utils.jfx.FXUtils;
import com.allerel.utils.utils.FileUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javafx.concurrent.Task;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

public class TemplatesView extends View {
	
	/*Clase para contener los datos de 1 ó más plantillas*/
	private class TemplateData {
		
		private String m_name;
		private List<String> m_ids=new ArrayList<String>();
		
		public String getId() {
			return m_ids.get(0);
		}
		
		public List<String> getIds() {
			return m_ids;
		}
		
		public String getName() {
			// Without a name, the first id serves as the display name.
			return m_name!=null?m_name:m_ids.get(0);
		}
		
		public boolean isMultiFile() {
			return m_ids.size()>1;
		}
		
		public String getGroupId() {
			String id=getId();
			if(!id.contains("_")) {
				return id;
			}
			// The group id is the text before the first underscore, so "A_1" and "A_2" both give
			// "A". An id without an underscore is its own group.
			return id.substring(0, id.indexOf("_"));
		}
		
		public TemplateData(String id, String name, String suffixes) {
			if (id == null) {
				throw new IllegalArgumentException("'id' must not be null");
			}
			m_name=name;
			if(suffixes==null) {
				m_ids.add(id);
			} else {
				// Each suffix is appended to the id, so id "A" with suffixes "_1;_2" gives ids
				// "A_1" and "A_2". An empty suffixes string yields the single id "A", and split
				// drops trailing empty suffixes.
				String split[]=suffixes.split(";");
				for(String s:split) {
					m_ids.add(id+s);
				}
			}
		}
		
		@Override
		public String toString() {
			// This uses the stored name, so it shows "null" when no name was given.
			return getGroupId()+"("+m_name+")";
		}
	}
	
	
	/*Propiedades generales*/
	private Template m_currentTemplate;
	private double m_templateWidth = 0;
	private double m_templateHeight = 0;
	private int TEMPLATES_THUMB_WIDTH = 600;
	private int TEMPLATES_THUMB_HEIGHT = 290;
	private int SHEETS_THUMB_DEFAULT_HEIGHT = 300;
	
	private Stage m_stage;
	private BorderPane m_paneMain;
	private SplitPane m_splitTemplates;
	private TitledPane m_paneTemplatesSelector;
	private TitledPane m_paneSheetsEditor;
	private VBox m_boxHints;
	private Text m_textHintsInfo;
	private Text m_textDownloadInfo;
	private Button m_buttonTemplatesBack;
	private FXSlider m_sliderZoomTemplates;
	private TilePane m_paneTemplatesThumbs;
	private boolean m_isTemplatesUpdating = false;
	private Button m_buttonRemoveSheets;
	private FXSlider m_sliderZoomSheets;
	private TilePane m_paneSheetsThumbs;
	private ArrayList<TemplateGroup> m_templateGroupsList;
	private TemplateGroup m_currentGroup;
	private boolean m_templateJustAdded=false;
	private int m_minTemplates=0;
	private int m_stepTemplates=0;
	private int m_maxTemplates=0;
	private boolean m_oddTemplates=false;
	
	/**
	 * Añade nuevas hojas de plantillas a partir de los archivos soltados
	 * @param files Lista de archivos: un .zip seguido de los nombres de sus hojas, o 1 ó más .jpg
	 * @return TRUE si se han podido añadir las hojas, FALSE en otro caso
	 */
	private boolean dropFiles(List<File> files) {
		boolean ret=false;
		// The first file decides the mode, so the list must not be empty.
		String filename=files.get(0).getName();

		// The whole lowercased name must match, so "A.ZIP" counts and "a.zip.bak" does not.
		if (filename.toLowerCase().matches(".*\\.zip")) {

			changeCursor(Cursor.WAIT);
			ret = true;
			// Desempaquetar fondo de plantilla
			File zipFile = files.remove(0);
			File fileDest = null;
			//El resto de elementos de files indican las hojas a extraer del zip
			for (File f : files) {
				fileDest = addSheetFromZip(zipFile, FileUtils.removeExtension(f.getName()));
				// ret stays true only if every extraction returned a file. With only the zip in
				// the list, the loop does nothing and ret stays true.
				ret &= fileDest != null;
			}

			// Only the last extracted sheet is activated. If that extraction failed, nothing is
			// activated even when earlier ones succeeded.
			if (fileDest != null) {
				setActiveTemplate(fileDest);
			}

			changeCursor(null);
		} else if (filename.toLowerCase().matches(".*\\.jpe?g") && isFullSheetsAllowed()) {
			loadFullSheets(files);
			ret=true;
		}
		if(ret) {
			m_buttonRemoveSheets.setDisable(false);
		}
		return ret;
	}

	private void updateSheetsZoom() {
		double value = m_sliderZoomSheets.getCurrent();
		double prefHeight = SHEETS_THUMB_DEFAULT_HEIGHT * value / 100.0;
		// The width keeps the template's aspect ratio. At zoom 50 the height is 150, and a 200x100
		// template gives a width of 300. The template height must be non-zero.
		double prefWidth = (int) Math.round(prefHeight * m_templateWidth / m_templateHeight);

		for (Node node : m_paneSheetsThumbs.getChildren()) {
			// Only BorderPane thumbs are resized. Each needs a Label at the bottom, a StackPane in
			// the center and, unless templates are fixed, Labels left and right, or the casts
			// fail.
			if (!(node instanceof BorderPane)) {
				continue;
			}
			BorderPane thumbPane = (BorderPane) node;
			((Label) thumbPane.getBottom()).setPrefWidth(prefWidth + 4.0);
			if (!isUsingFixedTemplates()) {
				((Label) thumbPane.getLeft()).setPrefHeight(prefHeight + 4.0);
				((Label) thumbPane.getRight()).setPrefHeight(prefHeight + 4.0);
			}
			StackPane stackPane = (StackPane) thumbPane.getCenter();
			for (Node child : stackPane.getChildren()) {
				if (child instanceof ImageView) {
					ImageView imageView = (ImageView) child;
					imageView.setFitWidth(prefWidth);
					imageView.setFitHeight(prefHeight);
				}
			}
		}
	}

	private void updateDividers() {
		// There is nothing to lay out until the main pane exists.
		if (m_paneMain == null) {
			return;
		}

		if (m_templateGroupsList.isEmpty()) {
			// Without groups the selector collapses with no minimum height and the divider moves
			// to the end.
			m_paneTemplatesSelector.setExpanded(false);
			m_paneTemplatesSelector.setMinHeight(0);
			SplitPane.setResizableWithParent(m_paneTemplatesSelector, Boolean.TRUE);
			m_splitTemplates.setDividerPositions(1.0);
		} else if (m_templateGroupsList.size() == 1 && m_templateGroupsList.get(0).getTemplateDataList().size() == 1) {
			// A single template in a single group needs no selector, so the selector stays
			// collapsed and the divider keeps its position.
			m_paneTemplatesSelector.setExpanded(false);
		} else {
			m_paneTemplatesSelector.setExpanded(true);
			m_splitTemplates.setDividerPositions(0.6);
		}

		boolean isShowingSheets=isShowingSheets();
		updateRightPanelVisibility(isShowingSheets);
		
		/*Ocultamos el título del panel si no se muestran las hojas*/
		Pane titlePane=(Pane) m_paneSheetsEditor.lookup(".title");
		if(titlePane!=null) {
			titlePane.setVisible(isShowingSheets);
			// A value of -1 restores the computed height, and once unmanaged the hidden title
			// takes no layout space.
			titlePane.setPrefHeight(isShowingSheets?-1:0);
			titlePane.setManaged(isShowingSheets);
		}
		m_paneSheetsEditor.setVisible(isShowingSheets);
	}

	private void updateTemplateHints() {
		cleanWorkArea();

		m_boxHints.getChildren().clear();

		// With a template open, the hints are cleared and hidden.
		if (m_currentTemplate != null) {
			m_boxHints.setVisible(false);
			return;
		}

		Text textTitle = new Text("Editor de plantillas");
		textTitle.setId("templates-hints-text-title");
		m_boxHints.getChildren().add(textTitle);

		m_textHintsInfo = new Text("Cargando plantillas...");
		m_textHintsInfo.setId("templates-hints-text-info");
		m_boxHints.getChildren().add(m_textHintsInfo);
		
		/*Texto para la información de descarga*/
		m_textDownloadInfo = new Text("");
		m_textDownloadInfo.setId("templates-download-text-info");
		m_textDownloadInfo.setManaged(false);   //No ocupa espacio hasta que esté en uso
		m_boxHints.getChildren().add(m_textDownloadInfo);

		if(isUsingFixedTemplates()) {
			m_textHintsInfo.setText("Cargando plantillas...");	
		}else {
			String text = "";
			String sheetsTitle=getSheetsTitle().toLowerCase();
			if (isShowingSheets()) {
				String requirements = "El panel de la derecha muestra la lista de "+sheetsTitle+" del producto\n";
				// Only the limits that apply are listed: a minimum or maximum above 1, and a step
				// above 0.
				if (m_minTemplates > 1) {
					requirements += "- Son necesarias al menos " + m_minTemplates + " " + sheetsTitle + " para continuar\n";
				}
				if (m_maxTemplates > 1) {
					requirements += "- El número máximo de " + sheetsTitle + " es " + m_maxTemplates + "\n";
				}
				if (m_stepTemplates > 0) {
					requirements += "- El número de " + sheetsTitle + " debe ser múltiplo de " + m_stepTemplates + "\n";
				}
				if (m_oddTemplates) {
					requirements += "- El número de " + sheetsTitle + " debe ser impar\n";
				}
				if(m_templateGroupsList.isEmpty()) {
					text = requirements + "\n- PERSONALIZA las " + sheetsTitle + " pulsando sobre ellas";
				}
				else if(isMultiFileTemplates()) {
					text = "\n- SELECCIONA un diseño de plantilla en el panel inferior";
				}
				else {
					text = requirements + "\n- ARRASTRA una plantilla desde el panel inferior\n al panel de la derecha para añadirla a la lista de "+sheetsTitle;
				}
				if (isFullSheetsAllowed() && !isMultiFileTemplates()) {
					text += "\n- ARRASTRA tus imágenes a la lista de "+sheetsTitle+"\n de la derecha para incorporarlas";
					text += "\n- AÑADE tus " + sheetsTitle + " con el botón de la derecha\n o desde aquí";
					Button buttonAddSheets = new Button("Añadir " + sheetsTitle);
					buttonAddSheets.setId("templates-hints-button");
					buttonAddSheets.setOnAction(event -> _lambda$updateTemplateHints$45(event));
					m_boxHints.getChildren().add(buttonAddSheets);
				}

			} else {
				if(!m_templateGroupsList.isEmpty()) {
					text = "Selecciona una plantilla del panel inferior";
				}else {
					text = "Personaliza la plantilla añadiendo textos y/o imágenes";
				}
			}

			m_textHintsInfo.setText(text);
		}

		m_boxHints.setVisible(true);
	}

	private void updateTemplatesPane() {
		if (m_templateGroupsList.isEmpty()) {
			// Groups are loaded only once both template dimensions are known. If none match, the
			// pane keeps its previous thumbs.
			if (m_templateWidth != 0 && m_templateHeight != 0) {
				if(!initializeTemplatesGroups()) {
					System.err.println("[TemplatesView.updateTemplatesPane()] No se encuentra ninguna plantilla para el tamaño " + m_templateWidth + "x" + m_templateHeight);
					return;
				}
			}
		}

		m_paneTemplatesThumbs.getChildren().clear();
		// A single group is selected directly, so its templates are listed without the group step
		// and the back button stays hidden.
		if (m_templateGroupsList.size() == 1) {
			m_currentGroup = m_templateGroupsList.get(0);
		}

		if (m_currentGroup != null) {
			m_paneTemplatesSelector.setText(m_currentGroup.getName());
			m_buttonTemplatesBack.setVisible(m_templateGroupsList.size() > 1);
		} else {
			m_paneTemplatesSelector.setText("SELECCIONA TIPO DE PLANTILLA");
			m_buttonTemplatesBack.setVisible(false);
		}

		// The owner window comes from the stage when one is set, otherwise from this view's own
		// scene.
		Window window=m_stage!=null?m_stage.getScene().getWindow():getPane().getScene().getWindow();
		FXProgressDialog pDialog = new FXProgressDialog(window, "Cargando plantillas...");
		
		pDialog.open(new Task<Boolean>() {
			@Override
			protected Boolean call() throws Exception {
				try {
					
					m_isTemplatesUpdating = true;
	
					if (m_currentGroup != null) {
						
						FXUtils.runAndWait(() -> updateMessage("Cargando '" + m_currentGroup.getName() + "' ... "));
						int progress = 0;
						
						for (TemplateData templateData : m_currentGroup.getTemplateDataList()) {
							// Closing the dialog stops the loading at the next item.
							if (!pDialog.isShowing()) {
								return false;
							}
							addTemplateThumb(templateData);
							progress++;
							final int currentProgress = progress;
							FXUtils.runAndWait(() -> updateProgress(currentProgress, m_currentGroup.getTemplateDataList().size()));
						}
					} else {
						FXUtils.runAndWait(() -> updateMessage("Cargando tipos de plantillas ... "));
						int progress = 0;
						
						for (TemplateGroup templateGroup : m_templateGroupsList) {
							if (!pDialog.isShowing()) {
								return false;
							}
							FXUtils.runAndWait(() -> addTemplateThumb(templateGroup));
							progress++;
							final int currentProgress = progress;
							FXUtils.runAndWait(() -> updateProgress(currentProgress, m_templateGroupsList.size()));
						}
					}
					
					// Download errors are caught here so that the thumbs already added still count
					// as a successful load.
					try {
						/*Con el panel completo descargamos el zip de cada grupo de plantillas*/
						for(TemplateGroup group:m_templateGroupsList) {
							if (!pDialog.isShowing()) {
								return false;
							}
							// The zip name "<id>.<size>.zip" must match the file that
							// addTemplateThumb looks for in the templates folder.
							downloadTemplatesZip(group.getId()+"."+group.getSize()+".zip",group.getName(),isUsingFixedTemplates());
						}
					}catch(Throwable t) {
						t.printStackTrace();
					}
					
					pDialog.close();
					m_isTemplatesUpdating = false;
				} catch (Throwable t) {
					t.printStackTrace();
					return false;
				}
				return true;
			}
		}, true);
			

	}

	private void addTemplateThumb(Object object) {
		
		// Only TemplateData and TemplateGroup items can become thumbs.
		if (!(object instanceof TemplateData) && !(object instanceof TemplateGroup)) {
			throw new IllegalArgumentException("Tipo de item no válido para el botón a añadir");
		}

		StackPane stackPane = new StackPane();
		stackPane.getStyleClass().add("template-thumb-stack");
		// The base size of 600x290 scales with the zoom slider, so a zoom of 50 gives 300x145.
		double prefWidth = TEMPLATES_THUMB_WIDTH * m_sliderZoomTemplates.getCurrent() / 100.0;
		double prefHeight = TEMPLATES_THUMB_HEIGHT * m_sliderZoomTemplates.getCurrent() / 100.0;
		stackPane.setPrefWidth(prefWidth);
		stackPane.setPrefHeight(prefHeight);
		ImageView imageView = new ImageView();
		imageView.getStyleClass().add("template-thumb-image");
		// The fit size is bound to the stack's preferred size, so a zoom change resizes the image.
		// The longer side fills the stack and the other follows the ratio: a width of 300 on a
		// 200x100 template gives a height of 150.
		if (m_templateWidth == m_templateHeight) {
			imageView.fitWidthProperty().bind(stackPane.prefWidthProperty());
			imageView.fitHeightProperty().bind(stackPane.prefHeightProperty());
		} else if (m_templateWidth > m_templateHeight) {
			imageView.fitWidthProperty().bind(stackPane.prefWidthProperty());
			imageView.fitHeightProperty().bind(stackPane.prefWidthProperty().multiply(m_templateHeight / m_templateWidth));
		} else {
			imageView.fitHeightProperty().bind(stackPane.prefHeightProperty());
			imageView.fitWidthProperty().bind(stackPane.prefHeightProperty().multiply(m_templateWidth / m_templateHeight));
		}
		stackPane.getChildren().add(imageView);

		ProgressIndicator progressIndicator = new ProgressIndicator();
		progressIndicator.getStyleClass().add("template-thumb-loader");
		// The indicator stays visible until updateTemplateThumbImage hides it, so it keeps
		// spinning while the zip is missing or still downloading.
		stackPane.getChildren().add(progressIndicator);

		Label labelThumbTitle = new Label();
		labelThumbTitle.getStyleClass().add("template-thumb-label");
		labelThumbTitle.prefWidthProperty().bind(stackPane.prefWidthProperty());
		labelThumbTitle.setMaxWidth(Double.MAX_VALUE);

		VBox vBox = new VBox();
		vBox.getStyleClass().add("template-thumb");
		vBox.getChildren().addAll(stackPane, labelThumbTitle);
		
		FXUtils.runAndWait(() -> m_paneTemplatesThumbs.getChildren().add(vBox));

		/*El botón cambia según el item a agregar: un grupo o una plantilla*/
		if (object instanceof TemplateGroup) {
			TemplateGroup group = (TemplateGroup) object;
			
			FXUtils.runAndWait(()->{
				labelThumbTitle.setText(group.getName());
				vBox.setUserData(group);
			});

			File file = new File(ATLmanager.getTemplatesFolderPath() + "/" + group.getId() + "." + group.getSize() + ".zip");
			//Si el zip está en curso de descarga no se accede a él aquí
			if(file.isFile() && !isDownloadingZip(file.getName())) {
				// Group thumbs fall back to the first template's images, so a group needs at least
				// one template.
				updateTemplateThumbImage(vBox, file, group.getLogo()!=null?group.getLogo():null, group.getTemplateDataList().get(0).getId());
			}
			vBox.setOnMouseClicked(event -> _lambda$addTemplateThumb$48(group, event));
		}

		if (object instanceof TemplateData) {
			TemplateData templateData = (TemplateData) object;
			
			FXUtils.runAndWait(()->{
				labelThumbTitle.setText(templateData.getName());
				vBox.setUserData(templateData);
			});

			// Template thumbs read the zip of m_currentGroup, which must be set.
			File file = new File(ATLmanager.getTemplatesFolderPath() + "/" + m_currentGroup.getId() + "." + m_currentGroup.getSize() + ".zip");
			//Si el zip está en curso de descarga no se accede a él aquí
			if(file.isFile() && !isDownloadingZip(file.getName())) {
				updateTemplateThumbImage(vBox, file, null, templateData.getId());
			}
			vBox.setOnMouseClicked(event -> _lambda$addTemplateThumb$50(vBox, file, templateData, event));
			vBox.setOnDragDetected(event -> _lambda$addTemplateThumb$51(file, templateData, imageView, event));
		}
	}

	/*Carga en segundo plano la miniatura desde el zip: primero el logo, después la miniatura y por último la imagen de la plantilla*/
	private void updateTemplateThumbImage(VBox vBox, File zipFile, String logoId, String templateId) {
		launchThread(() -> {
			// The user data is already set here, because addTemplateThumb sets it through
			// runAndWait before starting this load.
			boolean isGroup = vBox.getUserData() instanceof TemplateGroup;
			for (Node node : vBox.getChildren()) {
				if (!(node instanceof StackPane)) {
					continue;
				}
				for (Node child : ((StackPane) node).getChildren()) {
					if (child instanceof ImageView) {
						ImageView imageView = (ImageView) child;
						InputStream stream = null;
						try {
							// Lookup order is the logo image, then the template's .thumb entry,
							// then its full .jpg. The first non-null stream wins.
							if (logoId != null) {
								stream = getZipFile(zipFile, logoId + ".jpg");
							}
							if (stream == null) {
								stream = getZipFile(zipFile, templateId + ".thumb");
							}
							if (stream == null) {
								stream = getZipFile(zipFile, templateId + ".jpg");
							}
							Image image = new Image(stream);
							FXUtils.runAndWait(() -> {
								imageView.setImage(image);
								vBox.setDisable(false);
							});
						} catch (Exception e) {
							// Any failure draws a text image in place of the thumb and disables
							// it, while a success enables it.
							String style = " -fx-alignment: center; -fx-text-alignment: center; -fx-background-color: white; -fx-text-fill:rgb(198,0,84); -fx-font-family: Roboto; -fx-font-weight: bold;";
							String message = "plantilla" + (isGroup ? "s" : "") + "\nno\ndisponible" + (isGroup ? "s" : "");
							FXUtils.runAndWait(() -> {
								imageView.setImage(FXUtils.textToImage(message, style, (int) imageView.getFitWidth(), (int) imageView.getFitHeight()));
								vBox.setDisable(true);
							});
							System.err.println("[TemplatesView.updateTemplateThumbImage()] No se puede obtener miniatura de la plantilla: " + templateId + " (" + e.getMessage() + ")");
						} finally {
							if (stream != null) {
								try {
									stream.close();
								} catch (IOException e) {
								}
							}
						}
					}
					// The loader is hidden whether or not the image loaded.
					if (child instanceof ProgressIndicator) {
						FXUtils.runAndWait(() -> ((ProgressIndicator) child).setVisible(false));
					}
				}
				// Only the first StackPane of the thumb is processed.
				break;
			}
		});
	}

	private void clickDoubleTemplateThumb(File zipFile, String fileId, TemplateData templateData) {
		//TRUE cuando la plantilla clickada sustituye la anterior
		boolean replacement=m_currentTemplate == null || (isTemplateJustAdded() || isCurrentTemplateUnzziped());
		//TRUE cuando aplicar modificaciones a la plantilla actual tiene sentido
		boolean applyHere=!replacement && (!isShowingSheets() || isUsingFixedTemplates() || templateData.isMultiFile());
		
		// The flag is cleared before applying, so only the first double click after adding a
		// template replaces it.
		m_templateJustAdded = false;

		// Changes go to the current template only when it is not being replaced and the sheets are
		// hidden, the templates are fixed or the clicked template spans several files. Otherwise a
		// new sheet is added.
		if (applyHere) {
			// Aplicar directamente si no se muestran las hojas, se usan plantillas fijas o la plantilla es multi-archivo
			applyTemplate(zipFile, fileId, templateData);
		}
		else {
			// En otro caso, añadir nueva hoja
			applyTemplateInNewSheet(zipFile, fileId, templateData);
		}
	}

	private void clickOneTemplateThumb(File zipFile, String fileId, TemplateData templateData) {
		applyTemplate(zipFile, fileId, templateData);
	}

}
