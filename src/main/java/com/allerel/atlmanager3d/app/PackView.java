package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlorder.order.Product;
import com.allerel.atlorder.order.ProductClass;
import com.allerel.utils.utils.XMLDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Shows a pack's contents in a grid with one cell per ProductClass. Adding, editing and removing
 * contents is handed to the listeners set on this view. setPack must be called before onLoad or
 * createPane, since both read m_pack.
 */
public class PackView extends View
{
	// Maximum product columns in the pack grid
	private static final int MAX_COLUMNS = 4;

	private NewProductListener m_newProductListener;
	private ProductEditionListener m_productEditionListener;
	private ProductRemoveListener m_productRemoveListener;

	private Product m_pack = null;
	private GridPane m_packTable = null;

	public PackView(XMLDocument xml)
	{
		super(xml);

		if (ATLmanager.DebugMode)
			System.out.println(">>Generada Vista PackView con ID " + this.getViewUID());
	}


	public Product getPack()
	{
		return m_pack;
	}


	public void setPack(Product pack)
	{
		// Only products that report isPack are accepted, so the grid always reflects pack
		// contents.
		if (!pack.isPack())
			throw new IllegalArgumentException("El producto no es un pack");

		m_pack = pack;
	}


	@Override
	public String getCssName()
	{
		return "PackView";
	}


	@Override
	public void onLoad()
	{
		// Update top information
		this.emitTopBarUpdate(true, //
							true, //
							true, //
							true, //
							true, //
							true);

		// Update bottom buttons
		boolean bNext = m_pack.isCompletePack();
		String sNext = "SIGUIENTE";
		boolean bReturn = getReturnView() != null;
		String sReturn = "ATRÁS";
		// Save is offered only while the pack has edited content and is not yet complete. Once it
		// is complete, Next is shown instead.
		boolean bApply = m_pack.hasEditedContent() && !bNext;
		String sApply = "GUARDAR";
		boolean bCancel = false;
		String sCancel = null;

		this.emitBottomBarUpdate(bNext, sNext, bReturn, sReturn, bApply, sApply, bCancel, sCancel);
	}


	@Override
	public Pane createPane()
	{
		// The label.
		Label titleLabel = new Label("PACK");
		titleLabel.setId("pack-label-title");
		Label nameLabel = new Label(m_pack.getDescription());
		nameLabel.setId("pack-label-name");

		// The top box.
		VBox topBox = new VBox();
		topBox.setId("pack-top-box");
		topBox.getChildren().addAll(titleLabel, nameLabel);

		// The center pane.
		m_packTable = new GridPane();
		m_packTable.setId("pack-pane");

		// The product display's panes.
		int line = 0;
		int col = 0;
		int maxCol = 0;
		int maxLine = 1;
		int size = m_pack.getContents().size();
		// Products go in even grid columns (2 * col) and separators in the odd columns between
		// them. With 5 contents the first row holds products at columns 0, 2, 4 and 6, and the
		// fifth wraps to row 1, column 0. maxLine stays 1 when the pack has no contents.
		for (ProductClass prodClass : m_pack.getContents().keySet())
		{
			maxLine = line + 1;
			maxCol = Math.max(maxCol, col);
			showPackContent(prodClass, m_pack.getContentProduct(prodClass), line, 2 * col);
			if (col + 1 < MAX_COLUMNS && line * MAX_COLUMNS + col + 1 < size)
			{
				// new product pane separator.
				Separator productSepara = new Separator(Orientation.VERTICAL);
				productSepara.getStyleClass().add("pack-product-separator");
				m_packTable.add(productSepara, 2 * col + 1, line);
				col++;
			}
			else
			{
				// new line.
				col = 0;
				line++;
			}
		}

		BorderPane centerPane = new BorderPane();
		centerPane.setId("pack-center-pane");
		// Width is 300 per content, not per column, so 5 contents give 1500. Height is 300 per row
		// plus 100, so 2 rows give 700.
		centerPane.setMinWidth(300 * size);
		centerPane.setMinHeight(300 * maxLine + 100);
		centerPane.setCenter(m_packTable);

		Label info = new Label("Personaliza los componentes de tu pack:");
		info.setId("pack-label-info");
		centerPane.setTop(info);
		BorderPane.setAlignment(info, Pos.CENTER);

		// The scroll pane for products.
		ScrollPane productsScrollPane = new ScrollPane(centerPane);
		productsScrollPane.setId("pack-scroll");
		// Fitting to the viewport lets the center pane grow to fill the scroll area when it is
		// smaller than the viewport.
		productsScrollPane.setFitToWidth(true);
		productsScrollPane.setFitToHeight(true);

		// The main pane.
		BorderPane pane = new BorderPane();
		pane.setId("main-pane");
		pane.setTop(topBox);
		pane.setCenter(productsScrollPane);

		return pane;
	}


	/**
	 * Muestra en el panel del pack el producto que hay en la PRODUCTCLASS dada junto
	 * al tipo de producto esperado en el contenedor
	 * 
	 * @param prodClass PRODUCTCLASS con el tipo de producto esperado en la celda
	 * @param prod Producto a poner en el pack
	 * @param line Fila de la celda en el panel del pack
	 * @param col Columna de la celda en el panel del pack
	 */
	private void showPackContent(ProductClass prodClass, Product prod, int line, int col)
	{
		// The component pane.
		StackPane pane = new StackPane();
		pane.getStyleClass().add("pack-product-pane");
		// The ProductClass in userData is how the button handlers know which pack slot the cell
		// stands for. add, edit and remove all check it first.
		pane.setUserData(prodClass);

		// The vBox
		VBox vbox = new VBox();
		vbox.getStyleClass().add("pack-product-vbox");
		pane.getChildren().add(vbox);

		// The hBox
		if (prod != null)
		{
			HBox hbox = new HBox();
			hbox.getStyleClass().add("pack-product-hbox");
			vbox.getChildren().add(hbox);
			
			// The product edit button
			Button editProdButton = new Button();
			editProdButton.getStyleClass().add("pack-product-button");
			if (prod.isReady())
			{
				editProdButton.getStyleClass().add("pack-product-ready-button");
				editProdButton.setTooltip(new Tooltip("Producto listo"));
			}
			else
			{
				editProdButton.getStyleClass().add("pack-product-edit-button");				
				editProdButton.setTooltip(new Tooltip(prod.getNotReadyInfo()));
			}	
			// Handlers capture the cell, not the product, so the current content is looked up at
			// click time.
			editProdButton.setOnAction(event -> editProduct(pane));
			hbox.getChildren().add(editProdButton);

			Button removeProdButton = new Button();
			removeProdButton.setTooltip(new Tooltip("Eliminar contenido"));
			removeProdButton.getStyleClass().add("pack-product-button");
			removeProdButton.getStyleClass().add("pack-product-remove-button");
			removeProdButton.setOnAction(event -> removeProduct(pane));
			hbox.getChildren().add(removeProdButton);

			Label nameLabel = new Label(prod.getDescription().toUpperCase());
			nameLabel.getStyleClass().add("pack-product-name-label");
			vbox.getChildren().add(nameLabel);
		}
		else
		{
			Button addProdButton = new Button();
			addProdButton.setTooltip(new Tooltip("Producto pendiente"));
			addProdButton.getStyleClass().add("pack-product-button");
			addProdButton.getStyleClass().add("pack-product-add-button");
			addProdButton.setOnAction(event -> addProduct(pane));
			vbox.getChildren().add(addProdButton);

			Label nameLabel = new Label(prodClass.getDescription().toUpperCase());
			nameLabel.getStyleClass().add("pack-product-class-label");
			vbox.getChildren().add(nameLabel);
		}

		// add the new pane to the grid.
		m_packTable.add(pane, col, line);
	}


	/**
	 * Genera un PRODUCT con el elemento ID de la PRODUCTCLASS en la celda del
	 * PANE y lo añade al pack.
	 * 
	 * @param pane Panel de la celda del pack
	 */
	private void addProduct(Pane pane)
	{
		if (!(pane.getUserData() instanceof ProductClass))
		{
			System.err.println("[PackView.addProduct] ProductClass no definida");
			return;
		}

		// Obtenemos la posición de la celda
		Integer line = GridPane.getRowIndex(pane);
		Integer col = GridPane.getColumnIndex(pane);
		if (line == null || col == null)
		{
			System.err.println("[PackView.addProduct] Posición del producto no encontrada: " + line + "/" + col);
			return;
		}

		ProductClass packProdClass = (ProductClass) pane.getUserData();

		// Localizar la lista de productos de la clase y añadir el primero de ellos
		// al pack en la celda seleccionada
		// Comprobamos que se han resuelto todas las KITDEPENDENCY
		Set<ProductClass> dependencies = m_pack.getDependencies(packProdClass);
		List<String> completedDependencyList = new ArrayList<String>();
		// Every dependency class must already have content in the pack. The list collects the
		// descriptions of the ones that still have none, and a non-empty list blocks adding.
		for (ProductClass dependClass : dependencies)
		{
			// Comprueba que exista el contenido de la dependencia en el kit
			Product dependProd = m_pack.getContentProduct(dependClass);
			if (dependProd == null)
			{
				completedDependencyList.add(dependClass.getDescription());
			}
		}

		if (completedDependencyList.size() != 0)
		{
			String dependencies2Show = "Antes de personalizar este elemento debes completar primero la personalización de:\n\n";
			for (String dependName : completedDependencyList)
			{
				dependencies2Show += " - " + dependName + "\n";
			}

			AtlManagerApp.showAlertDialog(Alert.AlertType.WARNING, //
										"Añadir producto", //
										"Completar dependencias", //
										dependencies2Show);

			return;
		}

		// Obtenemos los ID de los productos compatibles
		List<String> prodIdList = packProdClass.getValidProducts(m_pack);
		// With no compatible product id, a warning is shown and nothing is added.
		if (prodIdList.isEmpty())
		{
			AtlManagerApp.showAlertDialog(Alert.AlertType.WARNING, //
										"Añadir producto", //
										"Producto no encontrado.", //
										"No se ha encontrado ningún producto compatible para el complemento seleccionado.");
			return;
		}

		// With exactly one candidate, the product is built here. It is initialized from the view's
		// XML before the class is applied, and added to the pack before the edition event so
		// listeners find it there.
		if (prodIdList.size() == 1)
		{
			// Se ha encontrado solamente un producto válido, deducimos que el producto
			// correcto es el ID[0]

			// Instanciamos
			Product newProd = new Product(prodIdList.get(0));

			// Inicializamos el producto a partir del XML
			newProd.initialize(m_xml);

			newProd.applyProductClass(packProdClass, m_pack);

			// Añadimos el nuevo producto al pack
			m_pack.addProductContent(newProd, packProdClass);

			this.emitProductEdition(newProd);
		}
		else
		{
			// Se ha encontrado más de un producto válido, la clase de producto no es
			// lo suficientemente específica
			emitNewProduct(packProdClass);
		}
	}


	private void removeProduct(Pane pane)
	{
		if (!(pane.getUserData() instanceof ProductClass))
		{
			return;
		}

		Integer line = GridPane.getRowIndex(pane);
		Integer col = GridPane.getColumnIndex(pane);
		if (line == null || col == null)
		{
			System.err.println("Posición del producto no encontrada: " + line + "/" + col);
			return;
		}

		ProductClass packProdClass = (ProductClass) pane.getUserData();
		Product prodToRemove = m_pack.getContentProduct(packProdClass);
		// Confirmation is asked only when the slot has content. An empty slot goes straight to
		// being redrawn. Closing the dialog without an answer, or answering NO, cancels.
		if (prodToRemove != null)
		{
			Optional<ButtonType> result = AtlManagerApp.showAlertDialog(Alert.AlertType.CONFIRMATION, //
																		"Eliminar producto", //
																		prodToRemove.getDescription(), //
																		"¿Seguro que desea eliminar el contenido del pack? Esta acción no puede deshacerse.");
			if (!result.isPresent() || result.get().getButtonData().equals(ButtonBar.ButtonData.NO))
			{
				// Cancelación de borrado de producto
				return;
			}
		}

		// Eliminación de producto contenido en el pack
		prodToRemove = m_pack.getContentProduct(packProdClass);
		if (m_pack.removeProductContent(packProdClass))
		{
			this.emitProductRemoved(prodToRemove);
		}

		// The old cell is dropped and an empty one is drawn at the same row and column, so the
		// rest of the grid keeps its layout.
		m_packTable.getChildren().remove(pane);

		showPackContent(packProdClass, null, line, col);

		// Update bottom buttons
		boolean bNext = m_pack.isCompletePack();
		String sNext = "SIGUIENTE";
		boolean bReturn = getReturnView() != null;
		String sReturn = "ATRÁS";
		// Same rule as onLoad: Save only while edited and not complete.
		boolean bApply = m_pack.hasEditedContent() && !m_pack.isCompletePack();
		String sApply = "GUARDAR";
		boolean bCancel = false;
		String sCancel = null;

		this.emitBottomBarUpdate(bNext, sNext, bReturn, sReturn, //
								bApply, sApply, bCancel, sCancel);
	}


	private void editProduct(Pane pane)
	{
		if (!(pane.getUserData() instanceof ProductClass))
		{
			System.err.println("[PackView.editProduct] ProductClass no definida.");
			return;
		}

		Integer line = GridPane.getRowIndex(pane);
		Integer col = GridPane.getColumnIndex(pane);
		if (line == null || col == null)
		{
			System.err.println("[PackView.editProduct] Posición del producto no encontrada: " + line + "/" + col);
			return;
		}

		ProductClass prodClass = (ProductClass) pane.getUserData();
		Product product = m_pack.getContentProduct(prodClass);

		// A slot with no content cannot be edited; the user is told to add it first.
		if (product == null)
		{
			AtlManagerApp.showAlertDialog(Alert.AlertType.WARNING, //
										"ATENCIÓN", //
										"Editar producto", //
										"Aún no se ha configurado el producto contenido en el pack.");
			return;
		}

		this.emitProductEdition(product);
	}


	@Override
	protected void finalize() throws Throwable
	{
		if (ATLmanager.DebugMode)
		{
			System.out.println("Vista 'PackView' con ID " + this.getViewUID() + " sin referencias");
			super.finalize();
		}
	}


	/**
	 * Each listener kind holds a single listener. Setting one replaces the previous, null clears
	 * it, and emitting with none set does nothing.
	 */
	public interface NewProductListener
	{
		void onNewProduct(ProductClass target);
	}


	public void setOnNewProduct(NewProductListener listener)
	{
		m_newProductListener = listener;
	}


	private void emitNewProduct(ProductClass target)
	{
		if (m_newProductListener != null)
			m_newProductListener.onNewProduct(target);
	}


	public interface ProductEditionListener
	{
		void onProductEdition(Product target);
	}


	public void setOnProductEdition(ProductEditionListener listener)
	{
		m_productEditionListener = listener;
	}


	private void emitProductEdition(Product target)
	{
		if (m_productEditionListener != null)
			m_productEditionListener.onProductEdition(target);
	}


	public interface ProductRemoveListener
	{
		void onProductRemoved(Product target);
	}


	public void setOnProductRemove(ProductRemoveListener listener)
	{
		m_productRemoveListener = listener;
	}


	private void emitProductRemoved(Product target)
	{
		if (m_productRemoveListener != null)
			m_productRemoveListener.onProductRemoved(target);
	}

}
