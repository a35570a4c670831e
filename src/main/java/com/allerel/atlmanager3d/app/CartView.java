/*
 * Builds and drives the shopping-cart window for one ProductOrder: one row per cart product (packs
 * nest their content slots), a totals block, and either a promo-code input or, in read-only mode,
 * the order comments. reloadCart rebuilds every row from m_order, registers each top-level
 * product's price box by its LAC index and then calls updatePrices. That call saves the order as a
 * LAC file, asks the billing web service for a billing XML, and parses it on a worker thread. The
 * parsed prices, promotion lines and totals are pushed back onto the FX thread. User actions
 * (remove, rename, favourite, units, colour correction, complements, promo codes) change the order
 * and then reprice or reload it. Requests to open the catalogue, edit a product or clear the cart
 * go out through the three listener interfaces.
 */
package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.bill.BillLine;
import com.allerel.atlmanager3d.bill.Billing;
import com.allerel.atlmanager3d.bill.ProductBill;
import com.allerel.atlmanager3d.bill.PromotionLine;
import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlmanager3d.manager.Condition;
import com.allerel.atlmanager3d.manager.Config;
import com.allerel.atlorder.order.Product;
import com.allerel.atlorder.order.ProductAttribute;
import com.allerel.atlorder.order.ProductClass;
import com.allerel.atlorder.order.ProductFile;
import com.allerel.atlorder.order.ProductOption;
import com.allerel.atlorder.order.ProductOrder;
import com.allerel.utils.jfx.FXProgressDialog;
import com.allerel.utils.jfx.FXUtils;
import com.allerel.utils.utils.FileUtils;
import com.allerel.utils.utils.XMLDocument;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Pair;
import javafx.util.StringConverter;

public class CartView extends View {
	/**
	 * Toggled by the "Contenido del Pack" and "Añadir complementos" buttons so the stylesheet can
	 * style their titled panes by expansion state.
	 */
	private static final PseudoClass EXPANDED_PSEUDO_CLASS = PseudoClass.getPseudoClass("expanded");
	public final static String STATUS_CART_ORDER = "En carrito";
	/**
	 * Key prefix for promo-code errors in the billing-error map; launchPriceUpdatingThread builds
	 * keys as prefix + ":" + code and later selects entries by this prefix.
	 */
	private static final String PROMO_CODE_ERROR = "PROMOTIONAL_CODE_ERROR";
	/**
	 * getResource returns null when the image is not on the classpath; loadImage and
	 * loadPromoCodeImage then fall back to a remote URL instead.
	 */
	final URL s_productDefaultImg = getClass().getResource("/images/Product-Default.png");
	final URL s_productPromoImg = getClass().getResource("/images/Product-Promo.png");

	private Stage m_stage;
	VBox m_vbCart = null;
	private Label m_textProductsTotal = null;
	private Label m_textIva = null;
	private Label m_textDelivery = null;
	private Label m_textTotal = null;
	/**
	 * Price box of each top-level product (packs included, pack contents excluded), keyed by LAC
	 * index. Rebuilt by addProductLines; read by the price updater and showBillData, which also
	 * read the ProductBill kept in each box's user data.
	 */
	private Map<Integer, HBox> m_productPriceBoxes;
	/**
	 * Codes whose discount row is already shown, so that repeated price updates do not add the
	 * same row twice; reloadCart empties it because it also removes the rows.
	 */
	private List<String> m_addedPromoCodes = new ArrayList<String>();
	/**
	 * m_updatingPrices and m_priceUpdatePending are checked and changed under m_updateLock, so
	 * that updatePrices calls made while a billing request runs collapse into a single rerun.
	 */
	private boolean m_updatingPrices = false;
	private boolean m_priceUpdatePending = false;
	private final Object m_updateLock = new Object();
	/**
	 * Billing XML that was last fetched or given through setBillingFile; in read-only mode an
	 * existing file is parsed directly and no new request is made.
	 */
	private File m_tmpBillFile = null;
	TextField m_textPromoInput = null;
	TextField m_textAssociatedOrder = null;
	Text m_textAssociateResult = null;
	ProductOrder m_order = null;
	/**
	 * Hides the edit, remove, favourite and rename controls, disables the spinners and checkboxes,
	 * and swaps the promo line for the comments line; in this mode no LAC is saved before pricing.
	 */
	boolean m_readOnlyMode = false;
	/**
	 * Set by the favourite-saving task while it runs, so that a second favourite request during
	 * that time is refused.
	 */
	boolean m_isSavingFav = false;
	/**
	 * Set while updateUnitsValue writes a corrected value back into a spinner, so that the value
	 * listener that write triggers returns at once and does not recurse.
	 */
	private boolean m_adjustingUnits = false;
	int con = 1;

	/**
	 * Registers the icons that getImageById later returns for the edit, add-content and warning
	 * buttons. Each lookup is wrapped in try/catch and falls back to plain text when an image
	 * cannot be produced.
	 */
	public CartView(XMLDocument xmlConfig) {
		super(xmlConfig);
		if (ATLmanager.DebugMode) {
			System.out.println(">>Generada Vista " + "CartView" + " con ID " + getViewUID());
		}
		System.out.println("Añadiendo imágenes de vista");
		addImageData("EDIT_MINT_M", "/images/Edit-Mint-M.png");
		addImageData("ADD_MINT_S", "/images/Add-Mint-S.png");
		addImageData("WARNING_S", "/images/Warning-S.png");
	}

	@Override
	public String getCssName() {
		return "CartView";
	}

	@Override
	public void onLoad() {
		emitTopBarUpdate(false, true, true, false, true, true);

		if (m_readOnlyMode) {
			emitBottomBarUpdate(false, null, false, null, false, null, false, null);
		} else {
			emitBottomBarUpdate(m_order != null && m_order.isReady(), "CONFIRMAR", false, null, true, "GUARDAR PEDIDO",
					true, "CANCELAR PEDIDO");
		}

		// Shows the first-order advice unless the user has ticked "No volver a mostrar"; that
		// checkbox flips the DISABLE_FIRSTORDER_MESSAGE flag read here.
		if (!ATLmanager.getConfig().getDisableFirstOrderAlert()) {
			FXUtils.createCustomAlertDialog(Alert.AlertType.INFORMATION, "¿Primer Pedido?", null,
					"Si este es tu primer pedido, te recomendamos que marques la casilla CORR. COLOR y que lo indiques en las observaciones para que un operador revise que todo sea correcto.",
					Arrays.asList(new ButtonType(" OK ", ButtonBar.ButtonData.OK_DONE)),
					(check) -> AtlManagerApp.toogleAlertStatus("DISABLE_FIRSTORDER_MESSAGE", check),
					"No volver a mostrar", s_dialogCssResource, null, ATLmanager.s_primaryStage).showAndWait();
		}
	}

	@Override
	public Pane createPane() {
		BorderPane mainPane = new BorderPane();
		mainPane.setId("main-pane");

		// Titulo subheader
		HBox subTitleBox = new HBox();
		subTitleBox.setId("sub-title-box");
		Label subTitleLabel = new Label(getName());
		subTitleBox.getChildren().add(subTitleLabel);
		mainPane.setTop(subTitleBox);

		// Area central: SCROLL del carro
		ScrollPane scrollPane = new ScrollPane();
		scrollPane.setFitToWidth(true);
		scrollPane.setId("scroll-pane");
		{
			m_vbCart = new VBox();
			m_vbCart.setId("scroll-content-box");
			reloadCart(false);
			scrollPane.setContent(m_vbCart);
		}

		mainPane.setCenter(scrollPane);

		return mainPane;
	}

	@Override
	public boolean onViewFinished(boolean confirmOrder) {
		clearImageData(); // Liberar memoria
		stopThreadExecutor(true);

		if (confirmOrder) {
			// m_order must be set for a confirmation, since its working folder and LAC name form
			// the target path.
			File orderFile = new File(m_order.getWorkingFolder(), m_order.getLacName());
			if (!m_order.saveToLac(orderFile, ATLmanager.getConfig().getOrderMetadata())) {
				System.err.println(
						"[CartView.onViewFinished] No se puede guardar el archivo LAC: " + orderFile.getAbsolutePath());
				return false;
			}
		}

		return true;
	}

	public void setOrder(ProductOrder order) {
		m_order = order;
	}

	public ProductOrder getOrder() {
		return m_order;
	}

	public void setReadOnly(boolean readOnly) {
		m_readOnlyMode = readOnly;
	}

	public boolean isReadOnly() {
		return m_readOnlyMode;
	}

	/**
	 * Ignores null or missing files, so an earlier bill file is kept in that case.
	 */
	public void setBillingFile(File billingFile) {
		if (billingFile != null && billingFile.exists()) {
			m_tmpBillFile = billingFile;
		}
	}

	/******************************************************************************
	 * Muestra un diálogo con el contenido del carro *
	 ******************************************************************************/
	public void open(Window parentWindow) {
		// The stage is created and given its scene through FXUtils.runAndWait, so open can be
		// called from a non-FX thread and the stage exists before it is configured.
		final URL viewCssResource = getClass().getResource("/css/" + getCssName() + ".css");
		FXUtils.runAndWait(() -> {
			m_stage = new Stage();
		});

		Scene mainScene = new Scene(createPane(), 400, 300, Color.WHITE);

		if (viewCssResource != null) {
			mainScene.getStylesheets().add(viewCssResource.toExternalForm());
		}

		FXUtils.runAndWait(() -> {
			m_stage.setScene(mainScene);
		});

		// Establecer el tamaño de la ventana
		Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
		// Centres the window over 80% of the primary screen's visual bounds; for bounds 0,0 to
		// 1920x1040 this gives x=192, y=104 and a size of 1536x832.
		m_stage.setX(bounds.getMinX() + bounds.getWidth() * 0.1);
		m_stage.setY(bounds.getMinY() + bounds.getHeight() * 0.1);
		m_stage.setWidth(bounds.getWidth() * 0.8);
		m_stage.setHeight(bounds.getHeight() * 0.8);
		// Owner and modality must be set before the stage is first shown, which happens afterwards
		// on the FX thread.
		m_stage.initOwner(parentWindow);
		m_stage.initModality(Modality.WINDOW_MODAL);
		m_stage.setTitle("Detalles del Pedido");
		Platform.runLater(() -> {
			m_stage.show();
		});
	}

	/**
	 * Order matters: addDiscountLine later looks for the "subtotal-line" node built by
	 * addTotalLine, and updatePrices needs the price boxes registered by addProductLines.
	 * renameFilenames is passed on to the numbering in addProductLines.
	 */
	private void reloadCart(boolean renameFilenames) {
		m_vbCart.getChildren().clear();
		// Discount rows are cleared with the other rows, so the remembered codes are cleared too
		// and the next price update adds the rows again.
		m_addedPromoCodes.clear();
		Stage progressDialog = AtlManagerApp.createWaitDialog("Cargando productos...");
		progressDialog.show();
		{
			addTitleLine();
			addProductLines(renameFilenames);
			addTotalLine();
			if (m_readOnlyMode) {
				addCommentsLine();
			} else {
				addPromoLine();
			}
			// Runs last, so the blank placeholders and then the prices go into the boxes that were
			// just created.
			updatePrices();
		}
		progressDialog.close();

	}

	/**
	 * Rebuilds only the title and product rows and then reprices; no totals, promo or comments
	 * line is added, and m_addedPromoCodes is kept.
	 */
	private void reloadCartfromRm(boolean renameFilenames) {
		m_vbCart.getChildren().clear();
		Stage progressDialog = AtlManagerApp.createWaitDialog("Cargando productos...");
		progressDialog.show();
		{
			addTitleLine();
			addProductLines(renameFilenames);
			updatePrices();
		}
		progressDialog.close();

	}
	/**
	 * In read-only mode a non-empty order reference replaces the "PRODUCTOS" heading.
	 */
	private void addTitleLine() {
		// Producto
		Label productTitle = new Label("PRODUCTOS");
		productTitle.setId("title-product");
		productTitle.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(productTitle, Priority.ALWAYS);

		if (m_readOnlyMode && m_order.getReference() != null && !m_order.getReference().isEmpty()) {
			productTitle.setText(m_order.getReference());
		}

		// Corr. Color
		Label ccTitle = new Label("CORR. COLOR");
		ccTitle.setId("title-ccolor");

		// Unidades
		Label unitsTitle = new Label("UNIDADES");
		unitsTitle.setId("title-units");

		// Precio
		Label priceTitle = new Label("PRECIO");
		priceTitle.setId("title-price");
		HBox.setHgrow(priceTitle, Priority.ALWAYS);

		// Montar
		HBox titleLine = new HBox();
		titleLine.setId("title-line");
		titleLine.getChildren().addAll(productTitle, ccTitle, unitsTitle, priceTitle);

		m_vbCart.getChildren().add(titleLine);
	}

	/**
	 * Gives every product and every filled pack slot a consecutive LAC index, renames their files
	 * to match, and then adds one row per top-level product.
	 */
	private void addProductLines(boolean renameFilenames) {
		// A fresh map, so stale boxes from an earlier build are never updated by the price thread.
		m_productPriceBoxes = new HashMap<Integer, HBox>();
		if (m_order != null) {
			m_order.isReady();
			List<Product> productList = m_order.getCartProductList();

			int productCount = 0;
			File cartFolder = ATLmanager.getConfig().getCartOrderFolder();
			ProductOrder comprobarYmr = new ProductOrder(m_xml);
			comprobarYmr.load(new File(cartFolder, comprobarYmr.getLacName()));
			List<Product> numbered = new ArrayList<Product>();
			for (int pass = 1; pass != 0; pass--) {
				// Example: product A gets 1; pack B gets 2 and its slots [C, empty, D] give C=3
				// and D=4; the next top-level product E gets 5. Empty slots take no number.
				for (Product product : productList) {
					// Añadir linea de producto
					product.setLacIndex(++productCount);
					// The numbers change as packs' contents are filled or emptied, so the files follow them.
					product.renameFiles();
					numbered.add(product);
					if (product.isPack()) {
						//Renombrar el contenido
						ArrayList<Product> packContents = new ArrayList<Product>();
						ArrayList<ProductClass> contentClasses = new ArrayList<ProductClass>();
						// The contents are copied out first so the map can be cleared and refilled
						// while the copies are walked.
						Map<ProductClass, Product> contentMap = product.getContents();
						for (Iterator<Entry<ProductClass, Product>> it = contentMap.entrySet().iterator(); it.hasNext();) {
							Entry<ProductClass, Product> e = it.next();
							contentClasses.add(e.getKey());
							packContents.add(e.getValue());
						}
						contentMap.clear();
						int currContent = 0;
						for (Product content : packContents) {
							// Only filled slots take a number, as in the LAC's contents section
							if (content != null) {
								content.setLacIndex(++productCount);
								content.renameFiles();
								numbered.add(content);
								// During a renaming reload, a renamed content marks its pack as
								// ready.
								if (renameFilenames && content.isRenamed()) {
									product.setIsReady();
								}
								contentMap.put(content.getProductClass(), content);
							} else {
								// An empty slot keeps its original class key, which is read by
								// position from contentClasses, so the slot still offers its "add"
								// button.
								contentMap.put(contentClasses.get(currContent), content);
							}
							++currContent;
						}
						product.setContents(contentMap);
					}
				}
				// A file whose new name a later product still held moves now, from the last product back
				for (int i = numbered.size() - 1; i >= 0; i--) {
					numbered.get(i).renameFiles();
				}
				// Only top-level products get a row here; pack contents are drawn inside their
				// pack's row by createPackContent.
				for (Product product : productList) {
					Node productLine = createProductLine(product);
					m_vbCart.getChildren().add(productLine);
				}
			}
		}
	}

	private Node createProductLine(Product product) {
		return createProductLine(product, false, null);
	}

	/**
	 * Builds one row. A plain product lays its columns straight into the HBox; a pack puts icons
	 * and image in packThumbBox, the other columns in packTitle, and the slot list last.
	 * lastPackContent styles the final slot, and packColorCorrection is the pack's shared
	 * colour-correction property that content checkboxes update.
	 */
	private Node createProductLine(final Product product, boolean lastPackContent, BooleanProperty packColorCorrection) {
		HBox productLine = new HBox();
		// addDiscountLine reads this user data to place a promotion row right after the product it
		// targets.
		productLine.setUserData(product);
		if (product.isPackContent()) {
			productLine.getStyleClass().add("product-pack");
			if (lastPackContent)
				productLine.getStyleClass().add("last-pack-content");
		} else
			productLine.getStyleClass().add("product-line");

		HBox packThumbBox = new HBox();
		packThumbBox.getStyleClass().add("pack-thumb-box");

		// Columna Borrar/Guardar/Renombrar
		if (!m_readOnlyMode) {
			VBox iconBox = new VBox();
			iconBox.getStyleClass().add("icons-box");

			Button removeButton = new Button("X");
			removeButton.setTooltip(new Tooltip("Eliminar producto"));
			removeButton.getStyleClass().add("product-remove-button");
			// Remove appears on every row, pack contents included; the favourite and rename
			// buttons are only added to rows that are not pack content.
			removeButton.setOnAction(event -> removeProduct(product));
			iconBox.getChildren().add(removeButton);

			if (!product.isPackContent()) { // El botón "F" no se muestra en el
											// contenido de packs...
				Button favouriteButton = new Button("F");
				favouriteButton.getStyleClass().add("product-favourite-button");
				favouriteButton.setTooltip(new Tooltip("Guardar como favorito"));
				favouriteButton.setOnAction(event -> {
					// Packs are refused here with an error dialog; the success dialog names the
					// product by its REFERENCE text when one is set.
					if (product.isPack())
						AtlManagerApp.showAlertDialog(Alert.AlertType.ERROR, "Pack Guardado",
								product.getDescription().toUpperCase().toString(),
								"Es un producto tipo Pack y no es posible añadirlo a favoritos");
					else if (saveFavourite(product)) {
						String favouriteName = product.getDescription().toUpperCase();
						ProductOption favouriteReference = product.getOptionById("REFERENCE");
						if (favouriteReference != null)
							favouriteName = favouriteReference.getText().toUpperCase();
						AtlManagerApp.showAlertDialog(Alert.AlertType.INFORMATION, "Favorito Guardado",
								favouriteName,
								"El producto aparecerá ahora como disponible en la categoría Favoritos del catálogo");
					}
				});
				iconBox.getChildren().add(favouriteButton);

				Button nameButton = new Button("R");
				nameButton.getStyleClass().add("product-rename-button");
				nameButton.setOnAction(event -> {
					// The button's tooltip and "product-named" style are refreshed only when
					// changeName reports that a change was applied.
					if (changeName(product))
						checkProductNamed(product, nameButton);
				});
				checkProductNamed(product, nameButton);
				iconBox.getChildren().add(nameButton);
			}

			// In a pack the icon column sits beside the thumbnail inside packThumbBox, not
			// directly in the row.
			if (!product.isPack()) {
				productLine.getChildren().add(iconBox);
			} else {
				packThumbBox.getChildren().add(iconBox);
			}
		}

		// Columna Imagen Producto
		VBox imageBox = new VBox();
		imageBox.getStyleClass().add("image-box");
		{
			ImageView imageView = new ImageView();
			imageView.getStyleClass().add("product-thumb");
			imageView.setFitWidth(90);
			imageView.setPreserveRatio(true);
			imageView.setSmooth(true);

			// Imagen Temporal
			loadProductImage(product.getId(), imageView);

			// The image is loaded asynchronously; until it arrives the view stays empty, and on a
			// load error a default image is set.
			BorderPane coveringPane = new BorderPane();
			coveringPane.getStyleClass().add("image-pane");
			coveringPane.setCenter(imageView);

			imageBox.getChildren().add(coveringPane);
		}

		if (!product.isPack()) {
			productLine.getChildren().add(imageBox);
		} else {
			packThumbBox.getChildren().add(imageBox);
			productLine.getChildren().add(packThumbBox);
		}

		// Columna informacion Producto
		VBox infoBox = new VBox();
		infoBox.getStyleClass().add("product-info-box");
		infoBox.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(infoBox, Priority.ALWAYS);
		{
			Label nameLabel = new Label(product.getDescription().toUpperCase());
			nameLabel.getStyleClass().add("product-name-label");
			nameLabel.setTooltip(new Tooltip(product.getDescription()));

			// Leer opciones de producto
			ArrayList<ProductProperty> properties = getProductProperties(product);
			// With options, the name becomes the header of a collapsed "Detalles" pane; without
			// options, the bare name label is shown.
			if (properties.size() > 0) {
				TitledPane pane = createOptionsPane(nameLabel);
				pane.setContent(createOptionsContent(properties));
				pane.setExpanded(false);
				infoBox.getChildren().add(pane);
			} else {
				infoBox.getChildren().add(nameLabel);
			}

			// Si es un complemento, especificar
			if (product.getParent() != null && product.isComplement()) {
				// A product with a parent is labelled either as a complement of it or, unless it
				// is pack content, as a duplicate of it.
				Product parent = product.getParent();
				Label label = new Label("Complemento de: " + parent.getDescription().toUpperCase());
				label.getStyleClass().add("product-surname-label");
				infoBox.getChildren().add(label);
			}
			// Si es un producto duplicado en otro producto
			if (product.getParent() != null && !product.isComplement() && !product.isPackContent()) {
				Product parent = product.getParent();
				Label label = new Label(
						"¡ATENCIÓN! Producto duplicado en: " + parent.getDescription().toUpperCase());
				label.getStyleClass().add("product-options-pending");
				infoBox.getChildren().add(label);
			}

			if (!isReadOnly()) {
					// Si el producto no esta ready o no tiene los complementos necesarios mostrar mensaje
					boolean productReady = product.isReady();
					// The warning appears when the product is not ready or lacks required
					// complements. Its detail text comes from the missing-complements info when
					// the product is ready, and from the not-ready info otherwise.
					if (!productReady || !m_order.checkRequiredComplements(product)) {
						System.err.println("[DEBUG] Producto pendiente de configurar P" + product.getLacIndex()
								+ ": " + product.getDescription());
						System.err.println(product.getNotReadyInfo());

						HBox warningBox = new HBox();
						warningBox.getStyleClass().add("product-warning-box");
						Label warningLabel = new Label();
						if (product.isPack())
							warningLabel.setText("PACK INCOMPLETO");
						else
							warningLabel.setText("PRODUCTO INCOMPLETO");
						warningLabel.getStyleClass().add("product-options-pending");

						Button warningButton = new Button();
						warningButton.getStyleClass().add("product-warning-button");
						warningButton.setOnAction(evt -> {
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									String info = (productReady ? product.getMissingComplementsInfo()
											: product.getNotReadyInfo());
									AtlManagerApp.showAlertDialog(Alert.AlertType.WARNING, "ATLManager",
											"PRODUCTO INCOMPLETO - " + product.getDescription().toUpperCase(), info);
								}
							});
						});

						product.isReady();
						// If the chosen info text is the "ready" message, the warning box is not
						// added and only a debug line is printed.
						if ((productReady ? product.getMissingComplementsInfo()
								: product.getNotReadyInfo()).equals("El producto está listo para enviar."))
							System.err.println("[DEBUG] A PESAR DE ENTRAR AQUI EL PRODUCTO ESTA OK \n"
									+ product.getLacIndex() + ": " + product.getDescription());
						else {
							warningBox.getChildren().addAll(warningLabel, warningButton);
							infoBox.getChildren().add(warningBox);
						}
					}
			}
		}

		// Separacion informacion Pack
		VBox packInfoBox = new VBox();
		packInfoBox.getStyleClass().add("pack-info-box");

		HBox packTitle = new HBox();
		packTitle.getStyleClass().add("pack-info-title");

		SimpleBooleanProperty packPropertyCC = null;
		if (product.isPack()) {
			// Pack Color Correction Property
			packPropertyCC = new SimpleBooleanProperty(product.needsColorCorrection());

			// Titlepane pack expandible
			TitledPane packTitlePane;
			// An incomplete pack starts expanded so its empty slots are visible; a complete one
			// starts collapsed.
			if (!product.isCompletePack()) {
				packTitlePane = createPackPane(true);
			} else {
				packTitlePane = createPackPane(false);
			}
			packTitlePane.setContent(createPackContent(product, packPropertyCC));
			HBox.setHgrow(packTitlePane, Priority.ALWAYS);

			packTitle.getChildren().add(infoBox);
			HBox.setHgrow(packTitle, Priority.ALWAYS);
			HBox.setHgrow(packInfoBox, Priority.ALWAYS);
			packInfoBox.getChildren().addAll(packTitle, packTitlePane);
		}

		// Complementos
		if (!m_readOnlyMode && hasCompatibleComplements(product)) {
			// The complements pane is offered only when editable and when at least one complement
			// class passes its condition and has valid products.
			Button addComplements = new Button("Añadir complementos");
			addComplements.setContentDisplay(ContentDisplay.RIGHT);
			addComplements.getStyleClass().add("add-complement");

			TitledPane complementsTitlePane = new TitledPane();
			HBox complementsTitle = new HBox();
			complementsTitle.getStyleClass().add("complements-title-box");
			complementsTitle.getChildren().add(addComplements);
			complementsTitlePane.getStyleClass().add("complements-titled-pane");
			complementsTitlePane.setGraphic(complementsTitle);
			complementsTitlePane.setExpanded(false);
			complementsTitlePane.setContent(createComplementsContent(product, product.getComplements()));
			complementsTitle.minWidthProperty().bind(complementsTitlePane.widthProperty());

			// A click on the header box toggles the pane directly; consuming the event keeps the
			// TitledPane's own click handling from toggling it back.
			complementsTitle.setOnMouseClicked(e -> {
				complementsTitlePane.setExpanded(!complementsTitlePane.isExpanded());
				e.consume(); // Esto evita la propagación del evento
			});

			// The pseudo-class is set from the state read before toggling.
			addComplements.setOnMouseClicked(e -> {
				boolean expandible = complementsTitlePane.isExpanded();
				complementsTitlePane.pseudoClassStateChanged(EXPANDED_PSEUDO_CLASS, expandible);
				complementsTitlePane.setExpanded(!expandible);
				e.consume(); // Esto evita la propagación del evento
			});

			infoBox.getChildren().add(complementsTitlePane);
		}
		// A pack's info box already went into packTitle, so only non-pack rows add it here.
		if (!product.isPack()) {
			productLine.getChildren().add(infoBox);
		}

		// Column de editar
		if (!m_readOnlyMode) {
			VBox editBox = new VBox();

			Button editButton = new Button();
			try {
				editButton.setGraphic(new ImageView(getImageById("EDIT_MINT_M")));
				editButton.getStyleClass().add("edit-button");
			} catch (Exception e) {
				editButton.setText("Editar");
				editButton.getStyleClass().add("edit-button-text");
			}
			editButton.setOnAction(e -> {
				System.out.println("Editando producto '" + product.getDescription() + "'...");
				emitProductEdition(product, null, null);
			});

			// Titulo editar pack (para acceder al producto del pack a editar)
			if (product.isPackContent()) {
				// A blank label in pack content keeps the edit button in line with the labelled CC
				// and units columns of the same slot.
				Label editPackLabel = new Label(" ");
				editPackLabel.getStyleClass().add("pack-options-label");
				editBox.getStyleClass().add("pack-edit-box");
				editBox.getChildren().add(editPackLabel);
			} else {
				editBox.getStyleClass().add("edit-box");
			}

			// Group content
			editBox.getChildren().add(editButton);

			// Añadir linea a producto o resumen (en caso de pack)
			if (!product.isPack()) {
				productLine.getChildren().add(editBox);
			} else {
				packTitle.getChildren().add(editBox);
			}
		}

		// Checkbox corrección de color
		VBox ccBox = new VBox();
		CheckBox ccCheck = new CheckBox();
		boolean imagesAdded = product.hasImages();
		// The box is ticked only when colour correction is requested and images exist; without
		// images it is disabled. It is hidden when the product does not allow CC.
		ccCheck.setSelected(product.needsColorCorrection() && imagesAdded);
		if (m_readOnlyMode || !imagesAdded) {
			ccCheck.setDisable(true);
		}
		ccCheck.getStyleClass().add("cc-check");
		// setOnAction fires only on user clicks, so prices are recalculated after a manual toggle
		// but not after the programmatic changes made by binding.
		ccCheck.setOnAction(event -> {
			product.setColorCorrection(ccCheck.isSelected());
			updatePrices();
		});
		ccCheck.setVisible(product.isAllowedCC());

		if (product.isPackContent()) {
			// Titulo en pack expandible
			Label ccLabel = new Label("CORR. COLOR");
			ccLabel.getStyleClass().add("pack-options-label");
			ccBox.getChildren().add(ccLabel);
			ccBox.getStyleClass().add("pack-cc-check-box");
			// For pack contents, every change (the initial state excluded) is also written to the
			// product and folded into the pack's shared property by checkContentCColor.
			ccCheck.selectedProperty().addListener((x, y, value) -> {
				product.setColorCorrection(value);
				if (packColorCorrection != null)
					checkContentCColor(product.getParent(), packColorCorrection);
			});
		} else {
			ccBox.getStyleClass().add("cc-check-box");
		}
		ccBox.getChildren().add(ccCheck);

		// Añadir a producto o a resumen para packs
		if (!product.isPack()) {
			productLine.getChildren().add(ccBox);
		} else {
			packTitle.getChildren().add(ccBox);
			// The pack's own checkbox is bound to the shared property, so it follows its contents
			// and cannot be clicked.
			if (packPropertyCC != null) {
				// Si cambiamos una propiedad fuera no se actualiza nuestro
				// Checkbox.
				ccCheck.selectedProperty().bind(packPropertyCC);
				ccCheck.setDisable(true);
			}
		}

		// Columna unidades
		VBox unitsBox = new VBox();
		Spinner<Integer> unitsSpinner = new Spinner<Integer>();
		unitsSpinner.setEditable(true);
		// A min, max or step of 0 or less falls back to 1, Integer.MAX_VALUE and 1. The initial
		// value is the product's current units.
		unitsSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(
				(product.getMinUnits() > 0) ? product.getMinUnits() : 1,
				(product.getMaxUnits() > 0) ? product.getMaxUnits() : Integer.MAX_VALUE, product.getUnits(),
				(product.getStepUnits() > 0) ? product.getStepUnits() : 1));
		unitsSpinner.getStyleClass().add("product-units-spin");
		unitsSpinner.getStyleClass().add("split-arrows-horizontal");

		// When focus leaves the editor, the typed text is parsed and applied, so a value typed
		// without pressing Enter still reaches the value factory and the value listener.
		unitsSpinner.focusedProperty().addListener((obs, oldFocus, newFocus) -> {
			if (newFocus)
				return;

			commitEditorText(unitsSpinner);
		});

		unitsSpinner.valueProperty().addListener(
				(units, oldValue, newValue) -> updateUnitsValue(product, unitsSpinner, oldValue, newValue));
		unitsSpinner.setDisable(m_readOnlyMode);
		HBox.setHgrow(unitsSpinner, Priority.NEVER);

		// Procesar columna unidades
		if (product.isPackContent()) {
			// Titulo en pack expandible
			Label unitsLabel = new Label("UNIDADES");
			unitsLabel.getStyleClass().add("pack-options-label");
			unitsBox.getChildren().add(unitsLabel);
			unitsBox.getStyleClass().add("pack-product-units-box");
		} else {
			unitsBox.getStyleClass().add("product-units-box");
		}
		unitsBox.getChildren().add(unitsSpinner);

		// Añadir a producto o resumen
		if (!product.isPack()) {
			productLine.getChildren().add(unitsBox);
		} else {
			packTitle.getChildren().add(unitsBox);
		}

		// Columna precios (no procesar en packs)
		if (!product.isPackContent()) {
			// Only top-level products and packs get a price box; it is registered under the LAC
			// index the billing lines are grouped by.
			HBox priceBox = new HBox();
			priceBox.getStyleClass().add("product-price-box");

			Text priceText = new Text("0.00 €");
			priceText.getStyleClass().add("product-price-text");

			Label priceInfo = new Label("i");
			priceInfo.getStyleClass().add("product-price-info");
			priceInfo.setOnMouseClicked(event -> showBillData(product));

			priceBox.getChildren().addAll(priceText, priceInfo);

			if (!product.isPack()) {
				productLine.getChildren().add(priceBox);
			} else {
				packTitle.getChildren().add(priceBox);
			}
			m_productPriceBoxes.put(product.getLacIndex(), priceBox);
		}

		// Pack sempre al final
		if (product.isPack()) {
			// The pack's content panel is added last, so it sits after the thumbnail column in the
			// row.
			productLine.getChildren().add(packInfoBox);
			HBox.setHgrow(productLine, Priority.ALWAYS);
		}

		return productLine;
	}
	// Comprueba si todo el contenido del pack está listo
	public boolean isreadyToo(Product product) {
		// Returns true unless some content entry reports not ready, and logs each entry with the
		// running result; a pack without contents returns true.
		boolean error = true;
		Map<ProductClass, Product> productContent = product.getContents();

		if (productContent != null) {
			for (Entry<ProductClass, Product> entry : productContent
					.entrySet()) {
				if (!entry.getValue().isReady())
					error= false;
				System.out.println(entry.getKey() + " : " + entry.getValue()+" estado:"+error);
			}
		}
		return error;
		}

	/**
	 * Converts the editor text through the factory's converter and sets it as the value. On a
	 * parse exception it shows a warning and leaves the value unchanged; non-editable spinners are
	 * skipped.
	 */
	private <T> void commitEditorText(Spinner<T> spinner) {
		if (!spinner.isEditable())
			return;

		String text = spinner.getEditor().getText();
		SpinnerValueFactory<T> valueFactory = spinner.getValueFactory();
		if (valueFactory != null) {
			StringConverter<T> converter = valueFactory.getConverter();
			if (converter != null) {
				try {
					T value = converter.fromString(text);
					valueFactory.setValue(value);
				} catch (Exception e) {
					AtlManagerApp.showAlertDialog(Alert.AlertType.WARNING, "Unidades Incorrectas", text,
							"El número de unidades introducido no es válido.");
					return;

				}
			}
		}
	}

	/**
	 * Clamps the new spinner value to the product's limits, writes it back, stores it on the
	 * product (which reprices), and scales the file count by the same factor.
	 */
	private void updateUnitsValue(Product product, Spinner<Integer> unitsSpinner, Integer oldValue, Integer newValue) {
		if (m_adjustingUnits)
			return;
		int maxUnits = (product.getMaxUnits() > 0) ? product.getMaxUnits() : Integer.MAX_VALUE;
		int minUnits = (product.getMinUnits() > 0) ? product.getMinUnits() : 1;
		int stepUnits = (product.getStepUnits() > 0) ? product.getStepUnits() : 1;
		// Step rounding counts from zero and is only reached when the value is inside the limits.
		// With min 10, max 100 and step 5: 37 becomes 35, 120 becomes 100, and 3 becomes 10.
		if (newValue > maxUnits)
			newValue = maxUnits;
		else if (newValue < minUnits)
			newValue = minUnits;
		else if (newValue % stepUnits > 0)
			newValue = newValue - (newValue % stepUnits);

		// The guard is cleared in finally, so a throwing setValue cannot leave every later spinner
		// change ignored.
		m_adjustingUnits = true;
		try {
			unitsSpinner.getValueFactory().setValue(newValue);
		} finally {
			m_adjustingUnits = false;
		}
		changeProductUnits(product, newValue);

		// Integer arithmetic. Example: 4 files at 2 units changed to 6 units gives 4*6/2 = 12; a
		// count of 0 is left as is.
		int files = product.getTotalFilesCount();
		if (files != 0) {
			product.setTotalFilesCount((files * newValue) / oldValue);
		}
	}

	/**
	 * Lists the billing lines kept in a product's price box. With null it lists every cart product
	 * instead, followed by the delivery charge, which is the path used by the total "i" label.
	 */
	private void showBillData(Product product) {
		String textInfo = "";
		String title = "";

		if (product != null) {
			title = product.getDescription().toUpperCase();
			// User data is null until a price update stores a ProductBill, or when the last bill
			// reported an error for this product.
			Object priceObject = m_productPriceBoxes.get(product.getLacIndex()).getUserData();
			if (priceObject == null) {
				AtlManagerApp.showAlertDialog(Alert.AlertType.INFORMATION, "Información de facturación",
						product.getDescription().toUpperCase(), "No hay información de facturación para el producto.");
				return;
			}
			ProductBill pb = (ProductBill) priceObject;
			for (BillLine line : pb.getBillLines()) {
				textInfo += line.toString() + "\n";
			}
		} else {
			// Expects a registered price box for every cart product's LAC index, which
			// addProductLines creates for each top-level product.
			for (Product prod : m_order.getCartProductList()) {
				int prodIdx = prod.getLacIndex();
				String prodInfo = prod.getDescription().toUpperCase() + " :\n";
				Object priceObject = m_productPriceBoxes.get(prodIdx).getUserData();
				if (priceObject == null) {
					prodInfo += "* Sin información de facturación.\n";
				} else {
					ProductBill pb = (ProductBill) priceObject;
					for (BillLine line : pb.getBillLines()) {
						prodInfo += line.toString() + "\n";
					}
				}
				textInfo += prodInfo + "\n";
			} // for(Product prod : m_order.getCartProductList())

			// Delivery is added only when the label text does not start with "0,00", i.e. a zero
			// formatted with a comma decimal separator.
			String deliveryInfo = m_textDelivery.getText();
			if (!deliveryInfo.startsWith("0,00")) {
				textInfo += "GASTOS DE ENVÍO :\n[1 - PORTES]\t" + deliveryInfo + "\n";
			}
		} // if(product != null)

		AtlManagerApp.showAlertDialog(Alert.AlertType.INFORMATION, "Información de facturación", title, textInfo);
	}

	/**
	 * The header holds the product name and a "Detalles" label; binding its minimum width to the
	 * pane's width stretches it across the full header.
	 */
	private TitledPane createOptionsPane(Label productNameLabel) {
		Label optionLink = new Label("Detalles");
		optionLink.getStyleClass().add("product-details-label");

		HBox linkBox = new HBox();
		linkBox.getStyleClass().add("product-title-box");
		linkBox.getChildren().addAll(productNameLabel, optionLink);
		HBox.setHgrow(optionLink, Priority.ALWAYS);

		TitledPane titledPane = new TitledPane();
		titledPane.getStyleClass().add("product-details-pane");
		linkBox.minWidthProperty().bind(titledPane.widthProperty());
		titledPane.setGraphic(linkBox); // titledPane muestra su contenido
										// cuando pulsas en Detalles

		return titledPane;
	}

	/**
	 * Returns null for an empty list; its only caller reaches it with a non-empty list.
	 */
	private Node createOptionsContent(ArrayList<ProductProperty> properties) {
		if (properties.size() > 0) {
			VBox optionsBox = new VBox();
			optionsBox.getStyleClass().add("options-box");

			for (ProductProperty pp : properties) {
				Label optionName = new Label(pp.getName());
				optionName.getStyleClass().add("option-title-label");

				Label optionValue = new Label(pp.getDescription());
				optionValue.getStyleClass().add("option-value-label");
				optionValue.setMaxWidth(Double.MAX_VALUE);

				HBox optionLine = new HBox();
				optionLine.getStyleClass().add("option-line");
				optionLine.getChildren().addAll(optionName, optionValue);
				// Adds a "ver" button only for properties that collected image paths, and that
				// button opens them in a gallery owned by the cart's window.
				if (pp.hasImages()) {
					Button imagesButton = new Button("ver");
					imagesButton.getStyleClass().add("option-images-button");
					imagesButton.setOnAction(event -> showPropertyImages(pp));

					optionLine.getChildren().add(imagesButton);
				}

				optionsBox.getChildren().add(optionLine);
			}

			return optionsBox;
		}

		return null;
	}

	private void showPropertyImages(ProductProperty property) {
		ImageGalleryView imageView = new ImageGalleryView(m_xml);
		imageView.setImageFiles(property.getImages());
		imageView.open(m_vbCart.getScene().getWindow());
	}

	/**
	 * Same header pattern as the complements pane: a click on the box toggles the pane, and a
	 * click on the button toggles it and records the state as read before toggling.
	 */
	private TitledPane createPackPane(boolean expanded) {
		TitledPane packPane = new TitledPane();
		packPane.getStyleClass().add("pack-pane");

		HBox titleBox = new HBox();
		titleBox.getStyleClass().add("pack-pane-title");

		Button packContentButton = new Button("Contenido del Pack");
		packContentButton.getStyleClass().add("pack-content-button");
		packContentButton.setContentDisplay(ContentDisplay.RIGHT);

		titleBox.getChildren().add(packContentButton);
		packPane.setGraphic(titleBox);
		packPane.setExpanded(expanded);
		titleBox.minWidthProperty().bind(packPane.widthProperty());

		titleBox.setOnMouseClicked(e -> {
			packPane.setExpanded(!packPane.isExpanded());
			e.consume(); // Esto evita la propagación del evento
		});

		packContentButton.setOnMouseClicked(e -> {
			boolean expandible = packPane.isExpanded();
			packPane.pseudoClassStateChanged(EXPANDED_PSEUDO_CLASS, expandible);
			packPane.setExpanded(!expandible);
			e.consume(); // Esto evita la propagación del evento
		});

		return packPane;
	}

	/**
	 * Walks the pack's slots. A filled slot becomes a nested product row; in editable mode an
	 * empty slot becomes an add button labelled with its class. Returns null for a pack without
	 * slots.
	 */
	private Node createPackContent(Product product, BooleanProperty packPropertyCC) {
		// Añadir contenido (packs bajo pedido incompletos)
		int currentIndex = 0;
		Map<ProductClass, Product> productContent = product.getContents();
		if (productContent != null && productContent.size() > 0) {
			VBox contentBox = new VBox();
			contentBox.getStyleClass().add("content-box");

			for (ProductClass pc : productContent.keySet()) {
				++currentIndex;
				Product packContent = productContent.get(pc);
				if (packContent != null) {
					// currentIndex counts from 1, so the slot whose index equals the map size gets
					// the last-content styling, whether filled or empty.
					contentBox.getChildren().add(
							createProductLine(packContent, (currentIndex == productContent.size()), packPropertyCC));
				} else if (!m_readOnlyMode) {
					// In read-only mode empty slots are left out entirely.
					HBox addPackLabel = new HBox();
					addPackLabel.getStyleClass().add("add-product-line");
					if (currentIndex == productContent.size()) {
						addPackLabel.getStyleClass().add("last-pack-content");
					}

					Button addPackButton = new Button();
					addPackButton.getStyleClass().add("content-button");

					ImageView addImage = null;
					// If either icon cannot be loaded, the button falls back to a "(+)" text
					// label; addImage stays null then and is not added.
					try {
						addImage = new ImageView(getImageById("ADD_MINT_S"));
						addImage.setPreserveRatio(true);
						addPackButton.setContentDisplay(ContentDisplay.RIGHT);
						addPackButton.setGraphic(new ImageView(getImageById("WARNING_S")));
						addPackButton.setText(" " + pc.getDescription());
					} catch (Exception e) {
						addPackButton.setText(" (+) " + pc.getDescription());
					}

					addPackLabel.setOnMouseClicked((e) -> {
						System.out.println("Añadir producto al pack...");
						addNewProduct(product, pc);
					});
					addPackButton.setOnAction((e) -> {
						System.out.println("Añadir producto al pack...");
						addNewProduct(product, pc);
					});

					if (addImage != null) {
						addPackLabel.getChildren().add(addImage);
					}
					addPackLabel.getChildren().add(addPackButton);
					contentBox.getChildren().add(addPackLabel);
				}
			}

			return contentBox;
		}

		return null;
	}

	/**
	 * Sums, over complement classes whose condition passes, the number of valid products for this
	 * product; true when the sum is above zero.
	 */
	private boolean hasCompatibleComplements(Product product) {
		if (product.getComplements() == null)
			return false;

		int totalComplements = 0;
		for (ProductClass pc : product.getComplements()) {
			boolean apply = true;

			// Comprobar Condición
			String docCondition = pc.getCondition();
			if (docCondition != null) {
				// If evaluation throws, apply keeps its value true, so the class is counted as if
				// its condition held.
				try {
					apply = Condition.evaluate(product.getOptionsMap(), docCondition);
				} catch (Exception e) {
					System.err.println(
							"No se puede evaluar la condición '" + docCondition + "' de la clase de producto '"
									+ pc.getId() + "'.");
				}

				if (!apply)
					continue;
			}

			List<String> validComplements = pc.getValidProducts(product);
			if (validComplements.isEmpty()) {
				continue;
			}

			totalComplements += validComplements.size();
		}

		return totalComplements > 0;
	}

	/**
	 * Builds a horizontal, scrollable strip with one clickable tile per applicable complement
	 * class, using the same condition and valid-product filter as hasCompatibleComplements.
	 * Returns null for an empty class list.
	 */
	private Node createComplementsContent(Product product, List<ProductClass> complements) {
		if (complements.size() > 0) {
			HBox mainBox = new HBox();
			mainBox.getStyleClass().add("complements-list-box");

			for (ProductClass pc : complements) {
				boolean apply = true;

				// Comprobar Condición
				if (pc.getCondition() != null) {
					try {
						apply = Condition.evaluate(product.getOptionsMap(), pc.getCondition());
					} catch (Exception e) {
						System.err.println(
								"No se puede evaluar la condición '" + pc.getCondition() + "' de la clase de producto '"
										+ pc.getId() + "'.");
					}

					if (!apply)
						continue;
				}
				List<String> validProducts = pc.getValidProducts(product);
				if (validProducts.isEmpty()) {
					System.err.println("Complemento " + pc.getDescription() + " del producto "
							+ product.getDescription() + " no tiene productos válidos.");
					continue;
				}

				BorderPane complementBox = new BorderPane();
				complementBox.getStyleClass().add("complement-item");

				StackPane complementStack = new StackPane();
				complementStack.getStyleClass().add("complement-stack");

				ImageView complementImage = new ImageView();
				complementImage.setFitWidth(142);
				complementImage.setPreserveRatio(true);
				complementImage.getStyleClass().add("complement-image");

				ProgressIndicator progressIndicator = new ProgressIndicator();
				progressIndicator.getStyleClass().add("complement-loader");

				Label addIcon = new Label();
				addIcon.setText("+");
				addIcon.getStyleClass().add("complement-addicon");

				complementStack.getChildren().addAll(complementImage, progressIndicator, addIcon);
				// Shows the class image, or the first valid product's image when the class image
				// fails; the loader is removed once loading ends.
				loadProductClassImage(pc.getId(), validProducts.get(0), complementStack);

				HBox labelBox = new HBox();
				labelBox.getStyleClass().add("complement-name-box");
				HBox.setHgrow(labelBox, Priority.ALWAYS);

				Label label = new Label(pc.getDescription().toUpperCase());
				label.getStyleClass().add("complement-name-label");
				labelBox.getChildren().add(label);

				complementBox.setOnMouseClicked((e) -> {
					addNewProduct(product, pc);
				});

				complementBox.setCenter(complementStack);
				complementBox.setBottom(labelBox);
				BorderPane.setAlignment(labelBox, Pos.CENTER);

				mainBox.getChildren().add(complementBox);
			}

			// Añadir scroll
			ScrollPane scrollPane = new ScrollPane(mainBox);
			scrollPane.getStyleClass().add("complements-scroll");

			return scrollPane;
		}

		return null;
	}

	/**
	 * Asks for confirmation and lists the complements that will go too. On YES it deletes their
	 * files, removes the product from the order, renumbers the rows, saves the LAC and rebuilds
	 * the rows. When the order ends up empty it asks the catalogue to clear the cart.
	 */
	private void removeProduct(Product product) {
		String warningMessage = "¿Seguro que desea eliminar el producto?\n";

		ArrayList<Product> childProducts = m_order.getComplements(product);
		if (childProducts.size() > 0) {
			warningMessage += "\n"
					+ "Se eliminarán también sus siguientes complementos:" + "\n";

			for (Product childProduct : childProducts) {
				warningMessage += " * " + childProduct.getDescription() + "\n";
			}
		}

		warningMessage += "\n\n"
				+ "ESTA ACCIÓN NO PUEDE DESHACERSE\n";

		Optional<ButtonType> result = AtlManagerApp.showAlertDialog(Alert.AlertType.CONFIRMATION, "Eliminar Producto",
				product.getDescription().toUpperCase(), warningMessage);

		// Only the YES button data counts as consent; any other button or a closed dialog does
		// nothing.
		if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.YES) {
			changeCursor(Cursor.WAIT);
			childProducts.add(product);
			boolean q = true;
			do {
				for (Product rProduct : childProducts) {
					System.out.println(">> Eliminando ficheros del producto: "+rProduct.toString());
					rProduct.clearFiles();
					// Deletes every file in the cart folder whose name begins with the product's
					// LAC prefix, so leftovers not tracked by clearFiles also go.
					removeFiles(ATLmanager.getConfig().getCartOrderFolder(), rProduct.getLacPrefix());
				}
				q= false;
			}
			while(q);
			// removeProduct also removes the complements, as the dialog text says; if the product
			// is not found, the cursor is reset and nothing is rebuilt.
			if (m_order != null && m_order.removeProduct(product)) {
				emitTopBarUpdate(false, true, true, false, true, true);
				changeCursor(null);
				// The renaming reload runs before the LAC is saved, so the saved file already
				// carries the new consecutive indices.
				reloadCart(true);
				// Guardar el lac
				if(!m_order.saveToLac(new File(m_order.getWorkingFolder(), m_order.getLacName()), ATLmanager.getConfig().getOrderMetadata())) {
					System.err.println(">> NO SE HA PODIDO GUARDAR EL FICHERO LAC!!");
					return;
				}
				// A second, plain reload rebuilds the rows after the save.
				reloadCart(false);
				emitBottomBarUpdate(!m_readOnlyMode && m_order != null && m_order.isReady(), "CONFIRMAR", false, null,
						true, "GUARDAR PEDIDO", true, "CANCELAR PEDIDO");
				// Si era el último producto del carro, avisa al catálogo
				if(m_order.getProducts().size()<= 0){
					// With no products left, the catalogue is told to clear its cart as well.
					System.out.println("Ultimo producto eliminado");
					emitClearCart();
				}
				else return;
			}else {
			System.err.println(">> PRODUCTO A ELIMINAR NO ENCONTRADO EN EL PEDIDO!!");
			changeCursor(Cursor.DEFAULT);
			return;
			}
		}
	}
	/**
	 * The prefix is used as a regular expression followed by ".*", i.e. a match on the start of
	 * the name.
	 */
	private void removeFiles (File carpeta,String lacprefix){
		if ( carpeta.exists() ) {
            String[] ficheros = carpeta.list();
 
            for (String fichero : ficheros) {
                File file = new File(carpeta.getPath(),fichero);
                if(file.getName().matches(lacprefix+".*")){
                file.delete();
                }
            }
        }
	}

	/**
	 * Copies a product's files into the first free FAVnn folder, renames them and writes a
	 * one-product fav.lac there. Returns true only when the user confirms and the task reports
	 * success; packs and re-entrant calls return false.
	 */
	private boolean saveFavourite(final Product product) {
		if (m_isSavingFav) {
			System.err.println(
					"[CartView.saveFavouriteProduct()] El producto ya se está guardando como favorito...");
			return false;
		}
		String productName = product.getDescription().toUpperCase();
		ProductOption productReference = product.getOptionById("REFERENCE");
		if (productReference != null)
			productName = productReference.getText().toUpperCase();

		if (product.isPack())
			return false;

		Optional<ButtonType> result = AtlManagerApp.showAlertDialog(Alert.AlertType.CONFIRMATION, "Guardar Favorito",
				productName,
				"¿Seguro que quieres guardar el producto como favorito? Si se han añadido complementos, NO se guardaran como favoritos. ");

		if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.YES) {
			// The dialog's owner is this view's own stage when it was opened with open(),
			// otherwise the window of the embedded pane.
			Window ownerWindow = (m_stage != null) ? m_stage.getScene().getWindow() : getPane().getScene().getWindow();
			FXProgressDialog progressDialog = new FXProgressDialog(ownerWindow, "Guardando favorito...");

			// The work runs as a Task shown by FXProgressDialog. m_isSavingFav is set inside call
			// and cleared in finally, so it is reset on every exit path.
			Task<Boolean> saveFavouriteTask = new Task<Boolean>() {
				@Override
				protected Boolean call() throws Exception {
					try {
						m_isSavingFav = true;

						updateMessage("Preparando carpetas...");
						updateProgress(0, 0);
						int currentIndex = 0;

						if (!ATLmanager.getConfig().getFavouritesFolder().exists())
							ATLmanager.getConfig().getFavouritesFolder().mkdirs();

						File favouriteFolder = new File(ATLmanager.getConfig().getFavouritesFolder(),
								"FAV" + String.format("%02d", currentIndex));

						// Picks the first unused number. With FAV00 and FAV01 present the folder
						// is FAV02; %02d keeps two digits up to 99.
						while (favouriteFolder.exists())
							favouriteFolder = new File(ATLmanager.getConfig().getFavouritesFolder(),
									"FAV" + String.format("%02d", ++currentIndex));

						if (!favouriteFolder.mkdir()) {
							System.err.println(
									"[CartView.saveFavouriteProduct()] No se ha podido crear carpeta para el producto favorito en "
											+ favouriteFolder.getAbsolutePath());
							return false;
						}

						updateMessage("Guardando favorito...");
						// Generar Lac
						ProductOrder tmpOrder = new ProductOrder(m_xml);
						tmpOrder.addProduct(product);

						// Guardar ficheros originales
						Map<String, ArrayList<File>> filesToSave = m_order.getProductFiles(product);

						if (product.isPack()) {
							Set<ProductClass> contentSet = product.getContents().keySet();
							for (ProductClass pc : contentSet) {
								Product content = product.getContents().get(pc);
								if (content != null) {
									tmpOrder.addProduct(content);
									filesToSave.putAll(m_order.getProductFiles(content));
								}
							}
						}

						// Every file listed under every LAC prefix is copied and overwritten in
						// place; the first failed copy stops the save with false.
						Set<String> keysFiles = filesToSave.keySet();
						for (Iterator<String> i = keysFiles.iterator(); i.hasNext();) {
							String lacPrefix = i.next();
							ArrayList<File> files = filesToSave.get(lacPrefix);
							for (File file : files) {
								if (file != null && !FileUtils.copy(file, new File(favouriteFolder, file.getName()),
										true)) {
									System.err.println(
											"[CartView.saveFavouriteProduct()] Error al guardar el fichero "
													+ file.getAbsolutePath());
									return false;
								}
							}
						}

						// Runs before fav.lac is written, so the LAC is the only file that is not
						// renamed.
						renameFilesFavorite(favouriteFolder);
						if (!tmpOrder.saveToFavLac(new File(favouriteFolder, "fav.lac"),
								ATLmanager.getConfig().getOrderMetadata())) {
							System.err.println("[CartView.saveFavouriteProduct()] No se ha podido guardar el producto "
									+ product.getDescription() + " como favorito en "
									+ favouriteFolder.getAbsolutePath());
							return false;
						}

						return true;
					} catch (Exception ex) {
						System.err.println("[CartView.saveFavouriteProduct()] Excepción: " + ex.getMessage());
						ex.printStackTrace();
						return false;
					} finally {
						m_isSavingFav = false;
					}
				}
			};

			progressDialog.open(saveFavouriteTask, true);

			// A null value (the task failed or gave no result) is treated the same as false.
			if (saveFavouriteTask.getValue() == null || (!saveFavouriteTask.getValue())) {
				AtlManagerApp.showAlertDialog(Alert.AlertType.ERROR, "Guardar Favorito", "Error al guardar favorito",
						"No se puede guardar el producto como favorito.");
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Replaces everything before the first underscore of each name with "PX", for example
	 * "P3_front.jpg" becomes "PX_front.jpg".
	 */
	private void renameFilesFavorite(File folder) {
		File[] files = folder.listFiles();
		for (File file : files) {
			String name = file.getName();
			int index = name.indexOf("_");
			String newName = "PX" + name.substring(index);
			file.renameTo(new File(folder, newName));
		}
	}

	/**
	 * Edits the REFERENCE option through a text dialog. Returns true whenever the dialog is
	 * confirmed, and false on cancel or on any load or save failure.
	 */
	private boolean changeName(Product product) {
		ProductOption reference = product.getOptionById("REFERENCE");
		if (reference == null) {
			// Without an existing reference, a new option is loaded from the config XML and given
			// placeholder text for the dialog.
			reference = new ProductOption("REFERENCE");
			if (!reference.load(m_xml)) {
				AtlManagerApp.showAlertDialog(Alert.AlertType.ERROR, "Cambiar nombre", "",
						"No se ha podido cambiar el nombre del producto");
				return false;
			}
			reference.setText("nombre producto");
		}

		TextInputDialog dialog = new TextInputDialog(reference.getText());
		dialog.setTitle("Nombre Producto");
		dialog.setHeaderText(product.getDescription().toUpperCase());
		dialog.setContentText("Introduce un nombre para\nidentificar este producto:");
		dialog.getDialogPane().getStylesheets().add(s_dialogCssResource.toExternalForm());
		dialog.getDialogPane().setId("custom-dialog");
		dialog.initOwner((m_stage != null) ? m_stage.getScene().getWindow() : getPane().getScene().getWindow());

		Image image = new Image(CartView.class.getResourceAsStream("/images/Rename-Mint-S.png"));
		dialog.setGraphic(new ImageView(image));

		Optional<String> result = dialog.showAndWait();
		if (result.isPresent()) {
			// An empty answer removes the option; only a non-empty answer is saved to the LAC
			// here.
			if (result.get().isEmpty()) {
				System.out.println("Nombre Eliminado");
				product.removeOption("REFERENCE");
			} else {
				System.out.println("Nombre Cambiado: " + result.get());
				reference.setText(result.get());
				// The option is inserted at position 0 of the product's options.
				product.addOption(reference, 0);
				if (!m_order.saveToLac(new File(m_order.getWorkingFolder(), m_order.getLacName()),
						ATLmanager.getConfig().getOrderMetadata())) {
					AtlManagerApp.showAlertDialog(Alert.AlertType.ERROR, "Cambiar nombre", "",
							"No se ha podido guardar el nombre del producto");
					return false;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * An unnamed product shows a "Cambiar nombre" tooltip; a named one shows its name and gets
	 * "product-named" once, the contains check keeping the class from being added twice.
	 */
	private void checkProductNamed(Product product, Button nameButton) {
		ProductOption reference = product.getOptionById("REFERENCE");
		if (reference == null || reference.getText().isEmpty()) {
			nameButton.setTooltip(new Tooltip("Cambiar nombre"));
			nameButton.getStyleClass().remove("product-named");
		} else {
			nameButton.setTooltip(new Tooltip(reference.getText()));

			if (!nameButton.getStyleClass().contains("product-named"))
				nameButton.getStyleClass().add("product-named");
		}
	}

	/**
	 * With exactly one valid product, builds it, applies the class against the parent, fills the
	 * pack slot if the class is pack content, and opens it for editing. With several, the editor
	 * is opened with a null product and the class so one can be chosen.
	 */
	private void addNewProduct(Product parent, ProductClass productClass) {
		List<String> products = productClass.getValidProducts(parent);
		if (products.isEmpty()) {
			AtlManagerApp.showAlertDialog(Alert.AlertType.WARNING, "Añadir producto", "Producto no encontrado.",
					"No se ha encontrado ningún producto compatible para el complemento seleccionado.");
			return;
		}

		if (products.size() == 1) {
			Product p = new Product(products.get(0));
			if (!p.initialize(m_xml)) {
				AtlManagerApp.showAlertDialog(Alert.AlertType.WARNING, "Añadir producto", "Producto no encontrado.",
						"No se ha podido generar ningún producto compatible para el complemento seleccionado.");
				return;
			}

			p.applyProductClass(productClass, parent);

			if (productClass.isPackContent()) {
				parent.addProductContent(p, productClass);
			}
			emitProductEdition(p, parent, productClass);
		} else {
			emitProductEdition(null, parent, productClass);
		}
	}

	/**
	 * Every unit change, including a write-back clamped by updateUnitsValue, triggers a full price
	 * update.
	 */
	private void changeProductUnits(Product product, int units) {
		System.out.println("Actualizando unidades: " + units); // DEBUG
		product.setUnits(units);
		updatePrices();
	}

	/**
	 * Turns options into name/description pairs, with attached image paths, and appends one pair
	 * per attribute texture; options whose description ends up empty are skipped.
	 */
	private ArrayList<ProductProperty> getProductProperties(final Product product) {
		ArrayList<ProductProperty> properties = new ArrayList<ProductProperty>();

		// Leer Opciones de producto
		for (ProductOption option : product.getOptions()) {
			// The label is the option's description, or its id when the description is empty,
			// always followed by a colon.
			String optionName = (!option.getDescription().equals("") ? option.getDescription() + ":"
					: option.getId() + ":");
			String optionDescription = "";
			if (option.getText() != null)
				optionDescription = option.getText();
			// A value's description overrides the free text. If it is empty, the template count is
			// tried ("3 imágenes", "1 imagen") and then the file copies ("2 copias", or just "1").
			if (option.getValue() != null) {
				optionDescription = option.getValue().getDescription();

				// Estos valores se enseñan para especificar opción de
				// fichero/template
				if (optionDescription.isEmpty()) {
					// Buscar si es una plantilla con imágenes
					int imagesCount = option.getTemplatesCount();
					if (imagesCount > 0)
						optionDescription = imagesCount + " " + ((imagesCount > 1) ? "imágenes" : "imagen");
				}
				if (optionDescription.isEmpty()) {
					// Buscar las copias de los ficheros de la opción
					int copies = option.getFileCopies();
					if (copies > 0)
						optionDescription = copies + ((copies > 1) ? " copias" : "");
				}
			}
			if (!optionDescription.isEmpty()) {
				// Añadir opción e imágenes
				ProductProperty newProperty = new ProductProperty(optionName, optionDescription);
				// Only .jpg option files are collected; the suffix test ignores case.
				if (option.hasFiles()) {
					for (ProductFile file : option.getFiles()) {
						if (file.getPath().toLowerCase().endsWith(".jpg")) {
							newProperty.addImage(file.getPath());
						}
					}
				}

				// Each ".template" file contributes its "__PREVIEW.png" sibling when it exists,
				// otherwise the same path with ".template" replaced by ".jpg", whether or not that
				// file exists.
				for (File file : option.getTemplateFiles()) {
					if (!file.getName().endsWith(".template"))
						continue;
					File previewFile = new File(file.getParent(),
							FileUtils.removeExtension(file.getName()) + "__PREVIEW.png");
					if (previewFile.exists()) {
						newProperty.addImage((previewFile.getAbsolutePath()));
					} else {
						String templateFile = file.getAbsolutePath();
						String jpgImage = templateFile.replace(".template", ".jpg");
						newProperty.addImage(jpgImage);
					}
				}
				properties.add(newProperty);
			}
		}

		if (product.getAttributes() != null) {
			for (ProductAttribute attr : product.getAttributes()) {
				String texture = attr.getValue();
				if (texture == null) {
					System.err.println("Atributo sin textura: " + texture);
					continue;
				}
				String attributeName = (attr.getDescription() != null) ? attr.getDescription() : texture;
				String textureDescription = attr.getValueDescription();
				if (textureDescription == null) {
					// Organizar textura
					String group = texture.substring(0, texture.indexOf("_"));
					// Without a stored description, the texture's group is its id up to the first
					// underscore (e.g. "WOOD_OAK" gives "WOOD"), and the description is read from
					// that group's node in the config XML.
					org.w3c.dom.Node texturesNode = m_xml.getNodeById("/LabConfig/EditorData/TextureGroups/Group",
							group);
					org.w3c.dom.Node textureNode = m_xml.getNodeById("Textures/Texture", texture, texturesNode);
					// Añadir descripción
					textureDescription = m_xml.getAttribute(textureNode, "description");
				}

				properties.add(new ProductProperty(attributeName, textureDescription));
			}
		}

		return properties;
	}

	/**
	 * Recomputes a pack's colour correction from its filled contents and mirrors it into the bound
	 * property.
	 */
	private void checkContentCColor(Product pack, BooleanProperty packPropertyCC) {
		if (pack == null || pack.getContents() == null)
			return;
		boolean cc = false;
		// La primera con valor
		Iterator<Map.Entry<ProductClass, Product>> iterator = pack.getContents().entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<ProductClass, Product> entry = iterator.next();
			if (entry.getValue() != null) {
				cc = entry.getValue().needsColorCorrection();
				break;
			}
		}

		// The result is true when any filled content needs correction: [false, false, true] gives
		// true and [false, false] gives false; once the first value is true the scan is skipped.
		boolean diferentValue = cc;
		while (iterator.hasNext() && !diferentValue) {
			Map.Entry<ProductClass, Product> entry = iterator.next();
			// Si encontramos productos con valores diferentes (todos menos
			// el primero), lo ponemos a true
			if (entry.getValue() != null && entry.getValue().needsColorCorrection() != cc)
				cc = diferentValue = true;
		}
		pack.setColorCorrection(cc);
		if (packPropertyCC != null)
			packPropertyCC.set(cc);
	}

	/******************************************************************************
	 * Linea Totales *
	 ******************************************************************************/
	private void addTotalLine() {
		// Columna 1: Subtotal, Iva, Gastos de envio
		Label subtotalProductsTitle = new Label("TOTAL PRODUCTOS");
		// The titles column reads TOTAL PRODUCTOS, GASTOS DE ENVÍO, I.V.A. from top to bottom, and
		// the value column is added in the matching order of products, delivery, VAT; the
		// variables' names do not follow their texts.
		subtotalProductsTitle.getStyleClass().add("subtotal-label");
		Label subtotalDeliveryTitle = new Label("I.V.A.");
		subtotalDeliveryTitle.getStyleClass().add("subtotal-label");
		Label subtotalIvaTitle = new Label("GASTOS DE ENVÍO");
		subtotalIvaTitle.getStyleClass().add("subtotal-label");

		VBox subtotalTitlesBox = new VBox();
		subtotalTitlesBox.setId("subtotal-labels-box");
		subtotalTitlesBox.getChildren().addAll(subtotalProductsTitle, subtotalIvaTitle, subtotalDeliveryTitle);

		// Columna 2: Valores
		m_textProductsTotal = new Label("0.00 €");
		m_textProductsTotal.getStyleClass().add("subtotal-text");
		m_textIva = new Label("0.00 €");
		m_textIva.getStyleClass().add("subtotal-text");
		m_textDelivery = new Label("0.00 €");
		m_textDelivery.getStyleClass().add("subtotal-text");

		VBox subtotalTextBox = new VBox();
		subtotalTextBox.setId("subtotal-texts-box");
		subtotalTextBox.getChildren().addAll(m_textProductsTotal, m_textDelivery, m_textIva);

		// Hueco guarda
		HBox subTotalBox = new HBox();
		subTotalBox.setId("subtotal-fill");
		subTotalBox.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(subTotalBox, Priority.ALWAYS);

		HBox hbSubtotal = new HBox();
		hbSubtotal.setId("subtotal-line");
		hbSubtotal.getChildren().addAll(subTotalBox, subtotalTitlesBox, subtotalTextBox);

		m_vbCart.getChildren().add(hbSubtotal);

		// Línea Totales
		HBox hbTotalsLine = new HBox();
		hbTotalsLine.setId("total-line");

		HBox totalFillBox = new HBox();
		totalFillBox.setId("total-fill");
		totalFillBox.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(totalFillBox, Priority.ALWAYS);
		// In read-only mode the "VOLVER A COMPRAR" button is created but never added to the
		// layout; only the editable branch puts its button into the row.
		if (m_readOnlyMode) {
			Button newOrderButton = new Button("VOLVER A COMPRAR");
			newOrderButton.setId("total-shopping-button");
			newOrderButton.setOnAction(event -> createNewOrder());
		} else {
			Button shopButton = new Button("SEGUIR COMPRANDO");
			shopButton.setId("total-shopping-button");
			shopButton.setOnAction(event -> emitOpenCatalogue());

			totalFillBox.getChildren().add(shopButton);
		}

		HBox totalBox = new HBox();
		totalBox.setId("total-box");

		Label totalTitle = new Label("TOTAL");
		totalTitle.setId("total-label");

		totalBox.getChildren().add(totalTitle);

		HBox totalPriceBox = new HBox();
		totalPriceBox.setId("total-price-box");

		m_textTotal = new Label("0.00 €");
		m_textTotal.setId("total-price-label");
		totalPriceBox.getChildren().add(m_textTotal);

		Label totalInfo = new Label("i");
		totalInfo.setId("total-price-info");
		totalInfo.setOnMouseClicked(event -> showBillData(null));
		// The full bill breakdown behind the total is shown only in admin mode.
		if(ATLmanager.getConfig().isAdminMode())
			totalInfo.setVisible(true);
		else
			totalInfo.setVisible(false);

		totalPriceBox.getChildren().add(totalInfo);

		totalBox.getChildren().add(totalPriceBox);

		hbTotalsLine.getChildren().addAll(totalFillBox, totalBox);

		m_vbCart.getChildren().add(hbTotalsLine);
	}

	/**
	 * Shows only an informational dialog.
	 */
	private void createNewOrder() {
		AtlManagerApp.showAlertDialog(Alert.AlertType.INFORMATION, "Crear nuevo pedido", "¡en construcción!",
				"Esta función todavía no está disponible. Disculpa las molestias.");
	}

	/**
	 * The comments are read from the order and shown in a non-editable area; null comments leave
	 * the area empty.
	 */
	private void addCommentsLine() {
		Label title = new Label("Observaciones:");
		title.setId("comments-title");

		TextArea textArea = new TextArea();
		textArea.setId("comments-text-area");
		textArea.setEditable(false);
		String comments = m_order.getComments();
		if (comments != null)
			textArea.setText(comments);

		HBox commentsBox = new HBox();
		commentsBox.setId("comments-line");
		commentsBox.getChildren().addAll(title, textArea);

		m_vbCart.getChildren().add(commentsBox);
	}

	private void addPromoLine() {
		Label title = new Label("CÓDIGO DE PROMOCIÓN");
		title.setId("promo-label");

		m_textPromoInput = new TextField();
		m_textPromoInput.setId("promo-field");

		Button promoButton = new Button("APLICAR");
		promoButton.setId("promo-button");
		promoButton.getStyleClass().add("blue-button");
		promoButton.setOnAction(event -> {
			// Codes are upper-cased before use and the field is cleared whether or not the code is
			// accepted.
			applyPromo(m_textPromoInput.getText().toUpperCase());
			m_textPromoInput.clear();
		});

		HBox promoBox = new HBox();
		promoBox.setId("promo-line");
		promoBox.getChildren().addAll(title, m_textPromoInput, promoButton);

		m_vbCart.getChildren().add(promoBox);
	}

	/**
	 * Rejects a code already in the order with a warning. Otherwise it adds the code and reprices;
	 * the server validates it, and the price thread removes and reports invalid codes.
	 */
	private void applyPromo(String promo) {
		if (m_order.getPromoCodes().contains(promo)) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					AtlManagerApp.showAlertDialog(Alert.AlertType.WARNING, "ATLManager",
							"CÓDIGO PROMOCIÓN '" + promo + "'", "El código ya ha sido añadido al previamente al pedido");
				}
			});
			System.err.println("Código de promoción " + promo + " ya ha sido añadido previamente al pedido.");
			return;
		}

		m_order.addPromoCode(promo);
		updatePrices();
	}

	/**
	 * Adds a row for one promotion returned by the billing server, with the discount as a negative
	 * amount; the hidden "i" label keeps the price column aligned with product rows.
	 */
	private void addDiscountLine(PromotionLine promotion) {
		// Create discount line
		HBox productLine = new HBox();
		productLine.getStyleClass().add("product-line");

		// Columna Borrar
		if (!m_readOnlyMode) {
			HBox removeBox = new HBox();
			removeBox.getStyleClass().add("remove-box");

			// Botón borrar
			Button removeButton = new Button(" X ");
			removeButton.getStyleClass().add("product-remove-button");
			// Removing drops the code from both the shown list and the order, then reloads;
			// reloading reprices, so the discount disappears from the totals too.
			removeButton.setOnAction(event -> {
				Optional<ButtonType> result = AtlManagerApp.showAlertDialog(Alert.AlertType.CONFIRMATION,
						"Eliminar Código de Promoción", promotion.getCode(),
						"¿Seguro que deseas eliminar este código de promoción?\n");
				if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.YES) {
					m_addedPromoCodes.remove(promotion.getCode());
					m_order.getPromoCodes().remove(promotion.getCode());
					reloadCart(false);
				}
			});
			removeBox.getChildren().add(removeButton);

			productLine.getChildren().add(removeBox);
		}

		// Imagen temporal
		VBox imageBox = new VBox();
		imageBox.getStyleClass().add("image-box");
		{
			ImageView imageView = new ImageView();
			imageView.getStyleClass().add("product-thumb");
			imageView.setFitWidth(90);
			imageView.setPreserveRatio(true);
			imageView.setSmooth(true);

			// Imagen Temporal
			loadPromoCodeImage(imageView);

			BorderPane coveringPane = new BorderPane();
			coveringPane.getStyleClass().add("image-pane");
			coveringPane.setCenter(imageView);

			imageBox.getChildren().add(coveringPane);
		}
		productLine.getChildren().add(imageBox);

		// Columna descripción
		VBox infoBox = new VBox();
		infoBox.getStyleClass().add("product-info-box");
		infoBox.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(infoBox, Priority.ALWAYS);
		{
			Label nameLabel = new Label("CÓDIGO PROMOCIÓN");
			nameLabel.getStyleClass().add("product-name-label");

			Label descriptionLabel = new Label();
			descriptionLabel.getStyleClass().add("product-promo-description");

			if (promotion.getDescription() != null)
				descriptionLabel
						.setText(promotion.getDescription().toUpperCase() + " (" + promotion.getCode() + ")");
			else
				descriptionLabel.setText(promotion.getCode());

			infoBox.getChildren().addAll(nameLabel, descriptionLabel);
		}
		productLine.getChildren().add(infoBox);

		// Columna preios
		HBox priceBox = new HBox();
		priceBox.getStyleClass().add("product-price-box");
		{
			Text priceText = new Text(String.format("-%.2f €", promotion.getAmount()));
			priceText.getStyleClass().add("product-price-text");

			Label priceInfo = new Label("");
			priceInfo.getStyleClass().add("product-price-info");
			priceInfo.setVisible(false);

			priceBox.getChildren().addAll(priceText, priceInfo);
		}
		productLine.getChildren().add(priceBox);

		// By default the row goes just before the subtotal line. If the promotion targets a
		// product index above 0 that matches a row's product, it goes right after that row and the
		// search stops.
		int index = m_vbCart.getChildren().size();
		for (int i = 0; i < m_vbCart.getChildren().size(); ++i) {
			Node n = m_vbCart.getChildren().get(i);
			if ("subtotal-line".equals(n.getId())) {
				index = i;
			}

			Object userData = n.getUserData();
			if (userData != null && userData instanceof Product) {
				Product p = (Product) userData;

				if (promotion.getProduct() > 0 && promotion.getProduct() == p.getLacIndex()) {
					index = i + 1;
					break;
				}
			}
		}
		m_vbCart.getChildren().add(index, productLine);
		// Recorded so that later price updates do not add the same row again.
		m_addedPromoCodes.add(promotion.getCode());
	}

	/**
	 * The image is requested by product id from the remote catalogue.
	 */
	private void loadProductImage(final String productCode, final ImageView imgView) {
		String urlName = "http://www.catalogue-server.example/atlmanager/catalogue/products/" + productCode + ".png";
		loadImage(urlName, imgView);
	}

	/**
	 * Expects the stack built in createComplementsContent: image view at index 0, loader at 1 and
	 * add icon at 2.
	 */
	private void loadProductClassImage(final String classCode, final String defaultProductImage, StackPane imgStack) {
		final ImageView iv = (ImageView) imgStack.getChildren().get(0);
		String classImageUrl = "http://www.catalogue-server.example/atlmanager/catalogue/classes/" + classCode + ".png";
		final Image classImg = new Image(classImageUrl, true);
		classImg.progressProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> prop, Number oldProg, Number newProg) {
				// When progress reaches 1.0, a failed class image falls back to the given
				// product's image.
				if (((Double) newProg) == 1.0) {
					if (classImg.isError()) {
						loadProductImage(defaultProductImage, iv);
					} else
						iv.setImage(classImg);

					// The size check removes the loader only once, even if the listener fires
					// again.
					if (imgStack.getChildren().size() == 3)
						imgStack.getChildren().remove(1); // Remove Loader
				}
			}
		});
	}

	/**
	 * Prefers the bundled promo image and uses the remote one only when the resource is missing.
	 */
	private void loadPromoCodeImage(ImageView imgView) {
		String promoImg = (s_productPromoImg != null)? s_productPromoImg.toExternalForm() :
			"http://www.catalogue-server.example/atlmanager/catalogue/PromoCodeImg.png";
		loadImage(promoImg, imgView);
	}

	/**
	 * Loads in the background (second argument true) and sets the image only when progress reaches
	 * 1.0; a failed load is replaced by the bundled default image, or a remote default when that
	 * resource is missing.
	 */
	private void loadImage(final String imagePath, final ImageView iv) {
		final Image img = new Image(imagePath, true);
		img.progressProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> prop, Number oldProg, Number newProg) {
				System.out.println("[DEBUG] Downloading image: " + imagePath + " " + newProg.floatValue() + "%");
				if (((Double) newProg) == 1.0) {
					if (img.isError()) {
						String urlName = (s_productDefaultImg != null)? s_productDefaultImg.toExternalForm() :
							"http://www.catalogue-server.example/atlmanager/catalogue/Product-Default.png";
						Image errorImg = new Image(urlName, true);
						iv.setImage(errorImg);
					} else
						iv.setImage(img);
				}
			}
		});
	}
	/**
	 * If an update is running, it only marks one as pending; finishPriceUpdate then starts exactly
	 * one more run however many calls arrived meanwhile.
	 */
	private void updatePrices() {
		synchronized (m_updateLock) {
			if (m_updatingPrices == true) {
				m_priceUpdatePending = true;
				return;
			}
		}

		launchPriceUpdatingThread();
	}

	/**
	 * Returns at once when the order has no working folder, no LAC name or no products, so the old
	 * prices stay on screen in that case.
	 */
	private void launchPriceUpdatingThread() {
		if (m_order == null || m_order.getWorkingFolder() == null || m_order.getLacName() == null || m_order.getProducts().size() == 0) {
			//No entra si el pedido está vacío
			return;
		}

		// Recuperar información del coste del pedido
		launchThread(() -> {
			// A new bill is fetched unless the view is read-only and already holds an existing
			// bill file; in that case the file is only parsed.
			if (!m_readOnlyMode || m_tmpBillFile == null || (!m_tmpBillFile.exists())) {
				m_updatingPrices = true;
				// Shows "?" in each product box and "..." in each total while the request runs, so
				// no stale figures are shown.
				blankPrices();

				// Comprobar que existe la carpeta de destino
				if (!m_order.getWorkingFolder().isDirectory()) {
					if (!m_order.getWorkingFolder().mkdirs()) {
						System.err.println(
								"No se puede crear carpeta de pedido para generar ficheros de facturación: "
										+ m_order.getWorkingFolder().getAbsolutePath());
						finishPriceUpdate();
						return;
					}
				}

				File orderFile = new File(m_order.getWorkingFolder(), m_order.getLacName());
				// The bill is always written to billing.xml in the order's working folder,
				// replacing any earlier file.
				m_tmpBillFile = new File(m_order.getWorkingFolder(), "billing.xml");
				Config config = ATLmanager.getConfig();
				// In read-only mode the LAC already on disk is sent as is.
				if (!m_readOnlyMode && !m_order.saveToLac(orderFile, config.getOrderMetadata())) {
					System.err.println("No se puede generar el archivo LAC para obtener precios.");
					finishPriceUpdate();
					return;
				}

				// Each failure path calls finishPriceUpdate before returning, so a pending rerun
				// still starts or the busy flag is cleared.
				final String serverName = config.getWebServiceServer("atl/atlbilling.php");
				if (serverName == null) {
					System.err.println("No se puede comunicar con servidor para consulta de precios.");
					finishPriceUpdate();
					return;
				}
				String siteToRead = "http://" + serverName + "/atl/atlbilling.php";

				Billing billing = new Billing(siteToRead, config.getUserCode(), config.getUserPass());
				// Sends the LAC with the configured user code and password and stores the server's
				// reply in the bill file.
				if (!billing.saveXML(orderFile, m_tmpBillFile)) {
					System.err.println("No se puede recuperar los datos de facturación.");
					finishPriceUpdate();
					return;
				}
			}

			XMLDocument xmlBill = new XMLDocument();
			if (!xmlBill.load(m_tmpBillFile)) {
				System.err.println("Fichero de facturación incorrecto. ");
				finishPriceUpdate();
				return;
			}

			// Errors carrying a promotionCode attribute are skipped here and handled after the
			// bill lines; every other error marks its productIndex (default 0) as failed.
			List<org.w3c.dom.Node> billingErrors = xmlBill.getNodesByPath("/Bill/Errors/Error");

			List<Integer> erroredProducts = new ArrayList<Integer>();

			if (!billingErrors.isEmpty()) {
				int errorCount = billingErrors.size();
				System.err.println(billingErrors.size() + " error" + ((errorCount > 1) ? "es" : "")
						+ " detectado" + ((errorCount > 1) ? "s" : "") + " en fichero de facturación.");

				for (org.w3c.dom.Node errorNode : billingErrors) {
					if (xmlBill.getAttribute(errorNode, "promotionCode") != null)
						continue;
					try {
						String idx = xmlBill.getAttribute(errorNode, "productIndex", "0");
						int errorIndex = Integer.parseInt(idx);
						erroredProducts.add(errorIndex);

						// Obtener nombre del producto...
						List<org.w3c.dom.Node> nameNodes = xmlBill.getNodesByPath("/IdProduct", errorNode);
						String productName = "Sin producto";
						if (nameNodes.size() > 0) {
							org.w3c.dom.Node nameNode = nameNodes.get(0);
							productName = nameNode.getTextContent();
						}

						// Obtener texto de error
						List<org.w3c.dom.Node> msgNodes = xmlBill.getNodesByPath("/Description", errorNode);
						// An error with no Description throws here and is reported only as
						// unreadable, although its index has already been recorded.
						org.w3c.dom.Node msgNode = msgNodes.get(0);
						String errorDescription = msgNode.getTextContent();

						System.err
								.println("Error en datos de facturación en producto " + errorIndex + "("
										+ productName + "): " + errorDescription);
					} catch (Exception e) {
						System.err.println("No se puede recuperar información de error.");
						continue;
					}
				}
			}

			List<org.w3c.dom.Node> billLines = xmlBill.getNodesByPath("/Bill/Lines/Line");
			double totalBill = 0;
			double totalIva = 0;
			Map<Integer, ProductBill> productBills = new HashMap<Integer, ProductBill>();
			for (org.w3c.dom.Node lineNode : billLines) {
				try {
					// When a line has a packIndex, that value replaces productIndex as the key the
					// line is grouped and displayed under.
					int prodIndex = Integer.parseInt(xmlBill.getAttribute(lineNode, "productIndex"));
					String packItem = xmlBill.getAttribute(lineNode, "packIndex");
					if (packItem != null) {
						prodIndex = Integer.parseInt(packItem);
					}

					ProductBill productBill = productBills.get(prodIndex);
					if (productBill == null) {
						productBill = new ProductBill();
						productBills.put(prodIndex, productBill);
					}

					org.w3c.dom.Node subNode = xmlBill.getNodesByPath("/Code", lineNode).get(0);
					String code = subNode.getTextContent();
					BillLine billLine = new BillLine(code);

					subNode = xmlBill.getNodesByPath("/Description", lineNode).get(0);
					String description = subNode.getTextContent();
					billLine.setDescription(description);

					subNode = xmlBill.getNodesByPath("/Quantity", lineNode).get(0);
					double dDecimalUnits = Double.parseDouble(subNode.getTextContent().trim());
					// Quantities are rounded to the nearest whole unit, so 2.6 becomes 3.
					int units = (int)Math.round(dDecimalUnits); // Eliminamos los decimales por si la cantidad viene mal.
					billLine.setQuantity(units);

					subNode = xmlBill.getNodesByPath("/Discount", lineNode).get(0);
					double discount = Double.parseDouble(subNode.getTextContent().trim());
					billLine.setDiscount(discount);

					subNode = xmlBill.getNodesByPath("/UnitPrice", lineNode).get(0);
					double price = Double.parseDouble(subNode.getTextContent().trim());
					billLine.setPrice(price);

					subNode = xmlBill.getNodesByPath("/IVA", lineNode).get(0);
					double vat = Double.parseDouble(subNode.getTextContent().trim());
					billLine.setVat(vat);

					productBill.addLine(billLine);
					// Each parsed line adds to the running totals; a malformed line is logged and
					// skipped, so it does not count.
					totalBill += billLine.getTotalPrice();
					totalIva += billLine.getVatPrice();
					System.out.println("[DEBUG] billing product " + prodIndex + ": (" + code + ") " + (int) dDecimalUnits
							+ " x " + description + " (" + price + "€)");
				} catch (Exception e) {
					System.err.println(
							"Excepción procesando línea de facturación: " + e.getMessage());
				}
			}

			List<org.w3c.dom.Node> promotionLines = xmlBill.getNodesByPath("/Bill/Promotions/Promotion");
			List<PromotionLine> promotions = new ArrayList<PromotionLine>();
			double promotionTotal = 0;
			double discountIva = 0;
			for (org.w3c.dom.Node promoNode : promotionLines) {
				try {
					PromotionLine promo = new PromotionLine();
					NamedNodeMap attrMap = promoNode.getAttributes();
					String prodStr = attrMap.getNamedItem("productIndex").getNodeValue();
					promo.setProduct(Integer.parseInt(prodStr));

					org.w3c.dom.Node subNode = xmlBill.getNodesByPath("/Description", promoNode).get(0);
					promo.setDescription(subNode.getTextContent());

					subNode = xmlBill.getNodesByPath("/Code", promoNode).get(0);
					promo.setCode(subNode.getTextContent());

					subNode = xmlBill.getNodesByPath("/Amount", promoNode).get(0);
					double price = Double.parseDouble(subNode.getTextContent());
					promo.setAmount(price);

					subNode = xmlBill.getNodesByPath("/IVA", promoNode).get(0);
					double vat = Double.parseDouble(subNode.getTextContent());
					promo.setVat(vat);

					promotions.add(promo);
					promotionTotal += promo.getAmount();
					// The VAT of a promotion is its amount times its rate; an amount of 10 at 21
					// removes 2.1 of VAT.
					discountIva += (promo.getAmount() * promo.getVat() / 100);
				} catch (Exception e) {
					System.err.println("[CartView.launchPriceUpdatingThread] Error analizando descuento promocional: "
							+ e.getMessage());
				}
			}

			// Recuperar ERROES DE CODIGO PROMOCIONAL
			List<org.w3c.dom.Node> promoErrorsNodes = xmlBill.getNodesByPath("/Bill/Errors/Error");
			// The prefixed key per code means repeated errors for the same code keep only the last
			// description; the LinkedHashMap keeps the order of first appearance.
			Map<String, Pair<String, String>> promoErrors = new LinkedHashMap<String, Pair<String, String>>();
			for (org.w3c.dom.Node errorNode : promoErrorsNodes) {
				String promoCode = xmlBill.getAttribute(errorNode, "promotionCode");
				if (promoCode == null) {
					continue;
				}
				String errorPromoCode = promoCode;

				org.w3c.dom.Node subNode = xmlBill.getNodesByPath("/Description", errorNode).get(0);
				String errorDescription = subNode.getTextContent();

				promoErrors.put(PROMO_CODE_ERROR + ":" + errorPromoCode, new Pair<String, String>(errorPromoCode, errorDescription));
			}
			double deliveryCost = 0;
			double deliveryIva = 0;

			// Recuperar portes
			try {
				// Missing or malformed delivery data leaves the cost and its VAT at 0.
				org.w3c.dom.Node priceNode = xmlBill.getNodesByPath("/Bill/Delivery/DeliveryCost").get(0);
				String deliveryCostStr = priceNode.getTextContent();
				deliveryCost = Double.parseDouble(deliveryCostStr);

				priceNode = xmlBill.getNodesByPath("/Bill/Delivery/DeliveryVAT").get(0);
				String deliveryIvaStr = priceNode.getTextContent();
				deliveryIva = Double.parseDouble(deliveryIvaStr);
			} catch (Exception e) {
				System.err.println("Excepción recuperando gastos de envío");
			}

			// Promotions are subtracted and both figures are floored at 0, so discounts larger
			// than the goods never show a negative total.
			totalBill = (totalBill - promotionTotal);
			totalIva = (totalIva - discountIva);

			totalBill = (totalBill > 0) ? totalBill : 0;
			totalIva = (totalIva > 0) ? totalIva : 0;

			final double _total = totalBill;
			final double _delivery = deliveryCost;
			// Example: lines of 100 plus 21 VAT, a promotion of 10 at 21% and delivery of 5 at 21%
			// give total 90, VAT 18.9 + 1.05 = 19.95 and grand total 114.95.
			final double _iva = totalIva + deliveryCost * deliveryIva / 100;

			// Nodes are updated on the FX thread. Keys without a registered box are ignored by
			// updatePriceBox.
			Platform.runLater(() -> {
				Iterator<Entry<Integer, ProductBill>> it = productBills.entrySet().iterator();
				while (it.hasNext()) {
					Entry<Integer, ProductBill> entry = it.next();
					int lacIndex = entry.getKey();
					// A product listed in the errors gets "?" and no stored bill, so its "i" shows
					// the no-data message.
					ProductBill pbill = (erroredProducts.contains(lacIndex)) ? null : entry.getValue();

					updatePriceBox(m_productPriceBoxes.get(lacIndex), pbill);
				}

				for (PromotionLine promo : promotions) {
					if (!m_addedPromoCodes.contains(promo.getCode()))
						addDiscountLine(promo);
				}
				// Any product error replaces all four totals with "?", since the sums would be
				// incomplete.
				if (erroredProducts.size() == 0) {
					m_textProductsTotal.setText(String.format("%.2f €", _total));
					m_textDelivery.setText(String.format("%.2f €", _delivery));
					m_textIva.setText(String.format("%.2f €", _iva));
					m_textTotal.setText(String.format("%.2f €", _total + _delivery + _iva));
				} else {
					m_textProductsTotal.setText("?");
					m_textDelivery.setText("?");
					m_textIva.setText("?");
					m_textTotal.setText("?");
				}
			});

			Iterator<Entry<String, Pair<String, String>>> p2 = promoErrors.entrySet().iterator();
			while (p2.hasNext()) {
				Entry<String, Pair<String, String>> entry = p2.next();
				// Si es un error del tipo Promotional Code,intenta borrarlo
				if (entry.getKey().startsWith(PROMO_CODE_ERROR)) {
					final Pair<String, String> valuePair = entry.getValue();
					(m_order.getPromoCodes()).remove(valuePair.getKey());
					// Each rejected code is removed from the order and the LAC is saved again, so
					// the next request no longer sends it; the user is warned on the FX thread.
					m_order.saveToLac(new File(m_order.getWorkingFolder(), m_order.getLacName()), ATLmanager.getConfig().getOrderMetadata());
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							AtlManagerApp.showAlertDialog(Alert.AlertType.WARNING, "ATLManager",
									"CÓDIGO PROMOCIÓN '" + valuePair.getKey() + "'", valuePair.getValue());
						}
					});
					System.out.println(
							"Codigo de promoción " + valuePair.getKey() + " incorrecto: " + valuePair.getValue());
				}
			}

			finishPriceUpdate();
		}); // Thread para actualizar los precios (updatePrices)
	}

	/**
	 * Runs at the end of every price run. A pending request starts another run while the busy flag
	 * stays set; otherwise the flag is cleared. Both happen under the lock that updatePrices
	 * checks.
	 */
	private void finishPriceUpdate() {
		synchronized (m_updateLock) {
			if (m_priceUpdatePending) {
				m_priceUpdatePending = false;
				launchPriceUpdatingThread();
			} else {
				m_updatingPrices = false;
			}
		}
	}

	/**
	 * Runs through FXUtils.runAndWait because it is called from the worker thread and must finish
	 * before that thread starts the request.
	 */
	private void blankPrices() {
		FXUtils.runAndWait(() -> {
			Set<Entry<Integer, HBox>> entrySet = m_productPriceBoxes.entrySet();
			Iterator<Entry<Integer, HBox>> it = entrySet.iterator();
			while (it.hasNext()) {
				Entry<Integer, HBox> entry = it.next();
				updatePriceBox(entry.getValue(), null);
			}

			m_textProductsTotal.setText("...");
			m_textDelivery.setText("...");
			m_textIva.setText("...");
			m_textTotal.setText("...");
		});
	}

	/**
	 * Keeps the bill in the box's user data for showBillData and shows its total, or "?" for null;
	 * a null box is ignored.
	 */
	private void updatePriceBox(HBox priceBox, ProductBill productBill) {
		if (priceBox == null)
			return;

		priceBox.setUserData(productBill); // Mantenemos los datos para luego
											// mostrar el detalle de los precios

		List<Node> children = priceBox.getChildren();
		if (children.size() > 0 && children.get(0) instanceof Text) {
			Text text = (Text) children.get(0);

			if (productBill != null)
				text.setText(String.format("%.2f €", productBill.getTotalBill()));
			else
				text.setText("?");
		}
	}

	/**
	 * Receives the "SEGUIR COMPRANDO" request; only one listener is held, and emitOpenCatalogue
	 * does nothing while it is unset.
	 */
	public interface CatalogueListener {
		void onCatalogueOpen();
	}

	private CatalogueListener m_catalogueListener;

	public void setOnOpenCatalogue(CatalogueListener listener) {
		m_catalogueListener = listener;
	}

	private void emitOpenCatalogue() {
		if (m_catalogueListener != null) {
			m_catalogueListener.onCatalogueOpen();
		}
	}

	/**
	 * Called with the product to edit. addNewProduct also passes the parent and class, and a null
	 * product when a product still has to be chosen for that class.
	 */
	public interface ProductEditionListener {
		void onProductEdition(Product product, Product mainProduct, ProductClass productClass);
	}

	private ProductEditionListener m_productEditionListener;

	public void setOnProductEdition(ProductEditionListener listener) {
		m_productEditionListener = listener;
	}

	private void emitProductEdition(Product product, Product mainProduct, ProductClass productClass) {
		if (m_productEditionListener != null) {
			m_productEditionListener.onProductEdition(product, mainProduct, productClass);
		}
	}
	/*
	 * Petición de borrado del pedido del carro del catalogo
	 */
	public interface CartClearListener {
		/**
		 * Called by removeProduct once the order has no products left.
		 */
		void clearCartRequest();
	}

	private CartClearListener m_cartClearListener;

	public void setClearCartRequest(CartClearListener listener) {
		m_cartClearListener = listener;
	}

	private void emitClearCart() {
		if (m_cartClearListener != null) {
			m_cartClearListener.clearCartRequest();
		}
	}

	/**
	 * One line of a product's "Detalles" pane: a label, its value text and optional image paths
	 * that can be opened in a gallery.
	 */
	public class ProductProperty {
		private String m_name;
		private String m_description;
		private ArrayList<String> m_images;

		public ProductProperty(String name, String description) {
			m_name = name;
			m_description = description;
		}

		public void setName(String name) {
			m_name = name;
		}

		public String getName() {
			return m_name;
		}

		public void setDescription(String description) {
			m_description = description;
		}

		public String getDescription() {
			return m_description;
		}

		/**
		 * The list is created on the first image and the same path is never stored twice;
		 * getImages returns null while no image has been added.
		 */
		public void addImage(String imagePath) {
			if (m_images == null)
				m_images = new ArrayList<String>();

			if (!m_images.contains(imagePath))
				m_images.add(imagePath);
		}

		public ArrayList<String> getImages() {
			return m_images;
		}

		public boolean hasImages() {
			return (m_images != null && m_images.size() > 0);
		}

		@Override
		public String toString() {
			return m_name + "=" + m_description + ((m_images != null) ? " (" + m_images.toString() + ")" : "");
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// The message is logged only in debug mode.
		if (ATLmanager.DebugMode) {
			System.out.println("Vista '" + "CartView" + "' con ID " + getViewUID() + " sin referencias");
			super.finalize();
		}
	}
}
