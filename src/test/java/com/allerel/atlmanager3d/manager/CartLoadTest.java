/*
 * Builds two orders from the sample catalogue and saves them as LAC files in the home's cart
 * folder, with the older one backdated by two days. It then starts the program and checks that the
 * file with the newer modification time, which holds two products, became the current order, and
 * that the catalogue view counts its two products. It also checks that no advert download was
 * requested, and that a maintenance-days setting with no completed folder does not stop the start.
 */
package com.allerel.atlmanager3d.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.atlmanager3d.app.CatalogueView;
import com.allerel.atlorder.order.Product;
import com.allerel.atlorder.order.ProductOrder;
import com.allerel.atlorder.order.ProductOrderMetadata;
import com.allerel.utils.utils.XMLDocument;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The newest .lac in cart/ becomes the current order. */
class CartLoadTest {

	@TempDir
	Path home;

	@Test
	void newestCartLacBecomesTheCurrentOrder() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		Path cart = Files.createDirectories(home.resolve("orders/cart"));
		XMLDocument xml = new XMLDocument();
		assertTrue(xml.load(new File("stubs/data/options/options.xml")));
		assertTrue(order(xml, "Viejo", "TARJETAS_15X10").saveToLac(cart.resolve("pedido_viejo.lac").toFile(), new ProductOrderMetadata()));
		// Backdating makes order.lac the newest file by modification time, whatever the write
		// order or file names.
		Files.setLastModifiedTime(cart.resolve("pedido_viejo.lac"), FileTime.from(Instant.now().minus(2, ChronoUnit.DAYS)));
		assertTrue(order(xml, "Nuevo", "COPIAS_10X15", "CAJA_MADERA").saveToLac(cart.resolve("order.lac").toFile(), new ProductOrderMetadata()));

		// MAINTENANCE_DAYS with no completed/ folder yet must not stop the start
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\nORDERS_FOLDER=" + home.resolve("orders") + "\nMAINTENANCE_DAYS=30\n")) {
			run.start("--debug=stubs/data");
			ProgramRun.waitFor(() -> ProgramRun.view() instanceof CatalogueView && ProgramRun.shownTexts().contains("2 PRODUCTO(S)"));
			// getCurrentOrder is read on the FX thread through onFx, because the program changes
			// it from that thread.
			ProductOrder current = ProgramRun.onFx(() -> ProgramRun.app().getCurrentOrder());
			assertEquals("Nuevo", current.getReference());
			assertEquals(2, current.getProducts().size());
			assertTrue(ProgramRun.shownTexts().contains("2 PRODUCTO(S)"), ProgramRun.shownTexts());
			assertTrue(run.calls.stream().noneMatch(c -> c.startsWith("get_Adversiting")), "checkAdversiting said 1: no advert");
		}
	}

	/**
	 * Each product takes the order's next LAC index before it is added; the reference is what
	 * tells the test which file was loaded.
	 */
	private static ProductOrder order(XMLDocument xml, String reference, String... productIds) {
		ProductOrder order = new ProductOrder(xml);
		for (String id : productIds) {
			Product product = new Product(id, xml);
			product.setLacIndex(order.getNextProductIndex());
			order.addProduct(product);
		}
		order.setReference(reference);
		return order;
	}
}
