/*
 * Checks the two ways the summary saves an order without sending it. One cart is laid in a side
 * home and moved under orders/preparing with OrderReference set to 4321, and a second cart is laid
 * in home itself. The stubbed status call reports only 4321 as "Pago pendiente". Finishing the
 * live cart must write a new folder in preparing/ with the reference and photos and make no
 * neworder call. The pending order, reopened from the orders list, refuses a blank reference and
 * writes a filled one back to its own LAC.
 */
package com.allerel.atlmanager3d.app;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.scene.control.TextInputControl;

/**
 * Finish on the summary saves the order (its photos too) to preparing/ without sending it; the summary opened
 * from the orders list for a "Pago pendiente" order refuses an empty reference and saves the new one.
 */
class SummaryFinishTest {

	@TempDir
	Path home;

	@Test
	void finishAndPendingPayment() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		// A sent order (id 4321) left in preparing/, which the lab reports as "Pago pendiente".
		CartRun.lay(home.resolve("sent"), false, 0, false);
		Path pending = home.resolve("orders/preparing/20260101000000");
		Files.createDirectories(pending.getParent());
		Files.move(home.resolve("sent/orders/cart"), pending);
		// Only the OrderReference=0 entry is replaced, giving the moved order the id that the
		// status answer below matches.
		Files.writeString(pending.resolve("order.lac"), CartRun.read(pending.resolve("order.lac")).replace("OrderReference=0", "OrderReference=4321"));
		CartRun.lay(home, false, 0, false);
		try (ProgramRun run = CartRun.start(home, CartRun.CONFIG, "2 producto(s)")) {
			// Any other order number gets "No recibido", so only the moved order shows as pending
			// payment.
			run.answers.put("get_status_name.php", p -> "4321".equals(p.get("order")) ? "Pago pendiente" : "No recibido");
			run.answers.put("get_client_orders.php", p -> "<OrderList><Count><Total>0</Total></Count></OrderList>");
			ProgramRun.press("CONFIRMAR");
			ProgramRun.waitView(SummaryView.class);
			TextInputControl reference = (TextInputControl) ProgramRun.find(n -> "summary-reference".equals(n.getId())).get(0);
			// The text is set on the FX thread through onFx; the lambda returns null only to fit
			// onFx's result type.
			ProgramRun.onFx(() -> { reference.setText("Bautizo"); return null; });
			ProgramRun.press("GUARDAR PEDIDO");
			ProgramRun.waitView(OrdersView.class);
			// The moved pending folder is filtered out by name, so prepared[0] is the folder the
			// finish has just written.
			File[] prepared = home.resolve("orders/preparing").toFile().listFiles(f -> !f.getName().equals("20260101000000"));
			assertTrue(CartRun.read(prepared[0].toPath().resolve("order.lac")).contains("ClientReference=Bautizo"));
			assertTrue(new File(prepared[0], "P2_COPIES_boda.jpg").isFile(), "the photos go along");
			// run.calls is locked while it is streamed, as the program's threads may still be
			// adding calls to it.
			synchronized (run.calls) {
				assertTrue(run.calls.stream().noneMatch(c -> c.startsWith("neworder")), "finish does not send");
			}

			ProgramRun.press("confirm-cell-button");
			ProgramRun.waitFor(() -> ProgramRun.find(n -> "summary-reference".equals(n.getId())).size() == 1);
			TextInputControl pendingReference = (TextInputControl) ProgramRun.find(n -> "summary-reference".equals(n.getId())).get(0);
			// A single space counts as no reference: the alert below reports the reference as
			// missing.
			ProgramRun.onFx(() -> { pendingReference.setText(" "); return null; });
			ProgramRun.press("CONFIRMAR");
			assertTrue(ProgramRun.answer("ACEPTAR").contains("FALTA LA REFERENCIA"));
			ProgramRun.onFx(() -> { pendingReference.setText("Pagado"); return null; });
			ProgramRun.press("CONFIRMAR");
			// The reference field leaving the scene marks the summary as closed, so the LAC is
			// read only after the save.
			ProgramRun.waitFor(() -> ProgramRun.find(n -> "summary-reference".equals(n.getId())).isEmpty());
			// The pending order is rewritten in its own folder, not saved as a new one.
			assertTrue(CartRun.read(pending.resolve("order.lac")).contains("ClientReference=Pagado"));
		}
	}
}
