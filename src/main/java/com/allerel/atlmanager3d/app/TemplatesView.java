package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlmanager3d.manager.Config;
import com.allerel.atlmanager3d.utils.FontManager;
import com.allerel.atlmanager3d.utils.HashCalculator;
import com.allerel.atlmanager3d.utils.Utils;
import com.allerel.atlorder.order.ProductOrder;
import com.allerel.atlorder.order.Template;
import com.allerel.atlorder.order.TemplateItem;
import com.allerel.atlorder.order.TemplateItemImage;
import com.allerel.atlorder.order.TemplateItemNode;
import com.allerel.atlorder.order.TemplateItemText;
import com.allerel.utils.imaging.ImageMetadata;
import com.allerel.utils.imaging.ImageUtils;
import com.allerel.utils.jfx.FXProgressDialog;
import com.allerel.utils.jfx.FXSlider;
import com.allerel.utils.jfx.FXUtils;
import com.allerel.utils.utils.Download;
import com.allerel.utils.utils.FileUtils;
import com.allerel.utils.utils.XMLDocument;
import com.allerel.ziputils.ZIPUtils;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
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
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.transform.Scale;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Callback;
import javafx.util.StringConverter;
import javax.imageio.ImageIO;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;

/**
 * View for choosing and customizing the template sheets of a product. Selected template files are
 * kept in a working folder, and the count rules (minimum, odd, step, maximum) are checked when the
 * view is accepted.
 */
public class TemplatesView extends View {

    private static final double DPI_PRINT = 254.0;
    private static final double DPI_PREVIEW = 72.0;
    private static final String CUSTOM_IMAGE_ZIP_PREFIX = "LOCAL_CUSTOM_IMAGE";
    private static final String CUSTOM_TEXT_ZIP_PREFIX = "LOCAL_CUSTOM_TEXT";
    private static final int CUSTOM_TEMPLATE_TEXT_TYPE = 0;
    private static final int CUSTOM_TEMPLATE_IMAGE_TYPE = 1;
    private static final String TEMPLATE_GROUPS_TEXT = "SELECCIONA TIPO DE PLANTILLA";
    
    private static final int TEMPLATES_THUMB_MIN_WIDTH = 220;
    private static final int TEMPLATES_THUMB_MAX_WIDTH = 600;
    private static final int TEMPLATES_THUMB_MIN_HEIGHT = 150;
    private static final int TEMPLATES_THUMB_MAX_HEIGHT = 290;

    /**
     * These start at the maximum sizes and are overwritten by calculateDefaultSheetsSize whenever
     * a template size is set.
     */
    private int TEMPLATES_THUMB_WIDTH = TEMPLATES_THUMB_MAX_WIDTH;
    private int TEMPLATES_THUMB_HEIGHT = TEMPLATES_THUMB_MAX_HEIGHT;
    
    private static final int TEMPLATES_PREFERRED_ZOOM = 50;
    
    private static final int SHEETS_THUMB_MIN_WIDTH = 250;
    private static final int SHEETS_THUMB_MAX_WIDTH = 450;
    
    private int SHEETS_THUMB_DEFAULT_HEIGHT = 300;
    private int SHEETS_PREFERRED_ZOOM = 50;
        
    private Stage m_stage;
    private BorderPane m_paneMain;
    private SplitPane m_splitHorizontal, m_splitTemplates;
    
    private Pane m_paneTemplateArea;    
    private TitledPane m_paneTemplatesSelector;
    
    private double m_oldDividerPosition = 0;
   
    private Accordion m_accordion;
    private TitledPane m_paneTextEditor, m_paneSheetsEditor;
    
    private Rectangle m_rectWorkArea;    
    private Group m_groupTexts, m_groupImages, m_groupBounds;
        
    private VBox m_boxHints;
    private Text m_textHintsInfo;
    private Text m_textDownloadInfo;
    private Button m_buttonTemplatesBack;
    private FXSlider m_sliderZoomTemplates;
    private TilePane m_paneTemplatesThumbs;
    private boolean m_isTemplatesUpdating;
    
    private GridPane m_gridTextEditor;
    private Button m_buttonAddText, m_buttonSaveTemplate, m_buttonRemoveText;
    private TextArea m_textArea;
    private ComboBox<String> m_comboFontName;
    private ColorPicker m_colorPickerFont;
    private Spinner<Integer> m_spinFontSize, m_spinRotation;
    private Spinner<Double> m_spinLineSpacing, m_spinCurveRadius;    
    private ToggleButton m_buttonBold, m_buttonItalics, m_buttonUnderline, m_buttonAlignLeft, m_buttonAlignCenter, m_buttonAlignRight;
    private ComboBox<Boolean> m_comboCurveWise;
    private CheckBox m_checkCurved;
    private boolean m_initializingTextControls;
    private FontManager m_fontManager;
    
    private HBox m_boxButtonsSheets;
    private Button m_buttonAddSheets, m_buttonRemoveSheets;
    private HBox m_boxTotalZoom;
    private Label m_labelTotalSheets;
    private FXSlider m_sliderZoomSheets;
    private TilePane m_paneSheetsThumbs;
   
    private ArrayList<TemplateItem> m_items;
    private TemplateItem m_selectedItem;
    private TemplateItemText m_copiedText;
    private boolean m_isMovingText;
           
    ScheduledFuture<?> scheduledFuture;  
    ScheduledThreadPoolExecutor executor;   
   
    private ArrayList<File> m_templatesList;
    private ArrayList<TemplateGroup> m_templateGroupsList;
    private TemplateGroup m_currentGroup;
    private double mouseOldX, mouseOldY;
    
    private File m_templatesFolder, m_workingFolder, m_unzipFolder;
    private String m_basename;  // Cadena identificadora de los nombres de las plantillas
    
    private boolean m_templateJustAdded = false;
    private boolean m_unsavedChanges = false;
    private boolean m_unsavedTemplateChange = false;
    private boolean m_showSheets = false;
    private boolean m_allowFullSheets = true;
    private double m_cropWarningPercent = -1; // Warnings on cropping images. -1: no warnings 
    private boolean m_cropWarningConfirmed = false;
    private boolean m_savePreview = false;    // Save product preview
    private boolean m_transparentBackground = true;
    private int m_minTemplates = 0;
    private int m_stepTemplates = 0;
    private int m_maxTemplates = 0;
    private boolean m_oddTemplates = false;
    private String m_templatesIncludeFilter;
    private String m_templatesExcludeFilter;
    private String m_fixedTemplates;       
    private boolean m_showCustomImageTemplate = false;
    private boolean m_showCustomTextTemplate = false;    
    private boolean m_multiFileTemplates = false;
    
    private String m_sheetsTitle;    
    private boolean m_ignoreSheetsUpdateChange = false;
    private CloseListener m_closeListener;
    private ShowListener m_showListener;
    private List<Download> m_activeDownloads = new ArrayList<Download>();
    private String m_saveError = null;
    private boolean m_saveCancel = false;
    
    File m_workingFoldeFav;    
    public String product = "";
    private UpdateListener m_updateListener;
    
    public interface CloseListener {
        public void onClose(boolean ignorePendingChanges);
    }
    
    public interface ShowListener {
        public void onShow();
    }
    
    public interface UpdateListener {
        public void onUpdate(List<File> templateFiles);
    }
    
    
    // ************
    // Main control
    // ************
        
    /**
     * Main constructor
     * @param xmlDocument Configuration file with general info
     */
    public TemplatesView(XMLDocument xmlDocument) {
        super(xmlDocument);
        m_items = new ArrayList<>();
        m_templatesList = new ArrayList<>();
        m_templateGroupsList = new ArrayList<>();
        if (ATLmanager.DebugMode) System.out.println(">>Generada Vista TemplatesView con ID " +  getViewUID());
    }
    
    /**
     * Initialize events
     */
    @Override
    public void onLoad() {
        // Init top and bottom bars 
        emitTopBarUpdate(true, true, true, true, true, true); 
        // The back button is enabled only when a return view exists.
        emitBottomBarUpdate(true, "SIGUIENTE", getReturnView() != null, "ATRÁS", true, "GUARDAR", false, null);

        // If the working folder cannot be created, nothing else is loaded: no templates are
        // copied, no panes are updated, and no config is read.
        if (!createWorkingFolder()) 
            return;
                        
        copyTemplatesToWorkingFolder();
        
        // Update GUI         
        updateTemplateHints();        
        // The templates pane is filled before any fixed-template download. The sheets pane is
        // updated afterwards so it reflects whatever that step produced.
        updateTemplatesPane();
        updateDividers();
        
        if (isUsingFixedTemplates()) {
            // A download is tried only when no templates are selected yet; an existing selection
            // is kept as it is.
            boolean download = m_templatesList.size() == 0;
            // The flag is reused with inverted meaning: it ends up true only when no templates
            // were selected and the ZIP download returned false, which is what triggers unpacking
            // below.
            if (download) 
                download =! downloadTemplatesZip(m_fixedTemplates + ".zip", "", true);           
            if (download) {                
                // The download failed: unpack the fixed templates instead
                unpackFixedTemplates();
            }            
        }
        updateSheetsPane();

        try {
            // Failures reading the config are only logged, and the last user folder stays null.
            String lastUserFolder = ATLmanager.getConfig().getLastUserFolder();
            if (lastUserFolder != null) m_lastUserFolder = new File(lastUserFolder);                
        } catch (Exception ex) {
            System.err.println("[TemplatesView.onLoad()] No config found!");
        }
    }
    
    /**
     * Save changes and clean temp files
     * @param accept If the user accepted the view
     * @return true if the view could be closed
     */
    @Override
    public boolean onViewFinished(boolean accept) {
        // These run before any validation, so downloads and background tasks are stopped even when
        // this method later returns false and the view stays open.
        cancelActiveDownloads();
        if (executor != null) {
            executor.shutdownNow();
        }
        stopThreadExecutor(true);
        if (accept) {
            boolean confirmed = false;
            // The title is never null here, because getSheetsTitle falls back to "Hojas".
            String title = getSheetsTitle().toLowerCase();
            if (m_minTemplates > 0 && m_templatesList.size() < m_minTemplates) {
                String message = "El producto necesita al menos " + m_minTemplates + " " + title
                        + ". Si continuas, el producto quedar\u00e1 incompleto. No podr\u00e1s enviarlo al laboratorio hasta que lo completes. \u00bfQuieres continuar igualmente?";
                List<ButtonType> buttons = Arrays.asList(new ButtonType("Continuar", ButtonBar.ButtonData.YES),
                        new ButtonType("Cancelar", ButtonBar.ButtonData.NO));
                Optional<ButtonType> result = FXUtils.showCustomAlertDialog(Alert.AlertType.CONFIRMATION, title + " insuficientes",
                        "", message, buttons, View.s_dialogCssResource, null, ATLmanager.s_primaryStage);
                // Closing the dialog without choosing a button gives an empty result, which counts
                // as cancel.
                if (!result.isPresent() || result.get().getButtonData() != ButtonBar.ButtonData.YES) {
                    return false;
                }
                confirmed = true;
            }
            // Once the user has confirmed any earlier warning, every later warning is skipped. This
            // includes the empty-list check, so confirming the minimum warning with
            // zero templates lets the view close with none.
            if (!confirmed && m_oddTemplates && m_templatesList.size() % 2 == 0) {
                String message = "El n\u00famero de " + title + " debe ser impar. \u00bfQuieres continuar igualmente?";
                List<ButtonType> buttons = Arrays.asList(new ButtonType("Continuar", ButtonBar.ButtonData.YES),
                        new ButtonType("Cancelar", ButtonBar.ButtonData.NO));
                Optional<ButtonType> result = FXUtils.showCustomAlertDialog(Alert.AlertType.CONFIRMATION,
                        "N\u00famero de " + title + " incorrecto", "", message, buttons, View.s_dialogCssResource, null,
                        ATLmanager.s_primaryStage);
                if (!result.isPresent() || result.get().getButtonData() != ButtonBar.ButtonData.YES) {
                    return false;
                }
                confirmed = true;
            }
            // The step > 0 guard keeps the modulo from dividing by zero. Zero or negative steps
            // disable the check.
            if (!confirmed && m_stepTemplates > 0 && m_templatesList.size() % m_stepTemplates != 0) {
                String message = "El n\u00famero de " + title + " debe ser m\u00faltiplo de " + m_stepTemplates
                        + ". \u00bfQuieres continuar igualmente?";
                List<ButtonType> buttons = Arrays.asList(new ButtonType("Continuar", ButtonBar.ButtonData.YES),
                        new ButtonType("Cancelar", ButtonBar.ButtonData.NO));
                Optional<ButtonType> result = FXUtils.showCustomAlertDialog(Alert.AlertType.CONFIRMATION,
                        "N\u00famero de " + title + " incorrecto", "", message, buttons, View.s_dialogCssResource, null,
                        ATLmanager.s_primaryStage);
                if (!result.isPresent() || result.get().getButtonData() != ButtonBar.ButtonData.YES) {
                    return false;
                }
                confirmed = true;
            }
            // Unlike the checks above, this is a hard stop with no option to continue. For
            // example, max 10 and 13 selected tells the user to remove 3.
            if (m_maxTemplates > 0 && m_templatesList.size() > m_maxTemplates) {
                int excess = m_templatesList.size() - m_maxTemplates;
                String message = "El producto admite como m\u00e1ximo " + m_maxTemplates + " " + title + ". Debes eliminar " + excess
                        + " " + title + " para poder continuar.";
                AtlManagerApp.showAlertDialog(Alert.AlertType.ERROR, "Demasiadas " + title, "", message);
                return false;
            }
            // An empty selection is blocked only when no earlier warning was confirmed.
            if (!confirmed && m_templatesList.size() == 0) {
                AtlManagerApp.showAlertDialog(Alert.AlertType.ERROR, "Falta plantilla para el dise\u00f1o", "",
                        "Elige una de las plantillas para personalizar el producto antes de continuar.");
                return false;
            }
            if (!checkPendingChanges()) {
                return false;
            }
            // A failed save with no recorded error message returns false without showing any
            // dialog.
            if (!saveWorkingFolder()) {
                if (m_saveError != null) {
                    AtlManagerApp.showAlertDialog(Alert.AlertType.ERROR, "Guardar plantillas", "Error al guardar",
                            m_saveError);
                }
                return false;
            }
            // The sorting notice appears only after a successful save, and only when it has not
            // been disabled in the config.
            if (isShowingSheets() && isFullSheetsAllowed() && !isUsingFixedTemplates() && !isMultiFileTemplates()
                    && !ATLmanager.getConfig().getDisableSortingAlert()) {
                FXUtils.createCustomAlertDialog(Alert.AlertType.INFORMATION, "Ordenaci\u00f3n de im\u00e1genes",
                        "Las im\u00e1genes se ordenar\u00e1n seg\u00fan la posici\u00f3n mostrada en esta pantalla",
                        "Recuerda que, editando el pedido, puedes cambiar el orden de las im\u00e1genes arrastrando y soltando las miniaturas a la posici\u00f3n deseada. El nombre tus archivos originales no llegar\u00e1 al laboratorio.",
                        Arrays.asList(new ButtonType(" OK ", ButtonBar.ButtonData.OK_DONE)),
                        disable -> AtlManagerApp.toogleAlertStatus("DISABLE_SORTING_MESSAGE", disable), "No volver a mostrar",
                        View.s_dialogCssResource, null, ATLmanager.s_primaryStage).showAndWait();
            }
            // The working folder is removed only after a successful save. Every earlier false
            // return leaves it in place.
            FileUtils.deleteFolder(m_workingFolder, true);
            emitUpdate();
        }
        // The last user folder is stored on both the accept and cancel paths, but not when an
        // earlier check returned false.
        if (m_lastUserFolder != null) {
            Config config = ATLmanager.getConfig();
            if (config != null) {
                config.setLastUserFolder(m_lastUserFolder.getAbsolutePath());
            }
        }
        if (scheduledFuture != null) {
            // Passing false lets a task that is already running finish; only pending runs are
            // dropped.
            scheduledFuture.cancel(false);
        }
        return true;
    }
    
    /**
     * Returns true when nothing is unsaved or the save succeeds. On failure it shows an error and
     * returns false.
     */
    private boolean checkPendingChanges() {
        if (m_currentTemplate != null) {
            boolean found = false;
            for (TemplateItem item : m_items) {
                // Any item of type 1 in the current template requires a texts-layer image next to
                // it in the working folder.
                if (item.getType() == 1) {
                    found = true;
                    break;
                }
            }
            // Mark as unsaved when the texts layer image is missing
            if (found && m_currentTemplateFile != null) {
                String name = FileUtils.removeExtension(m_currentTemplateFile.getName());
                // The expected file is the template file's name without its extension, followed by
                // "__TEXTS-LAYER.png".
                if (!new File(m_workingFolder, name + "__TEXTS-LAYER.png").exists()) {
                    m_unsavedChanges = true;
                }
            }
        }
        // This reads as (!unsaved && !unsavedTemplate) || saveChanges(). Because of
        // short-circuiting, saveChanges runs only when something is actually unsaved.
        if (!hasUnsavedChanges() && !hasUnsavedTemplateChange() || saveChanges()) {
            return true;
        }
        AtlManagerApp.showAlertDialog(Alert.AlertType.ERROR, "Guardar plantilla", "Error al guardar plantillas",
                m_saveError != null ? m_saveError : "Error de usuario");
        return false;
    }
     
     // *************
    // GUI creation
    // *************
    
    /**
     * Get the CSS style class name
     * @return 
     */
    
    @Override
    public String getCssName() {
        return "TemplatesView";
    }
    
    /**
     * Set the template size
     * @param width Width
     * @param height Height
     */
    public void setTemplateSize(double width, double height) {
        // Non-positive sizes are ignored and the previous size is kept. This guarantees
        // calculateDefaultSheetsSize never divides by zero.
        if (width <= 0 || height <= 0)
            return;
        m_templateWidth = width;
        m_templateHeight = height;
        calculateDefaultSheetsSize();
    }
    
    /**
     * The thumb fields are not reset first, so each call starts from the results of the previous
     * one. Only the long side keeps its current value; the other side is scaled to the aspect
     * ratio and then clamped. Starting from 600x290, a 200x300 template gives width
     * round(290*200/300)=193, which is clamped up to 220. A 300x200 template gives height 400,
     * which is clamped down to 290.
     */
    private void calculateDefaultSheetsSize() {
        // Calculate default thumb sizes
        if (m_templateWidth > m_templateHeight) {
            TEMPLATES_THUMB_HEIGHT = (int) Math.round(TEMPLATES_THUMB_WIDTH * m_templateHeight / m_templateWidth);            
        }
        else {
            TEMPLATES_THUMB_WIDTH = (int) Math.round(TEMPLATES_THUMB_HEIGHT * m_templateWidth / m_templateHeight);
        }
        if (TEMPLATES_THUMB_HEIGHT < TEMPLATES_THUMB_MIN_HEIGHT) TEMPLATES_THUMB_HEIGHT = TEMPLATES_THUMB_MIN_HEIGHT;
        if (TEMPLATES_THUMB_HEIGHT > TEMPLATES_THUMB_MAX_HEIGHT) TEMPLATES_THUMB_HEIGHT = TEMPLATES_THUMB_MAX_HEIGHT;
        if (TEMPLATES_THUMB_WIDTH < TEMPLATES_THUMB_MIN_WIDTH) TEMPLATES_THUMB_WIDTH = TEMPLATES_THUMB_MIN_WIDTH;
        if (TEMPLATES_THUMB_WIDTH > TEMPLATES_THUMB_MAX_WIDTH) TEMPLATES_THUMB_WIDTH = TEMPLATES_THUMB_MAX_WIDTH;
        
        // Dividing by 100.0 avoids integer division: 300*50/100.0 = 150. For a 300x200 template
        // the width is round(150*1.5)=225. The width itself is never stored; only the default
        // height is adjusted.
        double sheetsThumbWidth = (int) Math.round(SHEETS_THUMB_DEFAULT_HEIGHT * SHEETS_PREFERRED_ZOOM/100.0 * m_templateWidth / m_templateHeight);
        if (sheetsThumbWidth < SHEETS_THUMB_MIN_WIDTH) {
            sheetsThumbWidth = SHEETS_THUMB_MIN_WIDTH;
            // 225 < 250, so the height becomes round(250*200/300)=167. This height is kept for
            // later calls.
            SHEETS_THUMB_DEFAULT_HEIGHT = (int) Math.round(sheetsThumbWidth * m_templateHeight / m_templateWidth);
        }
        if (sheetsThumbWidth > SHEETS_THUMB_MAX_WIDTH) {
            // For a 400x100 template the width is round(150*4)=600 > 450, so the height becomes
            // round(450*100/400)=113.
            SHEETS_THUMB_DEFAULT_HEIGHT = (int) Math.round(SHEETS_THUMB_MAX_WIDTH * m_templateHeight / m_templateWidth);
        }
    }

    /**
     * Get the template size
     * @return Double array with width and height
     */
    public double[] getTemplateSize() {        
        // A new array is returned on each call, so changing it does not affect the stored size.
        double [] mySize = new double[2]; 
        mySize[0] = m_templateWidth;
        mySize[1] = m_templateHeight;
        return mySize;
    }
    
    /**
     * Add inclusion and exclusion file filters
     * @param includeOnly Inclusion filter
     * @param excludeSupplements Exclusion filter
     */
    public void setTemplateFilters(String includeOnly, String excludeSupplements) {
        m_templatesIncludeFilter = includeOnly;
        m_templatesExcludeFilter = excludeSupplements;
    }
    
    /**
     * Edit the list of selected templates. One item for each template sheet.
     * @param templateFiles List of selected templates
     */
    public void setTemplatesList(ArrayList<File> templateFiles) {
        // The given list itself is stored, not a copy. Later changes made by the caller are seen
        // here, and getTemplatesList returns the same list.
        m_templatesList = templateFiles;
    }
    
    /**
     * Get the list of selected templates.
     * @return List of selected templates
     */
    public ArrayList<File> getTemplatesList() {
        return m_templatesList;
    }
    
    /**
     * Use a fixed set of templates. A null name is ignored.
     * @param zipFileName Name, without extension, of the ZIP file from which the templates will be loaded
     */
    public void setFixedTemplates(String zipFileName) {
        // Null is ignored, so once a fixed set is chosen this setter cannot clear it.
        if (zipFileName != null) m_fixedTemplates = zipFileName;
    }
    
    /**
     * Check if it's using a fixed set of templates
     * @return true if fixed templates are in use. 
     */
    public boolean isUsingFixedTemplates() {
        return m_fixedTemplates != null;
    }
    
    /**
     * Show the custom image template option
     * @param visible If the option is visible or not
     */
    public void setShowCustomImageTemplate(boolean visible) {
        m_showCustomImageTemplate = visible;
    }
    
    /**
     * If the custom image template option is visible
     * @return 
     */
    public boolean isShowingCustomImageTemplate() {
        return m_showCustomImageTemplate;
    }
    
    /**
     * Show the custom text template option
     * @param visible If the option is visible or not
     */
    public void setShowCustomTextTemplate(boolean visible) {
        m_showCustomTextTemplate = visible;
    }
    
    /**
     * If the custom text template option is visible
     * @return 
     */
    public boolean isShowingCustomTextTemplate() {
        return m_showCustomTextTemplate;
    }
    
    /**
     * Set the multi-file templates flag
     * @param isMultiFile 
     */
    public void setMultiFileTemplates (boolean isMultiFile) {
        m_multiFileTemplates = isMultiFile;
    }

    /**
     * Check the multi-file templates flag
     * 
     * @return 
     */
    public boolean isMultiFileTemplates () {
        return m_multiFileTemplates;
    }
    
    public void setFontManager(FontManager fontManager) {
        m_fontManager = fontManager;
    }
    
    /**
     * Set the local folder with template sheets for the current product
     * and the basename of its templates.
     * @param folder Folder with templates
     * @param basename Basename of the product
     * @throws IllegalArgumentException Will be thrown if the folder is null or is not a directory,
     * or if no basename is given and there are no templates to take it from.
     */
    public void setTemplatesFolder(File folder, String basename) throws IllegalArgumentException {
        // The fields are assigned only after all checks pass. When an exception is thrown, the
        // previous folder and basename stay as they were.
        if (folder == null || !folder.isDirectory()) {
            String message = "No existe la carpeta de plantillas: "+ (folder != null? folder.getAbsolutePath() : "NULL");
            throw new IllegalArgumentException(message);
        }
        // A blank or whitespace-only basename counts as missing and is taken from the first
        // selected template instead.
        if (basename == null || basename.trim().length() == 0) {
            if (m_templatesList == null || m_templatesList.size() == 0) {
                String message = "Prefijo para las plantillas no válido: "+ (basename != null? basename : "NULL");
                throw new IllegalArgumentException(message);                
            }
            // Calculate basename from the first template in the supplied list
            basename = FileUtils.removeExtension(m_templatesList.get(0).getName());            
        }
        m_templatesFolder = folder;
        m_basename = basename;
    }

    /**
     * Get the local folder with template sheets for the current product
     * @return Folder for the current product
     */
    public File getTemplatesFolder() {
        return m_templatesFolder;
    }
    
    /**
     * Get cached basename for templates identifier. 
     * @return Basename followed by "_", or empty if there is no basename.
     */
    public String getBaseName(){
        // For example, basename "cup" gives "cup_".
        if (m_basename == null || m_basename.isEmpty()) return ""; else return m_basename + "_";
    }
    
    /**
     * Get the working folder of the templates
     * @return Working folder for the current product
     */
    public File getWorkingFolder() {
        return m_workingFolder;
    }
    
    /**
     * Show the sheets, so that they can be edited
     * @param visible If the sheets are visible
     */
    public void setShowSheets(boolean visible) {
        m_showSheets = visible;
    }
    
    /**
     * Check if the sheets are visible and can be edited
     * @return 
     */
    public boolean isShowingSheets() {
        return m_showSheets;
    }
    
    /**
     * Allow to customize all the sheets 
     * @param allowed 
     */
    public void setFullSheetsAllowed(boolean allowed){
        m_allowFullSheets = allowed;
    }
    
    /**
     * Is the customization of all the sheets allowed?
     * @return 
     */
    public boolean isFullSheetsAllowed() {
        return m_allowFullSheets;
    }
    
    /**
     * Get the warning percentage
     * @return Percentage of clipped image to generate a warning or -1 if no warning is needed on crop.
     */
    public double getCropWarning() {
        return m_cropWarningPercent;
    }
    
    /**
     * Set the warning percentage
     * @param percent Percentage of clipped image to generate a warning or -1 if no warning is needed on crop.
     */
    public void setCropWarning(double percent) {
        m_cropWarningPercent = percent;
    }    
    
    /**
     * Get the minimum number of allowed sheets
     * @return Zero means there is no minimum.
     */
    public int getMinTemplates(){
        return m_minTemplates;
    }
    
    /**
     * Set the minimum number of allowed sheets
     * @param minTemplates Minimum number to alert the user or -1 to allow any number
     */
    public void setMinTemplates(int minTemplates){
        // Negative values, including the documented -1, are clamped to 0, which the accept checks
        // treat as no minimum.
        m_minTemplates = Math.max(0, minTemplates);
    }
    
    /**
     * Get the allowed step to increase the number of sheets
     * @return 0 or less indicates allowed changes of any number
     */
    public int getStepTemplates(){
        return m_stepTemplates;
    }
    
    /**
     * Set the step to increase the number of sheets
     * @param stepTemplates If greater than zero, the number of sheets should be a multiple of this step. 
     */
    public void setStepTemplates(int stepTemplates){
            // This value is not clamped. Any value of 0 or less disables the multiple-of check.
            m_stepTemplates = stepTemplates;
    }
    
    /**
     * Get the maximum of allowed sheets
     * @return maxTemplates Zero means there is no maximum.
     */
    public int getMaxTemplates(){
        return m_maxTemplates;
    }
    
    /**
     * Set the maximum number of allowed sheets
     * @param maxTemplates Maximum number to prevent the user from exceed or -1 to allow any number
     */
    public void setMaxTemplates(int maxTemplates){
        // Negative values are clamped to 0, which the accept checks treat as no maximum.
        m_maxTemplates = Math.max(0, maxTemplates);
    }
    
    /**
     * Set if the number of sheets must be odd
     * @param odd 
     */
    public void setOddTemplates(boolean odd) {
        m_oddTemplates = odd;
    }

    /**
     * Check if the number of sheets must be odd
     * @return 
     */
    public boolean isOddTemplates() {
        return m_oddTemplates;
    }
    
    /**
     * Get the default sheet title
     * @return "Hojas" by default or the suggested name by the user
     */
    public String getSheetsTitle() {
        return m_sheetsTitle != null? m_sheetsTitle : "Hojas";
    }
    
    /**
     * Set the default sheet title to be displayed in the UI while they are customized
     * @param title Default for sheet title. Any value different than null will be used. Null to "Hojas" by default.
     */
    public void setSheetsTitle(String title) {
        m_sheetsTitle = title;
    }
    
    /**
     * Set if the product preview should be saved
     * @param savePreview
     */
    public void setSavePreview (boolean savePreview) {
        m_savePreview = savePreview;
    }
    
        
    /**
     * Read from the config in onLoad and written back in onViewFinished.
     */
    private File m_lastUserFolder = null;
    private Template m_currentTemplate;
    private File m_currentTemplateFile;
    private Image m_mask;
    private ImageView m_maskView;
    
    // Template size
    private double m_templateWidth = 0, m_templateHeight = 0;
    
    /**
     * Activa el uso del fondo transparente.
     * @param on true para usar fondo transparente
     */
    public void setTransparentBackground(boolean on) {
        m_transparentBackground = on;
    }
    
    public String getCurrentTemplateFile() {
        // It returns an empty string rather than null when no template is loaded.
        return m_currentTemplateFile != null ? m_currentTemplateFile.getAbsolutePath() : "";
    }
    
    public void open(Window parent) {
        // Crea una nueva ventana para esta vista
        FXUtils.runAndWait(() -> m_stage = new Stage());

        // Prepara el panel principal
        StackPane stack = new StackPane();
        // Añade el contenido del editor
        stack.getChildren().add(createPane(true));
        // Crea la escena a partir del editor
        Scene scene = new Scene(stack);
        // Detecta si la clase tiene su hoja de estilos
        URL url = this.getClass().getResource("/css/TemplatesView.css");
        if (url != null) {
            // la añade a la escena si existe
            scene.getStylesheets().add(url.toExternalForm());
        }
        
        // Actualiza elementos de la escena
        FXUtils.runAndWait(() -> {
            // y la asigna como escena
            m_stage.setScene(scene);
            // Width and height are stored in mm, so dividing by 10 gives cm with one decimal: 2100
            // x 2970 mm shows "210.0 x 297.0 cm". String.format uses the default locale, so the
            // decimal separator may be a comma.
            m_stage.setTitle(
                    String.format("%.01f", m_templateWidth / 10)
                  + " x "
                  + String.format("%.01f", m_templateHeight / 10)
                  + " cm");
        });

        // Obtiene el tamaño de la pantalla en uso
        Rectangle2D data = Screen.getPrimary().getVisualBounds();
        // Establece el tamaño al 80% del máximo
        m_stage.setX(data.getMinX() + data.getWidth() * 0.1);
        m_stage.setY(data.getMinY() + data.getHeight() * 0.1);
        m_stage.setWidth(data.getWidth() * 0.8);
        m_stage.setHeight(data.getHeight() * 0.8);
        // Ventana modal sobre el parent
        m_stage.initOwner(parent);
        m_stage.initModality(Modality.WINDOW_MODAL);

        // Crea un proceso paralelo para crear la carpeta de trabajo
        // y así permitir mostrar la ventana antes que el proceso termine...
        launchThread(() -> {
            // If the working folder cannot be created, the window is never shown and no show event
            // is emitted.
            if (!createWorkingFolder()) {
                return;
            }

            // Muestra la vista cuando el proceso ha finalizado
            Platform.runLater(() -> {
                m_stage.show();
                // y anuncia a quien esté conectado el evento
                emitShow();
            });
        });
    }
    
    /**
     * Indica si una plantilla acaba de ser añadida.
     */
    public boolean isTemplateJustAdded() {
        return m_templateJustAdded;
    }
    
    /**
     * Devuelve si la ventana tiene cambios pendientes de guardar.
     */
    public boolean hasUnsavedChanges() {
        return m_unsavedChanges;
    }
    
    /**
     * Devuelve si la plantilla ha cambiado desde la última actualización.
     */
    public boolean hasUnsavedTemplateChange() {
        return m_unsavedTemplateChange;
    }
    
    public boolean hasBeenUpdated() {
        // It is true if either the job changes or the template itself are pending.
        return hasUnsavedChanges() || hasUnsavedTemplateChange();
    }
    
    /**
     * Guarda los cambios realizados en los jobs de cada plantilla.
     */
    public boolean saveChanges() {
        // false saves the edited jobs, while savePrintable passes true for the print-ready output.
        return saveTemplateFiles(false);
    }
    
    /**
     * Guarda los trabajos listos para imprimir.
     */
    public boolean savePrintable() {
        return saveTemplateFiles(true);
    }
    
    /**
     * Cancela todas las descargas activas.
     */
    public void cancelActiveDownloads() {
        // Each pass cancels the first download and removes it, until the list is empty. If the
        // list empties between the size check and get(0), the exception is ignored and the loop
        // re-checks the size.
        while (m_activeDownloads.size() > 0) {
            try {
                Download d = m_activeDownloads.get(0);
                System.out.println("Cancelling download for "
                        + d.getFile().getName());
                d.cancel();
                m_activeDownloads.remove(d);
            } catch (IndexOutOfBoundsException e) {}
        }
    }
    
    public boolean loadTemplates(ArrayList<File> list) {
        // The panes must already exist through createPane. Otherwise, or with a null list, nothing
        // is reset and false is returned.
        if (m_paneSheetsThumbs == null || list == null) {
            return false;
        }
        // Resetea la información interna
        m_templateGroupsList.clear();
        // Actualiza el mensaje
        updateTemplateHints();
        // Actualiza el panel donde se muestran las plantillas disponibles
        updateTemplatesPane();
        m_templatesList = list;
        // Actualiza los divisores
        updateDividers();
        
        // Copia los archivos que realmente va a utilizar a una carpeta de trabajo
        copyTemplatesToWorkingFolder();
        
        // Muestra las plantillas disponibles
        updateSheetsPane();
        return true;
    }
    
    /**
     * Crea el panel para editar el trabajo con los parámetros establecidos.
     *
     * @return El panel donde editar el template.
     */
    @Override
    public Pane createPane() {
        // Por defecto siempre retornará el panel pero no mostrará
        // los botones de control.
        return createPane(false);
    }
    
    /**
     * Only open() passes true, so the accept/cancel bar is added only for the standalone window
     * and not for createPane().
     */
    private Pane createPane(boolean showControls) {
        // Crea el divisor horizontal principal
        m_splitHorizontal = new SplitPane();
        m_splitHorizontal.setId("templates-horizontal-split");
        m_splitHorizontal.setOrientation(Orientation.HORIZONTAL);

        m_splitTemplates = new SplitPane();
        m_splitTemplates.setId("templates-vertical-split");
        m_splitTemplates.setOrientation(Orientation.VERTICAL);
        m_splitTemplates.getItems().addAll(
                createTemplateArea(),
                createTemplatesPane() );
        // This divider only exists once both items are added, because a two-item SplitPane has
        // exactly one divider at index 0.
        m_splitTemplates.getDividers().get(0).positionProperty().addListener(
                (o, ov, nv) -> onTemplatesSelectorExpandedChanged(o, (Number) ov, (Number) nv));
        
        // Paneles laterales de textos y hojas
        m_accordion = new Accordion();
        m_accordion.setId("templates-accordion");
        m_accordion.getPanes().addAll(
                createTextPane(),
                createSheetsPane());
        // This runs after the panes are added, so the expanded pane set here belongs to the
        // accordion.
        m_accordion.setExpandedPane(m_paneSheetsEditor);
        m_accordion.expandedPaneProperty().addListener(
                (o, ov, nv) -> onPaneSelectionChanged(o, (TitledPane) ov, (TitledPane) nv));
        m_splitHorizontal.getItems().addAll(m_splitTemplates, m_accordion);
        // Evitar que al hacer cambios en la ventana se cierre el panel
        SplitPane.setResizableWithParent(m_accordion, Boolean.FALSE);
        
        m_paneMain = new BorderPane();
        m_paneMain.setId("root-pane");
        m_paneMain.setCenter(m_splitHorizontal);
        
        if (showControls) {
            createWindowButtons();
        }
        return m_paneMain;
    }
    
    private void createWindowButtons() {
        try {
            // If the config is missing or throws, m_lastUserFolder stays null and a message is
            // printed instead of failing.
            String path = ATLmanager.getConfig().getLastUserFolder();
            if (path != null) {
                m_lastUserFolder = new File(path);
            }
        } catch (Exception e) {
            System.err.println("[TemplatesView.createWindowButtons()] "
                    + "No config found!");
        }

        Button buttonAccept = new Button("ACEPTAR");
        buttonAccept.getStyleClass().add("templates-window-button");
        buttonAccept.setOnAction((event) -> saveAndCloseWindow(event));

        Button buttonCancel = new Button("CANCELAR");
        buttonCancel.getStyleClass().add("templates-window-button");
        buttonCancel.setOnAction((event) -> closeWindowWithoutSaving(event));

        HBox hbox = new HBox();
        hbox.setId("templates-window-buttons-box");
        Region region = new Region();
        // The growing empty region pushes both buttons to the right edge, with CANCELAR to the
        // left of ACEPTAR.
        HBox.setHgrow(region, Priority.ALWAYS);
        hbox.getChildren().addAll(
                region,
                buttonCancel,
                buttonAccept);
        
        m_paneMain.setBottom(hbox);
    }

    private Pane createTemplateArea() {
        // Crea las capas vacías
        // Capa con el fondo
        m_rectWorkArea = new Rectangle(10.0, 10.0);
        m_rectWorkArea.setId("templates-work-area-rectangle");
        m_rectWorkArea.setVisible(true);
        // Capa con las imágenes insertadas
        m_groupImages = new Group();
        m_groupImages.setId("templates-images-group");
        // Máscara para la imagen inscrita y sus textos
        m_maskView = new ImageView();
        m_maskView.setId("templates-mask-image");
        m_maskView.setVisible(false);
        // Capa con los textos insertados
        m_groupTexts = new Group();
        m_groupTexts.setId("templates-texts-group");
        m_groupBounds = new Group();
        m_groupBounds.setId("templates-bounds-group");
        // Caja con las pistas para las imágenes
        m_boxHints = new VBox();
        m_boxHints.setId("templates-hints-box");
        // Botón para añadir textos a cada plantilla
        m_buttonAddText = new Button("Añadir Texto");
        m_buttonAddText.setTooltip(new Tooltip("Añade un texto personalizado sobre la plantilla"));
        m_buttonAddText.setWrapText(true);
        m_buttonAddText.setId("templates-add-text-button");
        // Both buttons are aligned top-right, and each is shifted left from that corner by its own
        // offset (20 for this one).
        m_buttonAddText.setTranslateX(-20.0);
        m_buttonAddText.setTranslateY(10.0);
        m_buttonAddText.setOnAction((event) -> addTextAction(event));
        // Botón para guardar los cambios de la plantilla actual en su miniatura
        m_buttonSaveTemplate = new Button(" Actualizar ");
        m_buttonSaveTemplate.setTooltip(new Tooltip("Guarda los cambios en la plantilla "
                + "actual y actualiza la miniatura"));
        m_buttonSaveTemplate.setWrapText(true);
        m_buttonSaveTemplate.setId("templates-save-changes-button");
        // The larger 110 offset keeps this button to the left of the add-text button at the same
        // corner instead of on top of it.
        m_buttonSaveTemplate.setTranslateX(-110.0);
        m_buttonSaveTemplate.setTranslateY(10.0);
        // Sólo se verá al mostrar las hojas
        m_buttonSaveTemplate.setVisible(isShowingSheets());
        m_buttonSaveTemplate.setOnAction((event) -> clickSaveAction(event));
        // Panel principal del área
        m_paneTemplateArea = new Pane();
        m_paneTemplateArea.setId("templates-edit-pane");
        // Child order sets the stacking from bottom to top: background, images, mask, texts, and
        // bounds on top.
        m_paneTemplateArea.getChildren().addAll(
                m_rectWorkArea,
                m_groupImages,
                m_maskView,
                m_groupTexts,
                m_groupBounds);
        
        m_paneTemplateArea.setOnMouseReleased((mouse) -> clearSelectionOnClick(mouse));
        
        // Recalcula el área de trabajo al cambiar el tamaño del panel
        ChangeListener<Number> sizeListener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> obs, Number o, Number n) {
                updateWorkArea();
            }
        };
        
        // Width and height share one listener, so a change in either dimension recomputes the work
        // area.
        m_paneTemplateArea.widthProperty().addListener(sizeListener);
        m_paneTemplateArea.heightProperty().addListener(sizeListener);

        // Control del teclado
        handleKeyboard(m_paneTemplateArea);
        
        // Panel contenedor del área de edición
        BorderPane paneArea = new BorderPane();
        paneArea.setId("templates-template-pane");
        paneArea.setCenter(m_paneTemplateArea);

        // Panel interno que contiene todos los demás
        StackPane stackArea = new StackPane();
        stackArea.setId("templates-template-area");
        stackArea.getChildren().addAll(
                paneArea,
                m_buttonAddText,
                m_buttonSaveTemplate,
                m_boxHints);
        StackPane.setAlignment(m_buttonAddText, Pos.TOP_RIGHT);
        StackPane.setAlignment(m_buttonSaveTemplate, Pos.TOP_RIGHT);
        return stackArea;
    }
    
    /**
     * Guarda los cambios realizados en el job actual y actualiza la imagen de la miniatura.
     */
    private void clickSaveCurrentTemplate() {
        Stage waitStage = AtlManagerApp.createWaitDialog("Guardando plantilla...");
        Thread async = new Thread(() -> {
            // It saves only when one of the change flags is set. The save and the thumbnail
            // refresh run on the FX thread while this worker waits.
            if (hasUnsavedChanges() || hasUnsavedTemplateChange()) {
                FXUtils.runAndWait(() -> {
                    if (saveChanges()) {
                        // The thumbnail is refreshed only if the save reports success.
                        updateSheetThumbImage(m_currentTemplateFile);
                    }
                });
            }
            // The wait dialog is closed on every path, including when there was nothing to save.
            FXUtils.runAndWait(() -> waitStage.close());
        });
        waitStage.setOnShown((event) -> startSaveTemplateThread(async, event));
        waitStage.setOnCloseRequest((event) -> stopSaveTemplateThread(async, event));
        waitStage.show();
    }

    private TitledPane createTemplatesPane() {
        m_buttonTemplatesBack = new Button("atrás");
        m_buttonTemplatesBack.setId("templates-back-button");
        m_buttonTemplatesBack.setOnAction((event) -> clickTemplatesBackAction(event));
        m_sliderZoomTemplates = new FXSlider("zoom", Pos.CENTER_LEFT, false);
        m_sliderZoomTemplates.setId("templates-thumbs-zoom");
        // The zoom value is a percentage of the base thumbnail size, limited to 20–80 and starting
        // at 50.
        m_sliderZoomTemplates.setMin(20.0);
        m_sliderZoomTemplates.setMax(80.0);
        m_sliderZoomTemplates.setCurrent(50.0);
        m_sliderZoomTemplates.setOnUpdate(() -> updateTemplatesZoom());

        HBox hbox = new HBox();
        hbox.setId("templates-selector-header");
        hbox.getChildren().addAll(m_buttonTemplatesBack, m_sliderZoomTemplates);
        HBox.setHgrow(m_sliderZoomTemplates, Priority.ALWAYS);
        
        m_paneTemplatesThumbs = new TilePane();
        m_paneTemplatesThumbs.setId("templates-thumbs-pane");
        // Panel que mostrará las miniaturas
        ScrollPane scroll = new ScrollPane(m_paneTemplatesThumbs);
        scroll.setId("templates-thumbs-scroll");
        
        // Panel para incluir el listado y los botones
        VBox vbox = new VBox();
        vbox.setId("templates-selector-box");
        vbox.getChildren().addAll(hbox, scroll);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        
        // Panel contenedor
        m_paneTemplatesSelector = new TitledPane();
        m_paneTemplatesSelector.setId("templates-selector-pane");
        m_paneTemplatesSelector.setText("PLANTILLAS");
        m_paneTemplatesSelector.setContent(vbox);
        // Without MAX_VALUE the titled pane would keep its preferred height instead of filling its
        // half of the vertical split.
        m_paneTemplatesSelector.setMaxHeight(Double.MAX_VALUE);
        m_paneTemplatesSelector.expandedProperty().addListener(
                (observable, oldValue, newValue) -> onTemplatesPaneExpandedChanged(observable,
                        (Boolean) oldValue, (Boolean) newValue));
        return m_paneTemplatesSelector;
    }
    
    private void updateTemplatesZoom() {
        double current = m_sliderZoomTemplates.getCurrent();
        // At 50%, a 600 x 290 base gives 300 x 145. At 20% it gives 120 x 58, and at 80% it gives
        // 480 x 232.
        double w = TEMPLATES_THUMB_WIDTH * current / 100;
        double h = TEMPLATES_THUMB_HEIGHT * current / 100;
        // Only StackPanes that are direct children of each thumbnail VBox get resized. Every other
        // node keeps its size.
        for (Node n : m_paneTemplatesThumbs.getChildren()) {
            if (n instanceof VBox) {
                VBox box = (VBox) n;
                for (Node nn : box.getChildren()) {
                    if (nn instanceof StackPane) {
                        StackPane stack = (StackPane) nn;
                        stack.setPrefWidth(w);
                        stack.setPrefHeight(h);
                    }
                }
            }
        }
    }
    
    /**
     * Acción del botón para volver atrás en el selector de plantillas.
     */
    private void clickTemplatesBack() {
        // Oculta el botón de retorno
        m_buttonTemplatesBack.setVisible(false);
        // Sale del grupo actual
        m_currentGroup = null;
        // Actualiza el panel con las miniaturas
        updateTemplatesPane();
    }

    /**
     * Creates the text editor pane to edit all the text properties of a template.
     */
    private TitledPane createTextPane() {
        // Remove Text Button.
        m_buttonRemoveText = new Button("Quitar Texto");
        m_buttonRemoveText.setId("templates-remove-text-button");
        m_buttonRemoveText.setOnAction(event -> removeSelectedText(event));
        // A top margin of 10 separates the button from the pane header.
        GridPane.setMargin(m_buttonRemoveText, new Insets(10, 0, 0, 0));

        Label labelText = new Label("Texto");
        labelText.getStyleClass().add("templates-text-label");
        // An unbounded max width lets the label fill its two-column cell.
        labelText.setMaxWidth(Double.MAX_VALUE);
        // Text Area.
        m_textArea = new TextArea();
        m_textArea.setId("templates-text-area");
        m_textArea.setPromptText("Escribe aquí el texto");
        // Registered as a filter, so it sees key presses before the TextArea's own handling and
        // can consume them.
        m_textArea.addEventFilter(KeyEvent.KEY_PRESSED, event -> blockInvalidTextKey(event));
        m_textArea.textProperty().addListener((observable, oldValue, newValue) ->
                onTextStringChange(observable, oldValue, newValue));
        // Fix the numeric keypad ENTER key.
        fixNumericKeypadReturn(m_textArea);

        // Add the Font Name.
        Label labelFontName = new Label("Fuente");
        labelFontName.getStyleClass().add("templates-text-label");
        labelFontName.setMaxWidth(Double.MAX_VALUE);
        // Combo for Font Name.
        m_comboFontName = new ComboBox<String>();
        m_comboFontName.setId("templates-text-font-name");
        m_comboFontName.getStyleClass().add("templates-text-combo");
        // The list is filled before the action handler is attached, so a value set while filling
        // does not reach the handler.
        updateFontList();
        m_comboFontName.setOnAction(event -> onTextActionFired(event));

        // Add the Font Size.
        Label labelFontSize = new Label("Tamaño");
        labelFontSize.getStyleClass().add("templates-text-label");
        // Spinner for Font Size.
        m_spinFontSize = new Spinner<Integer>(4, 400, 18);
        m_spinFontSize.setId("templates-text-font-size");
        m_spinFontSize.getStyleClass().add("templates-text-spinner");
        m_spinFontSize.setEditable(true);
        m_spinFontSize.valueProperty().addListener((observable, oldValue, newValue) ->
                onTextIntChange(observable, oldValue, newValue));
        m_spinFontSize.focusedProperty().addListener((observable, hadFocus, hasFocus) ->
                onFontSizeFlagChange(observable, hadFocus, hasFocus));

        // Add the Font Color.
        Label labelFontColor = new Label("Color");
        labelFontColor.getStyleClass().add("templates-text-label");
        // ColorPicker for the font color.
        m_colorPickerFont = new ColorPicker();
        m_colorPickerFont.setId("templates-text-font-color");
        m_colorPickerFont.getStyleClass().add("templates-text-combo");
        // Black is set before the action handler is attached, so this start value does not report
        // a text change.
        m_colorPickerFont.setValue(Color.BLACK);
        m_colorPickerFont.setOnAction(event -> onTextActionFired(event));

        // Add the Font Styles.
        Label labelFontStyles = new Label("Estilo");
        labelFontStyles.getStyleClass().add("templates-text-label");
        labelFontStyles.setId("templates-text-style-label");
        // Box for the font styles.
        HBox boxFontStyles = new HBox();
        boxFontStyles.setId("templates-text-styles-box");
        // Button for bold style.
        m_buttonBold = new ToggleButton();
        m_buttonBold.setId("templates-text-bold");
        m_buttonBold.getStyleClass().add("templates-text-button");
        m_buttonBold.setTooltip(new Tooltip("Negrita"));
        m_buttonBold.selectedProperty().addListener((observable, oldValue, newValue) ->
                onTextFlagChange(observable, oldValue, newValue));
        boxFontStyles.getChildren().addAll(m_buttonBold);
        // Button for italics style.
        m_buttonItalics = new ToggleButton();
        m_buttonItalics.setId("templates-text-italic");
        m_buttonItalics.getStyleClass().add("templates-text-button");
        m_buttonItalics.setTooltip(new Tooltip("Cursiva"));
        m_buttonItalics.selectedProperty().addListener((observable, oldValue, newValue) ->
                onTextFlagChange(observable, oldValue, newValue));
        boxFontStyles.getChildren().addAll(m_buttonItalics);
        // Button for underline style.
        m_buttonUnderline = new ToggleButton();
        m_buttonUnderline.setId("templates-text-under");
        m_buttonUnderline.getStyleClass().add("templates-text-button");
        m_buttonUnderline.setTooltip(new Tooltip("Subrayado"));
        m_buttonUnderline.selectedProperty().addListener((observable, oldValue, newValue) ->
                onTextFlagChange(observable, oldValue, newValue));
        boxFontStyles.getChildren().addAll(m_buttonUnderline);

        // Add the Font Align.
        Label labelFontAlign = new Label("Alineación");
        labelFontAlign.getStyleClass().add("templates-text-label");
        labelFontAlign.setId("templates-text-style-label");
        // At most one alignment button can be selected at a time. Clicking the selected one clears
        // it, so none may be selected. A switch fires the listener of the button losing selection
        // as well as the one gaining it.
        ToggleGroup buttonAlign = new ToggleGroup();
        // Box for the font align.
        HBox boxFontAlign = new HBox();
        boxFontAlign.setId("templates-text-align-box");
        // Button for align to left.
        m_buttonAlignLeft = new ToggleButton();
        m_buttonAlignLeft.setId("templates-text-left");
        m_buttonAlignLeft.getStyleClass().add("templates-text-button");
        m_buttonAlignLeft.setTooltip(new Tooltip("Alineación Izquierda"));
        m_buttonAlignLeft.setToggleGroup(buttonAlign);
        m_buttonAlignLeft.selectedProperty().addListener((observable, oldValue, newValue) ->
                onTextFlagChange(observable, oldValue, newValue));
        boxFontAlign.getChildren().add(m_buttonAlignLeft);
        // Button for align to center.
        m_buttonAlignCenter = new ToggleButton();
        m_buttonAlignCenter.setId("templates-text-center");
        m_buttonAlignCenter.getStyleClass().add("templates-text-button");
        m_buttonAlignCenter.setTooltip(new Tooltip("Alineación Centrada"));
        m_buttonAlignCenter.setToggleGroup(buttonAlign);
        m_buttonAlignCenter.selectedProperty().addListener((observable, oldValue, newValue) ->
                onTextFlagChange(observable, oldValue, newValue));
        boxFontAlign.getChildren().add(m_buttonAlignCenter);
        // Button for align to right.
        m_buttonAlignRight = new ToggleButton();
        m_buttonAlignRight.setId("templates-text-right");
        m_buttonAlignRight.getStyleClass().add("templates-text-button");
        m_buttonAlignRight.setTooltip(new Tooltip("Alineación Derecha"));
        m_buttonAlignRight.setToggleGroup(buttonAlign);
        m_buttonAlignRight.selectedProperty().addListener((observable, oldValue, newValue) ->
                onTextFlagChange(observable, oldValue, newValue));
        boxFontAlign.getChildren().add(m_buttonAlignRight);

        // Add the Paragraph Leading.
        Label labelLineSpacing = new Label("Interlineado");
        labelLineSpacing.getStyleClass().add("templates-text-label");
        labelLineSpacing.setId("templates-text-style-label");
        // Spinner for the leading size.
        m_spinLineSpacing = new Spinner<Double>(-10.0, 400.0, 0.0);
        m_spinLineSpacing.setId("templates-text-spacing");
        m_spinLineSpacing.getStyleClass().add("templates-text-spinner");
        m_spinLineSpacing.setEditable(true);
        m_spinLineSpacing.setTooltip(new Tooltip("Espacio en milímetros entre cada línea de texto"));
        m_spinLineSpacing.valueProperty().addListener((observable, oldValue, newValue) ->
                onTextDoubleChange(observable, oldValue, newValue));
        m_spinLineSpacing.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> hasTargetChanged, Boolean oldValue, Boolean newValue) {
                // An editable Spinner does not take typed text as its value on its own. Stepping
                // by zero commits the editor text when focus leaves, without changing the value by
                // a step.
                if (!newValue) {
                    // If we lost focus, then increment in 0.
                    m_spinLineSpacing.increment(0);
                }
            }
        });

        // Add the Text Rotation.
        Label labelRotation = new Label("Rotación");
        labelRotation.getStyleClass().add("templates-text-label");
        labelRotation.setId("templates-text-style-label");
        // Spinner for the rotation value.
        m_spinRotation = new Spinner<Integer>(-180, 180, 0);
        m_spinRotation.setId("templates-text-rotation");
        m_spinRotation.getStyleClass().add("templates-text-spinner");
        m_spinRotation.setEditable(true);
        m_spinRotation.valueProperty().addListener((observable, oldValue, newValue) ->
                onTextIntChange(observable, oldValue, newValue));
        m_spinRotation.setTooltip(new Tooltip("Grados en sentido horario a partir del eje horizontal"));
        m_spinRotation.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> hasTargetChanged, Boolean oldValue, Boolean newValue) {
                if (!newValue) {
                    // If we lost focus, then increment in 0.
                    m_spinRotation.increment(0);
                }
            }
        });

        // Add separator.
        Separator separator = new Separator(Orientation.HORIZONTAL);
        separator.setId("templates-text-separator");

        // Add the Text Curved Configuration.
        Label labelCurved = new Label("Texto curvado");
        labelCurved.setId("templates-text-curved-label");
        // Check to indicate if the text is curved.
        m_checkCurved = new CheckBox("");
        m_checkCurved.setId("templates-text-curved-check");
        m_checkCurved.setMaxWidth(Double.MAX_VALUE);
        m_checkCurved.setAllowIndeterminate(false);
        m_checkCurved.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> hasTargetChanged, Boolean oldValue, Boolean newValue) {
                // Update text curved.
                m_spinCurveRadius.setDisable(!newValue);
                m_comboCurveWise.setDisable(!newValue);
                updateSelectedText();
            }
        });
        labelCurved.setGraphic(m_checkCurved);

        // Add the Text Curve Wise.
        Label labelCurveWise = new Label("Sentido");
        labelCurveWise.getStyleClass().add("templates-text-sub-label");
        // Combo for curve wise.
        m_comboCurveWise = new ComboBox<Boolean>();
        m_comboCurveWise.setId("templates-text-curve-wise");
        m_comboCurveWise.getStyleClass().add("templates-text-combo");
        // true means clockwise ("Horario") and false means anti-clockwise.
        m_comboCurveWise.getItems().addAll(true, false);
        m_comboCurveWise.setConverter(new StringConverter<Boolean>() {
                @Override
                public String toString(Boolean option) {
                    // Null shows when nothing is selected.
                    if (option == null) {
                        // If null return an empty string.
                        return "";
                    }
                    if (option) {
                        return "Horario";
                    }
                    return "Anti Horario";
                }

                @Override
                public Boolean fromString(String value) {
                    // Find which option matches the string received.
                    if (value != null && value.equals("Horario")) {
                        return true;
                    }
                    return false;
                }
            });
        m_comboCurveWise.setOnAction(event -> onTextActionFired(event));

        // Add the Text Curve Radius.
        Label labelCurveRadius = new Label("Radio (mm)");
        labelCurveRadius.getStyleClass().add("templates-text-sub-label");
        // Spinner for the radius when the text is curved.
        m_spinCurveRadius = new Spinner<Double>(20.0, 400.0, 120.0);
        m_spinCurveRadius.setId("templates-text-curve-radius");
        m_spinCurveRadius.getStyleClass().add("templates-text-spinner");
        m_spinCurveRadius.setEditable(true);
        m_spinCurveRadius.valueProperty().addListener((observable, oldValue, newValue) ->
                onTextDoubleChange(observable, oldValue, newValue));
        m_spinCurveRadius.setDisable(true);
        m_spinCurveRadius.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> hasTargetChanged, Boolean oldValue, Boolean newValue) {
                if (!newValue) {
                    // If we lost focus, then increment in 0.
                    m_spinCurveRadius.increment(0);
                }
            }
        });

        // Make sure sub-items for curved text are disabled.
        m_checkCurved.setSelected(false);
        m_comboCurveWise.setDisable(true);
        m_spinCurveRadius.setDisable(true);

        // Create Grid to hold items.
        m_gridTextEditor = new GridPane();
        m_gridTextEditor.setId("templates-text-grid");
        // Two columns. Full-width items span both columns, and paired items share a row with label
        // above control.
        m_gridTextEditor.add(m_buttonRemoveText, 0, 0, 2, 1);
        m_gridTextEditor.add(labelText, 0, 1, 2, 1);
        m_gridTextEditor.add(m_textArea, 0, 2, 2, 1);
        m_gridTextEditor.add(labelFontName, 0, 3, 2, 1);
        m_gridTextEditor.add(m_comboFontName, 0, 4, 2, 1);
        m_gridTextEditor.add(labelFontSize, 0, 5, 1, 1);
        m_gridTextEditor.add(m_spinFontSize, 0, 6, 1, 1);
        m_gridTextEditor.add(labelFontColor, 1, 5, 1, 1);
        m_gridTextEditor.add(m_colorPickerFont, 1, 6, 1, 1);
        m_gridTextEditor.add(labelFontStyles, 0, 7, 1, 1);
        m_gridTextEditor.add(boxFontStyles, 0, 8, 1, 1);
        m_gridTextEditor.add(labelFontAlign, 1, 7, 1, 1);
        m_gridTextEditor.add(boxFontAlign, 1, 8, 1, 1);
        m_gridTextEditor.add(labelLineSpacing, 0, 9, 1, 1);
        m_gridTextEditor.add(m_spinLineSpacing, 0, 10, 1, 1);
        m_gridTextEditor.add(labelRotation, 1, 9, 1, 1);
        m_gridTextEditor.add(m_spinRotation, 1, 10, 1, 1);
        m_gridTextEditor.add(separator, 0, 11, 2, 1);
        m_gridTextEditor.add(labelCurved, 0, 12, 2, 1);
        m_gridTextEditor.add(labelCurveWise, 0, 13, 1, 1);
        m_gridTextEditor.add(m_comboCurveWise, 0, 14, 1, 1);
        m_gridTextEditor.add(labelCurveRadius, 1, 13, 1, 1);
        m_gridTextEditor.add(m_spinCurveRadius, 1, 14, 1, 1);

        // Add it to a Scroll Pane.
        ScrollPane scrollGrid = new ScrollPane(m_gridTextEditor);
        scrollGrid.setId("templates-text-scroll");
        scrollGrid.setMaxHeight(Double.MAX_VALUE);

        // Create pane, set grid as the content.
        m_paneTextEditor = new TitledPane();
        m_paneTextEditor.setId("templates-text-pane");
        m_paneTextEditor.setText("Texto");
        m_paneTextEditor.setContent(scrollGrid);

        return m_paneTextEditor;
    }

    /**
     * Creates the sheets editor pane to show all thumbs and add or remove sheets
     * for the current order.
     */
    private TitledPane createSheetsPane() {
        // Action buttons (add and remove sheets).
        m_buttonAddSheets = new Button("añadir " + getSheetsTitle().toLowerCase());
        m_buttonAddSheets.setId("templates-sheets-add-button");
        m_buttonAddSheets.getStyleClass().add("template-sheets-buttons");
        m_buttonAddSheets.setOnAction(event -> clickAddSheetsAction(event));
        m_buttonRemoveSheets = new Button("eliminar todas");
        m_buttonRemoveSheets.setId("templates-sheets-remove-button");
        m_buttonRemoveSheets.getStyleClass().add("template-sheets-buttons");
        m_buttonRemoveSheets.setDisable(true);
        m_buttonRemoveSheets.setOnAction(event -> clickRemoveAllSheetsAction(event));
        m_boxButtonsSheets = new HBox();
        m_boxButtonsSheets.setId("templates-sheets-buttons-box");
        // "Add" is offered only when full sheets are allowed and templates are neither fixed nor
        // multi-file. "Remove all" is offered whenever templates are not fixed, and it starts
        // disabled.
        if (isFullSheetsAllowed() && !isUsingFixedTemplates() && !isMultiFileTemplates()) {
            m_boxButtonsSheets.getChildren().add(m_buttonAddSheets);
        }
        if (!isUsingFixedTemplates()) {
            m_boxButtonsSheets.getChildren().add(m_buttonRemoveSheets);
        }

        // Total number of sheets.
        m_boxTotalZoom = new HBox();
        m_boxTotalZoom.setId("templates-sheets-total-box");
        m_labelTotalSheets = new Label("Total: 0");
        m_labelTotalSheets.setId("templates-sheets-total-label");
        // The total label is shown only for non-fixed, single-file templates. onSheetsListChanged
        // still updates its text when it is hidden.
        if (!isUsingFixedTemplates() && !isMultiFileTemplates()) {
            m_boxTotalZoom.getChildren().add(m_labelTotalSheets);
        }
        m_sliderZoomSheets = new FXSlider("zoom", Pos.CENTER_LEFT, false);
        m_sliderZoomSheets.setId("templates-sheets-zoom");
        m_sliderZoomSheets.setMin(20.0);
        m_sliderZoomSheets.setMax(90.0);
        // The preferred zoom of 50 lies inside the slider range of 20 to 90. A value outside that
        // range would be set as the start position of a slider that cannot reach it.
        m_sliderZoomSheets.setCurrent(SHEETS_PREFERRED_ZOOM);
        m_sliderZoomSheets.setOnUpdate(() -> {
                updateSheetsZoom();
            });
        HBox.setHgrow(m_sliderZoomSheets, Priority.ALWAYS);
        m_boxTotalZoom.getChildren().add(m_sliderZoomSheets);

        // Tile Pane where the sheets will be shown.
        m_paneSheetsThumbs = new TilePane();
        m_paneSheetsThumbs.setId("templates-sheets-thumbs");
        // Add it to a Scroll Pane.
        ScrollPane scrollGrid = new ScrollPane(m_paneSheetsThumbs);
        scrollGrid.setId("templates-sheets-scroll");
        if (isUsingFixedTemplates()) {
            // Fixed templates get gaps and even padding on all sides. Otherwise thumbs sit flush
            // horizontally and the total bar is indented on the left.
            m_paneSheetsThumbs.setHgap(10);
            m_paneSheetsThumbs.setPadding(new Insets(10, 10, 10, 10));
            m_boxTotalZoom.setPadding(new Insets(10, 10, 10, 10));
        } else {
            // Scroll to the end whenever the thumbs pane height changes.
            m_paneSheetsThumbs.heightProperty().addListener((o, ov, nv) -> scrollGrid.setVvalue(scrollGrid.getVmax()));
            m_paneSheetsThumbs.setHgap(0);
            m_paneSheetsThumbs.setPadding(new Insets(10, 0, 10, 0));
            m_boxTotalZoom.setPadding(new Insets(10, 0, 10, 20));
        }
        // Fires on every add or remove of a thumb. It is attached after the pane is set up, so the
        // total label starts at "Total: 0".
        m_paneSheetsThumbs.getChildren().addListener((ListChangeListener<Node>) change -> onSheetsListChanged(change));

        // Encapsulate the box and scroll to pass as the pane content.
        VBox vbox = new VBox();
        vbox.setId("templates-sheets-vbox");
        // With fixed templates both buttons are left out. The empty box is then skipped so it adds
        // no blank row above the total and zoom bar.
        if (m_boxButtonsSheets.getChildren().size() > 0) {
            vbox.getChildren().add(m_boxButtonsSheets);
        }
        vbox.getChildren().addAll(m_boxTotalZoom, scrollGrid);
        VBox.setVgrow(scrollGrid, Priority.ALWAYS);
        // Dropped files are accepted only when templates are not fixed.
        if (!isUsingFixedTemplates()) {
            // Handle files dragged onto the sheets pane.
            vbox.setOnDragOver(event -> onSheetsPaneDragOver(event));
            vbox.setOnDragDropped(event -> onSheetsPaneDragDropped(event));
        }

        // Create pane, set box as the content.
        m_paneSheetsEditor = new TitledPane();
        m_paneSheetsEditor.setId("templates-sheets-pane");
        m_paneSheetsEditor.setText(getSheetsTitle().toUpperCase());
        m_paneSheetsEditor.setContent(vbox);
        // The sheets pane stays expanded at all times.
        m_paneSheetsEditor.setCollapsible(false);

        return m_paneSheetsEditor;
    }

    /**
     * Check to see if the list of sheets changed.
     * If this occured then some sheet was added or removed.
     * @param change The list of node changes.
     */
    private void onSheetsListChanged(ListChangeListener.Change<? extends Node> change) {
        // While the flag is set, thumbs can be added or removed without reloading the first
        // template or rewriting the total label. Whoever sets it must clear it again, or the label
        // stops updating.
        if (m_ignoreSheetsUpdateChange) {
            // We ordered ignore of change.
            return;
        }
        // Only the first sub-change is examined. If a batch starts with a permutation or update,
        // an add or remove later in the same batch leaves the total label unchanged.
        if (change.next() && (change.wasRemoved() || change.wasAdded())) {
            // The count comes from m_templatesList, not from the number of thumbs, so the list
            // must be assigned before any thumb is added or this line throws. Example: 3 files
            // gives "Total: 3 " followed by the sheets title.
            if (m_templatesList.size() > 0) {
                // If there is at least one sheet on the list, load the first one.
                Template template = new Template(m_templatesList.get(0));
                // The template is loaded before getMaskTypeName is asked. updateSheetsName runs
                // only when loading succeeds and the mask type name is null or empty. A failed
                // load leaves the name as it is.
                if (template.load() && (template.getMaskTypeName() == null || template.getMaskTypeName().isEmpty())) {
                    // If no mask type name, update the sheets name.
                    updateSheetsName();
                }
                m_labelTotalSheets.setText("Total: " + m_templatesList.size() + " " + getSheetsTitle());
            } else {
                m_labelTotalSheets.setText("Total: 0");
            }
        }
    }
	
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
					buttonAddSheets.setOnAction(event -> clickAddSheetsHintAction(event));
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
				} finally {
					m_isTemplatesUpdating = false;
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
			vBox.setOnMouseClicked(event -> clickGroupThumb(group, event));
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
			vBox.setOnMouseClicked(event -> clickTemplateThumb(vBox, file, templateData, event));
			vBox.setOnDragDetected(event -> startTemplateThumbDrag(file, templateData, imageView, event));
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

    private void clickTemplateThumb(File file, String groupId, TemplateData data) {
        // Indica si se sustituye la plantilla actual o se añade en una lámina nueva
        boolean replace = true;

        // With no current template there is nothing to replace, so the template goes into a new
        // sheet without asking.
        if (m_currentTemplate == null) {
            replace = false;
        }
        else if (isMultiFileTemplates() && m_templatesList.size() > data.getIds().size()) {
            String message = "Al aplicar la nueva plantilla se eliminar\u00e1n las plantillas actuales.\n\u00bfDeseas aplicar la nueva plantilla?";
            ButtonType buttonApply = new ButtonType("Aplicar plantilla", ButtonBar.ButtonData.OK_DONE);
            ButtonType buttonCancel = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
            List<ButtonType> buttons = Arrays.asList(buttonApply, buttonCancel);
            Optional<ButtonType> result = FXUtils.showCustomAlertDialog(Alert.AlertType.CONFIRMATION,
                    "Confirmar cambio de plantilla", "", message, buttons, View.s_dialogCssResource, null,
                    ATLmanager.s_primaryStage);

            // A dialog closed without a choice gives an empty Optional and is handled like Cancel.
            if (!result.isPresent() || result.get() == buttonCancel) {
                return;
            }
        }
        else if (!isTemplateJustAdded() && !isCurrentTemplateUnzziped() || hasUnsavedChanges()) {
            String message = "Al aplicar la nueva plantilla se perder\u00e1 el contenido actual.\n\u00bfDeseas aplicar la nueva plantilla?";
            ButtonType buttonReplace = new ButtonType("Sustituir plantilla", ButtonBar.ButtonData.OK_DONE);
            ButtonType buttonAdd = new ButtonType("A\u00f1adir plantilla nueva", ButtonBar.ButtonData.OTHER);
            ButtonType buttonCancel = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
            List<ButtonType> buttons;

            // "Add" is offered only when sheets are shown and templates are not fixed. A
            // multi-file template also needs the sheet count below m_maxTemplates.
            if (isShowingSheets() && !isUsingFixedTemplates() && !data.isMultiFile()) {
                buttons = Arrays.asList(buttonReplace, buttonAdd, buttonCancel);
            }
            else if (isShowingSheets() && !isUsingFixedTemplates() && data.isMultiFile()
                    && m_templatesList.size() < m_maxTemplates) {
                buttons = Arrays.asList(buttonReplace, buttonAdd, buttonCancel);
            }
            else {
                buttons = Arrays.asList(buttonReplace, buttonCancel);
            }
            Optional<ButtonType> result = FXUtils.showCustomAlertDialog(Alert.AlertType.CONFIRMATION,
                    "Confirmar cambio de plantilla", "", message, buttons, View.s_dialogCssResource, null,
                    ATLmanager.s_primaryStage);

            if (!result.isPresent() || result.get() == buttonCancel) {
                return;
            }
            if (result.get() == buttonAdd) {
                replace = false;
            }
        }
        // The just-added flag is cleared before applying, so the next click on a thumb asks for
        // confirmation again.
        m_templateJustAdded = false;
        if (replace) {
            applyTemplate(file, groupId, data);
        }
        else {
            applyTemplateInNewSheet(file, groupId, data);
        }
    }

    private void setActiveTemplate(File file) {
        Stage stage = AtlManagerApp.createWaitDialog("Cargando plantilla...");
        // The loader runs off the FX thread. Every scene change goes through FXUtils.runAndWait,
        // so the worker blocks until each UI step finishes and the steps keep their order.
        Thread thread = new Thread(() -> {
            // Guardar los cambios de la plantilla anterior antes de cambiar
            if (this.m_currentTemplateFile != null
                    && (file == null || !file.getAbsolutePath().equals(this.m_currentTemplateFile.getAbsolutePath()))
                    && (hasUnsavedChanges() || hasUnsavedTemplateChange())) {
                // The previous template is saved only when switching to a different file, by
                // absolute path, or to none. Its sheet thumbnail is refreshed only if the save
                // succeeds.
                FXUtils.runAndWait(() -> {
                    if (saveChanges()) {
                        updateSheetThumbImage(this.m_currentTemplateFile);
                    }
                });
            }
            if (file != null && file.exists()) {
                FXUtils.runAndWait(() -> loadTemplateItems(file));
                this.m_currentTemplateFile = file;
            }
            else {
                // A null or missing file clears the nodes and the mask and leaves no current file.
                FXUtils.runAndWait(() -> removeTemplateNodes());
                this.m_currentTemplateFile = null;
                m_mask = null;
            }
            // With multi-file templates m_unsavedChanges survives the switch, because it covers
            // the whole set of sheets.
            if (!isMultiFileTemplates()) {
                m_unsavedChanges = false;
            }
            FXUtils.runAndWait(() -> {
                if (isShowingSheets()) {
                    highlightSheet(file);
                }
                // The wait dialog is closed last, on the FX thread, after highlighting.
                stage.close();
            });
        });
        // The shown and close-request handlers receive the worker thread.
        stage.setOnShown(event -> startActiveTemplateThread(thread, event));
        stage.setOnCloseRequest(event -> stopActiveTemplateThread(thread, event));
        stage.show();
    }

    private void loadTemplateItems(File file) {
        Template template = new Template(file);

        // A failed load returns before any field or node is touched.
        if (!template.load()) {
            System.err.println("[TemplatesView.loadTemplateItems()] Error al cargar plantilla desde "
                    + file.getAbsolutePath());
            return;
        }
        int maskWidth = Math.round(template.getMaskWidth());
        int maskHeight = Math.round(template.getMaskHeight());
        // sizeChanged compares mask sizes rounded to whole units against the previous template, so
        // 250.4 against 250.0 counts as unchanged. It is computed before m_templateWidth and
        // m_templateHeight are overwritten.
        boolean sizeChanged = !(maskWidth == (int) Math.round(m_templateWidth)
                && maskHeight == (int) Math.round(m_templateHeight));

        m_templateWidth = template.getMaskWidth();
        m_templateHeight = template.getMaskHeight();
        if (m_paneTemplateArea == null) {
            System.err.println("[TemplatesView.loadTemplateItems()] \u00c1rea de la plantilla no inicializada");
            return;
        }
        // The template groups are rebuilt only after a size change, and only for single-file
        // templates that are not fixed.
        if (sizeChanged && !isMultiFileTemplates() && !isUsingFixedTemplates()) {
            m_templateGroupsList.clear();
            updateTemplatesPane();
            updateDividers();
        }
        m_currentTemplate = template;
        String baseName = FileUtils.removeExtension(file.getName());
        // The mask file named by the template is looked up in the template's own folder. Without
        // one, "<base>.png" is used, e.g. "T_COVER.xml" gives "T_COVER.png".
        File maskFile = new File(file.getParentFile(),
                template.getMaskFile() != null ? template.getMaskFile().getName() : baseName + ".png");

        m_mask = maskFile.exists() ? new Image("file:" + maskFile.getAbsolutePath()) : null;
        removeTemplateNodes();
        m_rectWorkArea.setVisible(true);
        m_boxHints.setVisible(false);
        m_buttonAddText.setDisable(false);
        m_buttonSaveTemplate.setDisable(false);
        updateWorkArea();

        // Elementos de imagen
        for (TemplateItem item : template.getTemplateItems(0)) {
            // Positions are stored as fractions of the template size. For example, x = 50 on a
            // 250-wide template gives relX 0.2. A 500 px work area at x = 10 then places the node
            // at 10 + 0.2 * 500 = 110.
            double relX = item.getX() / m_templateWidth;
            double relY = item.getY() / m_templateHeight;
            // Sizes use the same scale: a 100-wide item on a 250-wide template in a 500 px area is
            // 200 px wide.
            double width = item.getWidth() / m_templateWidth * m_rectWorkArea.getWidth();
            double height = item.getHeight() / m_templateHeight * m_rectWorkArea.getHeight();
            TemplateItemImage image = new TemplateItemImage(width, height);

            item.setImageNode(image);
            item.setNodeTranslateX(relX);
            item.setNodeTranslateY(relY);
            image.setTranslate(m_rectWorkArea.getX() + relX * m_rectWorkArea.getWidth(),
                    m_rectWorkArea.getY() + relY * m_rectWorkArea.getHeight());
            handleImageMouse(image);
            // Item sizes are divided by 10 and shown in cm, so 155 shows as "15.5 cm".
            Tooltip.install(image,
                    new Tooltip(String.format("%.01f", item.getWidth() / 10.0F) + " x "
                    + String.format("%.01f", item.getHeight() / 10.0F) + " cm"));
            // Recortar las imágenes que sobresalen del área de trabajo
            if (item.getWidth() > m_templateWidth || item.getHeight() > m_templateHeight) {
                // For an item larger than the template, the clip is a work-area-sized window
                // offset by half the overflow. For example, 600 px scaled against a 500 px area
                // gives clipX 50.
                double clipX = item.getWidth() > m_templateWidth ? Math.abs(width - m_rectWorkArea.getWidth()) / 2.0 : 0.0;
                double clipY = item.getHeight() > m_templateHeight ? Math.abs(height - m_rectWorkArea.getHeight()) / 2.0 : 0.0;
                image.setClip(new Rectangle(clipX, clipY, m_rectWorkArea.getWidth(), m_rectWorkArea.getHeight()));
            }
            // This is the text after the first underscore of the base name, e.g. "T_IMAGE_COVER"
            // gives "IMAGE_COVER". With no underscore, indexOf gives -1 and the whole name is
            // used.
            String templateSuffix = baseName.substring(baseName.indexOf("_") + 1);

            // Sombra interior que marca la zona visible de la portada según el producto
            if (!product.equals("") && product.matches("ALBUM_2P_LAT_.*")) {
                if (templateSuffix.equals("IMAGE_LAT_RIGHT")) {
                    double[] visibleMeasures = getVisibleMeasures(m_templateWidth, m_templateHeight, product);
                    InnerShadow shadow = new InnerShadow();
                    shadow.setChoke(0.8);
                    shadow.setWidth(visibleMeasures[0]);
                    shadow.setHeight(visibleMeasures[1]);
                    shadow.setColor(Color.BLACK);
                    image.setEffect(shadow);
                }
            }
            else if (!product.equals("") && product.matches("ALBUM_2P_F_.*")) {
                if (templateSuffix.equals("IMAGE_COVER")) {
                    double[] visibleMeasures = getVisibleMeasures(m_templateWidth, m_templateHeight, product);
                    InnerShadow shadow = new InnerShadow();
                    shadow.setChoke(0.8);
                    shadow.setWidth(visibleMeasures[0]);
                    shadow.setHeight(visibleMeasures[1]);
                    shadow.setColor(Color.BLACK);
                    image.setEffect(shadow);
                }
            }
            else if (!product.equals("") && product.matches("ALBUM_3P_F_.*")) {
                if (templateSuffix.equals("IMAGE_COVER")) {
                    double[] visibleMeasures = getVisibleMeasures(m_templateWidth, m_templateHeight, product);
                    InnerShadow shadow = new InnerShadow();
                    shadow.setChoke(0.8);
                    shadow.setWidth(visibleMeasures[0]);
                    shadow.setHeight(visibleMeasures[1]);
                    shadow.setColor(Color.BLACK);
                    image.setEffect(shadow);
                }
            }
            else if (!product.equals("") && product.matches("ALBUM_PRESS_2P_F.*")) {
                if (templateSuffix.equals("IMAGE_COVER")) {
                    double[] visibleMeasures = getVisibleMeasures(m_templateWidth, m_templateHeight, product);
                    InnerShadow shadow = new InnerShadow();
                    shadow.setChoke(0.8);
                    shadow.setWidth(visibleMeasures[0]);
                    shadow.setHeight(visibleMeasures[1]);
                    shadow.setColor(Color.BLACK);
                    image.setEffect(shadow);
                }
            }
            else if (!product.equals("") && product.matches("FAMILY_2P_F.*")) {
                if (templateSuffix.equals("IMAGE_COVER")) {
                    double[] visibleMeasures = getVisibleMeasures(m_templateWidth, m_templateHeight, product);
                    InnerShadow shadow = new InnerShadow();
                    shadow.setChoke(0.8);
                    shadow.setWidth(visibleMeasures[0]);
                    shadow.setHeight(visibleMeasures[1]);
                    shadow.setColor(Color.BLACK);
                    image.setEffect(shadow);
                }
            }
            else if (!product.equals("") && product.matches("SIGNS_20X30_2P_F.*") && templateSuffix.equals("IMAGE_COVER")) {
                double[] visibleMeasures = getVisibleMeasures(m_templateWidth, m_templateHeight, product);
                InnerShadow shadow = new InnerShadow();
                shadow.setChoke(0.8);
                shadow.setWidth(visibleMeasures[0]);
                shadow.setHeight(visibleMeasures[1]);
                shadow.setColor(Color.BLACK);
                image.setEffect(shadow);
            }
            // Cargar la imagen ya asignada al elemento, si existe
            for (String ext : new String[]{"jpg", "jpeg", "png", "JPG", "JPEG", "PNG"}) {
                File imageFile = new File(file.getParentFile(), baseName + "_" + item.getName() + "." + ext);
                if (imageFile.isFile()) {
                    image.loadImage(imageFile);
                    image.setImageRotation(item.getRotation());
                    image.setImageCrop(item.getCrop());
                    break;
                }
            }
            image.setLastUserFolder(m_lastUserFolder);
            image.setOnImageChanged(imageFile -> nodeImageChanged(image, imageFile));
            image.setOnImageRotated(() -> m_unsavedChanges = true);
            image.setOnImageError(() -> AtlManagerApp.showAlertDialog(Alert.AlertType.ERROR, "Cargar imagen", "",
                    image.getLastLoadError()));
            m_groupImages.getChildren().add(image);
            m_groupBounds.getChildren().add(image.getBoundingNode());
            // m_items holds the image items first, in template order. Text items are added after
            // them through addText.
            m_items.add(item);
        }

        // Elementos de texto
        for (TemplateItem item : template.getTemplateItems(1)) {
            TemplateItemText text = new TemplateItemText();
            // An item with empty text shows its name as a placeholder.
            text.setText(item.getText().isEmpty() ? item.getName() : item.getText());
            Font font = null;

            if (m_fontManager != null) {
                FontWeight weight = item.isBold() ? FontWeight.BOLD : FontWeight.NORMAL;
                FontPosture posture = item.isItalic() ? FontPosture.ITALIC : FontPosture.REGULAR;
                font = m_fontManager.getFont(item.getFontName(), weight, posture, item.getFontSize() * getFontScaling());
            }
            if (font != null) {
                text.setFont(font);
                updateFontList();
            }
            else {
                System.err.println("[TemplatesView.loadTemplateItems()] Fuente " + item.getFontName()
                        + " no encontrada.");
                // If the font manager is absent or does not know the font, JavaFX resolves the
                // font by name at the same scaled size.
                text.setFont(Font.font(item.getFontName(), item.getFontSize() * getFontScaling()));
            }
            double[] fontColor = item.getFontColor();
            // Text colour is always fully opaque. Only the RGB components of the item colour are
            // used.
            text.setFill(new Color(fontColor[0], fontColor[1], fontColor[2], 1.0));
            text.setTextAlignment(item.getTextAlignment());
            text.setUnderline(item.isUnderline());
            text.setCurved(item.isCurvedText());
            // The curve radius is scaled like widths, from template units to work-area pixels.
            text.setRadius(item.getCurvedRadius() / m_templateWidth * m_rectWorkArea.getWidth());
            text.setClockwise(item.isCurvedClockwise());
            text.rotate(item.getNodeRotation());
            addText(item, text);
        }
        clearSelection();
        updateTextsVisibility(template);
        // This is set after every successful load, even if nothing was edited, so switching away
        // in setActiveTemplate always saves the template that was loaded.
        m_unsavedTemplateChange = true;
    }

    /**
     * Medidas visibles (ancho, alto) según el tamaño de la máscara y el producto.
     */
    private double[] getVisibleMeasures(double width, double height, String productName) {
        double[] measures = new double[2];

        // Only exact mask sizes are recognised. Any other size or product returns {0, 0}, which
        // gives the shadow a zero width and height. For example, 155 x 260 gives 130 x 210.
        if (productName.matches("ALBUM_2P_LAT_.*")) {
            if (width == 155.0 && height == 260.0) {
                measures[0] = 130.0;
                measures[1] = 210.0;
            }
            else if (width == 205.0 && height == 310.0) {
                measures[0] = 170.0;
                measures[1] = 260.0;
            }
            else if (width == 255.0 && height == 360.0) {
                measures[0] = 220.0;
                measures[1] = 310.0;
            }
            else if (width == 305.0 && height == 410.0) {
                measures[0] = 270.0;
                measures[1] = 360.0;
            }
            else if (width == 195.0 && height == 360.0) {
                measures[0] = 155.0;
                measures[1] = 305.0;
            }
            else if (width == 255.0 && height == 410.0) {
                measures[0] = 220.0;
                measures[1] = 360.0;
            }
            else if (width == 255.0 && height == 460.0) {
                measures[0] = 220.0;
                measures[1] = 410.0;
            }
            else if (width == 255.0 && height == 260.0) {
                measures[0] = 220.0;
                measures[1] = 210.0;
            }
            else if (width == 255.0 && height == 260.0) {
                measures[0] = 220.0;
                measures[1] = 210.0;
            }
            else if (width == 255.0 && height == 300.0) {
                measures[0] = 220.0;
                measures[1] = 250.0;
            }
            else if (width == 305.0 && height == 310.0) {
                measures[0] = 270.0;
                measures[1] = 260.0;
            }
            else if (width == 305.0 && height == 360.0) {
                measures[0] = 270.0;
                measures[1] = 310.0;
            }
            else if (width == 355.0 && height == 360.0) {
                measures[0] = 320.0;
                measures[1] = 310.0;
            }
        }
        else if (productName.matches("ALBUM_2P_F_.*") || productName.matches("ALBUM_3P_F_.*")
                || productName.matches("ALBUM_PRESS_2P_F.*") || productName.matches("FAMILY_2P_F.*")
                || productName.matches("SIGNS_20X30_2P_F.*")) {
            // For example, 250 x 260 gives 195 x 210.
            if (width == 250.0 && height == 260.0) {
                measures[0] = 195.0;
                measures[1] = 210.0;
            }
            else if (width == 300.0 && height == 310.0) {
                measures[0] = 245.0;
                measures[1] = 260.0;
            }
            else if (width == 350.0 && height == 360.0) {
                measures[0] = 295.0;
                measures[1] = 310.0;
            }
            else if (width == 400.0 && height == 410.0) {
                measures[0] = 345.0;
                measures[1] = 360.0;
            }
            else if (width == 290.0 && height == 360.0) {
                measures[0] = 235.0;
                measures[1] = 310.0;
            }
            else if (width == 350.0 && height == 410.0) {
                measures[0] = 295.0;
                measures[1] = 360.0;
            }
            else if (width == 350.0 && height == 460.0) {
                measures[0] = 295.0;
                measures[1] = 410.0;
            }
            else if (width == 350.0 && height == 260.0) {
                measures[0] = 295.0;
                measures[1] = 210.0;
            }
            else if (width == 350.0 && height == 300.0) {
                measures[0] = 295.0;
                measures[1] = 250.0;
            }
            else if (width == 400.0 && height == 310.0) {
                measures[0] = 345.0;
                measures[1] = 260.0;
            }
            else if (width == 400.0 && height == 360.0) {
                measures[0] = 342.0;
                measures[1] = 310.0;
            }
            else if (width == 450.0 && height == 360.0) {
                measures[0] = 392.0;
                measures[1] = 310.0;
            }
        }
        return measures;
    }

    private void nodeImageChanged(TemplateItemImage image, File file) {
        m_unsavedChanges = true;
        File lastUserFolder = image.getLastUserFolder();

        // The last folder, and with several masks the image itself, are propagated only when the
        // changed image reports a folder.
        if (lastUserFolder != null) {
            m_lastUserFolder = lastUserFolder;
            for (TemplateItem item : m_items) {
                TemplateItemNode node = item.getNode();
                if (node instanceof TemplateItemImage) {
                    ((TemplateItemImage) node).setLastUserFolder(m_lastUserFolder);
                }
                // Con varias máscaras, la misma imagen se carga en todos los elementos de imagen
                if (m_currentTemplate.isMultiMask() && item.getType() == 0) {
                    TemplateItemImage otherImage = (TemplateItemImage) node;
                    if (otherImage.equals(image)) {
                        continue;
                    }
                    otherImage.loadImage(file, false);
                }
            }
        }
    }

    private void updateSheetThumbImage(File file) {
        // The position in m_templatesList must match the thumb's position in the pane. A file not
        // in the list changes nothing.
        int index = m_templatesList.indexOf(file);

        if (index >= 0 && index < m_paneSheetsThumbs.getChildren().size()) {
            // Each sheet thumb is expected to be a BorderPane whose center is a StackPane holding
            // the ImageView.
            for (Node node : ((StackPane) ((BorderPane) m_paneSheetsThumbs.getChildren().get(index))
                    .getCenter()).getChildren()) {
                if (node instanceof ImageView) {
                    setTemplateImageToSheetThumb(file, (ImageView) node);
                }
            }
        }
    }

    public void setTemplateImageToSheetThumb(File sheetZipOrPng, ImageView thumbView) {
        double viewWidth = thumbView.getFitWidth();
        double viewHeight = thumbView.getFitHeight();
        Image image;

        // A view without a fit size gets no image, which also keeps the ratio and the fallback
        // image below from using a zero size.
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }

        // Se usa la imagen __PREVIEW.png y, si no existe, la imagen .jpg.
        File jpgFile = new File(sheetZipOrPng.getParent(), FileUtils.removeExtension(sheetZipOrPng.getName()) + "__PREVIEW.png");
        if (!jpgFile.isFile()) {
            jpgFile = new File(sheetZipOrPng.getParent(), FileUtils.removeExtension(sheetZipOrPng.getName()) + ".jpg");
        }
        if (jpgFile.isFile()) {
            // The Image(String) constructor loads synchronously by default, so its width and
            // height are available on the next lines.
            image = new Image("file:" + jpgFile.getAbsolutePath());
            thumbView.setImage(image);
            double imageProportion = image.getWidth() / image.getHeight();
            double thumbProportion = viewWidth / viewHeight;
            // The viewport is cropped only when the aspect ratios differ by more than 10%. For
            // example, a 1000×700 image (1.43) in a 100×100 view differs by 0.43, so it is
            // cropped.
            if (Math.abs(1 - imageProportion / thumbProportion) > 0.1) {
                thumbView.setViewport(
                        FXUtils.fitRectangle(new Rectangle2D(0, 0, image.getWidth(), image.getHeight()),
                                new Rectangle2D(0, 0, viewWidth, viewHeight))
                );
            }
        } else {
            image = FXUtils.textToImage(
                    "miniatura\nno\ndisponible",
                    " -fx-alignment: center; -fx-text-alignment: center; -fx-background-color: white; -fx-text-fill:rgb(198,0,84); -fx-font-family: Roboto; -fx-font-weight: bold;",
                    (int) viewWidth, (int) viewHeight
            );
            thumbView.setImage(image);
        }
    }

    /**
     * Elimina todas las imágenes, campos de texto, rectángulos e items de la plantilla.
     */
    private void removeTemplateNodes() {
        // Each part is checked because this can run before the view has built its groups or item
        // list.
        if (m_groupTexts != null) {
            m_groupTexts.getChildren().clear();
        }
        if (m_groupImages != null) {
            m_groupImages.getChildren().clear();
        }
        if (m_groupBounds != null) {
            m_groupBounds.getChildren().clear();
        }
        if (m_items != null) {
            m_items.clear();
        }
    }

    /**
     * Crea los grupos de plantillas disponibles para el tamaño actual.
     * @return true si hay al menos un grupo.
     */
    private boolean initializeTemplatesGroups() {
        final String SIZE = Utils.getFormattedSize(m_templateWidth, m_templateHeight);

        // Clearing first makes repeated calls rebuild the list rather than append to it. The
        // custom groups are added before the configured ones, so they come first.
        m_templateGroupsList.clear();

        if (isShowingCustomImageTemplate()) {
            if (generateCustomTemplateZip(SIZE, m_templateWidth, m_templateHeight, 1)) {
                TemplateData template = new TemplateData("LOCAL_CUSTOM_IMAGE_" + SIZE,
                        "Plantilla de imagen personalizada", null);
                TemplateGroup group = new TemplateGroup("LOCAL_CUSTOM_IMAGE");
                group.setSize(SIZE);
                group.setName("Imagen Personalizada");
                group.addTemplateData(template);
                m_templateGroupsList.add(group);
            } else {
                System.err.println("[TemplatesView.initializeTemplatesGroups] No se ha podido " +
                        "generar la plantilla de imagen personalizada.");
            }
        }
        if (isShowingCustomTextTemplate()) {
            if (generateCustomTemplateZip(SIZE, m_templateWidth, m_templateHeight, 0)) {
                TemplateData template = new TemplateData("LOCAL_CUSTOM_TEXT_" + SIZE,
                        "Plantilla de Texto personalizado", null);
                TemplateGroup group = new TemplateGroup("LOCAL_CUSTOM_TEXT");
                group.setSize(SIZE);
                group.setName("Texto Personalizado");
                group.addTemplateData(template);
                m_templateGroupsList.add(group);
            } else {
                System.err.println("[TemplatesView.initializeTemplatesGroups] No se ha podido " +
                        "generar la plantilla de texto personalizado.");
            }
        }
        for (org.w3c.dom.Node groupNode : m_xml.getNodesByPath("/LabConfig/EditorData/TemplateGroups/TemplateGroup")) {
            if (m_xml.getNodeById("/Sizes/Size", SIZE, groupNode) != null) {
                String current = m_xml.getAttribute(groupNode, "id");
                if (current == null) {
                    continue;
                }
                TemplateGroup group = new TemplateGroup(current);
                group.setSize(SIZE);
                current = m_xml.getAttribute(groupNode, "description");
                if (current != null) {
                    group.setName(current);
                }
                current = m_xml.getAttribute(groupNode, "logo");
                if (current != null) {
                    group.setLogo(current);
                }
                for (org.w3c.dom.Node templateNode : m_xml.getNodesByPath("/Templates/Template",
                        groupNode)) {
                    String id = m_xml.getAttribute(templateNode, "id");
                    if (id == null) {
                        continue;
                    }
                    // Se filtran las plantillas a manejar.
                    if ((m_templatesIncludeFilter == null || id.matches(m_templatesIncludeFilter)) &&
                            (m_templatesExcludeFilter == null || !id.matches(m_templatesExcludeFilter))) {
                        // Without a sizes attribute a template applies to every size. The
                        // attribute is the regex and the current size is the text matched against
                        // it.
                        String sizes = m_xml.getAttribute(templateNode, "sizes", ".*");
                        if (SIZE.matches(sizes)) {
                            group.addTemplateData(new TemplateData(id,
                                    m_xml.getAttribute(templateNode, "description"),
                                    m_xml.getAttribute(templateNode, "multifile")));
                        }
                    }
                }
                // Groups left without any template after filtering are not listed.
                if (group.hasTemplates()) {
                    m_templateGroupsList.add(group);
                }
            }
        }

        updateTemplateHints();

        // updateTemplateHints runs even when no group was found.
        return m_templateGroupsList.size() > 0;
    }

    private void updateSheetsPane() {
        if (isShowingSheets()) {
            m_paneSheetsThumbs.getChildren().clear();
            FXUtils.runAndWait(
                    () -> {
                        int index;

                        List<File> activeTemplates = m_templatesList != null ? m_templatesList : new ArrayList<>();

                        // The index advances only when the entry is kept, because remove() shifts
                        // the following entries down into the current slot. activeTemplates is
                        // m_templatesList itself when that is non-null, so entries whose thumbnail
                        // cannot be added are dropped from the field and not from a copy.
                        for (index = 0; index < activeTemplates.size(); ) {
                            File current = activeTemplates.get(index);
                            if (addSheetThumb(current, -1) == -1) {
                                // La plantilla ya no existe, hay que borrarla de la lista.
                                activeTemplates.remove(index);
                                if (ATLmanager.DebugMode) {
                                    System.out.println("La plantilla " + current.getName() +
                                            " ya no existe. Eliminando de la lista de plantillas activas (" +
                                            current.getAbsolutePath() + ")");
                                }
                            } else {
                                index++;
                            }
                        }
                    }
            );
        }

        // The first remaining sheet becomes active and sheet removal is enabled. An empty list
        // leaves both unchanged.
        if (m_templatesList != null && m_templatesList.size() > 0) {
            setActiveTemplate(m_templatesList.get(0));
            m_buttonRemoveSheets.setDisable(false);
        }
    }

    /**
     * Redimensiona el área de trabajo para adaptarla al parent ajustando el tamaño y centrándola.
     * También desplaza y escala los nodos de la plantilla según el cambio de tamaño.
     */
    private void updateWorkArea() {
        final Pane PARENT = ((Pane) m_rectWorkArea.getParent());

        // Returns while the parent is not laid out yet, since fitting into a zero-sized parent
        // gives no usable area.
        if (PARENT == null || PARENT.getWidth() == 0 || PARENT.getHeight() == 0) {
            return;
        }

        Rectangle container = FXUtils.fitRectangle(
                new Rectangle(0, 0, PARENT.getWidth(), PARENT.getHeight()),
                new Rectangle(0, 0, m_templateWidth, m_templateHeight)
        );
        // The width is read before the work area is resized, so the ratio below is the scale step.
        // For example, 400 to 600 pixels gives 1.5.
        double oldWidth = m_rectWorkArea.getWidth();

        m_rectWorkArea.setX(container.getX());
        m_rectWorkArea.setY(container.getY());
        m_rectWorkArea.setWidth(container.getWidth());
        m_rectWorkArea.setHeight(container.getHeight());

        if (m_mask != null) {
            m_maskView.setVisible(true);
            m_maskView.setImage(m_mask);
            m_maskView.setX(container.getX());
            m_maskView.setY(container.getY());
            m_maskView.setFitWidth(container.getWidth());
            m_maskView.setFitHeight(container.getHeight());
        } else {
            m_maskView.setVisible(false);
        }

        updateNodePositions(container.getWidth() / oldWidth);
    }

    private double getFontScaling() {
        if (m_rectWorkArea != null && m_rectWorkArea.getWidth() != 0 && m_templateWidth != 0) {
            // 25.4 / 72 is about 0.3528, the millimetres in one typographic point. For example, a
            // 400-pixel work area over a template width of 200 gives 2 × 0.3528 ≈ 0.706.
            return m_rectWorkArea.getWidth() / m_templateWidth * 25.4 / 72.0;
        } else {
            return 1;
        }
    }

    private void updateNodePositions(double scale) {
        if (m_items != null) {
            m_items.stream().forEach((item) -> {
                // Item translations are relative to the work area. For example, 0.25 on an
                // 800-pixel area starting at x = 100 places the node at 300.
                double translateX = m_rectWorkArea.getX() + item.getNodeTranslateX() * m_rectWorkArea.getWidth();
                double translateY = m_rectWorkArea.getY() + item.getNodeTranslateY() * m_rectWorkArea.getHeight();
                TemplateItemNode node = item.getNode();
                node.scale(scale);
                node.setTranslate(translateX, translateY);

                if (node instanceof TemplateItemImage) {
                     Rectangle imageClip = (Rectangle) node.getClip();

                    // The clip keeps its origin and is resized to the new work area.
                    if (imageClip != null) {
                        node.setClip(new Rectangle(
                                imageClip.getX(), imageClip.getY(),
                                m_rectWorkArea.getWidth(), m_rectWorkArea.getHeight()
                        ));
                    }
                }
            });
        }
    }

    private void updateTextsVisibility(Template template) {
        // Nothing to update until the text editor panel exists. Only the add-text button follows
        // the template's text permission.
        if (m_paneTextEditor == null) {
            return;
        }
        m_buttonAddText.setDisable(!template.isTextsAllowed());
    }

    /**
     * Abre o cierra (colapsa) el panel derecho de la interfaz, que contiene el {@link #m_accordion},
     * y bloquea o desbloquea el divisor del split horizontal.
     * @param enable Si se hace visible el panel de la derecha.
     */
    private void updateRightPanelVisibility(boolean enable) {
        if (enable) {
            m_accordion.setMinWidth(Region.USE_COMPUTED_SIZE);
            m_splitHorizontal.setDividerPositions(new double[] { 0.7 });
            // lookupAll also returns dividers of nested split panes, so only dividers whose parent
            // has this id are changed.
            m_splitHorizontal.lookupAll(".split-pane-divider").stream().forEach(div -> {
                if (div.getParent().getId().equals("templates-horizontal-split")) {
                    div.setMouseTransparent(false);
                }
            });
        } else {
            // Minimum width 0 lets the accordion shrink completely when the divider moves to 1.0.
            // The mouse-transparent divider then cannot be dragged to reopen it.
            m_accordion.setMinWidth(0);
            m_splitHorizontal.setDividerPositions(new double[] { 1.0 });
            m_splitHorizontal.lookupAll(".split-pane-divider").stream().forEach(div -> {
                if (div.getParent().getId().equals("templates-horizontal-split")) {
                    div.setMouseTransparent(true);
                }
            });
        }
    }

    /**
     * Aplica la plantilla que se pasa como argumento; si es múltiple, reemplaza las hojas ya existentes.
     * @param file El ZIP de la plantilla.
     * @param name El ID de la plantilla.
     * @param data El TemplateData.
     */
    private void applyTemplate(File file, String name, TemplateData data) {
        ZippedTemplate toLoad = null;
        File lastLoadedTemplate = null;

        // A multi-file template replaces all sheets with one sheet per id. Ids that fail are
        // logged and skipped, and the first sheet added is activated.
        if (data.isMultiFile()) {
            removeAllSheets();

            for (String id : data.getIds()) {
                File currentSheet = addSheetFromZip(file, id);
                if (currentSheet == null) {
                    System.err.println("[TemplatesView.applyTemplateInNewSheet()] No se puede añadir nueva " +
                            "plantilla múltiple " + id + " desde el archivo " + file + ".");
                } else {
                    if (lastLoadedTemplate == null) {
                        lastLoadedTemplate = currentSheet;
                    }
                }
            }
        } else {
            // Plantilla de un solo archivo.
            toLoad = new ZippedTemplate(name, file);
        }

        // The unsaved flags are cleared before loading, so the applied template starts unmodified.
        m_unsavedChanges = false;
        m_unsavedTemplateChange = false;

        // A single-file template is loaded from <id>.template in m_unzipFolder only if extraction
        // succeeds. Otherwise nothing is loaded.
        if (toLoad != null && extractTemplateFiles(toLoad)) {
            loadTemplateItems(new File(m_unzipFolder, toLoad.getTemplateId() + ".template"));
        } else if (lastLoadedTemplate != null) {
            setActiveTemplate(lastLoadedTemplate);
        }
    }

    /**
     * Añade la plantilla en hojas nuevas y activa la primera hoja añadida.
     * @param file El ZIP de la plantilla.
     * @param name El ID de la plantilla.
     * @param data El TemplateData.
     */
    private void applyTemplateInNewSheet(File file, String name, TemplateData data) {
        File sheet = null;
        if (data.isMultiFile()) {
            File firstLoadedTemplate = null;
            for (String id : data.getIds()) {
                File currentSheet = addSheetFromZip(file, id);
                if (currentSheet == null) {
                    System.err.println("[TemplatesView.applyTemplateInNewSheet()] No se puede añadir nueva " +
                            "plantilla múltiple " + id + " desde el archivo " + file + ".");
                } else {
                    if (firstLoadedTemplate == null) {
                        firstLoadedTemplate = currentSheet;
                    }
                }
            }
            sheet = firstLoadedTemplate;
        } else {
            sheet = addSheetFromZip(file, name);
            if (sheet == null) {
                System.err.println("[TemplatesView.applyTemplateInNewSheet()] No se puede añadir nueva " +
                        "plantilla " + name + " desde el archivo " + file + ".");
            }
        }

        if (sheet != null) {
            setActiveTemplate(sheet);
        }
    }

    private void highlightSheet(File l_selectedTemplate) {
        if (m_paneSheetsThumbs == null) {
            return;
        }
        for (Node thumb : m_paneSheetsThumbs.getChildren()) {
            if (thumb.getUserData() instanceof File) {
                File current = (File) thumb.getUserData();
                // Absolute paths are compared, so distinct File objects for the same path match.
                // Every other File thumb has its id reset, leaving at most one highlighted.
                if (current.getAbsolutePath().equals(l_selectedTemplate.getAbsolutePath())) {
                    thumb.setId("selected-template-thumb");
                } else {
                    thumb.setId("");
                }
            }
        }
    }

    /**
     * Descarga un zip en segundo plano de las plantillas y actualiza la miniatura correspondiente
     * si fuese necesario con el contenido del zip.
     * @param filename El nombre del zip con su extensión.
     * @param displayName El nombre a mostrar, p.e. en el texto de descarga.
     * @return True si la descarga se ha lanzado, y false si el zip ya está descargado o bien porque
     * se ha lanzado en modo debug.
     */
    private boolean downloadTemplatesZip(String filename, String displayName, boolean extractAfterwards) {
        if (ATLmanager.DebugMode) {
            // En modo debug no se descargan las plantillas.
            return false;
        }
        File zipFile = new File(ATLmanager.getTemplatesFolderPath() + "/" + filename);
        final String TEMPLATES_URL = "https://downloads.example/manager/templates/";
        boolean downloadNeeded = false;

        // A missing zip is always downloaded. An existing zip is replaced only when it is not
        // already downloading, a remote hash is known, and its SHA-1 differs from that hash. A
        // hash error keeps the local file.
        if (!zipFile.isFile()) {
            downloadNeeded = true;
        } else {
            if (!isDownloadingZip(filename)) {
                String originHash = ATLmanager.getRemoteTemplateHash(FileUtils.removeExtension(zipFile.getName()));
                if (originHash != null) {
                    try {
                        String localHash = HashCalculator.calcSHA1(zipFile);
                        if (!originHash.equals(localHash)) {
                            // If the stale zip cannot be deleted now, it is scheduled for deletion
                            // at exit and the download still goes ahead.
                            if (!zipFile.delete()) {
                                zipFile.deleteOnExit();
                            }
                            downloadNeeded = true;
                        }
                    } catch (Exception ex) {
                        System.err.println("[TemplatesView.downloadTemplatesZip()] " +
                                "Error calculando hash local del archivo " + zipFile.getAbsolutePath());
                    }
                }
            }
        }

        boolean downloadStarted = false;

        if (downloadNeeded) {
            String url = TEMPLATES_URL + filename;
            URL realUrl = null;
            try {
                realUrl = new URL(url);
                System.out.println("Descargando " + filename + "...");
                Download download = new Download(realUrl, zipFile);
                download.setOnDownloadProgress((d) -> {
                    // Mostrar el progreso de la descarga.
                    String message = String.format("Descargando plantillas %s\n%.1f%% (%.2f KB/s)",
                            displayName, d.getProgress(), d.getSpeed());
                    System.out.println(message);
                    if (m_textDownloadInfo != null) {
                        // Setting the text as managed makes it take layout space once it has
                        // something to show.
                        m_textDownloadInfo.setManaged(true);
                        m_textDownloadInfo.setText(message);
                    }
                });
                download.setOnDownloadCompleted((d) -> {
                    System.out.println("Descarga de " + filename + " finalizada.");
                    m_activeDownloads.remove(download);
                    if (m_textDownloadInfo != null) {
                        m_textDownloadInfo.setManaged(true);
                        m_textDownloadInfo.setText("Descarga completa");
                    }

                    // The zip is unpacked only after a successful download. With extractAfterwards
                    // the error path skips both unpacking and the thumbnail refresh.
                    if (extractAfterwards) {
                        unpackFixedTemplates();
                    } else {
                        updateTemplateThumbs(download.getFile());
                    }
                });
                download.setOnDownloadError((d) -> {
                    System.err.println("[TemplatesView.downloadTemplatesZip()] " + d.getLastError());
                    m_activeDownloads.remove(download);
                    if (m_textDownloadInfo != null) {
                        m_textDownloadInfo.setManaged(true);
                        m_textDownloadInfo.setText("Error:\n" + d.getLastError());
                    }

                    if (!extractAfterwards) {
                        updateTemplateThumbs(download.getFile());
                    }
                });
                // The download is registered before init() so isDownloadingZip sees it from the
                // start. Both the completed and error callbacks unregister it again.
                m_activeDownloads.add(download);
                download.init();

                downloadStarted = true;

            } catch (MalformedURLException e) { // Este catch permite capturar la excepción de crear el objeto URL.
                System.err.println("[TemplatesView.downloadTemplatesZip()] Error intentando descargar zip desde " + realUrl);
            }
        }

        return downloadStarted;
    }

    /**
     * Indica si ya hay un zip descargándose o no.
     * @param filename El nombre del zip con su extensión.
     * @return true o false si ya hay un zip descargándose o no.
     */
    private boolean isDownloadingZip(String filename) {
        for (Download download : m_activeDownloads) {
            // Only the file name is compared, without case and regardless of folder.
            if (download.getFile().getName().equalsIgnoreCase(filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Actualiza todas las imágenes de miniaturas del grupo dado con la imagen descargada.
     * @param template El zip de la plantilla una vez descargado.
     */
    private void updateTemplateThumbs(File template) {
        for (int i = 0; i < m_paneTemplatesThumbs.getChildren().size(); i++) {
            if ((Node) m_paneTemplatesThumbs.getChildren().get(i) instanceof VBox) {
                VBox templateThumb = (VBox) m_paneTemplatesThumbs.getChildren().get(i);
                if (templateThumb.getUserData() instanceof TemplateGroup) {
                    TemplateGroup group = (TemplateGroup) templateThumb.getUserData();
                    // A group thumb matches only the exact name <groupId>.<size>.zip and shows the
                    // first template's id.
                    String fixedZipName = group.getId() + "." + group.getSize() + ".zip";
                    if (template.getName().equals(fixedZipName)) {
                        updateTemplateThumbImage(templateThumb,
                                template, (group.getLogo() != null ? group.getLogo() : null),
                                ((TemplateData) group.getTemplateDataList().get(0)).getId());
                    }
                }
                if (templateThumb.getUserData() instanceof TemplateData) {
                    TemplateData data = (TemplateData) templateThumb.getUserData();
                    // A template thumb matches on the file name up to its first '.'. For example,
                    // "ABC.x.zip" matches group id "ABC".
                    String group = template.getName().substring(0, template.getName().indexOf("."));
                    if (data.getGroupId().equals(group)) {
                        updateTemplateThumbImage(templateThumb, template, null, data.getId());
                    }
                }
            }
        }
    }

    /**
     * Define en el nodo el manejador de pulsación de teclas.
     */
    private void fixNumericKeypadReturn(Node nodeWithReturn) {
        // setOnKeyPressed replaces any key handler the node already had.
        nodeWithReturn.setOnKeyPressed((keyEvent) -> {
            fireEnterOnUndefinedKey(nodeWithReturn, keyEvent);
        });
    }

    // Rellena el combo de nombres de las fuentes.
    private void updateFontList() {
        // The flag stays set while the combo is emptied and refilled, so code reading it can tell
        // these changes apart from user edits.
        m_initializingTextControls = true;
        ArrayList<String> fonts = m_fontManager.getFontFamilies();
        Collections.sort(fonts);
        m_comboFontName.getItems().clear();
        m_comboFontName.getItems().addAll(fonts);
        m_comboFontName.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
            @Override
            public ListCell<String> call(ListView<String> param) {
                final ListCell<String> cell = new ListCell<String>() {
                    {
                        // Only the graphic is shown, a label with each family drawn in its own
                        // font at size 14.
                        super.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    }

                    private final Label label = new Label();

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                            Font font = new Font(item, 14);
                            label.setFont(font);
                            label.setTextFill(Color.BLACK);
                            label.setText(item);
                            setGraphic(label);
                        } else {
                            // Cells are reused, so an empty cell must drop the label of a previous
                            // item.
                            setGraphic(null);
                        }
                    }
                };
                return cell;
            }
        });
        m_initializingTextControls = false;
    }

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
		imageNode.addScrollHandler(e -> onImageScroll(e));

		imageNode.addMouseDraggedHandler(e -> onImageMouseChange(e));
	}

	private void handleTextMouse(TemplateItemText textNode) {
		// The shared executor is created once and reused while it is running. The remove-on-cancel
		// policy drops cancelled tasks from its queue at once instead of when their delay expires.
		if (executor == null || executor.isShutdown()) {
			executor = new ScheduledThreadPoolExecutor(1);
			executor.setRemoveOnCancelPolicy(true);
		}

		textNode.addMouseReleasedHandler(e -> onTextClicked(textNode, e));

		textNode.addMousePressedHandler(e -> onTextPressed(e));

		// Controlador del drag del texto
		textNode.addMouseDraggedHandler(e -> onTextDragged(textNode, e));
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
		node.setOnKeyPressed(t -> onTemplateAreaKeyPressed(t));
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
		dialog.setOnShown((e) -> startLoadFullSheetsThread(creationThread, e));
		dialog.setOnCloseRequest((e) -> stopLoadFullSheetsThread(creationThread, e));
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

		centerPane.setOnMouseClicked((mEvent) -> activateSheetThumb(sheetFile, mEvent));

		Label imgName = new Label();
		imgName.getStyleClass().add("sheet-thumb-name-label");
		imgName.setPrefWidth(fitWidth + 4);
		BorderPane.setAlignment(imgName, Pos.BOTTOM_CENTER);
		newImgPane.setBottom(imgName);

		Button removeSheetButton = new Button("X");
		removeSheetButton.getStyleClass().add("sheet-thumb-remove-button");
		StackPane.setAlignment(removeSheetButton, Pos.TOP_RIGHT);
		removeSheetButton.setOnAction((e) -> removeSheetThumb(sheetFile, e));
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
		sheetPane.setOnDragDetected((mEvent) -> startSheetDrag(sheetPane, sheetFile, mEvent));

		sheetPane.setOnDragOver((dEvent) -> acceptSheetDrag(dEvent));

		sheetPane.setOnDragEntered((dEvent) -> showSheetDropZone(sheetFile, sheetPane, dEvent));

		sheetPane.setOnDragExited((dEvent) -> hideSheetDropZones(sheetPane, dEvent));

		sheetPane.setOnDragDropped((dEvent) -> onSheetDragDropped(sheetFile, dEvent));
	}

    /**
     * Numbers only the BorderPane children, from 1. Their bottom node must be a Label.
     */
    private void updateSheetsName() {
        int index = 1;
        for(Node child : m_paneSheetsThumbs.getChildren()) {
            if(child instanceof BorderPane) {
                Label labelSheetName = (Label) ((BorderPane) child).getBottom();
                labelSheetName.setText("Hoja " + index);
                index += 1;
            }
        }
    }

    private File addSheet(File imageFile) {
        File newFile = getNextSheetFile();

        // Generamos archivo de plantilla básico.

        final String newLine = "\r\n";
        // Written in Cp1252 with CRLF line ends. Width and height are doubles, so they appear as,
        // for example, "150.0".
        try(BufferedWriter bw = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(newFile), Charset.forName("Cp1252")))) {

            // Máscara.
            bw.write("[MASK]" + newLine);
            bw.write("MASK_ID=CUSTOM" + newLine);
            bw.write("MASK_W=" + m_templateWidth + newLine);               // Igual que imagen.
            bw.write("MASK_H=" + m_templateHeight + newLine);              // Igual que imagen.
            bw.write("MASK_MARGIN_TOP=5" + newLine);
            bw.write("MASK_MARGIN_RIGHT=5" + newLine);
            bw.write("MASK_MARGIN_BOTTOM=5" + newLine);
            bw.write("MASK_MARGIN_LEFT=5" + newLine);
            bw.write(newLine);

            // Imagen.
            bw.write("[IMAGE1]" + newLine);
            bw.write("IMAGE1_NAME=Foto" + newLine);
            bw.write("IMAGE1_X=0" + newLine);
            bw.write("IMAGE1_Y=0" + newLine);
            bw.write("IMAGE1_W=" + m_templateWidth + newLine);             // Igual que imagen.
            bw.write("IMAGE1_H=" + m_templateHeight + newLine);            // Igual que imagen.
        }
        catch(Exception e) {
            // Returns null. The caller gets no sheet, and m_templatesList is not changed.
            System.err.println("[TemplatesView.addSheet()] No se puede crear nueva plantilla");
            return null;
        }

        // Generamos el fichero de imagen.

        File imageDestFile = new File(m_workingFolder, FileUtils.removeExtension(newFile.getName()) + "_Foto.jpg");
        if(!FileUtils.copyFile(imageFile, imageDestFile)) {
            System.err.println("[TemplatesView.addSheet()] No se puede copiar el archivo de imagen: " + imageFile.getAbsolutePath() + " a: " + imageDestFile.getAbsolutePath());
            return null;
        }

        // Generamos su respectiva miniatura.

        if(!generateThumb(imageFile, newFile.getName())) {
            ImageMetadata metadata = ImageMetadata.getInstance(imageFile);
            int thumbHeight = SHEETS_THUMB_DEFAULT_HEIGHT;
            // Same width rule as in generateThumb. Height 300 with a 150 x 100 template gives
            // width 450.
            int thumbWidth = (int) Math.round((double) (SHEETS_THUMB_DEFAULT_HEIGHT * m_templateWidth / m_templateHeight));
            Image srcImage = null;
            if(metadata.hasThumbnail())
                srcImage = new Image(metadata.getThumbnailAsInputStream(), thumbWidth, thumbHeight, true, true);
            else
                srcImage = new Image("file:" + imageFile.getAbsolutePath(), thumbWidth, thumbHeight, true, true);
            File destFile = new File(m_workingFolder, FileUtils.removeExtension(newFile.getName()) + ".jpg");
            if(!ImageUtils.saveJpeg(SwingFXUtils.fromFXImage(srcImage, null), destFile.getAbsolutePath(), 0.8f, 254)) {
                System.err.println("[TemplatesView.addSheet()] No se puede generar miniatura de la imagen: " + imageFile.getAbsolutePath());
            }
        }

        // Añadimos la nueva hoja a la lista y, si se muestran las hojas, su miniatura.

        m_templatesList.add(newFile);
        if(isShowingSheets())
            Platform.runLater(() -> { addSheetThumb(newFile, -1); });

        return newFile;
    }

    /**
     * Returns the first number not yet used by a .template file, starting at 001. For example, the
     * third free slot gives base + "003.template". %03d only pads, so 1000 becomes four digits.
     * Only the .template name is checked, not the associated files.
     */
    private File getNextSheetFile() {
        int index = 1;
        File newFile = null;
        do {
            newFile = new File(m_workingFolder, getBaseName() + String.format("%03d", index++) + ".template");
        }
        while(newFile.exists());
        return newFile;
    }

    private boolean generateThumb(File fullImageFile, String name) {
        try {
            // Creamos una imagen para generar el thumb.
            BufferedImage srcImage = new BufferedImage(
                    (int) (m_templateWidth / m_templateHeight * SHEETS_THUMB_DEFAULT_HEIGHT),
                    SHEETS_THUMB_DEFAULT_HEIGHT,
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = srcImage.createGraphics();

            // Recortamos parte de la imagen original y la ajustamos
            // a los tamaños destino.
            Image fullImage = new Image("file:" + fullImageFile.getAbsolutePath());
            Rectangle2D src = new Rectangle2D(0, 0, (int) fullImage.getWidth(), (int) fullImage.getHeight());
            Rectangle2D dst = new Rectangle2D(0, 0, m_templateWidth, m_templateHeight);
            src = FXUtils.fitRectangle(src, dst);

            // Generamos imagen miniatura.
            if(!graphics.drawImage(
                    SwingFXUtils.fromFXImage(fullImage, null),
                    0, 0, srcImage.getWidth(), srcImage.getHeight(),
                    (int) src.getMinX(), (int) src.getMinY(), (int) src.getMaxX(), (int) src.getMaxY(),
                    null
            )) {
                System.err.println("[TemplatesView.generateThumb()] Error la dibujar imagen");
                graphics.dispose();
                return false;
            }
            graphics.dispose();

            // Salvamos miniatura en disco con un nombre formateado.
            ImageIO.write(srcImage, "jpg", new File(m_workingFolder, FileUtils.removeExtension(name) + ".jpg"));

        }
        catch(Exception e) {
            System.err.println("[TemplatesView.generateThumb()] Fallo al generar la miniatura de la plantilla " + name);
            return false;
        }

        return true;
    }

    /**
     * Copies every file named with the source template's base name, replacing that prefix with the
     * new sheet's base. For example, "T1.template" and "T1_Foto.jpg" become "<new>.template" and
     * "<new>_Foto.jpg".
     */
    private File addSheetFromTemplate(File templateFile, int index) {
        File newFile = getNextSheetFile();

        // Copiamos la plantilla con todos sus archivos asociados (máscara, imagen, miniatura, preview1, etc.).

        File[] associatedFiles = templateFile.getParentFile().listFiles((dir, name)  -> name.startsWith(FileUtils.removeExtension(templateFile.getName())));
        for(File associatedFile : associatedFiles) {
            // The captured group is whatever follows the base name, extension included.
            String ext = associatedFile.getName().replaceAll("\\Q" + FileUtils.removeExtension(templateFile.getName()) + "\\E(.*)", "$1");
            if(associatedFile.getName().matches("\\Q" + FileUtils.removeExtension(templateFile.getName()) + "\\E(.*)")) {
                String fileName = FileUtils.removeExtension(newFile.getName()) + ext;
                File destFile = new File(m_workingFolder, fileName);
                if(!FileUtils.copyFile(associatedFile, destFile)) {
                    System.err.println("[TemplatesView.addSheetFromTemplate()] No se puede copiar el archivo de plantilla: " + associatedFile.getAbsolutePath());
                    return null;
                }
            }
        }

        // Añadimos la nueva hoja a la lista y, si se muestran las hojas, su miniatura.

        m_templatesList.add(newFile);
        if(isShowingSheets())
            addSheetThumb(newFile, index);

        // Only this path sets the just-added flag. addSheet does not.
        m_templateJustAdded = true;

        return newFile;
    }

    /**
     * Extracts the zip into the unzip folder and then uses <id>.template there as the source.
     * Returns null if extraction fails.
     */
    private File addSheetFromZip(File templateZip, String templateId) {
        if(extractTemplateFiles(new ZippedTemplate(templateId, templateZip))) {
            return addSheetFromTemplate(new File(m_unzipFolder, templateId + ".template"), -1);
        }
        return null;
    }

    private void clickRemoveSheet(File sheetFile) {
        // Shows the 1-based position. A file that is not in the list shows as 0.
        String message = "¿Deseas eliminar la hoja número " + (m_templatesList.indexOf(sheetFile)+1 + "?");
        Optional<ButtonType> result = AtlManagerApp.showAlertDialog(
                Alert.AlertType.CONFIRMATION, "Confirmar borrado", "", message);
        if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.YES) {
            removeSheet(sheetFile);

            // Si estábamos visualizando la hoja que se acaba de eliminar, limpiamos el área de visualización.
            if(m_currentTemplateFile != null && sheetFile.getAbsolutePath().equals(m_currentTemplateFile.getAbsolutePath()))
                cleanWorkArea();
        }
    }

    /**
     * Returns true only when the user confirms with YES.
     */
    private boolean clickRemoveAllSheets() {
        String message = "¿Seguro que deseas eliminar todas las plantillas?";
        Optional<ButtonType> result = AtlManagerApp.showAlertDialog(
                Alert.AlertType.CONFIRMATION, "Confirmar borrado", "", message);
        if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.YES) {
            removeAllSheets();
            cleanWorkArea();
            return true;
        }
        return false;
    }

    /**
     * The same index removes the list entry and the pane child. The thumbnails must stay in the
     * same order as m_templatesList.
     */
    private void removeSheet(File sheetFile) {
        // Eliminamos la hoja de la lista y de la interfaz gráfica.
        int index = m_templatesList.indexOf(sheetFile);
        if(index != -1) {
            m_templatesList.remove(index);
            if(isShowingSheets())
                m_paneSheetsThumbs.getChildren().remove(index);
        }

        // Eliminamos también los archivos de esta hoja de la carpeta de trabajo.
        File[] associatedFiles = m_workingFolder.listFiles((dir, name) -> name.startsWith(FileUtils.removeExtension(sheetFile.getName())));
        for(File associatedFile : associatedFiles)
            associatedFile.delete();
    }

    private void removeAllSheets() {
        // Eliminamos todas las hojas de la lista y de la interfaz gráfica.
        m_templatesList.clear();
        // The thumbnail pane may not exist yet. The remove button is used without a check.
        if(m_paneSheetsThumbs != null) {
            m_paneSheetsThumbs.getChildren().clear();
        }

        // Eliminamos también los archivos de plantilla de la carpeta de trabajo, así como sus archivos asociados.
        File[] associatedFiles = m_workingFolder.listFiles((dir, name) -> name.startsWith(getBaseName()) && name.endsWith(".template"));
        for(File templateFile : associatedFiles) {
            File[] templateAssociatedFiles = m_workingFolder.listFiles((dir, name) -> name.startsWith(FileUtils.removeExtension(templateFile.getName())));
            for(File associatedFile : templateAssociatedFiles)
                associatedFile.delete();
        }

        // Deshabilitamos el botón de borrar todas las plantillas.
        m_buttonRemoveSheets.setDisable(true);
    }

    /**
     * When no folder or base name has been set, both come from the first template in the list. For
     * example, ".../orders/PX_A.template" gives the folder "orders" and the base "PX_A".
     */
    private boolean createWorkingFolder() {
        // Primero obtenemos el nombre de la carpeta y el nombre base de los archivos de plantilla.

        if(m_templatesFolder == null) {
            if(m_templatesList == null || m_templatesList.size() == 0) {
                System.err.println("[TemplatesView.createWorkingFolder()] Carpeta de origen de las plantillas desconocida!");
                return false;
            }
            m_templatesFolder = m_templatesList.get(0).getParentFile();
        }

        if(m_basename == null || m_basename.isEmpty()) {
            if(m_templatesList == null || m_templatesList.size() == 0) {
                System.err.println("[TemplatesView.createWorkingFolder()] Nombre base de las plantillas desconocido!");
                return false;
            }
            m_basename = FileUtils.removeExtension(m_templatesList.get(0).getName());
        }

        // Creamos una carpeta temporal donde ubicaremos todas las plantillas.

        m_workingFolder = FileUtils.createTempFolder();
        if (m_workingFolder == null) {
            System.err.println("[TemplatesView.createWorkingFolder()] No se puede crear carpeta de trabajo temporal!");
            return false;
        }
        if(ATLmanager.DebugMode) System.out.println("Carpeta de trabajo para plantillas creada: " + (m_workingFolder.getAbsolutePath()));

        // Creamos una carpeta temporal para descomprimir plantillas.

        m_unzipFolder = new File(m_workingFolder, "unzip");
        // mkdirs returns false if the folder could not be created, so the whole setup fails.
        if (!m_unzipFolder.mkdirs()) {
            System.err.println("[TemplatesView.createWorkingFolder()] No se puede crear carpeta para descomprimir plantillas");
            return false;
        }

        return true;
    }

    private void copyTemplatesToWorkingFolder() {

        if(m_templatesList == null || m_templatesList.size() == 0) {
            System.out.println("** (No hay plantillas iniciales) **");
            return;
        }

        // Creamos diálogo de espera.

        Stage waitStage = AtlManagerApp.createWaitDialog("Inicializando plantillas...");

        // Realizamos proceso de copia.

        Thread copyProcessThread = new Thread(() -> {
            // Generamos nueva lista para nuevas plantillas en la nueva carpeta.
            ArrayList<File> resultList = new ArrayList<>();

            // Copiamos cada plantilla y sus imágenes asociadas a la carpeta de trabajo.
            for(File template : m_templatesList) {
                File templateCopy = new File(m_workingFolder, template.getName());
                if(!FileUtils.copy(template, templateCopy, true)) {
                    System.err.println("[TemplatesView.copyTemplatesToWorkingFolder()] No se puede copiar la plantilla " + template.getName() + " a la carpeta temporal");
                    FXUtils.runAndWait(() -> { waitStage.close(); });
                    return;
                }

                Template templateInfo = new Template(template);
                // If the template cannot be loaded, only the template file itself is copied, and
                // it is still added to the list.
                if(templateInfo.load()) {

                    // Buscamos y copiamos la máscara si tiene.
                    File mask = new File(templateInfo.getMaskPath());
                    File maskCopy = new File(m_workingFolder, mask.getName());
                    if(mask.exists())
                        FileUtils.copy(mask, maskCopy, true);
                    // A mask is required. Its absence aborts the whole copy, and the template list
                    // is left unchanged.
                    if(!maskCopy.exists()) {
                        System.err.println("[TemplatesView.copyTemplatesToWorkingFolder()] No se puede copiar la máscara de la plantilla " + template.getName());
                        FXUtils.runAndWait(() -> { waitStage.close(); });
                        return;
                    }

                    // Copiamos la miniatura si la tiene la plantilla.
                    File thumbnail = new File(templateInfo.getThumbnailPath());
                    File thumbnailCopy = new File(m_workingFolder, thumbnail.getName());
                    if(thumbnail.exists())
                        FileUtils.copy(thumbnail, thumbnailCopy, true);

                    // Copiamos el preview1 si lo tiene la plantilla.
                    File preview = new File(templateInfo.getTemplatePreviewPath());
                    File previewCopy = new File(m_workingFolder, preview.getName());
                    if(preview.exists())
                        FileUtils.copy(preview, previewCopy, true);

                    // Copiamos los textos si los tiene la plantilla.
                    File texts = new File(templateInfo.getTemplateTextsLayerPath());
                    File textsCopy = new File(m_workingFolder, texts.getName());
                    if(texts.exists())
                        FileUtils.copy(texts, textsCopy, true);

                    // Copiamos las imágenes asociadas a la plantilla.

                    for(TemplateItem item : templateInfo.getTemplateItems()) {
                        if(item.getImagePath() != null) {
                            File imgFile = new File(item.getImagePath());
                            // Missing item images are skipped. An image that exists but fails to
                            // copy aborts the whole copy.
                            if(imgFile.exists()) {
                                File imgFileCopy = new File(m_workingFolder, imgFile.getName());
                                if(!FileUtils.copy(imgFile, imgFileCopy, true)) {
                                    System.err.println("[TemplatesView.copyTemplatesToWorkingFolder()] No se puede copiar la imagen " + imgFile.getName() + " de la plantilla " + template.getName());
                                    FXUtils.runAndWait(() -> { waitStage.close(); });
                                    return;
                                }
                            }
                        }
                    }
                }

                resultList.add(templateCopy);
            }

            // Actualizamos la lista de plantillas con las copias de la carpeta de trabajo.
            setTemplatesList(resultList);

            // Cerramos la ventana emergente.
            FXUtils.runAndWait(() -> { waitStage.close(); });
        });

        // Mostramos diálogo de espera y empezamos con el procesado.

        waitStage.setOnShown((evt) -> {
            copyProcessThread.start();
        });
        waitStage.setOnCloseRequest((evt) -> {
            copyProcessThread.interrupt();
        });
        try {
            waitStage.showAndWait();
        }
        catch(Throwable ig) { }
    }

    private boolean saveWorkingFolder() {

        m_saveError = null;
        // Each save clears the previous error first. Both folders must exist before anything is
        // deleted.
        if(m_workingFolder == null || !m_workingFolder.exists()) {
            System.err.println("[TemplatesView.saveWorkingFolder()] No se puede obtener carpeta de trabajo temporal");
            m_saveError = "Sin acceso a carpeta temporal de trabajo (" + (m_workingFolder != null ? m_workingFolder.getAbsolutePath() : "") + ")";
            return false;
        }

        if(m_templatesFolder == null || !m_templatesFolder.exists()) {
            System.err.println("[TemplatesView.saveWorkingFolder()] No se puede obtener carpeta de destino de las plantillas");
            m_saveError = "Sin acceso a la carpeta de pedidos (" + (m_templatesFolder != null ? m_templatesFolder.getAbsolutePath() : "") + ")";
            return false;
        }

        // Creamos diálogo de progreso.

        m_saveCancel = false;
        // The dialog is owned by the stage when there is one, and otherwise by this view's window.
        Window owner = (m_stage != null) ? m_stage.getScene().getWindow() : getPane().getScene().getWindow();
        FXProgressDialog pDialog = new FXProgressDialog(owner, "Guardar copias");
        pDialog.open(new Task<Void>() {
            @Override
            protected Void call() throws Exception {

                // Se listan los archivos existentes de la carpeta de destino antes de empezar.

                FXUtils.runAndWait(() -> { updateMessage("Limpiando plantillas obsoletas..."); });
                // Every file in the destination folder whose name starts with the base name is
                // listed before any copy, and deleted only after all templates are saved, unless
                // this save wrote it. An early return below therefore keeps the old files.
                File[] oldFiles = m_templatesFolder.listFiles(file -> file.isFile() && file.getName().startsWith(m_basename));
                ArrayList<File> savedFiles = new ArrayList<>();

                // Salvamos todas las plantillas.

                FXUtils.runAndWait(() -> { updateMessage("Guardando plantillas..."); });

                ArrayList<File> resultList = new ArrayList<>();
                for(File origTemplate : m_templatesList) {

                    // Comprobamos el recorte de la imagen de la plantilla.

                    if(m_cropWarningPercent >= 0) {
                        Template templateInfo = new Template(origTemplate);
                        if (templateInfo.load() && templateInfo.isFullImageTemplate()
                                && templateInfo.getFirstImageCrop() > m_cropWarningPercent) {
                            // Lanzamos cuadro de diálogo para confirmar salvado de copias.
                            FXUtils.runAndWait(() -> {
                                // This runs on the FX thread. The task thread reads the field only
                                // after runAndWait has returned.
                                m_cropWarningConfirmed = showCropWarningAlert(templateInfo);
                            });
                            if (!m_cropWarningConfirmed) {
                                m_saveCancel = true;
                                pDialog.close();
                                return null;
                            }
                        }
                    }

                    // Buscamos y copiamos adecuadamente todos los archivos de la plantilla desde la carpeta
                    // de trabajo temporal a la carpeta de destino original.

                    String templateRegex = "\\Q" + FileUtils.removeExtension(origTemplate.getName()) + "\\E(.*)";
                    File[] templateFiles = m_workingFolder.listFiles(file -> file.getName().matches(templateRegex));

                    // Cálculo del siguiente índice de producto.

                    File orderXml = ATLmanager.getConfig().getCartOrderFolder();
                    ProductOrder productOrder = new ProductOrder(m_xml);
                    productOrder.load(new File (orderXml, productOrder.getLacName()));
                    // The index is read again from the order file for each template, and every
                    // file of this template takes the same value.
                    int productIndex = productOrder.getNextProductIndex();

                    for(File templateFile : templateFiles) {

                        // Preparamos el nuevo nombre del archivo.

                        String fileName = templateFile.getName();
                        // Names starting with "PX_" get "PX" replaced by "P" plus the next product
                        // index. For example, "PX_002_Foto.jpg" with index 7 is saved as
                        // "P7_002_Foto.jpg".
                        if (fileName.matches("PX_.*"))
                            fileName = "P" + productIndex + fileName.substring(fileName.indexOf("_"));

                        File destFile = new File(m_templatesFolder, fileName);

                        if(!templateFile.exists()) {
                            m_saveError = "No existe el fichero " + templateFile.getAbsolutePath();
                            pDialog.close();
                            return null;
                        }

                        if(!FileUtils.copyFile(templateFile, destFile)) {
                            m_saveError = "No se puede guardar el fichero " + templateFile.getAbsolutePath() + " en " + destFile.getAbsolutePath();
                            pDialog.close();
                            return null;
                        }

                        // A zero-length copy counts as a failed save, even when copyFile reported
                        // success.
                        if(destFile.length() == 0) {
                            m_saveError = destFile.getAbsolutePath() + " (Tamaño 0 KB)";
                            pDialog.close();
                            return null;
                        }
                        savedFiles.add(destFile);
                    }

                    // Actualizamos la lista con la copia del nuevo archivo de plantilla en base a la nomenclatura establecida.

                    String fileName = origTemplate.getName();
                    // This must rename exactly as the copy loop above does, so that the list entry
                    // points at the file that was actually written.
                    if (fileName.matches("PX_.*"))
                        fileName = "P" + productIndex + fileName.substring(fileName.indexOf("_"));


                    File templateFile = new File(m_templatesFolder, fileName);
                    if(templateFile.exists())
                        resultList.add(templateFile);
                    else {
                        m_saveError = "La plantilla " + fileName + " no se ha guardado correctamente";
                        pDialog.close();
                        return null;
                    }

                    // Actualizamos progreso.

                    FXUtils.runAndWait(() -> {
                        // Progress is the number of saved templates out of the total.
                        updateProgress(resultList.size(), m_templatesList.size());
                    });
                }

                for(File oldFile : oldFiles)
                    if(!savedFiles.contains(oldFile))
                        oldFile.delete();

                // Actualizamos la lista de plantillas con las definitivas en su nuevo destino final.

                setTemplatesList(resultList);

                // Cerramos barra de progreso.

                pDialog.close();

                return null;
            }

            // The template is named by its mask type name, or by its 1-based list position when
            // that name is empty. The threshold is truncated, so 12.7 shows as "12%".
            private boolean showCropWarningAlert(Template templateInfo) {
                String templateNumber = templateInfo.getMaskTypeName();
                if(templateNumber == null || templateNumber.isEmpty())
                    templateNumber = "número " + (m_templatesList.indexOf(templateInfo.getTemplateFile())+1);
                String message = "Se cortará más de un " + String.format("%d", (int) m_cropWarningPercent) + "% de la imagen usada en la plantilla " + templateNumber + ". ¿Continuar?";

                ButtonType option1 = new ButtonType("Sí", ButtonBar.ButtonData.YES);
                ButtonType option2 = new ButtonType("Sí a Todo", ButtonBar.ButtonData.FINISH);
                ButtonType option3 = new ButtonType("No", ButtonBar.ButtonData.NO);

                Optional<ButtonType> result = FXUtils.showCustomAlertDialog(Alert.AlertType.CONFIRMATION, "Confirmar recorte de imagen",
                        "¡ATENCIÓN!", message, Arrays.asList(option1, option2, option3), View.s_dialogCssResource, null, ATLmanager.s_primaryStage);

                // Closing the dialog without choosing gives no result, which counts as "No" and
                // cancels the save.
                if(!result.isPresent() || result.get().getButtonData() == ButtonBar.ButtonData.NO)
                    return false;
                else {
                    if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.FINISH)
                        m_cropWarningPercent = -1;
                }
                return true;
            }
        }, true);

        // The error is checked before the cancel flag, so an error message takes precedence in the
        // log.
        if(m_saveError != null) {
            System.err.println("[TemplatesView.saveWorkingFolder()] " + m_saveError);
            return false;
        }

        if(m_saveCancel) {
            System.err.println("[TemplatesView.saveWorkingFolder()] SAVE CANCELED!");
            return false;
        }

        return true;
    }

    // Descompresión de plantillas ZIP
    private class ZippedTemplate {
        private String templateId;
        private File templateZip;

        public ZippedTemplate(String id, File file) {
            templateId = id;
            templateZip = file;
        }

        public String getTemplateId() {
            return templateId;
        }

        public File getTemplateZip() {
            return templateZip;
        }

        @Override
        public String toString() {
            return FileUtils.removeExtension(templateZip.getName()) + "[" + templateId + "]";
        }
    }

    /** -----------------------------------------------------------------------------------------
     * Guardado de cambios en la plantilla.<br>
     * @param bForPrint Si es <code>true</code> se guarda también la versión para impresión
     * de la plantilla
     * @return Si la operación ha sido correcta
     */
    private boolean saveTemplateFiles(boolean bForPrint) {
        if (m_workingFolder == null) {
            System.err.println("[TemplatesView.saveTemplateFiles()] No se ha definido dónde guardar la plantilla editada.");
            return false;
        }

        // Primero se genera el directorio de salida de la plantilla, si es necesario
        if (m_currentTemplateFile == null || !m_currentTemplateFile.exists()) {
            if (!m_workingFolder.isDirectory() && !m_workingFolder.mkdirs()) {
                System.err.println("[TemplatesView.saveTemplateFiles()] No se puede generar la carpeta de salida: " +
                        m_workingFolder.getAbsolutePath());
                return false;
            }
            m_currentTemplateFile = new File(m_workingFolder, getBaseName() + ".template");
        }

        // Se asegura de que la plantilla aparece en el listado de plantillas
        int i = m_templatesList.indexOf(m_currentTemplateFile);
        if (i < 0) {
            System.err.println("[TemplatesView.saveTemplateFiles()] Plantilla no encontrada en la lista de plantillas: " +
                    m_templatesList.toString());
            return false;
        }

        // Se eliminan todos los archivos asociados a la plantilla si estaba en un .ZIP
        String sFileName = FileUtils.removeExtension(m_currentTemplateFile.getName());
        if (isCurrentTemplateUnzziped()) {
            // Every file in the working folder whose name begins with the template's base name is
            // deleted, so images, thumbnails and layers are rewritten from scratch. This matches
            // by prefix, so any other file whose name starts with the same text is deleted too.
            File[] arFiles = m_workingFolder.listFiles(f -> f.isFile() && f.getName().startsWith(sFileName));
            for (File f : arFiles) {
                f.delete();
            }
        }

        // Se guarda la información de la plantilla y los objetos de imagen
        if (!saveTemplateAndItems(m_workingFolder, sFileName)) {
            System.err.println("ERROR: " + m_saveError);
            return false;
        }

        // Se guarda la imagen de la máscara de la plantilla, o se elimina si no se usa ninguna
        File fTemplateMask = new File(m_workingFolder, sFileName + ".png");
        String sTplMaskPath = m_currentTemplate.getMaskPath();
        // An empty mask path means the template has no mask, and any previous <name>.png is
        // removed. The mask path must not be null.
        if (sTplMaskPath.isEmpty()) {
            fTemplateMask.delete();
        } else {
            File fMaskSource = new File(sTplMaskPath);
            // Copying is skipped when the mask is already the target file, so a file is never
            // copied onto itself.
            if (!fMaskSource.getAbsolutePath().equals(fTemplateMask.getAbsolutePath()) &&
                    !FileUtils.copyFile(fMaskSource, fTemplateMask)) {
                System.err.println("[TemplatesView.saveTemplateFiles] No se puede copiar el fichero de la máscara de plantilla.");
                return false;
            }
        }

        // Se guarda la vista previa (instantánea de todo)
        if (m_savePreview) {
            File fPreview = new File(m_workingFolder, sFileName + "__PREVIEW.png");
            // The preview is rendered at 72 dpi.
            if (!saveTemplateSnapshot(fPreview, false, 72)) {
                return false;
            }
        }

        // Se guarda la miniatura de la vista de la plantilla (JPG)
        File fThumb = new File(m_workingFolder, sFileName + ".jpg");
        // This dpi makes the thumbnail 300 px tall for the mask's height in mm. For example, a 254
        // mm (10 inch) tall mask gives 30 dpi, and 10 in x 30 dpi = 300 px. A mask height of 0
        // gives an infinite dpi.
        if (!saveTemplateSnapshot(fThumb, false, SHEETS_THUMB_DEFAULT_HEIGHT / (m_currentTemplate.getMaskHeight() / 25.4))) {
            return false;
        }

        // Se genera una vista previa para los textos de la plantilla
        File fTemplateTexts = new File(m_workingFolder, sFileName + "__TEXTS-LAYER.png");
        boolean isGenerateTextPreview = false;
        for (TemplateItem ti : m_items) {
            // Type 1 is a text item. The text layer is only produced when at least one exists;
            // otherwise a stale layer file is deleted.
            if (ti.getType() == 1) {    // Item de texto
                isGenerateTextPreview = true;
                break;
            }
        }
        if (isGenerateTextPreview) {
            // The text layer and the print image are both rendered at 254 dpi.
            if (!saveTemplateSnapshot(fTemplateTexts, true, 254)) {
                return false;
            }
        } else if (fTemplateTexts.exists()) {
            FileUtils.deleteFile(fTemplateTexts);
        }

        // Se guarda la versión para imprimir de la plantilla
        if (bForPrint) {
            File fTemplatePrint = new File(m_workingFolder, sFileName + "__PRINT.png");
            if (!saveTemplateSnapshot(fTemplatePrint, false, 254)) {
                return false;
            }
        }

        // The list entry is replaced with the final path, and the change flags are cleared only
        // once every file has been written. Any earlier failure leaves both flags set.
        m_currentTemplateFile = new File(m_workingFolder, sFileName + ".template");
        m_templatesList.set(i, m_currentTemplateFile);
        m_unsavedChanges = false;
        m_unsavedTemplateChange = false;
        return true;
    }

    /** -----------------------------------------------------------------------------------------
     * Guardado de la información de la plantilla y de sus items.<br>
     * @param saveFolder Carpeta donde se va a guardar
     * @param fileName   Nombre del fichero de plantilla, sin extensión
     * @return Si se ha podido guardar correctamente
     */
    private boolean saveTemplateAndItems(File saveFolder, String fileName) {
        if (m_currentTemplate == null) {
            System.err.println("[TemplatesView.saveTemplateAndItems()] Plantilla actual desconocida");
            return false;
        }
        m_saveError = null;
        Vector<TemplateItem> textItems = new Vector<>();
        Vector<TemplateItem> imageItems = new Vector<>();

        // Actualización de la información de la plantilla con los datos de sus items
        for (TemplateItem item: m_items) {
            // The mm values are written to a clone, so the items in m_items keep their on-screen
            // values.
            TemplateItem clonedItem = item.clone();

            if (clonedItem.getType() == 1) {    // Item de texto
                TemplateItemText itemNode = clonedItem.getTextNode();

                // Coordenadas y tamaño usados en el programa (en mm)
                Bounds bounds = itemNode.getLimitBounds();
                // Position in mm is (minX / work width + translate) x mask width. The translate is
                // already a fraction of the work area. For example, minX 150 px, width 600 px,
                // translate 0.1 and a 480 mm mask give (0.25 + 0.1) x 480 = 168 mm.
                clonedItem.setX((float)(bounds.getMinX() / m_rectWorkArea.getWidth() + clonedItem.getNodeTranslateX()) * m_currentTemplate.getMaskWidth());
                clonedItem.setY((float)(bounds.getMinY() / m_rectWorkArea.getHeight() + clonedItem.getNodeTranslateY()) * m_currentTemplate.getMaskHeight());
                // Sizes scale the same way without the translate: 120 px of 600 px on a 480 mm
                // mask is 96 mm.
                clonedItem.setWidth((float)(bounds.getWidth()/ m_rectWorkArea.getWidth()* m_currentTemplate.getMaskWidth()));
                clonedItem.setHeight((float)(bounds.getHeight()/ m_rectWorkArea.getHeight()* m_currentTemplate.getMaskHeight()));
                clonedItem.setRotation((float)itemNode.getRotate());

                // Características de la fuente
                String sFontFamily = m_fontManager.getTemplateFontName(itemNode.getFont().getFamily());
                // The on-screen font scaling is removed so the stored size is independent of the
                // view zoom. The size is kept as a decimal string.
                String sFontSize = String.valueOf(itemNode.getFont().getSize() / getFontScaling());
                // Underline is not part of the JavaFX font style, so it is appended as an extra
                // word.
                String sFontStyle = itemNode.getFont().getStyle() + (itemNode.isUnderline() ? " " + "Underline" : "");
                clonedItem.setFontData(sFontFamily, sFontSize, sFontStyle);
                try {
                    // The FontData size is an integer, so "12.6" becomes 13. If parsing fails,
                    // only the text font is left unset and the rest of the item is still saved.
                    int iFontSize = (int)Math.round(Double.parseDouble(sFontSize));
                    int iStyle = Template.parseFontStyle(sFontStyle);
                    clonedItem.setTextFont(new FontData(sFontFamily, iFontSize, iStyle));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // TemplateItem keeps the SWT values: 16384 left, 131072 right, 16777216 centre
                TextAlignment textAlign = itemNode.getTextAlignment();
                clonedItem.setTextAlign(textAlign == TextAlignment.LEFT ? 16384 : textAlign == TextAlignment.RIGHT ? 131072 : 16777216);

                // Propiedades de texto curvado
                clonedItem.setCurvedText(itemNode.isCurved());
                if (itemNode.isCurved()) {
                    // The curve radius is scaled like widths, from work-area pixels to mask mm.
                    clonedItem.setCurvedRadius((itemNode.getRadius() / m_rectWorkArea.getWidth())* m_currentTemplate.getMaskWidth());
                    clonedItem.setCurvedClockwise(itemNode.isClockwise());
                }

                // Propiedades del color del texto en la plantilla
                Color cTextFill = (Color)itemNode.getFill();
                // JavaFX components run from 0 to 1 and are stored as 0 to 255. For example, 0.5
                // becomes 128. The fill must be a Color; any other Paint fails at the cast.
                int iRed = (int)Math.round(cTextFill.getRed()* 255);
                int iGreen = (int)Math.round(cTextFill.getGreen()* 255);
                int iBlue = (int)Math.round(cTextFill.getBlue()* 255);

                RGB rgb = new RGB(iRed, iGreen, iBlue);
                clonedItem.setTextColor(rgb);
                clonedItem.setFixedColor(itemNode.isFixedColor());

                // Texto introducido
                clonedItem.setText(itemNode.getText());
                textItems.add(clonedItem);

            } else if (clonedItem.getType() == 0) {    // Item de imagen
                TemplateItemImage itemNode = clonedItem.getImageNode();
                itemNode.setEffect(null);

                // Coordenadas y tamaño usados en el programa (en mm)
                Bounds bounds = itemNode.getLimitBounds();
                clonedItem.setX((float)(bounds.getMinX() / m_rectWorkArea.getWidth() + clonedItem.getNodeTranslateX()) * m_currentTemplate.getMaskWidth());
                clonedItem.setY((float)(bounds.getMinY() / m_rectWorkArea.getHeight() + clonedItem.getNodeTranslateY()) * m_currentTemplate.getMaskHeight());
                clonedItem.setWidth((float)(bounds.getWidth()/ m_rectWorkArea.getWidth()* m_currentTemplate.getMaskWidth()));
                clonedItem.setHeight((float)(bounds.getHeight()/ m_rectWorkArea.getHeight()* m_currentTemplate.getMaskHeight()));

                // Características de la imagen editada
                File imageFile = itemNode.getImageFile();
                // Image items without a file are still saved, with no crop and no image path.
                if (imageFile != null) {
                    Rectangle2D crop = itemNode.getImageCrop();
                    clonedItem.setItemRotationAndCrop(itemNode.getImageRotation(),
                            (int)Math.round(crop.getMinX()), (int)Math.round(crop.getMinY()),
                            (int)Math.round(crop.getWidth()), (int)Math.round(crop.getHeight()));

                    // La imagen se copia a la carpeta de la plantilla, según convenga
                    File fItemImage = new File(saveFolder, fileName + "_" + clonedItem.getName()
                            + "." + FileUtils.getExtension(imageFile.getName()));
                    // Nothing is copied when the image already sits at its target path. A missing
                    // or uncopyable source returns before the .template file is written, but
                    // images copied for earlier items stay on disk.
                    if (!imageFile.getAbsolutePath().equals(fItemImage.getAbsolutePath())) {
                        if (!imageFile.exists()) {
                            m_saveError = "El fichero de imagen ya no existe en " + imageFile.getAbsolutePath();
                            return false;
                        }
                        if (!FileUtils.copyFile(imageFile, fItemImage)) {
                            m_saveError = "No se puede guardar el fichero " + imageFile.getAbsolutePath() +
                                    " en " + fItemImage.getAbsolutePath();
                            return false;
                        }
                    }
                    clonedItem.setImagePath(fItemImage.getAbsolutePath());
                }
                imageItems.add(clonedItem);
            }
        }

        // La plantilla se guarda en la carpeta definida
        m_currentTemplate.setTemplateItems(1, textItems);
        m_currentTemplate.setTemplateItems(0, imageItems);
        File saveTemplateFile = new File(saveFolder, fileName + ".template");
        return m_currentTemplate.save(saveTemplateFile);
    }

    /** -----------------------------------------------------------------------------------------
     * Guardado de una vista relativa a la plantilla, con o sin los elementos que la componen.<br>
     * @param target      Fichero donde se va a guardar la imagen (.png para incluir transparencia)
     * @param bOnlyShapes Si es <code>true</code> se ocultan el fondo, la máscara y las imágenes,
     *                    de modo que solo quedan los textos
     * @param dpi         Resolución en puntos por pulgada
     * @return Si la instantánea se ha guardado correctamente
     */
    private boolean saveTemplateSnapshot(File target, boolean bOnlyShapes, double dpi) {
        // A null target counts as success because there is nothing to write.
        if (target == null) {
            return true;     // Nada que guardar.
        }

        File targetFolder = target.getParentFile();
        if (targetFolder != null && (targetFolder.isDirectory() || targetFolder.mkdirs())) {
            // Se parte de la anchura de la máscara para generar la instantánea (podría variar)
            // Por ejemplo si la máscara es de un modelo de camiseta de 48cm de ancho y queremos la
            // instantánea a 254dpi:
            //     480mm / 25.4 mm/pulgada * 254 puntos/pulgada = 4800 px de ancho
            double WIDTH = m_rectWorkArea.getWidth();
            // dScale converts on-screen pixels to output pixels. With the 4800 px example above
            // and a 600 px wide work area it is 8. If m_templateWidth is still 0 the scale is 0.
            double dScale = m_templateWidth / 25.4 * dpi / WIDTH;
            Bounds b = m_paneTemplateArea.getBoundsInParent();
            // The origin is the area pane's position in its parent plus the rectangle's offset
            // inside it, so the viewport frames only the work rectangle. It is multiplied by
            // dScale because a snapshot viewport is measured after the transform.
            double dMinX = b.getMinX() + m_rectWorkArea.getX();
            double dMinY = b.getMinY() + m_rectWorkArea.getY();
            Rectangle2D viewport = new Rectangle2D(dMinX* dScale, dMinY* dScale,
                    m_rectWorkArea.getWidth()* dScale, m_rectWorkArea.getHeight()* dScale);

            Scale scale = new Scale(dScale, dScale);

            // Se ocultan todos los elementos que no deben salir en la vista actual
            m_groupBounds.setVisible(false);
            // The work-area rectangle is the background. It is hidden for the text layer and
            // whenever a transparent background is configured.
            if (bOnlyShapes || m_transparentBackground) {
                m_rectWorkArea.setVisible(false);
            }
            if (bOnlyShapes) {
                m_maskView.setVisible(false);
                m_groupImages.setVisible(false);
            }
            // The snapshot is taken of the rectangle's parent, which must be a Pane.
            boolean result = saveSnapshot(target, (Pane)m_rectWorkArea.getParent(), viewport, scale);

            // Se restaura la visibilidad de los elementos ocultos para estas vistas
            m_groupBounds.setVisible(true);
            m_rectWorkArea.setVisible(true);
            if (m_mask != null) {
                m_maskView.setVisible(true);
            }
            m_groupImages.setVisible(true);

            return result;

        } else {
            System.err.println("[TemplatesView.saveTemplateSnapshot()] No se puede generar la carpeta " +
                    "para las imágenes de plantillas: " + targetFolder.getAbsolutePath());
            return false;
        }
    }

    /** -----------------------------------------------------------------------------------------
     * Tratamiento del error 'Image is too large' de JavaFX al generar instantáneas.<br>
     * Si no se puede generar la instantánea se divide el área en más secciones, comenzando por
     * añadir una fila y alternando después con una columna, hasta un máximo de intentos.
     * @param target   Objeto File donde se quiere guardar la imagen
     * @param node     Nodo del que obtener la imagen
     * @param viewport Área a obtener del nodo
     * @param scale    Transformación de escala
     * @return <code>false</code> si no se ha podido escribir la imagen
     */
    private boolean saveSnapshot(File target, Node node, Rectangle2D viewport, Scale scale) {
        int hor = 1, ver = 1;
        int i = 0, MAX_TRIES = 10;
        try {
            // Grid growth on each failure: 1x1, then 2 rows x 1 column, then 2x2, 3x2, 3x3 and so
            // on. That allows at most 10 attempts, the last one on a 6-row by 5-column grid. Rows
            // always grow first, so ver is never less than hor.
            while (i < MAX_TRIES && !saveTiledSnapshot(target, node, viewport, scale, ver, hor)) {
                i++;
                if (ver > hor) {
                    hor++;
                } else {
                    ver++;
                }
            }
            if (i >= MAX_TRIES) {
                System.err.println("[TemplatesView.saveSnapshot()] No se puede generar la instantánea " +
                        "después de " + MAX_TRIES + " intentos.");
                return false;
            }
            return true;

        } catch(IOException e) {
            System.err.println("[TemplatesView.saveSnapshot()] No se puede escribir la instantánea: " +
                    e.getMessage());
            return false;
        }
    }

    /** -----------------------------------------------------------------------------------------
     * Subproceso usado por el método anterior (saveSnapshot).<br>
     * Guarda instantáneas de todo el nodo con el dibujo, dividido en secciones más pequeñas.
     * @param target   Objeto File donde se quiere guardar la imagen
     * @param node     Nodo del que obtener la imagen
     * @param viewport Área a obtener del nodo
     * @param scale    Transformación de escala
     * @param ver      Número de secciones verticales (filas)
     * @param hor      Número de secciones horizontales (columnas)
     * @return Si se ha podido generar y guardar la imagen
     * @throws IOException Si no se puede escribir el fichero de imagen
     */
    private boolean saveTiledSnapshot(File target, Node node, Rectangle2D viewport, Scale scale, int ver, int hor) throws IOException {
        int xInit = (int)Math.round(viewport.getMinX());
        int yInit = (int)Math.round(viewport.getMinY());
        // Tile sizes are rounded, so the stitched image can differ from the viewport by a few
        // pixels. A 4801 px width split in 2 gives 2401 px tiles and a 4802 px image.
        int tileWidth = (int)Math.round(viewport.getWidth()/ hor);
        int tileHeight = (int)Math.round(viewport.getHeight()/ ver);
        // Only names ending in .png, in any case, keep alpha. Everything else is written as JPEG,
        // which has no alpha channel, hence the 3-byte type and the white fill.
        boolean bWithTransparency = target.getName().matches("(?i).*\\.png");

        int imageType = (bWithTransparency) ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR;
        BufferedImage stitchedImage = new BufferedImage(hor* tileWidth, ver* tileHeight, imageType);
        Graphics2D graphics = stitchedImage.createGraphics();

        for(int j = 0; j < ver; j++) {
            for(int i = 0; i < hor; i++) {
                Rectangle2D area = new Rectangle2D(xInit + i * tileWidth, yInit + j * tileHeight, tileWidth, tileHeight);
                SnapshotParameters param = new SnapshotParameters();
                param.setFill((bWithTransparency) ? Color.TRANSPARENT : Color.WHITE);
                param.setViewport(area);
                param.setTransform(scale);

                WritableImage image = null;
                try {
                    // Passing a null image makes JavaFX allocate a new one for every tile. The
                    // "Image is too large" error surfaces here as an exception, and returning
                    // false makes saveSnapshot retry with a finer grid.
                    image = node.snapshot(param, image);

                } catch (Exception e) {
                    System.err.println("[TemplatesView.saveTiledSnapshot()] No se puede generar la instantánea " +
                            j + "_" + i + " (" + tileWidth + "x" + tileHeight + " px)");
                    return false;
                }

                BufferedImage bufferedImage = SwingFXUtils.fromFXImage(image, null);
                graphics.drawImage(bufferedImage, i* tileWidth, j* tileHeight, null);
            }
        }
        graphics.dispose();
        ImageIO.write(stitchedImage, (bWithTransparency) ? "png" : "jpg", target);
        return true;
    }

    /** -----------------------------------------------------------------------------------------
     * Método de apoyo para obtener el flujo (InputStream) de un archivo contenido en un ZIP.
     * @param zip       ZIP que contiene todos los ficheros
     * @param fileName  Nombre del fichero dentro del ZIP
     * @return          El flujo del fichero, o <code>null</code> si no existe o hay algún error
     */
    private InputStream getZipFile(File zip, String fileName) {
        InputStream is = null;
        try {
            ZipFile merged = new ZipFile(zip);
            // The password is set only for encrypted archives. The same literal is used in
            // extractTemplateFiles and unpackFixedTemplates and must stay identical in all three
            // places.
            if (merged.isEncrypted()) {
                merged.setPassword("qnodu_vnt_oniibdgn".toCharArray());
            }
            FileHeader f = merged.getFileHeader(fileName);
            if (f == null) {
                return null;
            }
            is = merged.getInputStream(f);

        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("[TemplatesView.getZipFile()] No se puede extraer el archivo " + fileName +
                    " del zip " + zip.getAbsolutePath());
            return null;
        }
        return is;
    }

    /** -----------------------------------------------------------------------------------------
     * Extrae los ficheros de una plantilla a la carpeta de descompresión.
     * @param zippedTemplate Información de la plantilla
     * @return Si la operación ha tenido éxito
     */
    private boolean extractTemplateFiles(ZippedTemplate zippedTemplate) {
        try {
            ZipFile merged = new ZipFile(zippedTemplate.getTemplateZip());
            if (merged.isEncrypted()) {
                merged.setPassword("qnodu_vnt_oniibdgn".toCharArray());
            }
            // Se busca el o los ficheros relativos a la plantilla y se extraen, si no existen ya
            for (Object o : merged.getFileHeaders()) {
                // getFileHeaders is iterated as plain objects, so each entry is checked before
                // use.
                if (o instanceof FileHeader fh) {
                    File fOut = new File(m_unzipFolder, fh.getFileName());
                    // Any entry whose file name starts with the template id is extracted, so an id
                    // that is a prefix of another id also pulls in that template's files. Files
                    // already present in m_unzipFolder are kept and never overwritten.
                    if (fOut.getName().startsWith(zippedTemplate.getTemplateId()) && !fOut.exists()) {
                        merged.extractFile(fh, m_unzipFolder.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[TemplatesView.extractTemplateFiles()] No se puede extraer los archivos de plantilla " +
                    zippedTemplate.getTemplateId() + " del zip " + zippedTemplate.getTemplateZip().getAbsolutePath());
            return false;
        }
        return true;
    }

    /** -----------------------------------------------------------------------------------------
     * Detección de si la plantilla actual está en la carpeta de descompresión.
     * @return Si la plantilla está desempaquetada (en el disco duro)
     */
    private boolean isCurrentTemplateUnzziped() {
        // File.equals compares paths as written, so an equivalent but differently spelled path
        // counts as not unzipped. The template's file must have a parent.
        return m_currentTemplate != null && m_currentTemplate.getTemplateFile().getParentFile().equals(m_unzipFolder);
    }

    /** -----------------------------------------------------------------------------------------
     * Descompresión de las plantillas propias asociadas al producto.<br>
     * La descompresión se aplaza al hilo de JavaFX mediante Platform.runLater.
     */
    private void unpackFixedTemplates() {
        if (m_fixedTemplates == null) {
            m_textHintsInfo.setText("Error: No se han configurado las plantillas del producto.");
            return;
        }
        m_textDownloadInfo.setManaged(true);
        m_textDownloadInfo.setText("Preparando las plantillas...");

        // Se crea la carpeta temporal
        File unzipTempFolder = FileUtils.createTempFolder();
        if (unzipTempFolder == null) {
            m_textDownloadInfo.setText("Error: No se puede crear carpeta para descomprimir las plantillas.");
            return;
        }
        // This runs later on the JavaFX thread. The method returns before any template is loaded.
        Platform.runLater(() -> {
            m_textDownloadInfo.setText("Descomprimiendo plantillas...");
            File zipFile = new File(ATLmanager.getTemplatesFolderPath() + "/" + m_fixedTemplates + ".zip");
            if(!ZIPUtils.unzip(zipFile, unzipTempFolder, "qnodu_vnt_oniibdgn")) {
                m_textDownloadInfo.setText("Error: No se puede descomprimir el archivo de las plantillas.");
                return;
            }
            // Se enumeran todas las plantillas de la carpeta temporal
            File[] arFiles = unzipTempFolder.listFiles(f -> f.getName().matches(".*\\.template"));
            if (arFiles == null) {
                m_textDownloadInfo.setText("Error: No se puede leer información del disco duro.");
                return;
            } else if (arFiles.length == 0) {
                m_textDownloadInfo.setText("Error: No hay plantillas disponibles.");
                return;
            }
            // Sorting by path makes the alphabetically first template the one activated.
            Arrays.sort(arFiles);
            // Se añade cada plantilla y se recuerda la primera
            File firstTemplate = null;
            for (int i = 0; i < arFiles.length; i++) {
                m_textDownloadInfo.setText("Añadiendo plantilla " + (i+1) + "/" + arFiles.length);
                File tplFile = addSheetFromTemplate(arFiles[i], -1);
                // addSheetFromTemplate can return null; the first non-null result is kept.
                if (firstTemplate == null) {
                    firstTemplate = tplFile;
                }
            }
            if (firstTemplate != null) {
                setActiveTemplate(firstTemplate);
                m_buttonRemoveSheets.setDisable(false);
            }

            // La carpeta con los ficheros temporales se borra
            if (!FileUtils.deleteFolder(unzipTempFolder, true)) {
                System.err.println("[TemplatesView.unpackFixedTemplates()] No se ha podido eliminar la carpeta " +
                        "temporal: " + unzipTempFolder.getAbsolutePath());
            }

            // Si hay solo una plantilla propia se muestra en el editor, y no en el 'Gestor de plantillas'
            if(arFiles.length == 1) {
                setShowSheets(false);
                m_buttonSaveTemplate.setVisible(false);
            }
            m_textDownloadInfo.setText("");
            m_textDownloadInfo.setManaged(false);
        });
    }

    /** -----------------------------------------------------------------------------------------
     * Genera un archivo ZIP genérico, para añadir al listado de plantillas.
     * @param templateId   Identificador de la plantilla
     * @param widthMM      Anchura de la plantilla
     * @param heightMM     Altura de la plantilla
     * @param templateType 1 para plantilla de imagen, 0 para plantilla de texto
     * @return Si el ZIP existe o se ha generado correctamente
     */
    private boolean generateCustomTemplateZip(String templateId, double widthMM, double heightMM,
                                              int templateType) {
        if (templateType != 1 && templateType != 0) {
            System.err.println("[TemplatesView.generateCustomTemplateZip()] Tipo de plantilla personalizada no válido!!");
            return false;
        }
        String sPrefix = (templateType == 1) ? "LOCAL_CUSTOM_IMAGE" : "LOCAL_CUSTOM_TEXT";
        // For example, id "A4" with type 1 gives LOCAL_CUSTOM_IMAGE.A4.zip, holding
        // LOCAL_CUSTOM_IMAGE_A4.template and LOCAL_CUSTOM_IMAGE_A4.jpg.
        String templateZip = sPrefix + "." + templateId + ".zip";
        File fZip = new File(ATLmanager.getTemplatesFolderPath() + "/" + templateZip);
        // An existing ZIP is reused as it is, even if the requested size differs.
        if (fZip.isFile()) {
            return true;
        }
        File tempFolder = null;
        try {
            // Se genera un directorio temporal para la preparación de los datos
            tempFolder = FileUtils.createTempFolder();
            if (tempFolder == null) {
                throw new Exception("No se puede generar carpeta temporal.");
            }
            String fileName = sPrefix + "_" + templateId;

            // Se crea el archivo de plantilla
            File tplFile = new File(tempFolder, fileName + ".template");
            if (!Template.createCustomTemplate(tplFile, widthMM, heightMM, templateType == 1, templateType == 0)) {
                throw new Exception("No se puede generar la plantilla.");
            }

            // Se crea la miniatura (hay un texto central en función del tipo de plantilla)
            String sInfo = (templateType == 1) ? "-\nImagen\n-" : "-\nTexto\n-";
            File fThumb = new File(tempFolder, fileName + ".jpg");
            // The caption size follows the height. For example, 297 mm gives 30 pt on a thumbnail
            // of 210 x 297 px, because mm values are truncated straight to pixels.
            int fontSize = (int)Math.round(heightMM / 10);
            String style = "-fx-background-color: #eee; " +
                           "-fx-alignment: center; " +
                           "-fx-text-alignment: center; " +
                           "-fx-text-fill: #444; " +
                           "-fx-font-family: Roboto Light; " +
                           "-fx-font-size: " + fontSize + "pt; ";
            if(!FXUtils.saveImageToFile(FXUtils.textToImage(sInfo, style, (int)widthMM, (int)heightMM), fThumb)) {
                throw new Exception("No se puede generar la miniatura de la plantilla.");
            }

            // Se genera el ZIP resultante que contendrá la plantilla y la miniatura
            List<File> listFiles = new ArrayList<>();
            listFiles.add(tplFile);
            listFiles.add(fThumb);
            if(!ZIPUtils.zipFiles(listFiles, fZip)) {
                throw new Exception("No se puede generar archivo ZIP.");
            }

        } catch (Exception e) {
            System.err.println("[TemplatesView.generateCustomImageTemplateZip] " + e.getMessage());
            // A partial ZIP is removed, so the isFile check above does not later accept it as
            // complete.
            fZip.delete();
            return false;

        } finally {
            // The temporary folder is removed whether or not the ZIP was produced.
            if (tempFolder != null) {
                FileUtils.deleteFolder(tempFolder, true);
            }
        }
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        // Called by the garbage collector at most once; it only logs that the view was collected.
        System.out.println("Vista '" + TemplatesView.class.getSimpleName() + "' con ID " + getViewUID() + " sin referencias");
        super.finalize();
    }

    /** ---------------------------------------------------------------------------------------------
     * Evento para la notificación del cierre de la vista.
     * @param l Escuchador a notificar
     */
    public void setOnClose(CloseListener l) {
        m_closeListener = l;
    }

    /** -----------------------------------------------------------------------------------------
     * Evento que indica el cierre de la vista al notificar al escuchador.
     */
    private void emitClose(boolean unsavedChanges) {
        if (m_closeListener != null) {
            m_closeListener.onClose(unsavedChanges);
        }
    }

    /** ---------------------------------------------------------------------------------------------
     * Evento para la notificación de que la vista es mostrada por pantalla.
     * @param l Escuchador a notificar
     */
    public void setOnShow(ShowListener l) {
        m_showListener = l;
    }
	
	public File getWorkingFoldeFav() {
		return m_workingFoldeFav;
	}

	public void setWorkingFoldeFav(File workingFoldeFav) {
		this.m_workingFoldeFav = workingFoldeFav;
	}
	
	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}
	
	private void emitShow() {
		if(m_showListener != null) {
			m_showListener.onShow();
		}
	}
	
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
		
		Dragboard board = view.startDragAndDrop(TransferMode.ANY);
		board.setContent(content);
		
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
