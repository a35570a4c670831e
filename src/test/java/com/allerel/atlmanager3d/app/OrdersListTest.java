package com.allerel.atlmanager3d.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlorder.order.ProductOrder;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableRow;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The orders list, local orders and the server's history page by page, and its refresh. The
 * server lists orders that never arrived ("No recibido"); the list leaves them out but still pages
 * past them.
 */
class OrdersListTest {

	@TempDir
	Path home;

	@Test
	void listsLocalOrdersAndServerHistoryPageByPage() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		File orders = home.resolve("orders").toFile();
		OrderFolders.order(new File(orders, "cart"), "Carrito", 1, 0);
		OrderFolders.order(new File(orders, "preparing/20261201100000"), "Boda", 2, 0);
		OrderFolders.order(new File(orders, "preparing/20261202100000"), "", 1, 0);
		OrderFolders.order(new File(orders, "preparing/20261203100000"), "Copia", 1, 700);
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\n")) {
			// 30 orders on the server, 630 down to 601; the newest 20 never arrived
			run.answers.put("get_client_orders.php", p -> OrderFolders.orderList(30, 630, p.get("first"), id -> id > 610 ? "No recibido" : "Recibido"));
			run.answers.put("get_status_name.php", p -> "Procesado");
			run.start("--debug=stubs/data");
			ProgramRun.press(ProgramRun.lookup("#button-orders"));
			ProgramRun.waitFor(() -> ProgramRun.view() instanceof OrdersView && OrderFolders.rows().size() >= 4);
			ProgramRun.waitFx();
			// the unsent order without reference gets the warning button, the other a tick box
			assertEquals(1, shownInRows(".table-check-box"));
			assertEquals(1, shownInRows(".check-warning-button"));
			// scroll to the end of the table as the user does, until the last order is there
			boolean all = ProgramRun.waitFor(() -> {
				ProgramRun.onFx(() -> {
					ScrollBar bar = (ScrollBar) table().lookup(".scroll-bar:vertical");
					if (bar != null) bar.setValue(bar.getMax());
					return null;
				});
				return ids().contains(601);
			});
			ProgramRun.waitFx();

			List<String> pages = calls(run, "get_client_orders.php");
			assertTrue(all, ids() + " after " + pages.size() + " pages");
			assertEquals(List.of("first=0", "first=20"), pages);
			List<ProductOrder> rows = OrderFolders.rows();
			assertEquals(List.of(0, 700, 0, 0, 610, 609, 608, 607, 606, 605, 604, 603, 602, 601), ids());
			assertEquals("En carrito", rows.get(0).getState());
			assertEquals("Procesado", rows.get(1).getState());          // numbered copy: state from get_status_name
			assertEquals("Pendiente de envío", rows.get(2).getState());
			assertEquals("Boda", rows.get(3).getReference());
			assertEquals("Recibido", rows.get(4).getState());
			assertTrue(run.calls.contains("get_status_name.php {order=700}"), run.calls.toString());
			String shown = ProgramRun.shownTexts();
			assertTrue(shown.contains("2 PEDIDOS PENDIENTES") && shown.contains("PEDIDO 601"), shown);

			// refresh: the local orders again and the history from the first page
			ProgramRun.press(ProgramRun.lookup("#update-tab-button"));
			ProgramRun.waitFor(() -> calls(run, "get_client_orders.php").size() >= 3 && ids().contains(601));
			assertEquals("first=0", calls(run, "get_client_orders.php").get(2));
			assertEquals(14, OrderFolders.rows().size());
		}
	}

	/** On the FX thread. */
	private static Node table() {
		return ATLmanager.s_primaryStage.getScene().getRoot().lookup(".table-view");
	}

	/** How many nodes of the style class the table rows holding an order show. */
	private static int shownInRows(String styleClass) throws Exception {
		return ProgramRun.onFx(() -> {
			int count = 0;
			for (Node row : table().lookupAll(".table-row-cell")) {
				if (row.isVisible() && ((TableRow<?>) row).getItem() != null) count += row.lookupAll(styleClass).size();
			}
			return count;
		});
	}

	private static List<Integer> ids() throws Exception {
		List<Integer> ids = new ArrayList<>();
		for (ProductOrder order : OrderFolders.rows()) ids.add(order.getId());
		return ids;
	}

	private static List<String> calls(ProgramRun run, String doc) {
		List<String> pages = new ArrayList<>();
		synchronized (run.calls) {
			for (String call : run.calls) {
				if (call.startsWith(doc)) pages.add(call.replaceAll(".*(first=\\d+).*", "$1"));
			}
		}
		return pages;
	}
}
