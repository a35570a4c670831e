/*
 * Sends two prepared orders to a local FTP server and checks which kind of TLS login each one
 * used. The first order goes with FTP_MODE=2 from the config file, and the second goes after the
 * running program's config is switched to mode 1. The server must see an implicit TLS login on 990
 * and then an explicit one on 21. The keystore is made with the JDK's keytool so that LabFtp can
 * offer TLS. Web service calls are answered by lambdas keyed by script name. send must run in
 * sequence, because it derives how many order-list loads to wait for from the folders already
 * completed.
 */
package com.allerel.atlmanager3d.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlorder.order.ProductOrder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FTP_MODE picks the connection orders go by: 2 implicit TLS (port 990), 1 explicit TLS (AUTH TLS on 21). */
class FtpModeTest {

	@TempDir
	Path home;

	@TempDir
	Path ftpRoot;

	@TempDir
	Path tls;

	@Test
	void implicitThenExplicitTls() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		Path keystore = tls.resolve("lab.p12");
		// Creates a self-signed PKCS12 key pair for CN=localhost. Both passwords must match the
		// "changeit" that LabFtp opens the store with.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "lab",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "30", "-storetype", "PKCS12",
				"-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		File preparing = home.resolve("orders/preparing").toFile();
		// The folder names serve as order ids, and the references tell the two orders apart in the
		// table.
		OrderFolders.order(new File(preparing, "20261201100000"), "Implícito", 1, 0);
		OrderFolders.order(new File(preparing, "20261202100000"), "Explícito", 1, 0);
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\nFTP_MODE=2\n");
				LabFtp ftp = new LabFtp(ftpRoot, keystore)) {
			run.answers.put("get_client_orders.php", p -> OrderFolders.orderList(0, 0, "0", id -> ""));
			// The first line of the answer is the server order id, 811 for Implícito and 812 for
			// Explícito. These ids name the upload folders checked at the end.
			run.answers.put("neworder.php", p -> (p.get("Referencia").equals("Implícito") ? "811" : "812") + "\n17/12/2026 10:00:00");
			run.answers.put("checkstatus.php", p -> "1");
			run.answers.put("finishorder.php", p -> "OK");
			run.answers.put("getBillingdoc.php", p -> "<Bill/>");
			run.start("--debug=stubs/data");
			ProgramRun.press(ProgramRun.lookup("#button-orders"));

			send(run, "Implícito", "811");
			// Changes the mode in the running program's config object between the two sends.
			ATLmanager.getConfig().setFtpMode(1);   // as the account view stores "Enviar en modo seguro"
			send(run, "Explícito", "812");
			// Logins are recorded on PASS as the port plus a TLS or plain marker, so the list
			// order follows the send order.
			assertEquals(List.of("990 TLS", "21 TLS"), ftp.logins);
			assertTrue(ftp.commands.contains("AUTH TLS") && ftp.commands.contains("PROT P"), ftp.commands.toString());
			assertTrue(Files.isRegularFile(ftpRoot.resolve("811/811.lac")) && Files.isRegularFile(ftpRoot.resolve("812/812.lac")));
		}
	}

	/** Ticks the order once the table has loaded, sends it and waits until it is in completed/<id>. */
	private void send(ProgramRun run, String reference, String id) throws Exception {
		// The number of get_client_orders.php calls to wait for is the count of completed folders
		// plus one, or 1 when that folder does not exist yet. Before the first send this gives 1;
		// before the second, completed holds 811, so it gives 2.
		long loads = home.resolve("orders/completed").toFile().list() == null ? 1 : home.resolve("orders/completed").toFile().list().length + 1;
		ProgramRun.waitFor(() -> run.calls.stream().filter(c -> c.startsWith("get_client_orders.php")).count() >= loads);
		// A short sleep followed by waitFx gives the reloaded table time to reach the scene before
		// its check boxes are searched.
		Thread.sleep(500);
		ProgramRun.waitFx();
		// Retries on the FX thread until it finds a visible, enabled box whose ProductOrder has
		// the reference, then ticks only that box.
		ProgramRun.waitFor(() -> ProgramRun.onFx(() -> {
			for (Node box : ATLmanager.s_primaryStage.getScene().getRoot().lookupAll(".table-check-box")) {
				if (box.isVisible() && !box.isDisabled() && ((ProductOrder) box.getUserData()).getReference().equals(reference)) {
					((CheckBox) box).setSelected(true);
					return true;
				}
			}
			return false;
		}));
		ProgramRun.press(ProgramRun.lookup("#send-start-button"));
		// The send counts as finished when the .lac sits under completed/<id> and the start button
		// is back in the scene.
		ProgramRun.waitFor(() -> home.resolve("orders/completed/" + id + "/" + id + ".lac").toFile().isFile()
				&& ProgramRun.lookup("#send-start-button") != null);
		// The pause lets the program settle after the send before the next send or the assertions.
		Thread.sleep(1000);
		ProgramRun.waitFx();
	}
}
