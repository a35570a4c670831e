/*
 * Builds a JavaFX catalogue browser from the XML options document. initializeCatalogueItems turns
 * the first Category node, with its nested Category and Product nodes, into a CatalogueItem tree
 * and puts a favourites branch read from disk in front of it; createCategoryTree mirrors the
 * categories in a TreeView. Selecting a tree node lists that node's children as tiles: a daemon
 * task filters them and hands each one to the FX thread, and the search field swaps those tiles
 * for a filtered, sorted list. Each tile loads its image from the local catalogue folder, then a
 * single background worker compares the file's SHA-1 with a remote hash and downloads a
 * replacement when they differ. Clicking a tile opens a category, a product or a favourite, and
 * the chosen product is reported through the product-selected listener.
 */
package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlmanager3d.utils.HashCalculator;
import com.allerel.atlorder.order.Product;
import com.allerel.atlorder.order.ProductClass;
import com.allerel.atlorder.order.ProductOption;
import com.allerel.atlorder.order.ProductOrder;
import com.allerel.utils.jfx.FXUtils;
import com.allerel.utils.utils.Download;
import com.allerel.utils.utils.FileUtils;
import com.allerel.utils.utils.StringUtils;
import com.allerel.utils.utils.XMLDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

import org.w3c.dom.NodeList;

/**
 * The fields below carry navigation state across repeated onLoad calls: the selected item or
 * product decides what onLoad reselects, and the parent product with its class filter restricts
 * which products are listed.
 */
public class CatalogueView extends View {
    /**
     * Image id given to the favourites category item built in generateFavouritesItem.
     */
    public static final String FAV_IMAGEID = "FAVOURITE";
    /**
     * Holds the tiles of the current listing or search result; cleanCatalogue empties it.
     */
    TilePane m_cataloguePane = new TilePane(Orientation.HORIZONTAL);
    TreeView<CatalogueItem> m_categoryTree = new TreeView<CatalogueItem>();
    TextField m_textSearch = new TextField();
    Button m_btBack = null;

    /**
     * Root of the CatalogueItem tree built from the XML. It stays null until
     * initializeCatalogueItems succeeds, and both listings and searches start from it.
     */
    private CatalogueItem m_rootItem = null;
    /**
     * Items shown in the current listing. cleanCatalogue replaces it with a new list each time, so
     * it serves two purposes: duplicate tiles are detected with contains, and the list's identity
     * tells queued tiles whether their listing is still current.
     */
    private List<CatalogueItem> m_currentItems = null;

    private ImageView m_ivBack = null;
    private ImageView m_ivSearch = null;
    private ImageView m_ivSearchMint = null;

    /**
     * Thread that runs the current showCategoryItems task; cleanCatalogue joins it before clearing
     * the pane.
     */
    private Thread loadingThread = null;
    /**
     * Set true by cleanCatalogue to stop the running listing task at its next per-child check, and
     * reset to false before the next task starts.
     */
    private boolean cancelLoading = false;

    /**
     * One-shot flag read by the search field's text listener: while it is true the next text
     * change starts no search and clears the flag.
     */
    private boolean m_cancelSearch = false;

    /**
     * Last item opened or listed. onLoad reopens it when no product is selected, and
     * resetSelection clears it.
     */
    private CatalogueItem m_selectedItem = null;
    /**
     * Product last opened from a tile. onLoad uses it first, selecting the category where that
     * product is first found.
     */
    private Product m_selectedProduct = null;
    /**
     * Parent product and product class filter. Only when both are set do isValidProduct and
     * containsValidProducts restrict products, and when selectFilteredCategory picks the starting
     * category.
     */
    private Product m_productParent = null;
    private ProductClass m_productClassFilter = null;

    /**
     * Set by setTreeSelection just before it selects a node, so the selection listener can tell
     * this selection apart from others; the listener clears it once the click has been handled.
     */
    private CatalogueItem m_clickedItem;
    /**
     * Worker started by updateItemImage; it sets this back to null under the map's lock when it
     * ends.
     */
    private Thread m_imagesThread = null;
    /**
     * Items whose images still need a remote check, each mapped to the ImageView to refresh. A
     * second put for the same item replaces the view, so the newest tile gets the update; the map
     * is also the lock for starting and stopping the worker.
     */
    private ConcurrentHashMap<CatalogueItem, ImageView> m_pendingImageItems = new ConcurrentHashMap<>();

    /**
     * Registers three image ids with their resource paths; createPane looks them up by the same
     * ids and uses text fallbacks if the images can't be loaded.
     */
    public CatalogueView(XMLDocument xml) {
        super(xml);
        if (ATLmanager.DebugMode)
            System.out.println(">>Generada Vista CatalogueView con ID " + getViewUID());

        addImageData("BACK_ARROW_XS", "/images/Back-Black-XS.png");
        addImageData("SEARCH_BLACK_XS", "/images/Search-Black-XS.png");
        addImageData("SEARCH_MINT_XS", "/images/Search-Mint-XS.png");
    }

    @Override
    public String getCssName() {
        return "CatalogueView";
    }

    /**
     * Rebuilds the catalogue from the XML on every call and then picks what to show, in priority
     * order: the category of the selected product, the selected item, the end of the single-child
     * chain when a parent and filter are both set, and otherwise the root. When the catalogue
     * can't be built, nothing after the first step runs.
     */
    @Override
    public void onLoad() {
        changeCursor(Cursor.WAIT);
        if (!initializeCatalogueItems())
            return;
        createCategoryTree();
        // Selecting the category node fires the tree's selection listener, which is what lists the
        // category's tiles.
        if (m_selectedProduct != null) {
            CatalogueItem itemCategory = getProductCategory(m_selectedProduct);
            if (itemCategory != null)
                setTreeSelection(m_categoryTree.getRoot(), itemCategory);
        } else if (m_selectedItem != null)
            clickCatalogueItem(m_selectedItem);
        else if (m_productParent != null && m_productClassFilter != null)
            selectFilteredCategory(m_categoryTree.getRoot());
        else
            setTreeSelection(m_categoryTree.getRoot(),
                    m_categoryTree.getRoot().getValue());
        emitTopBarUpdate(true, true, false, true, true, true);
        emitBottomBarUpdate(false, null, false, null, false, null,
                false, null);
        changeCursor(null);
    }

    /**
     * Walks down while a node has exactly one child, then selects the node it reached. For
     * example, with root → A (A is root's only child) → B, where B has two children, B is selected
     * and listed. A chain that ends in a leaf selects that leaf.
     */
    private void selectFilteredCategory(TreeItem<CatalogueItem> item) {
        if (item.getChildren().size() == 1)
            selectFilteredCategory(item.getChildren().get(0));
        else
            setTreeSelection(m_categoryTree.getRoot(), item.getValue());
    }

    /**
     * Throws IllegalArgumentException when no options document is set. The three icons are
     * optional, and any failure to load them is printed and replaced by text on the buttons.
     */
    @Override
    public Pane createPane() {
        Pane paneMain = null;
        if (m_xml == null)
            throw new IllegalArgumentException("Fichero de opciones no configurado.");
        paneMain = new BorderPane();
        paneMain.setId("catalogue-main-pane");
        try {
            Image image = getImageById("BACK_ARROW_XS");
            if (image != null)
                m_ivBack = new ImageView(image);
            image = getImageById("SEARCH_BLACK_XS");
            if (image != null)
                m_ivSearch = new ImageView(image);
            image = getImageById("SEARCH_MINT_XS");
            if (image != null)
                m_ivSearchMint = new ImageView(image);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Back button
        m_btBack = new Button();
        m_btBack.setId("catalogue-button-back");
        if (m_ivBack != null) {
            m_btBack.setText("atrás");
            m_btBack.setGraphic(m_ivBack);
        } else
            m_btBack.setText("< atrás");
        // The back button selects the parent of the selected tree node, and the selection listener
        // lists that parent.
        m_btBack.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent arg0) {
                clickBackTree();
            }
        });
        // Text search product
        m_textSearch.setId("text-search");
        m_textSearch.prefWidthProperty().set(200);
        m_textSearch.setPromptText("Buscar productos");
        m_textSearch.setText("");
        // Every change to the text starts a new search, so each keystroke rebuilds the result
        // tiles synchronously on the FX thread.
        m_textSearch.textProperty().addListener(
                (observable, oldValue, newValue) -> {
                    if (ATLmanager.DebugMode)
                        System.out.println("** textfield changed from '" + oldValue + "' to '" + newValue
                                + "'");

                    if (m_cancelSearch) {
                        m_cancelSearch = false;
                        return;
                    }

                    // A key of one character or less, after trimming, lists the root category
                    // instead of searching.
                    searchProductsByName(newValue);
                });

        // Search button
        Button btSearch = new Button();
        btSearch.setId("button-search");
        if (m_ivSearch != null)
            btSearch.setGraphic(m_ivSearch);
        else
            btSearch.setText("Buscar!");
        // The swap needs both icons; if either is missing, the button keeps the graphic or text it
        // was given above.
        btSearch.hoverProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // Hover effect: swap to the mint icon
                    if (m_ivSearch != null && m_ivSearchMint != null) {
                        if (newValue)
                            btSearch.setGraphic(m_ivSearchMint);
                        else
                            btSearch.setGraphic(m_ivSearch);
                    } else
                        return;
                });
        // Runs the search again with the current text even when the text has not changed, since no
        // text change event fires in that case.
        btSearch.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent arg0) {
                searchProductsByName(m_textSearch.getText());
            }
        });

        // Boxes
        HBox boxSearch = new HBox();
        boxSearch.setId("catalogue-search-box");
        HBox.setHgrow(boxSearch, Priority.ALWAYS);
        boxSearch.getChildren().add(m_textSearch);
        boxSearch.getChildren().add(btSearch);
        boxSearch.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(m_textSearch, new Insets(0, 0, 0, 20));

        HBox topBox = new HBox();
        topBox.setId("catalogue-top-box");
        topBox.getChildren().addAll(m_btBack, boxSearch);

        // Layout
        ((BorderPane) paneMain).setTop(topBox);

        // topBox's height is read once here as a plain number, so the tree height follows the main
        // pane's height but not later changes to the top box.
        m_categoryTree.prefHeightProperty().bind(
                paneMain.heightProperty().subtract(
                        topBox.heightProperty().doubleValue() + 50));
        ((BorderPane) paneMain).setLeft(m_categoryTree);

        m_cataloguePane.setId("catalogue-item-pane");
        // Sets the pane's height once from the main pane's current height; the two sizes are not
        // bound.
        m_cataloguePane.setPrefHeight(paneMain.getHeight());

        ScrollPane scrollpane = new ScrollPane();
        scrollpane.setId("catalogue-scroll-pane");
        scrollpane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollpane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollpane.setFitToHeight(true);
        scrollpane.setFitToWidth(true);
        scrollpane.setContent(m_cataloguePane);
        ((BorderPane) paneMain).setCenter(scrollpane);

        initShortcuts(paneMain);

        return paneMain;
    }

    /**
     * Ctrl+F anywhere inside the pane moves focus to the search field. The handler is added with
     * addEventHandler rather than as a filter, so it runs in the bubbling phase and a child that
     * consumes the key press stops it.
     */
    private void initShortcuts(Pane paneMain) {
        KeyCodeCombination keyComb = new KeyCodeCombination(KeyCode.F,
                KeyCombination.CONTROL_DOWN);

        paneMain.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent event) {
                if (keyComb.match(event))
                    m_textSearch.requestFocus();
            }
        });
    }

    /**
     * Returns the parent of the first type-1 item whose id matches the product, in depth-first
     * order. A product listed under several categories therefore always resolves to the first of
     * them, and a product not in the tree gives null.
     */
    private CatalogueItem getProductCategory(Product product) {
        CatalogueItem rootItem = getItemById(m_rootItem,
                1, product.getId());
        if (rootItem != null)
            return rootItem.getParent();
        return null;
    }

    /**
     * Searches depth-first and checks the node itself first. Each child is tested and then
     * descended into before the next sibling is tested, so with root children [A containing P, P]
     * the search returns the P inside A, not the second direct child.
     */
    private CatalogueItem getItemById(CatalogueItem parent, int type, String id) {
        if (parent == null)
            return null;

        if (parent.getType() == type && parent.getId().equals(id))
            return parent;

        ArrayList<CatalogueItem> children = parent.getChildren();
        if (children != null)
            for (CatalogueItem item : children) {
                if (item.getType() == type && item.getId().equals(id))
                    return item;
                CatalogueItem result = getItemById(item, type, id);
                if (result != null)
                    return result;
            }

        return null;
    }

    /**
     * Used together with setFilter. Listings show hidden products whenever a parent is set, even
     * without a filter.
     */
    public void setParent(Product parent) {
        m_productParent = parent;
    }

    public Product getParent() {
        return m_productParent;
    }

    /**
     * The filter narrows products only when a parent is also set, but getFilteredItems shows
     * hidden products when either of the two is set.
     */
    public void setFilter(ProductClass filter) {
        m_productClassFilter = filter;
    }

    public ProductClass getFilter() {
        return m_productClassFilter;
    }

    /**
     * Builds a fresh root TreeItem that holds m_rootItem and is shown, fills it through
     * getCategoriesTree starting from the root, and installs the selection listener and the cell
     * factory.
     */
    private void createCategoryTree() {
        TreeItem<CatalogueItem> root = new TreeItem<>();
        root.setValue(m_rootItem);
        root.setExpanded(true);
        root.expandedProperty().addListener(
                (observable, oldValue, newValue) -> root.setExpanded(newValue));
        root.getChildren().addAll(getCategoriesTree(null));
        m_categoryTree.setId("category-tree");
        m_categoryTree.setRoot(root);
        m_categoryTree.setShowRoot(true);
        m_categoryTree.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // Handles a selection when no programmatic selection is pending, or when the new node is
        // the one setTreeSelection marked. When a different item is marked, the change is logged
        // and skipped, and the mark stays set.
        m_categoryTree
                .getSelectionModel()
                .selectedItemProperty()
                .addListener(new ChangeListener<TreeItem<CatalogueItem>>() {
                    @Override
                    public void changed(
                            ObservableValue<? extends TreeItem<CatalogueItem>> value,
                            TreeItem<CatalogueItem> oldItem,
                            TreeItem<CatalogueItem> newItem) {
                        try {
                            if (newItem == null) {
                                if (ATLmanager.DebugMode)
                                    System.out.println(">> Selected Category: NONE!");
                                return;
                            }
                            if (m_clickedItem != null && !m_clickedItem.equals(newItem.getValue()))
                                System.err.println("[CatalogueView.createCategoryTree] Unexpected change to selected item: " + newItem.getValue().getId());
                            if (m_clickedItem == null || m_clickedItem.equals(newItem.getValue())) {
                                clickTreeItem(newItem);
                                m_clickedItem = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
        // Cells are reused, so an empty cell must drop the label it showed before; a non-empty
        // cell shows the item's trimmed name as a styled Label instead of plain text.
        m_categoryTree
                .setCellFactory(param -> {
                    TreeCell<CatalogueItem> cell = new TreeCell<CatalogueItem>() {
                        @Override
                        public void updateItem(CatalogueItem item, boolean empty) {
                            try {
                                super.updateItem(item, empty);
                                if (empty) {
                                    setText("");
                                    setGraphic(null);
                                } else {
                                    Label label = new Label(
                                            item.getName().trim());
                                    label.getStyleClass().add("category-tree-label");
                                    setGraphic(label);
                                    setText(null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    try {
                        // Because a cell can move to another TreeItem, the root and branch style
                        // classes are recomputed whenever its item changes, and the contains
                        // checks keep a class from being added twice.
                        cell.treeItemProperty()
                                .addListener(
                                        (observable, oldValue, newValue) -> {
                                            if (newValue == null)
                                                return;
                                            if (isTreeRoot(newValue)) {
                                                cell.getStyleClass().remove(
                                                        "tree-cell-branch");
                                                if (!cell.getStyleClass()
                                                        .contains(
                                                                "tree-cell-root"))
                                                    cell.getStyleClass()
                                                            .add("tree-cell-root");
                                            } else if (isTreeBranch(newValue)) {
                                                cell.getStyleClass().remove(
                                                        "tree-cell-root");
                                                if (!cell.getStyleClass()
                                                        .contains(
                                                                "tree-cell-branch"))
                                                    cell.getStyleClass().add(
                                                            "tree-cell-branch");
                                            } else {
                                                cell.getStyleClass().remove(
                                                        "tree-cell-root");
                                                cell.getStyleClass().remove(
                                                        "tree-cell-branch");
                                            }
                                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return cell;
                });
    }

    /**
     * Returns false only for a leaf that does not sit directly under the root. Every top-level
     * node therefore counts as a branch even without children, and any deeper node with children
     * does too.
     */
    private boolean isTreeBranch(TreeItem<CatalogueItem> item) {
        if (item.isLeaf() && item.getParent() != m_categoryTree.getRoot())
            return false;
        return true;
    }

    private boolean isTreeRoot(TreeItem<CatalogueItem> item) {
        return item == m_categoryTree.getRoot();
    }

    /**
     * Builds TreeItems for the subcategories of the given item, or of the root when it is null. A
     * subcategory is skipped when containsValidProducts fails, so the tree follows the current
     * parent and filter. Nested levels start collapsed, and an exception while building one
     * subcategory drops only that subcategory.
     */
    private ArrayList<TreeItem<CatalogueItem>> getCategoriesTree(
            CatalogueItem itemCategory) {
        if (m_xml == null) {
            System.err.println("ERROR[getCategoriesTree]: XML options file does not found!");
            return null;
        }
        if (itemCategory == null)
            itemCategory = m_rootItem;
        ArrayList<TreeItem<CatalogueItem>> treeCategories = new ArrayList<TreeItem<CatalogueItem>>();
        for (CatalogueItem subItem : itemCategory.getSubcategories()) {
            try {
                if (!containsValidProducts(subItem))
                    continue;
                TreeItem<CatalogueItem> treeItemNew = new TreeItem<>();
                treeItemNew.setValue(subItem);
                ArrayList<TreeItem<CatalogueItem>> rootLeafs = null;
                if (subItem.getSubcategories().size() > 0) {
                    if (ATLmanager.DebugMode)
                        System.out.println("Sub-Category found: "
                                + subItem.toString());
                    rootLeafs = getCategoriesTree(subItem);
                }
                if (rootLeafs != null) {
                    treeItemNew.getChildren().addAll(rootLeafs);
                    treeItemNew.setExpanded(false);
                }
                treeCategories.add(treeItemNew);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return treeCategories;
    }

    /**
     * Does nothing when nothing is selected or the root is selected. Otherwise it selects the
     * parent, which lists it, and collapses the node it left.
     */
    private void clickBackTree() {
        TreeItem<CatalogueItem> item = m_categoryTree.getSelectionModel()
                .getSelectedItem();
        if (item == null)
            return;
        TreeItem<CatalogueItem> parentItem = item.getParent();
        if (parentItem != null) {
            m_categoryTree.getSelectionModel().select(parentItem);
            item.setExpanded(false);
        }
    }

    private void clickTreeItem(TreeItem<CatalogueItem> item) {
        try {
            // Set the flag before clearing the field so the text listener skips the search the
            // cleared text would start; the listener resets the flag on the next change it sees.
            // An empty field makes no change, so the flag is set only when there is text to clear.
            m_cancelSearch = !m_textSearch.getText().isEmpty();
            m_textSearch.setText("");
            // Runs after the flag is set, so showCategoryItems cleans the pane that the search may
            // have filled.
            expandTreeItem(item);
            showCategoryItems(item.getValue());
            // Hides or shows the back button for this item and notifies the item listener.
            setSelectedItem(item.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void expandTreeItem(TreeItem<CatalogueItem> item) {
        item.setExpanded(true);
    }

    /**
     * Searches depth-first using equals, and marks m_clickedItem before it selects, so the
     * selection listener treats the change as expected. It returns false without changing
     * m_clickedItem when the item is not in the tree.
     */
    private boolean setTreeSelection(TreeItem<CatalogueItem> treeItem, CatalogueItem catalogueItem) {
        if (treeItem.getValue().equals(catalogueItem)) {
            m_clickedItem = treeItem.getValue();
            m_categoryTree.getSelectionModel().select(treeItem);
            return true;
        }
        boolean selectionFound = false;
        for (TreeItem<CatalogueItem> item : treeItem.getChildren()) {
            selectionFound = setTreeSelection(item, catalogueItem);
            if (selectionFound)
                break;
        }
        return selectionFound;
    }

    /**
     * Only the first Category element under the Categories path becomes the root. When a
     * favourites branch exists, it is put at index 0 of the root's children so that it is listed
     * and shown first.
     */
    @SuppressWarnings({"unchecked"})
    private boolean initializeCatalogueItems() {
        if (m_xml == null) {
            System.err.println("ERROR[loadCatalogueItems]: XML options file does not found!");
            return false;
        }
        List<org.w3c.dom.Node> resultCategory = m_xml.getNodesByPath("/LabConfig/EditorData/Categories/Category");
        if (resultCategory.size() > 0)
            m_rootItem = generateCatalogueItem(resultCategory.get(0));
        if (m_rootItem == null) {
            //Alert error
            AtlManagerApp.showAlertDialog(Alert.AlertType.ERROR, "Error en catálogo", "", "Error al cargar catálogo de productos");
            changeCursor(null);
            return false;
        }
        CatalogueItem itemFavourites = generateFavouritesItem();
        if (itemFavourites != null) {
            // The children list is changed and then passed back to setChildren, so the insert
            // takes effect whether or not getChildren returns the item's own list.
            ArrayList<CatalogueItem> items = m_rootItem.getChildren();
            items.add(0, itemFavourites);
            itemFavourites.setParent(m_rootItem);
            m_rootItem.setChildren(items);
        }
        if (ATLmanager.DebugMode) {
            System.out.println("Root Item loaded: " + m_rootItem.toString());
        }
        return true;
    }

    /**
     * Each entry in the favourites folder that contains fav.lac becomes a type-2 item, using the
     * folder name as its id and the first stored product's id as its image id. Entries that fail
     * to load, or that hold no products, are skipped. Returns null when listFiles gives null or
     * nothing, or when no favourite loads.
     */
    private CatalogueItem generateFavouritesItem() {
        File[] favourites = ATLmanager.getConfig().getFavouritesFolder().listFiles();
        if (favourites == null || favourites.length == 0)
            return null;
        CatalogueItem itemFavourites = new CatalogueItem(0, "FAVS", "Favoritos");
        itemFavourites.setImageId(FAV_IMAGEID);
        for (File favFolder : favourites) {
            File fileLac = new File(favFolder, "fav.lac");
            if (!fileLac.exists())
                continue;
            ProductOrder favOrder = new ProductOrder(m_xml);
            favOrder.setWorkingFolder(favFolder);
            boolean result = favOrder.loadFavs(fileLac);
            if (!result || favOrder.getProducts().size() == 0) {
                System.err.println("Error al cargar el favorito: " + fileLac.getAbsolutePath());
                continue;
            }
            Product favProduct = favOrder.getProducts().get(0);
            // The cart order is loaded again for each favourite, and the favourite product takes
            // the cart's next product index.
            File cart = ATLmanager.getConfig().getCartOrderFolder();
            ProductOrder shoppingOrder = new ProductOrder(m_xml);
            shoppingOrder.load(new File(cart, shoppingOrder.getLacName()));
            favProduct.setLacIndex(shoppingOrder.getNextProductIndex());
            String favDescription = favProduct.getDescription();
            // The REFERENCE option's text, when present, replaces the product description as the
            // label.
            ProductOption option = favProduct.getOptionById("REFERENCE");
            if (option != null) favDescription = option.getText();
            CatalogueItem favItem = new CatalogueItem(2, favFolder.getName(), favDescription);
            favItem.setImageId(favProduct.getId());
            favItem.setTesting(false);
            itemFavourites.addChild(favItem);
        }
        if (itemFavourites.getChildren().size() == 0)
            return null;
        return itemFavourites;
    }

    /**
     * Works recursively. Non-element nodes such as whitespace text return null and are skipped by
     * the caller. A Category needs an id; a Product's name comes from its definition under
     * Products when one exists and otherwise stays its id, and a definition without a description
     * drops the product.
     */
    private CatalogueItem generateCatalogueItem(org.w3c.dom.Node xmlNode) {
        if (xmlNode.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE)
            return null;
        if (xmlNode.getNodeName().equals("Category")) {
            int type = 0;
            String id = m_xml.getAttribute(xmlNode, "id");
            String name = m_xml.getAttribute(xmlNode, "description", "");

            String link = m_xml.getAttribute(xmlNode, "link");
            String imageId = m_xml.getAttribute(xmlNode, "imageid");
            if (id == null || id.isEmpty()) {
                System.err.println("[CatalogueView.generateCatalogueItem] Categoría sin 'id'.");
                return null;
            }
            CatalogueItem item = new CatalogueItem(type, id, name);
            item.setLink(link);
            item.setImageId(imageId);
            org.w3c.dom.Node node;
            // When a link is given, the children are read from the Category node with that id,
            // while the item keeps its own id, name and image id.
            if (link == null)
                node = xmlNode;
            else
                node = m_xml.getNodeByNameAndId("Category", link);
            if (node == null) {
                System.err.println("[CatalogueView.generateCatalogueItem] 'link' inválido en categoría con 'id'=" + id);
                return null;
            }
            NodeList childs = node.getChildNodes();
            for (int i = 0; i < childs.getLength(); i++) {
                CatalogueItem childItem = generateCatalogueItem(childs.item(i));
                if (childItem != null)
                    item.addChild(childItem);
            }
            return item;
        } else if (xmlNode.getNodeName().equals("Product")) {
            try {
                int type = 1;
                // A Product element with no id attribute throws here; the catch below reports it
                // and returns null.
                String id = xmlNode.getAttributes().getNamedItem("id").getNodeValue();
                String name = id;
                String imageId = m_xml.getAttribute(xmlNode, "imageid");
                org.w3c.dom.Node productInfo = m_xml.getNodeById("/LabConfig/EditorData/Products/Product", id);
                if (productInfo != null) {
                    org.w3c.dom.Node namedItem = productInfo.getAttributes().getNamedItem("description");
                    if (namedItem == null) {
                        System.err.println("[CatalogueView.generateCatalogueItem] Product '"+name+"' sin descripción");
                        return null;
                    }
                    name = namedItem.getNodeValue();
                }
                CatalogueItem item = new CatalogueItem(type, id, name);
                item.setImageId(imageId);

                org.w3c.dom.Node namedItem = xmlNode.getAttributes().getNamedItem("hidden");
                // Only the exact value "true" hides the product; any other value leaves it
                // visible.
                if (namedItem != null && namedItem.getNodeValue().equals("true"))
                    item.setHidden(true);

                if (productInfo != null) {
                    namedItem = productInfo.getAttributes().getNamedItem("ok");
                    if (namedItem != null) {
                        String ok = namedItem.getNodeValue();
                        // The testing flag is cleared only when the definition's ok value contains
                        // both 'b' and 'p'. For example, "bp" clears it, while "b" alone or a
                        // missing attribute leaves the flag as the constructor set it.
                        if (ok.contains("b") && ok.contains("p"))
                            item.setTesting(false);
                    }
                }

                return item;
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("[CatalogueView.generateCatalogueItem] Invalid product!");
                return null;
            }
        }
        return null;
    }

    ///> This method is asynchronous
    private void showCategoryItems(CatalogueItem category) {
        // Clears the pane synchronously through cleanCatalogue and then lists the category's
        // direct children on a new thread. Returns at once, before any tile is shown.
        if (category == null) {
            System.err.println("[CatalogueView.showCategoryItems]: Category can't be NULL!");
            return;
        }
        if (m_xml == null) {
            System.err.println("[CatalogueView.showCategoryItems]: XML options file not found! (Category = " + category.getId() + ")");
            return;
        }
        // The task runs on its own daemon thread and hands each visible child to the FX thread
        // through Platform.runLater. cancelLoading is checked before each child, and an exception
        // on one child ends the whole listing. A child already queued when a newer listing has
        // cleaned the pane is dropped: cleanCatalogue replaces m_currentItems on each listing.
        Task<Object> taskLoading = new Task<Object>() {
            @Override
            protected Object call()
                    throws Exception {
                // call runs on the thread started below, after cleanCatalogue has run, so this
                // captures the list that this listing created.
                final List<CatalogueItem> listing = m_currentItems;
                changeCursor(Cursor.WAIT);
                try {
                    List<CatalogueItem> childs = category.getChildren();
                    if (childs == null) {
                        System.err.println("[CatalogueView.showCategoryItems] No items found for catagory " + category.toString());
                        return null;
                    }
                    for (CatalogueItem childItem : childs) {
                        try {
                            if (cancelLoading)
                                return null;

                            // Type-0 children appear only when they contain valid products. Type-1
                            // children must pass the filter and must be either not testing or seen
                            // in admin mode, and either a parent is set or they are not hidden.
                            // Type-2 children always appear, and any other type never does. For
                            // example, a hidden product with no parent set is skipped.
                            boolean showItem = false;
                            if (childItem.getType() == 0) {
                                if(containsValidProducts(childItem))
                                    showItem = true;
                                else
                                    continue;
                            }
                            if (childItem.getType() == 1) {
                                if (isValidProduct(childItem.getId())) {
                                    if((!childItem.isTesting() || ATLmanager.getConfig().isAdminMode()) && (m_productParent != null || !childItem.isHidden()))
                                        showItem = true;
                                    else
                                        continue;
                                }
                                else
                                    continue;
                            }
                            if (childItem.getType() == 2)
                                showItem = true;
                            if (showItem) {
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Compares by identity: after a newer cleanCatalogue the
                                        // field holds a different list, so a tile queued by this
                                        // listing is dropped.
                                        if (m_currentItems == listing)
                                            showCatalogueItem(childItem);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                } finally {
                    changeCursor(Cursor.DEFAULT);
                }
                return null;
            }

        };

        //Limpiar plumier antes de ponerse a currar
        cleanCatalogue();
        // Reset only after cleanCatalogue has joined the old task; resetting earlier would let the
        // old task keep queueing tiles.
        cancelLoading = false;
        loadingThread = new Thread(taskLoading, "CatalogueLoad");
        loadingThread.setDaemon(true);
        loadingThread.start();
    }

    /**
     * Accepts only type-0 items. Without both a parent and a filter, a category qualifies when
     * getCategoryProducts(true) returns a non-empty list. With both, it qualifies when one of
     * those products has an id in the filter's valid list for the parent; for example, products
     * [A, B] against valid [C, B] pass on B.
     */
    private boolean containsValidProducts(final CatalogueItem item) {
        if(item == null)
            return false;
        if (item.getType() != 0)
            return false;
        List<CatalogueItem> categoryProducts = item.getCategoryProducts(true);
        if (m_productClassFilter == null || m_productParent == null)
            return categoryProducts != null && categoryProducts.size() > 0;
        List<String> validProducts = m_productClassFilter.getValidProducts(m_productParent);
        for (CatalogueItem category_product : categoryProducts) {
            for (String validId : validProducts)
                if (category_product.getId().equals(validId))
                    return true;
        }
        return false;
    }

    /**
     * True unless a parent and a filter are both set and the filter rejects this product id.
     */
    private boolean isValidProduct(String id) {
        if (m_productParent != null && m_productClassFilter != null && !m_productClassFilter.isValidProduct(m_productParent, id))
            return false;
        return true;
    }

    /**
     * Runs on the FX thread and builds one tile: a picture area with the description overlay, the
     * image, a loading spinner and the name label, plus an actions row for items that are not
     * categories. An item that equals one already in m_currentItems adds no tile.
     */
    private void showCatalogueItem(final CatalogueItem item) {
        if (ATLmanager.DebugMode)
            System.out.println("Adding Catalogue Item: " + item.toString());

        if (m_currentItems != null && m_currentItems.contains(item)) {
            if (ATLmanager.DebugMode)
                System.err.println("WARNING >> Elemento repetido: " + item.toString());
            return;
        }

        VBox boxDefinitive = new VBox();
        boxDefinitive.setMaxWidth(Double.MAX_VALUE);
        boxDefinitive.setMaxHeight(Double.MAX_VALUE);

        boxDefinitive.getStyleClass().add("catalogue-item");

        final StackPane paneItems = new StackPane();
        paneItems.getStyleClass().add("catalogue-item-picture");
        boxDefinitive.getChildren().add(paneItems);

        // In admin mode the label becomes "id (imageId) - name" when the image id differs from the
        // id, and "id - name" otherwise. For example, id P1, image id P1X and name Mug give "P1
        // (P1X) - Mug".
        String itemLabel = item.getName();
        if (ATLmanager.getConfig().isAdminMode()) {
            String itemId = item.getId();
            if (!item.getImageId().equals(item.getId()))
                itemId += " (" + item.getImageId() + ")";
            itemLabel = itemId + " - " + item.getName();
        }

        Label lbCategoryName = new Label(itemLabel);
        lbCategoryName.getStyleClass().add("catalogue-item-name");
        lbCategoryName.setWrapText(true);

        HBox boxBottomItem = new HBox();
        boxBottomItem.getStyleClass().add("catalogue-item-actions");

        Label lbOrderLabel = new Label("PEDIR");
        lbOrderLabel.getStyleClass().addAll("catalogue-item-order");

        Label lbDeleteLabel = new Label("ELIMINAR");
        lbDeleteLabel.getStyleClass().addAll("catalogue-item-delete");

        boxBottomItem.getChildren().add(lbOrderLabel);
        if (item.getType() == 2) {
            boxBottomItem.getChildren().add(lbDeleteLabel);
        }

        VBox boxVerticalItem = new VBox();
        boxVerticalItem.getStyleClass().add("catalogue-item-vbox");
        boxVerticalItem.getChildren().add(lbCategoryName);
        // Categories get no order or delete row; favourites (type 2) are the only items that get
        // the delete label.
        if (item.getType() != 0)
            boxVerticalItem.getChildren().add(boxBottomItem);

        boxDefinitive.getChildren().add(boxVerticalItem);

        HBox boxOnTop = new HBox();
        boxOnTop.getStyleClass().add("catalogue-item-text-hbox");

        // Names longer than 40 characters are cut to their first 40 characters plus "...". For
        // example, a 45-character name shows 40 characters and then "...", framed by the dash
        // lines.
        String descriptionNew = "-\n" + item.getName() + "\n-";
        Label labelDescription = new Label(descriptionNew);
        if(item.getName().length()>40){
            descriptionNew = item.getName().substring(0, 40)+"...";
            descriptionNew = "-\n" + descriptionNew + "\n-";
            labelDescription.setText(descriptionNew);
        }
        labelDescription.setWrapText(true);
        labelDescription.setTextAlignment(TextAlignment.CENTER);
        labelDescription.getStyleClass().add("catalogue-item-text-label");
        boxOnTop.getChildren().add(labelDescription);

        paneItems.getChildren().add(boxOnTop);

        ImageView imageView = new ImageView();

        imageView.setFitWidth(180);
        imageView.setPreserveRatio(true);
        imageView.setSmooth(false);
        imageView.getStyleClass().add("catalogue-item-image-view");

        paneItems.getChildren().add(imageView);

        // Loading Icon
        final ProgressIndicator loadIndicator = new ProgressIndicator();
        loadIndicator.getStyleClass().add("catalogue-item-loader");
        // The spinner covers part of the picture, so it repeats the picture's click rules: a right
        // click in admin mode copies the id, and any other click opens the item.
        loadIndicator.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.SECONDARY && ATLmanager.getConfig().isAdminMode()) {
                final Clipboard clipboard = Clipboard.getSystemClipboard();
                final ClipboardContent content = new ClipboardContent();
                content.putString(item.getId());
                clipboard.setContent(content);
            } else
                clickCatalogueItem(item);
        });
        paneItems.getChildren().add(loadIndicator);
        StackPane.setMargin(loadIndicator, new Insets(0, 5, 5, 0));

        //Load Image added
        System.gc();
        // Loads the image in the background from the local catalogue folder. When progress reaches
        // 1, the image is set unless it failed, the spinner is removed, and updateItemImage is
        // queued either way, so a missing local file also leads to a download attempt.
        String imageStringPath = "file:///" + ATLmanager.getCatalogueFolderPath() + "/" + item.getImagePath();
        final Image image = new Image(imageStringPath, true);
        image.progressProperty().addListener(
                new ChangeListener<Number>() {
                    @Override
                    public void changed(
                            ObservableValue<? extends Number> arg0, Number arg1,
                            Number arg2) {
                        if ((double) arg2 == 1) {
                            if (!image.isError())
                                imageView.setImage(image);
                            updateItemImage(item, imageView);
                            paneItems.getChildren().remove(loadIndicator);
                        }
                    }
                });
        // Categories and products open from the whole name area. Favourites open only through the
        // order label, so a click on the delete label never opens them.
        if (item.getType() == 0 || item.getType() == 1)
            boxVerticalItem.setOnMouseClicked(e -> {
                clickCatalogueItem(item);
            });
        else {
            lbOrderLabel.setOnMouseClicked(e -> {
                clickCatalogueItem(item);
            });
            lbDeleteLabel.setOnMouseClicked(e -> {
                clickFavouriteDelete(item);
            });
        }
        paneItems.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.SECONDARY && ATLmanager.getConfig().isAdminMode()) {
                final Clipboard clipboard = Clipboard.getSystemClipboard();
                final ClipboardContent content = new ClipboardContent();
                content.putString(item.getId());
                clipboard.setContent(content);
            } else
                clickCatalogueItem(item);
        });

        m_cataloguePane.getChildren().add(boxDefinitive);
        // Recording the item here lets the contains check above drop later duplicates, such as a
        // product found under two categories in a search.
        if (m_currentItems != null)
            m_currentItems.add(item);
    }

    /**
     * Needs a confirmation whose button data is YES, then deletes the favourite's folder and
     * removes the item from its parent. The wait dialog is shown only after the folder is gone,
     * and the finally block closes it on every path.
     */
    private void clickFavouriteDelete(final CatalogueItem item) {
        Optional<ButtonType> result = AtlManagerApp.showAlertDialog(Alert.AlertType.CONFIRMATION, "Eliminar favorito", item.getName().toUpperCase(),
                "¿Seguro que quieres eliminar el producto de la lista de favoritos?\nEsta acción no se puede deshacer");
        if (!result.isPresent() || result.get().getButtonData() != ButtonBar.ButtonData.YES) {
            return;
        }
        //Mostrar popup
        Stage stage = AtlManagerApp.createWaitDialog("Eliminando favorito. Espera, por favor...");
        try {
            // The folder name is the item id, because generateFavouritesItem used each folder's
            // name as the id.
            File folder = new File(ATLmanager.getConfig().getFavouritesFolder() + "/" + item.getId());
            if (!folder.exists()) {
                System.err.println("No se encuentra la carpeta del favorito a eliminar: " + folder.getAbsolutePath());
                return;
            }
            if (!FileUtils.deleteFolder(folder, true)) {
                System.err.println("No se puede eliminar la carpeta del favorito: " + folder.getAbsolutePath());
                return;
            }
            stage.show();
            item.getParent().getChildren().remove(item);
            //Recargar vista de favoritos
            if(item.getParent().getChildren().size() == 0){
                // Without a stale selection onLoad lists the root; an ordered favourite's product
                // would have it list that product's category, whose queued tiles then mix with
                // the root's listed below.
                resetSelection();
                onLoad();
                // onLoad rebuilds the tree, and with the last favourite gone
                // generateFavouritesItem returns null, so the favourites branch no longer appears;
                // the root is then listed again.
                showCategoryItems(m_categoryTree.getRoot().getValue());
            } else {
                // Lists the favourites branch again without the deleted tile.
                showCategoryItems(item.getParent());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            stage.close();
        }
    }

    ///> This method is asynchronous
    protected void updateItemImage(CatalogueItem item, ImageView imageView) {
        // One worker serves all requests. A new call only adds its item to the map while a worker
        // is alive; iteration over a ConcurrentHashMap key set may miss entries added after it
        // began, so the worker goes over the map again until it has seen every entry once. It
        // ends under the same lock as a new one starts, so an item queued meanwhile finds no
        // worker and starts one.
        m_pendingImageItems.put(item, imageView);
        synchronized (m_pendingImageItems) {
        if(m_imagesThread == null || !m_imagesThread.isAlive()) {
            m_imagesThread = new Thread(() -> {
                // Items handled during this worker's run; a failed download stays in the map but
                // is not retried until a later worker starts with an empty set.
                java.util.Set<CatalogueItem> seen = new java.util.HashSet<>();
                while (true) {
                synchronized (m_pendingImageItems) {
                    // The exit check and the clearing of m_imagesThread happen under the same lock
                    // that updateItemImage holds while it tests the thread, so an item added at
                    // that moment either is seen on the next pass or starts a new worker.
                    if (seen.containsAll(m_pendingImageItems.keySet())) {
                        m_imagesThread = null;
                        return;
                    }
                }
                for (CatalogueItem itemPending : m_pendingImageItems.keySet()) {
                    if (!seen.add(itemPending))
                        continue;
                    try {
                        File fileImage = new File(ATLmanager.getCatalogueFolderPath() + "/" + itemPending.getImagePath());
                        String remoteHash = null;
                        try {
                            // Types 1 and 2 ask for the product image hash and all other types for
                            // the category hash, using the item's image id. When the local file's
                            // SHA-1 matches, case ignored, the item leaves the map and nothing is
                            // downloaded.
                            remoteHash = ATLmanager.getRemoteCatalogueImageHash((itemPending.getType() == 1 || itemPending.getType() == 2) ? "products" : "categories", itemPending.getImageId());
                            if (fileImage.exists()) {
                                String localHash = HashCalculator.calcSHA1(fileImage);
                                if (localHash.equalsIgnoreCase(remoteHash)) {
                                    m_pendingImageItems.remove(itemPending);
                                    continue;
                                }
                            }
                        } catch (NoSuchAlgorithmException | IOException e) {
                            e.printStackTrace();
                        }
                        // Captured before the asynchronous download, so the completion handler
                        // checks the file against the hash that was current when the download
                        // started.
                        final String expectedHash = remoteHash;
                        final File tempFile = File.createTempFile(((itemPending.getType() == 1 || itemPending.getType() == 2) ? "itemProduct" : "itemCategory"), "_" + item.getId());
                        URL url = new URL("http://www.photo-lab.example/manager/catalogue/" + itemPending.getImagePath());
                        // The download writes to the temp file and replaces the local image only
                        // after the hash check passes, so a failed or mismatched transfer leaves
                        // the existing catalogue file in place.
                        Download download = new Download(url, tempFile);
                        download.setOnDownloadCompleted(d -> {
                            if (!matchesHash(tempFile, expectedHash)) {
                                FileUtils.deleteFile(tempFile);
                                if (ATLmanager.DebugMode)
                                    System.err.println("[CatalogueView.updateItemImage()] Ítem image hash mismatch (" + fileImage.getName() + ")");
                                return;
                            }
                            fileImage.getParentFile().mkdirs();
                            // The copy goes through FileUtils.copy with its third argument set to
                            // true.
                            FileUtils.copy(tempFile, fileImage, true);
                            //noinspection EmptyCatchBlock
                            try (InputStream inputStream = new FileInputStream(fileImage.getAbsolutePath())) {
                                // The item leaves the map only once its new file is in place, and
                                // the refresh targets the latest ImageView stored for it.
                                ImageView currently = m_pendingImageItems.get(itemPending);
                                if (currently != null) {
                                    m_pendingImageItems.remove(itemPending);
                                    FXUtils.runAndWait(() -> {
                                        currently.setImage(new Image(inputStream));
                                        if (ATLmanager.DebugMode)
                                            System.out.println("[DEBUG] Ítem image updated (" + fileImage.getName() + ")");
                                    });
                                }
                            } catch (Exception ignored) {
                            }
                            FileUtils.deleteFile(tempFile);
                        });
                        // On error only the temp file is removed; the item stays in the map.
                        download.setOnDownloadError((err) -> {
                            FileUtils.deleteFile(tempFile);
                            if (ATLmanager.DebugMode)
                                System.err.println("[CatalogueView.updateItemImage()] Ítem image update fail: " + err.getLastError());
                        });
                        download.init();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                }
            }, "ImagesUpdater");
            m_imagesThread.setDaemon(true);
            m_imagesThread.start();
        }
        }
    }

    /**
     * Returns false for a null expected hash or when hashing fails, so a failed remote lookup
     * never counts as a match. The comparison ignores case.
     */
    private static boolean matchesHash(File file, String expectedHash) {
        if (expectedHash == null)
            return false;
        try {
            return expectedHash.equalsIgnoreCase(HashCalculator.calcSHA1(file));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Types 1 and 2 record the selection and open a product or favourite. Every other type goes
     * through openCategory, whose tree selection lists the category and records it from
     * clickTreeItem.
     */
    private void clickCatalogueItem(CatalogueItem item) {
        System.gc();
        if (item.getType() == 1) {
            setSelectedItem(item);
            openProduct(item.getId());
        } else if (item.getType() == 2) {
            setSelectedItem(item);
            openFavourite(item.getId());
        } else
            openCategory(item);
    }

    /**
     * Runs synchronously on the calling thread. The first product stored in the favourite's
     * fav.lac is opened with its units set to 1. When the file is missing, fails to load or holds
     * no products, the error is logged and no product is reported.
     */
    private void openFavourite(String elementId) {
        Stage stage = AtlManagerApp.createWaitDialog("Cargando información del producto. Espera, por favor...");
        try {
            File fileFavs = new File(ATLmanager.getConfig().getFavouritesFolder() + "/" + elementId + "/fav.lac");
            if (!fileFavs.exists()) {
                //Error
                System.err.println("No se encuentra el favorito: " + elementId);
                return;
            }
            stage.show();
            ProductOrder order = new ProductOrder(m_xml);
            if (!order.loadFromFavs(fileFavs)) {
                System.err.println("Error al cargar favorito: " + fileFavs.getAbsolutePath());
                return;
            }
            if (order.getProducts().size() == 0) {
                System.err.println("Ningún producto guardado como favorito: " + fileFavs.getAbsolutePath());
                return;
            }
            m_selectedProduct = order.getProducts().get(0);
            m_selectedProduct.setUnits(1);
            if (ATLmanager.DebugMode) {
                System.out.println("Abrir Selector Opciones: "
                        + m_selectedProduct.getDescription());
                if (m_selectedProduct != null)
                    m_selectedProduct.dump();
            }
            emitProductSelected(m_selectedProduct);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            stage.close();
        }
    }

    /**
     * Builds the product on a new non-daemon thread, so emitProductSelected and the listener run
     * on that thread, not on the FX thread. Only IllegalArgumentException is reported, but the
     * finally block always closes the wait dialog through Platform.runLater.
     */
    private void openProduct(String elementId) {
        // Mostrar popup
        Stage stage = AtlManagerApp.createWaitDialog("Cargando información del producto. Espera, por favor...");
        stage.show();

        Runnable task = () -> {
            try {
                m_selectedProduct = new Product(elementId, m_xml);
                m_selectedProduct.setUnits(1);
                // Under a parent product, the new product takes the class filter's settings, and a
                // pack parent also adds it to its own contents.
                if (m_productParent != null) {
                    m_selectedProduct.applyProductClass(m_productClassFilter, m_productParent);
                    if (m_productParent.isPack()) {
                        m_productParent.addProductContent(m_selectedProduct, m_productClassFilter);
                    }
                }
                if (ATLmanager.DebugMode) {
                    System.out.println("Abrir Selector Opciones: "
                            + m_selectedProduct.getDescription());
                    if (m_selectedProduct != null)
                        m_selectedProduct.dump();
                }
                emitProductSelected(m_selectedProduct);
            } catch (IllegalArgumentException e) {
                System.err.println("Producto no definido: " + elementId);
            } finally {
                Platform.runLater(() -> {
                    stage.close();
                });
            }
        };

        Thread openProductThread = new Thread(task, "LoadProduct");
        openProductThread.start();
    }

    /**
     * Logs when the category is not in the tree, for example when getCategoriesTree skipped it for
     * having no valid products under the current filter.
     */
    public void openCategory(CatalogueItem elementCategory) {
        boolean itemFound = setTreeSelection(m_categoryTree.getRoot(), elementCategory);
        if (!itemFound)
            System.err.println("[CatalogueView] Aviso: Item '" + elementCategory.getId() + "' no encontrado en árbol de categorias.");
    }

    /**
     * Runs before every listing and every search, and must run on the FX thread because it changes
     * the pane.
     */
    private void cleanCatalogue() {
        // join runs on the caller's thread; the old task stops at its next per-child check, so the
        // wait lasts until the child in progress is handled. Children it already queued are not
        // added: the new m_currentItems below tells them their listing is gone.
        if (loadingThread != null && loadingThread.isAlive()) {
            cancelLoading = true;
            try {
                if (ATLmanager.DebugMode)
                    System.out.println("** Waiting for LoadingThread to die itself...");
                loadingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        m_cataloguePane.getChildren().clear();
        m_currentItems = new ArrayList<CatalogueItem>();
    }

    /**
     * A search runs synchronously on the calling thread, unlike a category listing. Clearing the
     * tree selection fires the listener with null, which returns at once; the tiles are then
     * rebuilt from getFilteredItems, using the key lowercased and passed through
     * StringUtils.cleanString.
     */
    private void searchProductsByName(String key) {
        if (key == null) {
            System.err.println("\t No name filter");
            return;
        }
        if (ATLmanager.DebugMode)
            System.out.println("\t Searching by: '" + key + "'");

        if (m_xml == null)
            return;

        changeCursor(Cursor.WAIT);

        try{
            m_categoryTree.getSelectionModel().clearSelection();
            if (key.trim().length() <= 1) {
                showCategoryItems(m_rootItem);
                return;
            }

            cleanCatalogue();
            ArrayList<CatalogueItem> returnTree = getFilteredItems(m_rootItem, StringUtils.cleanString(key.toLowerCase()));
            // When nothing matches, a message box is shown. Sorting and adding tiles below do
            // nothing on the empty list.
            if (returnTree.size() == 0) {
                Label labelNotFound = new Label("No se han encontrado resultados para la búsqueda \"" + key + "\"");
                labelNotFound.setId("catalogue-label-notfound");
                labelNotFound.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(labelNotFound, Priority.ALWAYS);
                HBox hbNotFound = new HBox();
                hbNotFound.setId("catalogue-box-notfound");
                hbNotFound.getChildren().add(labelNotFound);
                hbNotFound.prefWidthProperty().bind(
                        m_cataloguePane.widthProperty().subtract(200));
                m_cataloguePane.getChildren().add(hbNotFound);
                changeCursor(Cursor.DEFAULT);
            }
            // Categories sort before products, and all other pairs sort by name. For example,
            // category "Zeta" comes before product "Alfa", while two products sort by name; a
            // favourite compared with a category or product also sorts by name.
            Collections.sort(returnTree,
                    new Comparator<CatalogueItem>() {
                        @Override
                        public int compare(CatalogueItem itemA, CatalogueItem itemB) {
                            if (itemA.getType() == 0
                                    && itemB.getType() == 1)
                                return -1;
                            else if (itemA.getType() == 1
                                    && itemB.getType() == 0)
                                return 1;
                            return itemA.getName().compareTo(itemB.getName());
                        }
                    });
            for (CatalogueItem item : returnTree)
                showCatalogueItem(item);
        }finally{
            changeCursor(Cursor.DEFAULT);
        }
    }

    @Override
    protected void finalize()
            throws Throwable {
        if (ATLmanager.DebugMode) {
            System.out.println("Vista 'CatalogueView' con ID " + getViewUID() + " sin referencias");
            super.finalize();
        }
    }

    /**
     * Walks the whole subtree. Products are added when they pass the filter, the testing rule and
     * the hidden rule and their cleaned name contains the key. Categories with valid products are
     * added when their own name matches, and are always searched further, so a category and its
     * matching products can both appear.
     */
    private ArrayList<CatalogueItem> getFilteredItems(CatalogueItem parent, String key) {
        ArrayList<CatalogueItem> returnList = new ArrayList<CatalogueItem>();
        for (CatalogueItem item : parent.getChildren()) {
            if (item.getType() == 1) {
                if (!isValidProduct(item.getId()))
                    continue;
                // Unlike a category listing, hidden products show here when either a parent or a
                // filter is set.
                if ((!item.isTesting() || ATLmanager.getConfig().isAdminMode()) && (m_productParent != null || m_productClassFilter != null || !item.isHidden())) {
                    String itemNameUpperCase = StringUtils.cleanString(item.getName().toLowerCase());
                    if (key == null || itemNameUpperCase.contains(key)){
                        returnList.add(item);
                    }
                }
            }
            if (item.getType() == 0 && containsValidProducts(item)) {
                String itemNameUpperCase = StringUtils.cleanString(item.getName().toLowerCase());
                if (key == null || itemNameUpperCase.contains(key)) {
                    returnList.add(item);
                }
                ArrayList<CatalogueItem> subtree = getFilteredItems(item, key);
                returnList.addAll(subtree);
            }
        }

        return returnList;
    }

    /**
     * Receives the item recorded by setSelectedItem.
     */
    public static interface ItemSelectedListener {
        void onItemSelected(CatalogueItem item);
    }

    /**
     * Receives the product chosen from a product or favourite tile.
     */
    public static interface ProductSelectedListener {
        void onProductSelected(Product product);
    }

    /**
     * After this call onLoad lists the root, unless a parent and a filter are both set, in which
     * case it starts at the end of the single-child chain.
     */
    public void resetSelection() {
        m_selectedProduct = null;
        m_selectedItem = null;
    }

    /**
     * A null item is logged and ignored. The back button, once createPane has created it, is
     * hidden for the root (no parent) and shown for any other item, and then the item listener is
     * called.
     */
    public void setSelectedItem(CatalogueItem item) {
        if (item == null) {
            System.err.println("No current item showed at Catalogue!!");
            return;
        }
        m_selectedItem = item;

        if (m_btBack != null) {
            if (item.getParent() == null) {
                m_btBack.setVisible(false);
            } else {
                m_btBack.setVisible(true);
            }
        }
        emitItemSelected();
    }

    public CatalogueItem getSelectedItem() {
        return m_selectedItem;
    }

    /* Listeners */
    private ItemSelectedListener m_itemSelectedListener;
    /**
     * Each of the two listeners holds one handler; setting a new one replaces the old, and a null
     * listener turns notification off.
     */
    private ProductSelectedListener m_productSelectedListener;

    public void setOnItemSelected(ItemSelectedListener listener) {
        m_itemSelectedListener = listener;
    }

    /**
     * Sends the current m_selectedItem, so it must run after that field is updated.
     */
    private void emitItemSelected() {
        if (m_itemSelectedListener != null)
            m_itemSelectedListener.onItemSelected(m_selectedItem);
    }

    public void setOnProductSelected(ProductSelectedListener listener) {
        m_productSelectedListener = listener;
    }

    /**
     * Runs on the caller's thread: the FX thread for favourites, and the LoadProduct thread for
     * products.
     */
    private void emitProductSelected(Product selected) {
        if (m_productSelectedListener != null)
            m_productSelectedListener.onProductSelected(selected);
    }


}
