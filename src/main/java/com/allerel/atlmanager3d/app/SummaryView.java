/*
 * Shows the products of an order and lets the user edit its reference and comments, then writes
 * both into the order's LAC file. setOrder must run before createPane, because createPane reads
 * the order. onViewFinished reads the text fields that createPane builds, so it must run after
 * createPane. open wraps the same pane in a modal window with cancel and confirm buttons, and
 * reports through the optional CloseListener whether the order was saved.
 */
package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlorder.order.Product;
import com.allerel.atlorder.order.ProductOrder;
import com.allerel.utils.utils.XMLDocument;

import java.io.File;
import java.net.URL;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Vista de confirmación del pedido: muestra sus productos y pide la referencia (obligatoria) y
 * las observaciones antes de guardarlo o enviarlo.
 */
public class SummaryView extends View {

	/**
	 * Set only through setOrder and must be non-null by the time createPane runs, since the pane
	 * is built from its cart products, reference and comments.
	 */
	private ProductOrder m_order = null;
	/**
	 * Both text fields are created by createPane and read back by onViewFinished.
	 */
	private TextField m_textReference = null;
	private TextArea m_textComments = null;
	/**
	 * Set only by open, which makes a new Stage on each call; the two button handlers close
	 * whichever stage is current.
	 */
	private Stage m_stage = null;
	/**
	 * Optional; emitClose does nothing while it is null.
	 */
	private CloseListener m_closeListener = null;

	public SummaryView(XMLDocument xml) {
		super(xml);
	}

	@Override
	public String getCssName() {
		return "SummaryView";
	}

	@Override
	public void onLoad() {
		emitTopBarUpdate(false, true, true, true, true, true);
		emitBottomBarUpdate(true, "ENVIAR PEDIDO", true, "VOLVER", true, "GUARDAR PEDIDO", false, null);
	}

	@Override
	public Pane createPane() {
		VBox products = new VBox(5);
		products.setId("summary-products-box");
		// One label per cart product in list order, as units then description; for example, 3
		// units of "Mug" shows as "3 x Mug".
		for (Product product : m_order.getCartProductList()) {
			products.getChildren().add(new Label(product.getUnits() + " x " + product.getDescription()));
		}

		m_textReference = new TextField(m_order.getReference());
		m_textReference.setId("summary-reference");
		// Null comments are shown as an empty text area instead of being passed to the TextArea.
		m_textComments = new TextArea(m_order.getComments() == null ? "" : m_order.getComments());
		m_textComments.setId("summary-comments");
		m_textComments.setPrefRowCount(4);

		VBox content = new VBox(10, new Label("Productos del pedido"), products,
				new Label("Referencia del pedido (obligatoria)"), m_textReference,
				new Label("Observaciones"), m_textComments);
		content.setId("summary-content-box");
		content.setPadding(new Insets(20));

		ScrollPane scroll = new ScrollPane(content);
		// Fitting to width makes a long product list scroll vertically while the labels keep the
		// full window width.
		scroll.setFitToWidth(true);
		BorderPane mainPane = new BorderPane(scroll);
		mainPane.setId("main-pane");
		HBox subTitleBox = new HBox(new Label(getName()));
		subTitleBox.setId("sub-title-box");
		mainPane.setTop(subTitleBox);
		return mainPane;
	}

	/**
	 * Al confirmar guarda la referencia y las observaciones en el LAC del pedido.
	 * @return false si falta la referencia o no se ha podido guardar.
	 */
	@Override
	public boolean onViewFinished(boolean confirmOrder) {
		// Runs before the confirm check, so it happens both when the view is left and when it is
		// confirmed.
		stopThreadExecutor(true);
		// Leaving without confirming changes nothing on the order and always lets the view close.
		if (!confirmOrder) {
			return true;
		}

		// Trimming makes a blank reference count as missing, and " A12 " is stored as "A12".
		String reference = m_textReference.getText().trim();
		if (reference.isEmpty()) {
			AtlManagerApp.showAlertDialog(Alert.AlertType.WARNING, "Confirmación Pedido", "Falta la referencia", "Escribe una referencia para identificar el pedido.");
			// Returning false keeps the view open; in the modal window the confirm handler then
			// neither closes the stage nor notifies the listener.
			return false;
		}
		// The order object is updated before the file is written, so these values stay in memory
		// even when the save below fails.
		m_order.setReference(reference);
		m_order.setComments(m_textComments.getText());

		File orderFile = new File(m_order.getWorkingFolder(), m_order.getLacName());
		if (!m_order.saveToLac(orderFile, ATLmanager.getConfig().getOrderMetadata())) {
			System.err.println("[SummaryView.onViewFinished] No se puede guardar el archivo LAC: " + orderFile.getAbsolutePath());
			// The failure is only printed to standard error; no dialog is shown, and the view
			// stays open.
			return false;
		}
		return true;
	}

	public void setOrder(ProductOrder order) {
		m_order = order;
	}

	/**
	 * Abre la vista en una ventana modal (desde la lista de pedidos).
	 */
	public void open(Window parentWindow) {
		m_stage = new Stage();
		Button confirm = new Button(" CONFIRMAR ");
		// The window closes and reports a change only after onViewFinished has accepted the
		// reference and saved the file.
		confirm.setOnAction(e -> {
			if (onViewFinished(true)) {
				m_stage.close();
				emitClose(true);
			}
		});
		Button cancel = new Button(" CANCELAR ");
		// Cancel skips onViewFinished entirely, so nothing is validated or saved, and the listener
		// gets false.
		cancel.setOnAction(e -> {
			m_stage.close();
			emitClose(false);
		});
		HBox buttons = new HBox(10, cancel, confirm);
		buttons.setAlignment(Pos.CENTER_RIGHT);
		buttons.setPadding(new Insets(10));

		// Building the pane here creates the text fields before the confirm button can read them.
		BorderPane root = new BorderPane(createPane());
		root.setBottom(buttons);
		Scene scene = new Scene(root, 600, 500);
		URL css = getClass().getResource("/css/" + getCssName() + ".css");
		// A view without its own stylesheet resource simply gets none.
		if (css != null) {
			scene.getStylesheets().add(css.toExternalForm());
		}
		m_stage.setScene(scene);
		m_stage.initOwner(parentWindow);
		m_stage.initModality(Modality.WINDOW_MODAL);
		m_stage.setTitle(getName());
		// Closing from the window frame reports false, like cancel; the buttons' own
		// m_stage.close() calls do not fire this handler, so each path notifies the listener once.
		m_stage.setOnCloseRequest(e -> emitClose(false));
		m_stage.show();
	}

	public void setOnClose(CloseListener listener) {
		m_closeListener = listener;
	}

	private void emitClose(boolean changed) {
		if (m_closeListener != null) {
			m_closeListener.onClose(changed);
		}
	}

	/**
	 * changed is true only after a confirmed and successfully saved order.
	 */
	public interface CloseListener {
		void onClose(boolean changed);
	}
}
