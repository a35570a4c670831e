package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlmanager3d.manager.Config;
import com.allerel.atlorder.order.Template;
import com.allerel.atlorder.order.TemplateItem;
import com.allerel.atlorder.order.TemplateItemNode;
import com.allerel.atlorder.order.TemplateItemText;
import com.allerel.utils.utils.FileUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class TemplatesView extends View {

	private Stage m_stage;
	private TitledPane m_paneSheetsEditor;
	private Spinner<Integer> m_spinFontSize;
	
	private SplitPane m_splitTemplates;
	private Pane m_paneTemplateArea;
	
	private ArrayList<TemplateItem> m_items;
	private TemplateItem m_selectedItem;
	private TemplateItemText m_copiedText;
	private boolean m_isMovingText;
	
	ScheduledFuture<?> scheduledFuture;
	ScheduledThreadPoolExecutor executor;
	
	private File m_lastUserFolder = null;
	
	public File getWorkingFoldeFav() {
		return m_workingFoldeFav;
	}

	public void setWorkingFoldeFav(File workingFoldeFav) {
		this.m_workingFoldeFav = workingFoldeFav;
	}

	File m_workingFoldeFav;
	
	private Template m_currentTemplate;
	private File m_currentTemplateFile;
	
	public String product = "";
			
	private TilePane m_paneSheetsThumbs;
	
	private ArrayList<File> m_templatesList;
	private TemplateGroup m_currentGroup;
	
	private double mouseOldX, mouseOldY;
	private File m_workingFolder;
	
	/* security checks & config */
	
	private boolean m_unsavedChanges = false;
	/**
	 * 0 disables the sheet count limit in onSheetsPaneDragOver.
	 */
	private int m_maxTemplates = 0;
	
	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	
	/**
	 * Listener triggered when the user sets the new working folder
	 */
	public interface UpdateListener {
		
		void onUpdate(List<File> templatesList);
		
	}
	
	/**
	 * Listener triggered when the templates view is done being shown
	 */
	public interface ShowListener {
		
		void onShow();
		
	}
	
	private ShowListener m_showListener;
	
	private void emitShow() {
		if(m_showListener != null) {
			m_showListener.onShow();
		}
	}
	
	private UpdateListener m_updateListener;
	
	public void setOnUpdate(UpdateListener m_updateListener) {
		this.m_updateListener = m_updateListener;
	}
	
	/**
	 * The listener gets the live list rather than a copy.
	 */
	private void emitUpdate() {
		if(m_updateListener != null)
			m_updateListener.onUpdate(m_templatesList);
	}
	
	/* utils - custom node classes */
	
	private class ZippedTemplate {
		
		private String templateId;
		private File templateZip;
		
		public ZippedTemplate(String templateId, File templateZip) {
			this.templateId = templateId;
			this.templateZip = templateZip;
		}
		
		public String getTemplateId() {
			return templateId;
		}
		
		public File getTemplateZip() {
			return templateZip;
		}
		
		@Override
		public String toString() {
			// The file name without its extension, then the id in brackets.
			return FileUtils.removeExtension(templateZip.getName()) + "[" + templateId + "]";
		}
	}

	/* background threads bound to the progress window */
	
	private static void startCopyTemplatesThread(Thread thread, WindowEvent e) {
		thread.start();
	}
	
	private static void stopCopyTemplatesThread(Thread thread, WindowEvent e) {
		thread.interrupt();
	}
	
	private static void startLoadFullSheetsThread(Thread thread, WindowEvent e) {
		thread.start();
	}
	
	private static void stopLoadFullSheetsThread(Thread thread, WindowEvent e) {
		thread.interrupt();
	}
	
	private static void startActiveTemplateThread(Thread thread, WindowEvent e) {
		thread.start();
	}
	
	private static void stopActiveTemplateThread(Thread thread, WindowEvent e) {
		thread.interrupt();
	}
	
	private static void startSaveTemplateThread(Thread thread, WindowEvent e) {
		thread.start();
	}
	
	private static void stopSaveTemplateThread(Thread thread, WindowEvent e) {
		thread.interrupt();
	}
	
	/**
	 * Reorders m_templatesList and the thumbnails together, so the pane's children must stay in
	 * the same order as the list. A drag onto a later sheet lands after it and a drag onto an
	 * earlier sheet lands before it.
	 */
	private void onSheetDragDropped(File sheet, DragEvent e) {
		
		boolean accepted = false;
		Dragboard board = e.getDragboard();
		
		if(board.hasString()) {

			// The dragboard string is the file name put there by startSheetDrag. Anything that
			// doesn't resolve to a listed sheet gives index -1, and the drop is rejected.
			File dragSheet = new File(m_workingFolder, board.getString());
			
			int dragIndex = m_templatesList.indexOf(dragSheet);
			int dropIndex = m_templatesList.indexOf(sheet);
			
			int offset = dropIndex > dragIndex ? 1 : 0;
			
			if(dragIndex != -1 && dropIndex != -1 && dragIndex != dropIndex) {
				
				// update files order
				
				m_templatesList.remove(dragIndex);
				
				// Looked up again because removing an earlier item shifts the target down by one.
				// With [A,B,C,D], dragging A onto C gives offset 1; after removal C is at 1, so A
				// goes to 2, giving [B,C,A,D]. Dragging D onto B gives offset 0, so the result is
				// [A,D,B,C].
				dropIndex = m_templatesList.indexOf(sheet);
				
				m_templatesList.add(dropIndex + offset, dragSheet);
				
				// update visual order
				
				Node n = m_paneSheetsThumbs.getChildren().get(dragIndex);
				
				// The flag is raised only around the removal, so the moment when the thumb is
				// missing isn't taken for an order change. The add below runs with the flag
				// cleared.
				m_ignoreSheetsUpdateChange = true;
				
				m_paneSheetsThumbs.getChildren().remove(dragIndex);
				
				m_ignoreSheetsUpdateChange = false;
				
				m_paneSheetsThumbs.getChildren().add(dropIndex + offset, n);
				
				accepted = true;
			}
		}

		e.setDropCompleted(accepted);
		
		e.consume();
	}
	
	private boolean m_isTemplatesUpdating = false;
	
	/* detect sheets order changes and apply to files */
	
	private boolean m_ignoreSheetsUpdateChange = false;

	/**
	 * The pane's left and right nodes must be set, or this throws.
	 */
	private static void hideSheetDropZones(BorderPane pane, DragEvent e) {
		pane.getLeft().setVisible(false);
		pane.getRight().setVisible(false);
	}
	
	private void showSheetDropZone(File sheet, BorderPane pane, DragEvent e) {
		
		Dragboard board = e.getDragboard();
		
		if(board.hasString()) {
			
			// Hovering a sheet over its own thumb shows no drop zone.
			if(board.getString().equals(sheet.getName()))
				return;
			
			File dragSheet = new File(m_workingFolder, board.getString());
			int dragIndex = m_templatesList.indexOf(dragSheet);
			int dropIndex = m_templatesList.indexOf(sheet);
			
			if(dragIndex == -1 || dropIndex == -1 && dragIndex == dropIndex)
				e.consume();
			else {
				
				// The side shown matches where onSheetDragDropped inserts: right when moving
				// forward, left when moving backward.
				Node p = dropIndex > dragIndex ? pane.getRight() : pane.getLeft();
				
				p.setVisible(true);
			}
		}
	}
	
	private static void acceptSheetDrag(DragEvent e) {
		
		Dragboard board = e.getDragboard();
		
		if(board.hasString() || board.hasFiles())
			e.acceptTransferModes(TransferMode.MOVE, TransferMode.COPY);
		
		e.consume();
	}
	
	private static void startSheetDrag(BorderPane pane, File sheet, MouseEvent e) {
		
		Dragboard board = pane.startDragAndDrop(TransferMode.MOVE);
		ClipboardContent content = new ClipboardContent();

		content.putString(sheet.getName());
		
		board.setContent(content);
		
		e.consume();
	}
	
	private void removeSheetThumb(File sheet, ActionEvent e) {
		clickRemoveSheet(sheet);
	}
	
	private void activateSheetThumb(File sheet, MouseEvent e) {
		
		// avoid unneeded template reload
		
		if(m_currentTemplateFile != null && sheet.getAbsolutePath().equals(m_currentTemplateFile.getAbsolutePath()))
			return;
		
		setActiveTemplate(sheet);
	}
	
	/* keyboard and mouse handling */
	
	private void onTemplateAreaKeyPressed(KeyEvent e) {
		
		double dx = 0, dy = 0;
		
		switch(e.getCode()) {
			case UP:
				dy = -1;
				break;
			case DOWN:
				dy = 1;
				break;
			case RIGHT:
				dx = 1;
				break;
			case LEFT:
				dx = -1;
				break;
			case C:
				// copy selected text
				if((e.isControlDown() || e.isMetaDown()) && m_selectedItem != null) {
					m_copiedText = cloneTextNode(m_selectedItem.getTextNode());
				}
				break;
			case V:
				// paste copied text, keeping a fresh copy for the next paste
				if((e.isControlDown() || e.isMetaDown()) && m_copiedText != null && m_currentTemplate != null
						&& m_currentTemplate.isTextsAllowed()) {
					addText(null, m_copiedText);
					m_copiedText = cloneTextNode(m_copiedText);
					m_unsavedChanges = true;
				}
				break;
			case DELETE:
				if(m_currentTemplate != null && m_currentTemplate.isTextsAllowed()) {
					// m_selectedItem may be null here.
					removeText(m_selectedItem);
				}
				break;
			default:
				System.out.println("Texto writed: '" + e.getText() + "'");
				break;
		}
		
		if(m_selectedItem != null && (dx != 0 || dy != 0)) {
			updateTextPosition(m_selectedItem.getTextNode(), dx, dy);
		}
		
		// Always consumed, so the arrow keys move the selected text instead of moving focus.
		e.consume();
	}
	
	/**
	 * The last scene position is updated even when the primary button is not down, so the next
	 * delta starts from here. Setting m_isMovingText stops the click that ends the drag from
	 * selecting.
	 */
	private void onTextDragged(TemplateItemText text, MouseEvent e) {
		
		double x = e.getSceneX();
		double y = e.getSceneY();
		double dx = x - mouseOldX;
		double dy = y - mouseOldY;
		
		if(e.isPrimaryButtonDown()) {
			updateTextPosition(text, dx, dy);
		}
		
		mouseOldX = x;
		mouseOldY = y;
		m_isMovingText = true;
	}
	
	private void onTextPressed(MouseEvent e) {
		mouseOldX = e.getSceneX();
		mouseOldY = e.getSceneY();
		m_isMovingText = false;
		e.consume();
		m_paneTemplateArea.requestFocus();
	}
	
	private void onTextClicked(TemplateItemText text, MouseEvent e) {
		
		if(!m_isMovingText) {
			// A double click first delivers a click with count 1. That selection is queued on the
			// executor for 250 ms so the second click can cancel it.
			if(e.getClickCount() == 1) {
				// delay single click so a double click can replace it
				scheduledFuture = executor.schedule(() -> {
					selectTextNode(text, false);
				}, 250L, TimeUnit.MILLISECONDS);
			} else if(e.getClickCount() > 1) {
				// Only the most recently scheduled single click can be cancelled.
				if(scheduledFuture != null && !scheduledFuture.isCancelled() && !scheduledFuture.isDone()) {
					scheduledFuture.cancel(false);
				}
				selectTextNode(text, true);
			}
		}
		
		e.consume();
	}
	
	private void onImageMouseChange(MouseEvent e) {
		m_unsavedChanges = true;
	}
	
	private void onImageScroll(ScrollEvent e) {
		m_unsavedChanges = true;
	}
	
	private static void fireEnterOnUndefinedKey(Node node, KeyEvent e) {
		if(e.getCode() == KeyCode.UNDEFINED) {
			// An undefined key is turned into an ENTER press on the same node.
			node.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
		}
	}
	
	/* template thumbs */
	
	private void startTemplateThumbDrag(File file, TemplateData data, ImageView view, MouseEvent e) {
		
		// Fixed templates cannot be dragged out.
		if(isUsingFixedTemplates()) {
			return;
		}
		
		List<File> files = new ArrayList<>();
		files.add(file);
		
		// A multi-file template contributes one ".template" file per id, besides the thumb file
		// itself.
		if(data.isMultiFile()) {
			for(int i = 0; i < data.getIds().size(); i++) {
				files.add(new File(m_workingFolder, data.getIds().get(i) + ".template"));
			}
		} else {
			files.add(new File(m_workingFolder, data.getId() + ".template"));
		}
		
		ClipboardContent content = new ClipboardContent();
		content.clear();
		content.putFiles(files);
		
		view.startDragAndDrop(TransferMode.ANY);
		
		try {
			e.consume();
		} catch(Exception ex) {
			System.out.println(ex);
		}
	}
	
	private void clickTemplateThumb(VBox box, File file, TemplateData data, MouseEvent e) {
		
		// Clicks are ignored while templates update, on disabled thumbs, and while the zip is
		// still downloading.
		if(m_isTemplatesUpdating || box.isDisabled()) {
			return;
		}
		
		if(isDownloadingZip(file.getName())) {
			AtlManagerApp.showAlertDialog(Alert.AlertType.WARNING, "Descargando plantillas", "",
					"Por favor, espera a que la plantilla termine de descargarse antes de usarla");
			return;
		}
		
		if(e.getButton().equals(MouseButton.PRIMARY)) {
			clickDoubleTemplateThumb(file, data.getId(), data);
		} else if(e.getButton().equals(MouseButton.SECONDARY)) {
			clickOneTemplateThumb(file, data.getId(), data);
		}
	}
	
	private void clickGroupThumb(TemplateGroup group, MouseEvent e) {
		
		if(m_isTemplatesUpdating) {
			return;
		}
		
		m_currentGroup = group;
		updateTemplatesPane();
	}
	
	private void clickAddSheetsHintAction(ActionEvent arg) {
		clickAddSheets();
	}
	
	/* sheets pane */
	
	private void onSheetsPaneDragDropped(DragEvent e) {
		
		Dragboard board = e.getDragboard();
		boolean accepted = false;
		
		if(board.hasFiles()) {
			accepted = dropFiles(board.getFiles());
		}
		
		e.setDropCompleted(accepted);
		e.consume();
	}
	
	private void onSheetsPaneDragOver(DragEvent e) {
		
		Dragboard board = e.getDragboard();
		
		if(board.hasFiles()) {
			
			String name = board.getFiles().get(0).getName();
			// Only the first file's name decides whether the whole drop is accepted.
			boolean isZip = name.toLowerCase().matches(".*\\.zip");
			boolean isJpeg = name.toLowerCase().matches(".*\\.jpe?g");
			
			// a zip counts as one file less, it is not added as a sheet itself
			if((isZip || isFullSheetsAllowed() && isJpeg) && (m_maxTemplates == 0
					|| m_templatesList.size() + board.getFiles().size() - (isZip ? 1 : 0) <= m_maxTemplates)) {
				e.acceptTransferModes(TransferMode.COPY);
			}
		}
		
		e.consume();
	}
	
	private void clickRemoveAllSheetsAction(ActionEvent arg) {
		clickRemoveAllSheets();
	}
	
	private void clickAddSheetsAction(ActionEvent arg) {
		clickAddSheets();
	}
	
	private class TemplateGroup {
		
		private String m_id;
		private String m_name;
		private String m_logo;
		private String m_size;
		private ArrayList<TemplateData> m_templateDataList;
		
		public TemplateGroup(String id) {
			// A group needs an id, because getName falls back to it.
			if(id == null) {
				throw new IllegalArgumentException();
			}
			m_id = id;
		}
		
		public String getId() {
			return m_id;
		}
		
		public void setName(String name) {
			m_name = name;
		}
		
		public String getName() {
			return m_name != null?m_name:m_id;
		}
		
		public String getLogo() {
			return m_logo;
		}
		
		public void setLogo(String logo) {
			m_logo = logo;
		}
		
		public String getSize() {
			return m_size != null?m_size:"";
		}
		
		public void setSize(String size) {
			m_size = size;
		}
		
		public void addTemplateData(TemplateData templateData) {
			
			if(m_templateDataList == null) {
				m_templateDataList = new ArrayList<>();
			}
			
			// TemplateData doesn't override equals, so this only skips the very same instance.
			if(!m_templateDataList.contains(templateData)) {
				m_templateDataList.add(templateData);
			}
		}
		
		public boolean hasTemplates() {
			return m_templateDataList != null && m_templateDataList.size() > 0;
		}
		
		/**
		 * This is null until the first addTemplateData; use hasTemplates to check.
		 */
		public ArrayList<TemplateData> getTemplateDataList() {
			return m_templateDataList;
		}

		@Override
		public String toString() {
			return m_name + "[" + m_id + ";" + m_size + "]";
		}
	}
	
	private class TemplateData {

		private String m_name;
		private List<String> m_ids = new ArrayList<>();
		
		public TemplateData(String id, String name, String rawSuffix) {
			
			if(id == null) {
				throw new IllegalArgumentException("'id' must not be null");
			}
			
			m_name = name;
			
			// Each ";"-separated suffix is appended to the id. For example, id "T" with "_1;_2"
			// gives ids "T_1" and "T_2". A null suffix keeps the bare id.
			if(rawSuffix == null) {
				m_ids.add(id);
			}else {
				
				for(String suffix : rawSuffix.split(";")) {
					m_ids.add(id + suffix);
				}
				
			}
		}
		
		public boolean isMultiFile() {
			return m_ids.size() > 1;
		}
		
		public String getId() {
			return m_ids.get(0);
		}
		
		public List<String> getIds() {
			return m_ids;
		}
		
		public String getName() {
			return m_name != null?m_name:m_ids.get(0);
		}
		
		/**
		 * The part before the first underscore, for example "T_1" gives "T". An id without an
		 * underscore is its own group.
		 */
		public String getGroupId() {
			
			String id = getId();
			
			if(id.contains("_") == false) {
				return id;
			}
			
			return id.substring(0, id.indexOf("_"));
		}
		
		@Override
		public String toString() {
			return getGroupId() + "(" + m_name + ")";
		}
	}
	
	/* extra listeners */
	
	/**
	 * Listener triggered when the templates view is hidden
	 */
	public interface CloseListener {
		
		void onClose(boolean changed);
		
	}
	
	private void onFontSizeFlagChange(ObservableValue<? extends Boolean> o, Boolean oldVal, Boolean newVal) {
		// Runs only when the flag turns false, so text typed into the spinner is committed then.
		if(!newVal) {
			m_spinFontSize.increment(0);  // won't change value, but will commit editor
		}
	}
    
    private void onTextFlagChange(ObservableValue<? extends Boolean> o, Boolean oldVal, Boolean newVal) {
    	updateSelectedText();
    }
    
    private void onTextIntChange(ObservableValue<? extends Integer> o, Integer oldVal, Integer newVal) {
    	updateSelectedText();
    }
    
    private void onTextStringChange(ObservableValue<? extends String> o, String oldVal, String newVal) {
    	updateSelectedText();
    }
    
    private void onTextDoubleChange(ObservableValue<? extends Double> o, Double oldVal, Double newVal) {
    	updateSelectedText();
    }
    
    private void onTextActionFired(ActionEvent arg) {
    	updateSelectedText();
    }
    
    private static void blockInvalidTextKey(KeyEvent e) {
   		// Lowercased so both cases of the two listed characters are blocked.
   		String t = e.getText().toLowerCase();
		
		if(t.equals("\u00f1") || t.equals("\u00e7")) {
			e.consume();
		}
    }
    
    private void removeSelectedText(ActionEvent arg) {
    	removeText(m_selectedItem);
    }
    
    /**
	 * HACK to block collapse and evict extra space when 'templates' pane is collapsed
	 */
	private void onTemplatesPaneExpandedChanged(ObservableValue<? extends Boolean> o, Boolean oldV, Boolean newV) {
		
		if(!newV) {
			// hide pane by moving split to the max
			m_oldDividerPosition = m_splitTemplates.getDividerPositions()[0];
			m_splitTemplates.setDividerPositions(new double[] {1});
			// The divider is made mouse-transparent so it cannot be dragged while the pane is
			// hidden.
			m_splitTemplates.lookupAll(".split-pane-divider").stream().forEach( (Node n) -> n.setMouseTransparent(true));
		}else {
			// re set divider position to recover pane size
			m_splitTemplates.setDividerPositions(new double[] {m_oldDividerPosition});
			m_splitTemplates.lookupAll(".split-pane-divider").stream().forEach( (Node n) -> n.setMouseTransparent(false));
		}
	}
    
    private void clickTemplatesBackAction(ActionEvent arg) {
    	clickTemplatesBack();
    }
    
    private void clearSelectionOnClick(MouseEvent arg) {
    	clearSelection();
    	m_paneTemplateArea.requestFocus();  // force focus so the mouse events applies to the pane
    }
    
    private void clickSaveAction(ActionEvent arg) {
    	clickSaveCurrentTemplate();
    }
    
    private void addTextAction(ActionEvent arg) {
    	addText(null, null);
    	m_paneTemplateArea.requestFocus();  // force focus so the mouse events applies to the pane
    	m_unsavedChanges = true;
    }
    
    private void closeWindowWithoutSaving(ActionEvent arg) {
		
		// Without a stage, nothing is done, and the working folder is not deleted either.
		if(m_stage != null) {
			
    		FileUtils.deleteFolder(m_workingFolder, true);
			m_stage.close();    		
			emitClose(false);
    		// Cancels any queued single-click selection so it doesn't run after close.
    		if(scheduledFuture != null)
    			scheduledFuture.cancel(false);
		}
	}
    
    private String m_saveError = null;
    
    private void saveAndCloseWindow(ActionEvent arg) {
    	
    	if(!checkPendingChanges()) {
    		return;
    	}
    	
    	// The working folder is deleted only after a successful save. On failure the window stays
    	// open, and an error shows only if m_saveError was set.
    	if(!saveWorkingFolder()) {
    		if(m_saveError != null) {
    			AtlManagerApp.showAlertDialog(
					Alert.AlertType.ERROR, "Guardar plantillas", "Error al guardar", 
					m_saveError
				);
    		}
    		return;
    	}
    	
    	// erase previous data
		
		FileUtils.deleteFolder(m_workingFolder, true);

		// The folder is remembered in the config only when one was picked and a config exists.
		if(m_lastUserFolder != null) {
			
			Config config = ATLmanager.getConfig();

			if(config != null) {
				config.setLastUserFolder(m_lastUserFolder.getAbsolutePath());
			}
		}
    	
		if(m_stage != null) {		
			m_stage.close();
			emitClose(true);
		}
		
		if(scheduledFuture != null) {
			scheduledFuture.cancel(false);
		}
    }
    
    private void onPaneSelectionChanged(ObservableValue<? extends TitledPane> o, TitledPane p1, TitledPane p2) {
    	
    	if(p2 == null) { 
    		
			// nothing here (evict)

    	} else if(p2.equals(m_paneSheetsEditor)) {
    		// While the sheets editor is open it cannot be collapsed, and no text remains
    		// selected.
    		m_paneSheetsEditor.setCollapsible(false);
    		
    		// clear selection
    		
    		for(TemplateItem item : m_items) {
        		TemplateItemNode node = item.getNode();
        		if(node != null) {
        			node.setSelected(false);
        		}
    		}
    		m_selectedItem = null;
    		
    	} else {
    		m_paneSheetsEditor.setCollapsible(true);
    	}
    }
    
    private TitledPane m_paneTemplatesSelector;
    private double m_oldDividerPosition = 0;
    
    private void onTemplatesSelectorExpandedChanged(ObservableValue<? extends Number> arg0, Number arg1, Number arg2) {
    	
    	if(!m_paneTemplatesSelector.isExpanded()) {
    		// hack to make collapse work properly
        	// (otherwise, the pane expands again after contraction)
    		SplitPane.setResizableWithParent(m_paneTemplatesSelector, false);
    	}else {
    		// revert to default behaviour (otherwise, pane resizes with window which would not make sense)
    		SplitPane.setResizableWithParent(m_paneTemplatesSelector, true);
    	}
    }

}
