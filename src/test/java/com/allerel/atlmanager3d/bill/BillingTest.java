/*
 * Tests Billing against a local HTTP server that stands in for the billing service. serve starts
 * that server with a canned bill XML, records the decoded form body the client posts, and returns
 * the URL to give to Billing. The first test checks that the total adds line nets, their VAT, and
 * delivery with its VAT, less promotions with their VAT, and that the bill can then be saved next
 * to a LAC file. The second test checks that an error element or an unreadable price gives a total
 * of zero. The server field is shared so that stop can shut the server down after each test.
 */
package com.allerel.atlmanager3d.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BillingTest {

	/**
	 * LAC order text sent to the service; the first test checks that its [Products] section
	 * arrives intact after URL decoding.
	 */
	static final String LAC = ";Laboratorios ATL Colormatic\n[Products]\n1=COPIAS_10X15\n2=TARJETAS_15X10\n";

	static final String LINES =
		"<Line productIndex=\"1\"><Code>COPIAS_10X15</Code><Description>Copias</Description><Quantity>10</Quantity>"
		+ "<Discount>0</Discount><UnitPrice>2</UnitPrice><IVA>21</IVA></Line>"
		+ "<Line productIndex=\"2\"><Code>TARJETAS_15X10</Code><Description>Tarjetas</Description><Quantity>2</Quantity>"
		+ "<Discount>0</Discount><UnitPrice>2</UnitPrice><IVA>21</IVA></Line>";

	HttpServer server;
	String posted;

	@TempDir
	Path dir;

	/**
	 * Port 0 lets the system pick a free port, which is read back for the URL. Each call replaces
	 * server, so a test that calls this twice must stop the first server itself.
	 */
	String serve(String bill) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/atl/atlbilling.php", exchange -> {
			// The whole body is URL-decoded at once, so posted holds the form fields as plain text
			// for the contains checks.
			posted = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
			byte[] body = bill.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/atl/atlbilling.php";
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void totalAddsLinesVatDeliveryLessPromotions() throws Exception {
		String url = serve("<Bill><Lines>" + LINES + "</Lines>"
			+ "<Promotions><Promotion productIndex=\"1\"><Description>Promo</Description><Code>NAVIDAD</Code><Amount>4</Amount><IVA>21</IVA></Promotion></Promotions>"
			+ "<Delivery><DeliveryCost>5</DeliveryCost><DeliveryVAT>21</DeliveryVAT></Delivery></Bill>");
		// Summing the parts gives 24 + 5.04 − 4 − 0.84 + 5 + 1.05 = 30.25, the expected total.
		Billing billing = new Billing(url, "100001", "clave");

		// lines 24 net, 5.04 VAT; promotion -4 and -0.84; delivery 5 + 1.05
		assertEquals(30.25, billing.getTotal(LAC), 0.001);
		assertTrue(posted.contains("u=100001") && posted.contains("p=clave") && posted.contains("[Products]\n1=COPIAS_10X15"));

		File lac = Files.writeString(dir.resolve("order.lac"), LAC).toFile();
		File bill = dir.resolve("billing.xml").toFile();
		assertTrue(billing.saveXML(lac, bill));
		assertTrue(Files.readString(bill.toPath()).contains("<Code>TARJETAS_15X10</Code>"));
	}

	@Test
	void billWithErrorOrBadLineTotalsZero() throws Exception {
		String url = serve("<Bill><Lines>" + LINES + "</Lines><Errors><Error productIndex=\"2\"><IdProduct>TARJETAS_15X10</IdProduct>"
			+ "<Description>Sin precio</Description></Error></Errors></Bill>");
		assertEquals(0d, new Billing(url, "100001", "clave").getTotal(LAC));
		// Stops the first server before serve replaces the field, because stop after the test only
		// reaches the last server.
		server.stop(0);

		// A non-numeric unit price, with no error element, must also give a total of zero.
		url = serve("<Bill><Lines>" + LINES.replace("<UnitPrice>2</UnitPrice>", "<UnitPrice>?</UnitPrice>") + "</Lines></Bill>");
		assertEquals(0d, new Billing(url, "100001", "clave").getTotal(LAC));
	}
}
