package com.allerel.atlmanager3d.app;
import com.allerel.atlorder.order.Template;
import com.allerel.atlorder.order.TemplateItem;
import com.allerel.atlorder.order.TemplateItemImage;
import com.allerel.atlorder.order.TemplateItemNode;
import com.allerel.atlorder.order.TemplateItemText;
import com.allerel.utils.jfx.FXSlider;
import com.allerel.utils.jfx.FXUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class TemplatesView extends View {

	private File m_lastUserFolder = null;
	private Template m_currentTemplate = null;
	private File m_currentTemplateFile = null;
	private Image m_mask;
	private double m_templateWidth = 0;
	private double m_templateHeight = 0;
	/**
	 * Thumb height in pixels at 100 % zoom.
	 */
	private int SHEETS_THUMB_DEFAULT_HEIGHT = 300;

	private Pane m_paneTemplateArea;
	private Rectangle m_rectWorkArea;
	private Group m_groupTexts;
	private Group m_groupImages;
	private Group m_groupBounds;
	private VBox m_boxHints;

	private Button m_buttonAddText;
	private Button m_buttonSaveTemplate;

	private Accordion m_accordion;

	private TitledPane m_paneTextEditor;
	private TextArea m_textArea;
	private ComboBox<String> m_comboFontName;
	private ColorPicker m_colorPickerFont;
	private Spinner<Integer> m_spinFontSize;
	private Spinner<Double> m_spinLineSpacing;
	private Spinner<Integer> m_spinRotation;
	private ToggleButton m_buttonBold;
	private ToggleButton m_buttonItalics;
	private ToggleButton m_buttonUnderline;
	private ToggleButton m_buttonAlignLeft;
	private ToggleButton m_buttonAlignCenter;
	private ToggleButton m_buttonAlignRight;
	private ComboBox<Boolean> m_comboCurveWise;
	private CheckBox m_checkCurved;
	private Spinner<Double> m_spinCurveRadius;
	private boolean m_initializingTextControls = false;

	private TitledPane m_paneSheetsEditor;
	private Button m_buttonRemoveSheets;
	private FXSlider m_sliderZoomSheets;
	private TilePane m_paneSheetsThumbs;

	private ArrayList<TemplateItem> m_items;
	private TemplateItem m_selectedItem;

	ScheduledThreadPoolExecutor executor;

	private boolean m_unsavedChanges = false;

	private boolean m_unsavedTemplateChange = false;

	private void updateSelectedText() {

		// updateTextControls sets this flag while it pushes the node's values into the controls.
		// Writing back during that time would apply a half-updated set of controls to the node.
		if (m_selectedItem == null || m_initializingTextControls) {
			return;
		}

		TemplateItemText textNode = m_selectedItem.getTextNode();

		// The spinner radius is in template units, and the node radius is in scene pixels. For
		// example, a template width of 3000, a work area 600 px wide and a spinner value of 1500
		// give 300 px. Line 370 does the reverse conversion.
		double radiusInScene = m_spinCurveRadius.getValue() / m_templateWidth;
		radiusInScene *= m_rectWorkArea.getWidth();

		textNode.setRadius(radiusInScene);
		textNode.setClockwise(m_comboCurveWise.getValue());

		String fontFamily = m_comboFontName.getValue();
		FontWeight fontWeight = m_buttonBold.isSelected() ? FontWeight.BOLD : FontWeight.NORMAL;
		FontPosture fontPosture = m_buttonItalics.isSelected() ? FontPosture.ITALIC : FontPosture.REGULAR;
		int fontSize = m_spinFontSize.getValue();

		// With no family chosen, the font is left as it is, and weight, posture and size are not
		// applied.
		if (fontFamily != null) {
			textNode.setFont(Font.font(fontFamily, fontWeight, fontPosture, fontSize * getFontScaling()));
		}
		textNode.setUnderline(m_buttonUnderline.isSelected());
		textNode.setFill(m_colorPickerFont.getValue());

		textNode.setLineSpacing(m_spinLineSpacing.getValue() * getFontScaling());

		// If several alignment buttons are selected, RIGHT wins over CENTER, which wins over LEFT.
		// If none is selected, the current alignment is kept.
		if (m_buttonAlignLeft.isSelected()) {
			textNode.setTextAlignment(TextAlignment.LEFT);
		}
		if (m_buttonAlignCenter.isSelected()) {
			textNode.setTextAlignment(TextAlignment.CENTER);
		}
		if (m_buttonAlignRight.isSelected()) {
			textNode.setTextAlignment(TextAlignment.RIGHT);
		}

		double nodeRotation = m_spinRotation.getValue();
		m_selectedItem.setNodeRotation(nodeRotation);
		textNode.rotate(nodeRotation);

		textNode.setText(m_textArea.getText());
		textNode.setCurved(m_checkCurved.isSelected());

		// Hay que volver a actualizar la posición del texto porque es posible
		// que los bounds del texto anterior permitían que el texto estuviera
		// dentro de los límites del área de trabajo, pero los nuevos Bounds
		// pueden estar fuera de los límites y hay que ajustarlos
		// automáticamente.
		updateTextPosition(textNode, 0, 0);

		m_unsavedChanges = true;
	}

	private void addText(TemplateItem item, TemplateItemText textNode) {
		if (item == null) {
			// A new item starts at the template centre with zero size. Type 1 marks it as text,
			// which removeText requires.
			item = new TemplateItem("TEXT" + (m_items.size() + 1), (float) m_templateWidth / 2, (float) m_templateHeight / 2, 0, 0, 0);
			item.setType(1);
		}

		if (textNode != null) {
			item.setTextNode(textNode);
			// The font size is stored as a string.
			item.setFontData(textNode.getFont().getFamily(), "" + textNode.getFont().getSize(), textNode.getFont().getStyle());
		} else {
			textNode = new TemplateItemText();
			textNode.setText("Texto");
			textNode.setFont(Font.font(textNode.getFont().getFamily(), 32 * getFontScaling()));
			item.setTextNode(textNode);
		}

		handleTextMouse(textNode);
		m_items.add(item);

		Bounds bounds = textNode.getLimitBounds();
		double wInScreen = bounds.getWidth();
		double hInScreen = bounds.getHeight();
		// Computes the text origin as a fraction of the work area, so that the visible bounds (not
		// the node origin) land on the item's position. RIGHT and CENTER shift the text inside the
		// item's width. For example, with a template width of 2000, item x 500 and width 400, an
		// 800 px area and 100 px of text with minX 0: RIGHT gives 0.25 + 0.2 - 0.125 = 0.325, or
		// 260 px. The text then ends at 360 px, the item's right edge.
		double itemX = (item.getX() / m_templateWidth) - (bounds.getMinX() / m_rectWorkArea.getWidth());
		TextAlignment textAlignment = item.getTextAlignment();
		if (textAlignment == TextAlignment.RIGHT) {
			itemX += (item.getWidth() / m_templateWidth) - (wInScreen / m_rectWorkArea.getWidth());
		} else if (textAlignment == TextAlignment.CENTER) {
			itemX += ((item.getWidth() / m_templateWidth) - (wInScreen / m_rectWorkArea.getWidth())) / 2;
		}
		// Vertically the text is always centred in the item box, whatever its alignment.
		double itemY = (item.getY() / m_templateHeight) - (bounds.getMinY() / m_rectWorkArea.getHeight());
		itemY += ((item.getHeight() / m_templateHeight) - (hInScreen / m_rectWorkArea.getHeight())) / 2;

		item.setNodeTranslateX(itemX);
		item.setNodeTranslateY(itemY);
		item.setNodeRotation(textNode.getRotate());

		textNode.setTranslate(m_rectWorkArea.getX() + itemX * m_rectWorkArea.getWidth(), m_rectWorkArea.getY() + itemY * m_rectWorkArea.getHeight());

		m_groupTexts.getChildren().add(textNode);
		m_groupBounds.getChildren().add(textNode.getBoundingNode());
		m_selectedItem = item;
		textNode.setSelected(true);
		m_accordion.setExpandedPane(m_paneTextEditor);
		// In sheets mode the right panel stays as it is; only the expanded accordion pane changes.
		if (!isShowingSheets()) {
			updateRightPanelVisibility(true);
		}
		updateTextControls();
	}

	private void removeText(TemplateItem item) {
		// Only type 1 items are removed. The node is taken out of both groups because either one
		// may hold it.
		if (item != null && item.getType() == 1) {
			TemplateItemNode node = item.getNode();
			if (node != null) {
				m_groupBounds.getChildren().remove(node.getBoundingNode());
				m_groupTexts.getChildren().remove(node);
				m_groupImages.getChildren().remove(node);
			}
			m_items.remove(item);
			clearSelection();
			m_unsavedChanges = true;
		} else {
			System.err.println("[TemplatesView.removeText()] No se puede eliminar el texto " +
					(item != null ? item.getName() : "NULL"));
		}
	}

	private void clearSelection() {
		m_selectedItem = null;
		// In sheets mode the sheets editor is shown instead of hiding the right panel.
		if (isShowingSheets()) {
			m_accordion.setExpandedPane(m_paneSheetsEditor);
		} else {
			updateRightPanelVisibility(false);
		}
		for (TemplateItem templateItem : m_items) {
			TemplateItemNode node = templateItem.getNode();
			if (node != null) {
				node.setSelected(false);
			}
		}
	}

	private void handleImageMouse(TemplateItemImage imageNode) {
		imageNode.addScrollHandler(e -> _lambda$handleImageMouse$74(e));

		imageNode.addMouseDraggedHandler(e -> _lambda$handleImageMouse$75(e));
	}

	private void handleTextMouse(TemplateItemText textNode) {
		// Each call replaces the shared executor. The remove-on-cancel policy drops cancelled
		// tasks from its queue at once instead of when their delay expires.
		executor = new ScheduledThreadPoolExecutor(1);
		executor.setRemoveOnCancelPolicy(true);

		textNode.addMouseReleasedHandler(e -> _lambda$handleTextMouse$77(textNode, e));

		textNode.addMousePressedHandler(e -> _lambda$handleTextMouse$78(e));

		// Controlador del drag del texto
		textNode.addMouseDraggedHandler(e -> _lambda$handleTextMouse$79(textNode, e));
	}

	private void selectTextNode(TemplateItemText textNode, boolean focusText) {
		// Deferred to the FX thread. Selection is exclusive: every other node is deselected.
		Platform.runLater(() -> {
			for (TemplateItem templateItem : m_items) {
				TemplateItemNode node = templateItem.getNode();
				if (node == textNode) {
					m_selectedItem = templateItem;
					node.setSelected(true);
				} else {
					node.setSelected(false);
				}
			}
			m_accordion.setExpandedPane(m_paneTextEditor);
			if (!isShowingSheets()) {
				updateRightPanelVisibility(true);
			}
			updateTextControls();
			if (focusText) {
				// Se posiciona el cursor automáticamente en el campo de texto.
				m_textArea.requestFocus();
				m_textArea.selectAll();
			} else {
				m_paneTemplateArea.requestFocus();
			}
		});
	}

	/**
	 * Moves the text by (dx, dy) in parent coordinates, then clamps it so its bounds stay inside
	 * the work area. Bottom and right are clamped before top and left, so text larger than the
	 * area ends up pinned to the top-left corner. For example, with an area at x=100 and width
	 * 600, text 50 wide at minX 640 and dx 20: the text would reach 710, so it is pulled back to
	 * 650, giving an actual dx of 10.
	 */
	private void updateTextPosition(TemplateItemText textNode, double dx, double dy) {
		// Se ajusta la posición del texto si es necesario, dada por los
		// parámetros (dx, dy) para que quede completamente dentro del área de
		// trabajo.
		Bounds ptb = textNode.getBoundsInParent();
		dx += ptb.getMinX();
		dy += ptb.getMinY();
		double nodeX = dx + ptb.getWidth();
		double nodeY = dy + ptb.getHeight();
		if (nodeY > (m_rectWorkArea.getY() + m_rectWorkArea.getHeight())) {
			dy = (m_rectWorkArea.getY() + m_rectWorkArea.getHeight()) - ptb.getHeight();
		}
		if (nodeX > (m_rectWorkArea.getX() + m_rectWorkArea.getWidth())) {
			dx = (m_rectWorkArea.getX() + m_rectWorkArea.getWidth()) - ptb.getWidth();
		}
		if (dx < m_rectWorkArea.getX()) {
			dx = m_rectWorkArea.getX();
		}
		if (dy < m_rectWorkArea.getY()) {
			dy = m_rectWorkArea.getY();
		}
		dx -= ptb.getMinX();
		dy -= ptb.getMinY();

		textNode.setTranslate(textNode.getTranslateX() + dx, textNode.getTranslateY() + dy);

		// Se actualiza la posición del texto según la escala con respecto al
		// tamaño original de la plantilla.
		for (TemplateItem textItem : m_items) {
			if (textItem.getTextNode() != null && textItem.getTextNode().equals(textNode)) {
				textItem.setNodeTranslateX((textNode.getTranslateX() - m_rectWorkArea.getX()) / m_rectWorkArea.getWidth());
				textItem.setNodeTranslateY((textNode.getTranslateY() - m_rectWorkArea.getY()) / m_rectWorkArea.getHeight());
				break;
			}
		}

		// Only a real shift marks the template as modified, so calling this with (0, 0) just
		// re-clamps the text.
		if (dx != 0 || dy != 0) {
			m_unsavedChanges = true;
		}
	}

	private void handleKeyboard(Node node) {
		node.setOnKeyPressed(t -> _lambda$handleKeyboard$81(t));
	}

	/**
	 * Copies only the appearance and curve settings. The translate, selection and handlers are not
	 * copied, so the caller has to position and wire the copy.
	 */
	private TemplateItemText cloneTextNode(TemplateItemText textNode) {
		TemplateItemText copyTextNode = new TemplateItemText();
		copyTextNode.setFont(textNode.getFont());
		copyTextNode.setText(textNode.getText());
		copyTextNode.setUnderline(textNode.isUnderline());
		copyTextNode.setFill(textNode.getFill());
		copyTextNode.setTextAlignment(textNode.getTextAlignment());
		copyTextNode.setLineSpacing(textNode.getLineSpacing());
		copyTextNode.rotate(textNode.getRotate());

		copyTextNode.setRadius(textNode.getRadius());
		copyTextNode.setAnchor(textNode.getAnchor());
		copyTextNode.setClockwise(textNode.isClockwise());
		copyTextNode.setCurved(textNode.isCurved());

		return copyTextNode;
	}

	private void updateTextControls() {
		if (m_selectedItem == null) {
			return;
		}

		// Reset in the finally block, so an exception cannot leave updateSelectedText disabled.
		m_initializingTextControls = true;

		try {
			TemplateItemText txtNode = m_selectedItem.getTextNode();
			Font fText = txtNode.getFont();
			m_comboFontName.setValue(fText.getFamily());
			// A fill that is not a Color throws here, and the remaining controls are then left
			// with their previous values.
			m_colorPickerFont.setValue((Color) txtNode.getFill());
			m_colorPickerFont.setDisable(txtNode.isFixedColor());
			// Reverses the font scaling and rounds. For example, size 48 with scaling 1.5 shows
			// 32.
			m_spinFontSize.getValueFactory().setValue((int) Math.round(fText.getSize() / getFontScaling()));
			m_spinLineSpacing.getValueFactory().setValue(txtNode.getLineSpacing() / getFontScaling());
			m_spinRotation.getValueFactory().setValue((int) Math.round(m_selectedItem.getNodeRotation()));
			m_textArea.setText(txtNode.getText());

			// Style names are matched case-insensitively as substrings, so styles such as "Bold
			// Italic" set both buttons.
			m_buttonBold.setSelected(fText.getStyle().matches("(?i).*BOLD.*"));
			m_buttonItalics.setSelected(fText.getStyle().matches("(?i).*ITALIC.*"));
			m_buttonUnderline.setSelected(txtNode.isUnderline());
			m_buttonAlignLeft.setSelected(txtNode.getTextAlignment().equals(TextAlignment.LEFT));
			m_buttonAlignCenter.setSelected(txtNode.getTextAlignment().equals(TextAlignment.CENTER));
			m_buttonAlignRight.setSelected(txtNode.getTextAlignment().equals(TextAlignment.RIGHT));

			m_checkCurved.setSelected(txtNode.isCurved());
			double radiusInScene = ((txtNode.getRadius() / m_rectWorkArea.getWidth()) * m_templateWidth);
			m_spinCurveRadius.getValueFactory().setValue(radiusInScene);
			m_comboCurveWise.setValue(txtNode.isClockwise());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			m_initializingTextControls = false;
		}
	}

	private void clickAddSheets() {
		FileChooser fileChooser = new FileChooser();
		if (isShowingSheets()) {
			fileChooser.setTitle("Elige tus imágenes");
		} else {
			fileChooser.setTitle("Elige tu imagen");
		}

		// Configuración del directorio inicial que se abre
		if (m_lastUserFolder != null && m_lastUserFolder.isDirectory()) {
			fileChooser.setInitialDirectory(m_lastUserFolder);
		}

		// Configuración del filtro de extensiones.
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Imágenes JPEG", "*.jpg", "*.jpeg", "*.JPG", "*.JPEG"));

		List<File> sheetFiles = null;
		// In sheets mode several files may be chosen. Otherwise one file is wrapped in a list so
		// both paths share the same loading code.
		if (isShowingSheets()) {
			// Al cerrar esta ventana, obtenemos la lista de archivos que
			// fueron seleccionados por el usuario.
			sheetFiles = fileChooser.showOpenMultipleDialog(null);
		} else {
			File singleFile = fileChooser.showOpenDialog(null);
			if (singleFile != null) {
				sheetFiles = new ArrayList<File>(1);
				sheetFiles.add(singleFile);
			}
		}

		// Validamos que el usuario si haya elegido unas imágenes.
		if (sheetFiles != null && !sheetFiles.isEmpty()) {
			loadFullSheets(sheetFiles);

			// Una vez aceptados los archivos seleccionados, guardar como nuevo
			// directorio de búsqueda de imágenes y habilitar el botón de borrar
			// todas las plantillas.
			m_lastUserFolder = sheetFiles.get(0).getParentFile();
			m_buttonRemoveSheets.setDisable(false);
		}
	}

	private void loadFullSheets(List<File> sheetFiles) {
		Stage dialog = AtlManagerApp.createWaitDialog("Generando plantillas...\nEspera, por favor.");
		Thread creationThread = new Thread(() -> {
			// Works on a sorted copy, so sheets are added in path order regardless of selection
			// order, and the caller's list is never touched.
			List<File> listFiles = new ArrayList<>(sheetFiles);
			Collections.sort(listFiles);

			File lastSheet = null;
			for (File sheetFile : listFiles) {
				lastSheet = addSheet(sheetFile);
			}
			// The dialog is closed and the last sheet activated on the FX thread, waiting for each
			// step in turn. No template is activated if the list is empty.
			FXUtils.runAndWait(() -> {
				dialog.close();
			});
			if (lastSheet != null) {
				File activeFile = lastSheet;
				FXUtils.runAndWait(() -> {
					setActiveTemplate(activeFile);
				});
			}
		});
		dialog.setOnShown((e) -> _lambda$loadFullSheets$85(creationThread, e));
		dialog.setOnCloseRequest((e) -> _lambda$loadFullSheets$86(creationThread, e));
		dialog.show();
	}

	/**
	 * Agrega un thumb de la hoja al panel de hojas en la posición indicada
	 * (o al final si está fuera de rango).
	 * @return la posición en la que se agregó, o -1 si no se pudo cargar la hoja.
	 */
	private int addSheetThumb(File sheetFile, int idx) {
		Template sheet = new Template(sheetFile);
		String sheetType;
		if (sheet.load()) {
			sheetType = sheet.getMaskTypeName();

			// Las dimensiones se toman de la primera plantilla cargada.
			if (this.m_templateWidth == 0 || this.m_templateHeight == 0) {
				this.m_templateWidth = sheet.getMaskWidth();
				this.m_templateHeight = sheet.getMaskHeight();
			}
		} else {
			System.err.println("[TemplatesView.addSheetThumb()]" +
					" No se puede cargar la plantilla para obtener dimensiones: " + sheetFile.getAbsolutePath());
			return -1;
		}

		BorderPane newImgPane = new BorderPane();
		newImgPane.getStyleClass().add("sheet-thumb");
		newImgPane.setUserData(sheetFile);

		StackPane centerPane = new StackPane();
		centerPane.getStyleClass().add("sheet-thumb-stack");
		newImgPane.setCenter(centerPane);

		// The slider is a percentage of the default height. For example, 150 % of 300 gives 450;
		// with a 2000×3000 template, the width is 300.
		double fitHeight = SHEETS_THUMB_DEFAULT_HEIGHT * m_sliderZoomSheets.getCurrent() / 100.0;
		double fitWidth = (int) Math.round(fitHeight * m_templateWidth / m_templateHeight);
		ImageView imgSheet = new ImageView();
		imgSheet.getStyleClass().add("sheet-thumb-image");
		imgSheet.setFitHeight(fitHeight);
		imgSheet.setFitWidth(fitWidth);
		setTemplateImageToSheetThumb(sheetFile, imgSheet);
		centerPane.getChildren().add(imgSheet);

		centerPane.setOnMouseClicked((mEvent) -> _lambda$addSheetThumb$87(sheetFile, mEvent));

		Label imgName = new Label();
		imgName.getStyleClass().add("sheet-thumb-name-label");
		imgName.setPrefWidth(fitWidth + 4);
		BorderPane.setAlignment(imgName, Pos.BOTTOM_CENTER);
		newImgPane.setBottom(imgName);

		Button removeSheetButton = new Button("X");
		removeSheetButton.getStyleClass().add("sheet-thumb-remove-button");
		StackPane.setAlignment(removeSheetButton, Pos.TOP_RIGHT);
		removeSheetButton.setOnAction((e) -> _lambda$addSheetThumb$88(sheetFile, e));
		// The remove button is only shown when neither fixed nor multi-file templates are in use.
		if (!isUsingFixedTemplates() && !isMultiFileTemplates()) {
			centerPane.getChildren().add(removeSheetButton);
		}

		// idx -1 marks the new thumb as the selected one, taking the id away from the previous
		// thumb, and appends it to the end.
		if (idx == -1) {
			Node currentSheetThumb = m_paneSheetsThumbs.lookup("#selected-template-thumb");
			if (currentSheetThumb != null) {
				currentSheetThumb.setId("");
			}
			newImgPane.setId("selected-template-thumb");
		}

		// Drop indicators and drag handling exist only when templates are not fixed.
		if (!isUsingFixedTemplates()) {
			// Línea de indicación de drop (izquierda)
			Circle indLeftDrop = new Circle(0, 0, 5);
			indLeftDrop.getStyleClass().add("sheet-thumb-drop-indicator");
			Label lIndLeftDrop = new Label();
			lIndLeftDrop.getStyleClass().add("sheet-thumb-drop-left-label");
			lIndLeftDrop.setGraphic(indLeftDrop);
			lIndLeftDrop.setPrefHeight(fitHeight + 4);
			lIndLeftDrop.setVisible(false);
			newImgPane.setLeft(lIndLeftDrop);

			// Línea de indicación de drop (derecha)
			Circle indRightDrop = new Circle(0, 0, 5);
			indRightDrop.getStyleClass().add("sheet-thumb-drop-indicator");
			Label lIndRightDrop = new Label();
			lIndRightDrop.getStyleClass().add("sheet-thumb-drop-right-label");
			lIndRightDrop.setGraphic(indRightDrop);
			lIndRightDrop.setPrefHeight(fitHeight + 4);
			lIndRightDrop.setVisible(false);
			newImgPane.setRight(lIndRightDrop);

			handleSheetDragAndDrop(sheetFile, newImgPane);
		}

		// Control de idx fuera de los rangos del array.
		int nIdx = idx;
		// Any index outside 0..size is treated as an append.
		if (idx < 0 || idx > m_paneSheetsThumbs.getChildren().size()) {
			nIdx = m_paneSheetsThumbs.getChildren().size();
		}
		m_paneSheetsThumbs.getChildren().add(nIdx, newImgPane);
		m_buttonRemoveSheets.setDisable(false);

		if (isShowingSheets()) {
			if (sheetType != null && !sheetType.isEmpty()) {
				imgName.setText(sheetType);
			} else {
				// The fallback label uses the 1-based position at insertion time.
				imgName.setText("Hoja " + (nIdx + 1));
			}
		}

		return nIdx;
	}

	/**
	 * Clears the current template and its unsaved-change flags, so closing it afterwards does not
	 * prompt.
	 */
	private void cleanWorkArea() {
		this.m_currentTemplate = null;
		this.m_currentTemplateFile = null;
		removeTemplateNodes();
		m_mask = null;
		m_unsavedChanges = false;
		m_unsavedTemplateChange = false;
		this.m_buttonAddText.setDisable(true);
		this.m_buttonSaveTemplate.setDisable(true);
		m_rectWorkArea.setVisible(false);
		m_boxHints.setVisible(true);
		updateWorkArea();
	}

	private void handleSheetDragAndDrop(File sheetFile, BorderPane sheetPane) {
		sheetPane.setOnDragDetected((mEvent) -> _lambda$handleSheetDragAndDrop$89(sheetPane, sheetFile, mEvent));

		sheetPane.setOnDragOver((dEvent) -> _lambda$handleSheetDragAndDrop$90(dEvent));

		sheetPane.setOnDragEntered((dEvent) -> _lambda$handleSheetDragAndDrop$91(sheetFile, sheetPane, dEvent));

		sheetPane.setOnDragExited((dEvent) -> _lambda$handleSheetDragAndDrop$92(sheetPane, dEvent));

		sheetPane.setOnDragDropped((dEvent) -> _lambda$handleSheetDragAndDrop$93(sheetFile, dEvent));
	}

}
