package com.allerel.atlmanager3d.app;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlorder.order.ProductOrder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.control.TableRow;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The row actions: missing-steps warning, view an order only on the server (getLac +
 * getBillingdoc into completed/svr-<id>/, read-only window) and one the server cannot give, copy,
 * delete, and edit an unsent order back into the cart.
 */
class OrdersRowActionsTest {

	@TempDir
	Path home;

	@TempDir
	Path server;

	@Test
	void rowActions() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		File preparing = home.resolve("orders/preparing").toFile();
		OrderFolders.order(new File(preparing, "20261201100000"), "Boda", 1, 0);
		OrderFolders.order(new File(preparing, "20261202100000"), "", 1, 0);
		String lac640 = Files.readString(OrderFolders.order(server.resolve("640").toFile(), "Pedido 640", 1, 640).toPath());
		String bill = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Bill><Lines/><Promotions/><Errors/><Delivery><DeliveryCost>4.50</DeliveryCost><DeliveryVAT>21.00</DeliveryVAT></Delivery></Bill>";
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\n")) {
			run.answers.put("get_client_orders.php", p -> OrderFolders.orderList(2, 640, p.get("first"), id -> "Recibido"));
			run.answers.put("getLac.php", p -> p.get("order").equals("640") ? lac640 : "[ERROR]:El fichero del pedido " + p.get("order") + " no se ha recibido");
			run.answers.put("getBillingdoc.php", p -> bill);
			run.start("--debug=stubs/data");
			ProgramRun.press(ProgramRun.lookup("#button-orders"));
			ProgramRun.waitFor(() -> ProgramRun.view() instanceof OrdersView && row(639) != null);
			ProgramRun.waitFx();

			// an unsent order without reference: the warning tells what is missing
			ProgramRun.press(button(row(""), ".check-warning-button"));
			ProgramRun.waitFor(() -> ProgramRun.dialogTexts().contains("FALTA ASIGNAR NOMBRE DE REFERENCIA AL PEDIDO"));
			ProgramRun.answer("Aceptar");

			// an order only on the server: its LAC and bill are fetched and shown read-only
			ProgramRun.press(button(row(640), "#see-cell-button"));
			File svr = home.resolve("orders/completed/svr-640").toFile();
			ProgramRun.waitFor(() -> ProgramRun.dialogTexts().contains("PEDIDO 640"));
			assertTrue(Files.readString(new File(svr, "640.lac").toPath()).equals(lac640));
			assertTrue(Files.readString(new File(svr, "billing.xml").toPath()).equals(bill));
			ProgramRun.onFx(() -> {
				for (Window window : new ArrayList<>(Window.getWindows())) if (window != ATLmanager.s_primaryStage) ((Stage) window).close();
				return null;
			});
			// one the server cannot give: a warning, no window
			ProgramRun.press(button(row(639), "#see-cell-button"));
			ProgramRun.waitFor(() -> ProgramRun.dialogTexts().contains("NO SE HA PODIDO DESCARGAR FICHEROS DEL PEDIDO 639"));
			ProgramRun.answer("Aceptar");
			assertFalse(new File(home.resolve("orders/completed/svr-639").toFile(), "639.lac").exists());

			// copy an unsent order: a new folder in preparing/, reference "-copia"
			ProgramRun.press(button(row("Boda"), "#copy-cell-button"));
			ProgramRun.waitFor(() -> row("Boda-copia") != null && row("Boda") != null);
			File copy = row("Boda-copia").getWorkingFolder();
			assertTrue(Files.readString(new File(copy, "order.lac").toPath()).contains("ClientReference=Boda-copia"));
			assertTrue(new File(copy, "P1_COPIES_foto1.jpg").isFile());
			// delete it, once confirmed
			ProgramRun.press(button(row("Boda-copia"), "#delete-cell-button"));
			ProgramRun.waitFor(() -> ProgramRun.dialogTexts().contains("PEDIDO NO ENVIADO"));
			ProgramRun.answer("Sí");
			ProgramRun.waitFor(() -> !copy.exists() && row("Boda-copia") == null);

			// edit the unsent order: it goes back into the cart
			ProgramRun.press(button(row("Boda"), "#edit-cell-button"));
			ProgramRun.answer("Sí");   // the cart holds another (empty) order
			ProgramRun.waitView(CartView.class);
			assertTrue(Files.readString(home.resolve("orders/cart/order.lac")).contains("ClientReference=Boda"));
			assertFalse(new File(preparing, "20261201100000").exists());
		}
	}

	/** The table's row of the order with that id, or null. */
	private static ProductOrder row(int id) throws Exception {
		return OrderFolders.rows().stream().filter(o -> o.getId() == id).findFirst().orElse(null);
	}

	/** The table's unsent row with that reference, or null. */
	private static ProductOrder row(String reference) throws Exception {
		return OrderFolders.rows().stream().filter(o -> o.getId() == 0 && !o.getState().equals("En carrito") && o.getReference().equals(reference)).findFirst().orElse(null);
	}

	/** A button the order's row shows. */
	private static Node button(ProductOrder order, String selector) throws Exception {
		return ProgramRun.onFx(() -> {
			for (Node row : ATLmanager.s_primaryStage.getScene().getRoot().lookup(".table-view").lookupAll(".table-row-cell")) {
				if (row.isVisible() && ((TableRow<?>) row).getItem() == order) {
					for (Node node : row.lookupAll(selector)) if (node.isVisible()) return node;
				}
			}
			throw new AssertionError("no " + selector + " shown for " + order);
		});
	}
}
