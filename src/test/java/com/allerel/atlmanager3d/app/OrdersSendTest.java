/*
 * Sends two unsent local orders through the orders view against stubbed web services and a local
 * FTP server, and checks the whole chain. The stubs hand out numbers 801 and 802 in turn and make
 * checkstatus answer "0" only once the order's .lac is on the FTP root, so no order can be
 * finished before its upload. The test first presses send with nothing ticked, then selects all,
 * waits for both bills in completed/, and compares the folders, the uploads and the order of the
 * service calls. sorted and call read back folder listings and recorded calls.
 */
package com.allerel.atlmanager3d.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ticked orders sent: neworder, checkstatus, FTP upload, finishorder, getBillingdoc, folder to completed/<id>. */
class OrdersSendTest {

	@TempDir
	Path home;

	@TempDir
	Path ftpRoot;

	@Test
	void sendsTickedOrders() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		File preparing = home.resolve("orders/preparing").toFile();
		OrderFolders.order(new File(preparing, "20261201100000"), "Boda", 2, 0);
		OrderFolders.order(new File(preparing, "20261202100000"), "Comunión", 1, 0);
		String bill = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Bill><Lines/><Promotions/><Errors/><Delivery><DeliveryCost>4.50</DeliveryCost><DeliveryVAT>21.00</DeliveryVAT></Delivery></Bill>";
		// Shared counter: each neworder call takes the next number, so which order gets 801
		// depends on the order in which they are sent.
		AtomicInteger next = new AtomicInteger(801);
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\nFTP_MODE=0\n");
				LabFtp ftp = new LabFtp(ftpRoot)) {
			run.answers.put("get_client_orders.php", p -> OrderFolders.orderList(0, 0, "0", id -> ""));
			run.answers.put("neworder.php", p -> next.getAndIncrement() + "\n17/12/2026 10:00:00");
			// as the lab's service: "0" once the order's .lac is on the FTP server
			run.answers.put("checkstatus.php", p -> Files.isRegularFile(ftpRoot.resolve(p.get("order") + "/" + p.get("order") + ".lac")) ? "0" : "1");
			run.answers.put("finishorder.php", p -> "OK");
			run.answers.put("getBillingdoc.php", p -> bill);
			run.start("--debug=stubs/data");
			ProgramRun.press(ProgramRun.lookup("#button-orders"));
			// Waits until both orders are listed as pending, so the table and its boxes are in
			// place before any press.
			ProgramRun.waitFor(() -> ProgramRun.view() instanceof OrdersView && OrderFolders.rows().stream().filter(o -> o.getState().equals("Pendiente de envío")).count() == 2);
			ProgramRun.waitFx();

			// nothing ticked: the program says so and sends nothing
			ProgramRun.press(ProgramRun.lookup("#send-start-button"));
			ProgramRun.waitFor(() -> ProgramRun.dialogTexts().contains("NINGUN PEDIDO PARA ENVIAR"));
			ProgramRun.answer("Aceptar");

			ProgramRun.press(ProgramRun.lookup("#select-all-button"));
			ProgramRun.waitFx();
			ProgramRun.press(ProgramRun.lookup("#send-start-button"));
			File completed = home.resolve("orders/completed").toFile();
			// Waiting for the start button to be back as well means the send has ended, not only
			// that the bills were written.
			ProgramRun.waitFor(() -> new File(completed, "801/billing.xml").isFile() && new File(completed, "802/billing.xml").isFile()
					&& ProgramRun.lookup("#send-start-button") != null);

			// Every sent order has left preparing/, so the folder is empty.
			assertEquals(0, preparing.list().length);
			// Boda's folder is found by the reference inside 801.lac, as the numbers depend on the
			// send order; Boda has two photos.
			File boda = new File(completed, Files.readString(new File(completed, "801/801.lac").toPath()).contains("ClientReference=Boda") ? "801" : "802");
			assertEquals(List.of(boda.getName() + ".lac", "P1_COPIES_foto1.jpg", "P1_COPIES_foto2.jpg", "billing.xml"), List.of(sorted(boda)));
			assertEquals(bill, Files.readString(new File(boda, "billing.xml").toPath()));
			for (String id : List.of("801", "802")) {
				File sent = ftpRoot.resolve(id).toFile();
				File local = new File(completed, id);
				// Each uploaded file must match its local copy byte for byte; Files.mismatch
				// returns -1 when they are identical.
				for (String name : sorted(sent)) {
					assertEquals(Files.mismatch(sent.toPath().resolve(name), local.toPath().resolve(name)), -1L, name);
				}
				// The local folder holds one file more than the upload: billing.xml comes from
				// getBillingdoc, not from the FTP.
				assertEquals(sorted(local).length - 1, sorted(sent).length, List.of(sorted(sent)).toString());   // all but billing.xml
				List<String> stores = ftp.commands("STOR /" + id + "/");
				// The LAC goes up last, under a .lac.tmp name.
				assertEquals("STOR /" + id + "/" + id + ".lac.tmp", stores.get(stores.size() - 1));   // the .lac last
				// indexOf finds the first equal entry, so these compare the first calls:
				// checkstatus before finishorder, finishorder before getBillingdoc.
				assertTrue(run.calls.indexOf(call(run, "checkstatus.php", "order=" + id)) < run.calls.indexOf(call(run, "finishorder.php", "idpedido=" + id)));
				assertTrue(run.calls.indexOf(call(run, "finishorder.php", "idpedido=" + id)) < run.calls.indexOf(call(run, "getBillingdoc.php", "order=" + id)));
			}
			assertTrue(call(run, "neworder.php", "Referencia=Boda").contains("u=100001"));
			// One neworder per order, two in all.
			assertEquals(2, run.calls.stream().filter(c -> c.startsWith("neworder.php")).count());
		}
	}

	private static String[] sorted(File folder) {
		// File.list gives names in no set order, so they are sorted before being compared.
		String[] names = folder.list();
		java.util.Arrays.sort(names);
		return names;
	}

	/** The first call to the document with that parameter. */
	private static String call(ProgramRun run, String doc, String param) {
		// The list is read under its own lock, so no call is recorded while it is being scanned.
		synchronized (run.calls) {
			// Fails with the full list of recorded calls when none matches.
			return run.calls.stream().filter(c -> c.startsWith(doc) && c.contains(param)).findFirst().orElseThrow(() -> new AssertionError(doc + " " + param + " in " + run.calls));
		}
	}
}
