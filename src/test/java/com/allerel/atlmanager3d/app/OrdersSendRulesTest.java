package com.allerel.atlmanager3d.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlorder.order.ProductOrder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of sending: an order the server already has is not uploaded again; an order the
 * server refuses to number stays unsent while the others go; a stopped send leaves the order
 * numbered in preparing/, and sending it again keeps its number and skips the files already up.
 */
class OrdersSendRulesTest {

	@TempDir
	Path home;

	@TempDir
	Path ftpRoot;

	@Test
	void alreadySentRefusedStoppedAndResumed() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		File preparing = home.resolve("orders/preparing").toFile();
		File completed = home.resolve("orders/completed").toFile();
		OrderFolders.order(new File(preparing, "20261201100000"), "Grande", 3, 0);
		OrderFolders.order(new File(preparing, "20261202100000"), "Ya enviado", 1, 950);
		OrderFolders.order(new File(preparing, "20261203100000"), "Rechazado", 1, 0);
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\n");
				LabFtp ftp = new LabFtp(ftpRoot)) {
			run.answers.put("get_client_orders.php", p -> OrderFolders.orderList(0, 0, "0", id -> ""));
			run.answers.put("get_status_name.php", p -> "No recibido");
			run.answers.put("neworder.php", p -> p.get("Referencia").equals("Rechazado") ? "0" : "901\n17/12/2026 10:00:00");
			run.answers.put("checkstatus.php", p -> p.get("order").equals("950") || Files.isRegularFile(ftpRoot.resolve("901/901.lac")) ? "0" : "1");
			run.answers.put("finishorder.php", p -> "OK");
			run.answers.put("getBillingdoc.php", p -> "<Bill/>");
			run.start("--debug=stubs/data");
			ProgramRun.press(ProgramRun.lookup("#button-orders"));
			settled(run, 1);

			// the server has 950 already; it refuses to number "Rechazado"
			tick("Ya enviado");
			tick("Rechazado");
			send(() -> new File(completed, "950/950.lac").isFile() && run.calls.toString().contains("Referencia=Rechazado"));
			settled(run, 2);
			assertTrue(ftp.commands("STOR /950").isEmpty() && !run.calls.toString().contains("idpedido=950"), ftp.commands + " " + run.calls);
			assertTrue(new File(preparing, "20261203100000/order.lac").isFile());
			assertTrue(run.calls.toString().contains("Referencia=Rechazado"));

			// stopped while the second file goes up
			ftp.hold = c -> c.startsWith("STOR /901/") && ftp.commands("STOR /901/").size() == 2;
			tick("Grande");
			ProgramRun.press(ProgramRun.lookup("#send-start-button"));
			ProgramRun.waitFor(() -> ftp.holding);
			ProgramRun.press(ProgramRun.lookup("#send-stop-button"));
			ProgramRun.waitFor(() -> ProgramRun.lookup("#send-start-button") != null && row("Grande") != null && row("Grande").getId() == 901);
			settled(run, 3);
			assertTrue(new File(preparing, "20261201100000/901.lac").isFile());
			assertFalse(run.calls.toString().contains("idpedido=901"));
			String firstFile = ftp.commands("STOR /901/").get(0);

			// sent again: the same number, the file already up is not sent twice
			tick("Grande");
			send(() -> new File(completed, "901/901.lac").isFile());
			assertEquals(1, run.calls.stream().filter(c -> c.contains("Referencia=Grande")).count());
			assertEquals(1, ftp.commands(firstFile).size(), ftp.commands.toString());
			for (String name : new File(completed, "901").list()) {
				if (!name.equals("billing.xml")) assertEquals(-1L, Files.mismatch(ftpRoot.resolve("901/" + name), completed.toPath().resolve("901/" + name)), name);
			}
			assertTrue(run.calls.toString().contains("idpedido=901"));
		}
	}

	/** Ticks the unsent order's box, once the table shows it. */
	private static void tick(String reference) throws Exception {
		ProgramRun.waitFor(() -> ProgramRun.onFx(() -> {
			for (Node box : ATLmanager.s_primaryStage.getScene().getRoot().lookupAll(".table-check-box")) {
				ProductOrder order = (ProductOrder) box.getUserData();
				if (box.isVisible() && !box.isDisabled() && order.getReference().equals(reference)) {
					((CheckBox) box).setSelected(true);
					return true;
				}
			}
			return false;
		}));
	}

	/** Waits until the table has (re)loaded the server's list that many times. */
	private static void settled(ProgramRun run, int loads) throws Exception {
		ProgramRun.waitFor(() -> run.calls.stream().filter(c -> c.startsWith("get_client_orders.php")).count() >= loads);
		Thread.sleep(500);
		ProgramRun.waitFx();
	}

	/** Starts the send and waits until it is done and over. */
	private static void send(Callable<Boolean> done) throws Exception {
		ProgramRun.press(ProgramRun.lookup("#send-start-button"));
		ProgramRun.waitFor(() -> done.call() && ProgramRun.lookup("#send-start-button") != null);
		ProgramRun.waitFx();
	}

	private static ProductOrder row(String reference) throws Exception {
		return OrderFolders.rows().stream().filter(o -> o.getReference().equals(reference)).findFirst().orElse(null);
	}
}
