package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlmanager3d.manager.Config;
import com.allerel.atlmanager3d.utils.FontManager;
import com.allerel.atlorder.order.Template;
import com.allerel.atlorder.order.TemplateItem;
import com.allerel.atlorder.order.TemplateItemText;
import com.allerel.utils.jfx.FXSlider;
import com.allerel.utils.jfx.FXUtils;
import com.allerel.utils.utils.Download;
import com.allerel.utils.utils.FileUtils;
import com.allerel.utils.utils.XMLDocument;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import javafx.scene.Group;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.stage.Stage;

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
            // Once the user has confirmed any earlier warning, every later check is skipped. This
            // includes the maximum and empty-list checks, so confirming the minimum warning with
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
            if (!confirmed && m_maxTemplates > 0 && m_templatesList.size() > m_maxTemplates) {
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
}
