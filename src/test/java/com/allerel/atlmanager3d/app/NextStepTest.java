package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Next adds the product and goes to the cart, the editor chain or the pack, as the product says. */
class NextStepTest {

	@TempDir
	Path home;

	static final String BILL = "<Bill><Lines/><Delivery><DeliveryCost>4.50</DeliveryCost><DeliveryVAT>21</DeliveryVAT></Delivery></Bill>";

	@Test
	void nextByProductKind() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\nDISABLE_FIRSTORDER_MESSAGE=true\n")) {
			run.answers.put("atlbilling.php", p -> BILL);
			run.start("--debug=stubs/data");

			// No editor: to the cart. Next stays off until the combo has a value.
			openTile("Regalos");
			openTile("Marco de madera 20x30");
			waitView(OptionsView.class);
			assertTrue(find("atl-next-button-short").isDisabled());
			press("Color del marco");
			press("Negro");
			waitFor(() -> find("atl-next-button-short").isDisabled() ? null : true);
			press("SIGUIENTE");
			waitView(CartView.class);
			String lac = Files.readString(home.resolve("orders/cart/order.lac"));
			assertTrue(lac.contains("[Products]\n1=MARCO_MADERA\n") && lac.contains("COLOR_MARCO=NEGRO"), lac);

			// A photos editor: to the copies view.
			press("SEGUIR COMPRANDO");
			waitView(CatalogueView.class);
			openTile("Fotografía");
			openTile("Copias 10x15");
			waitView(OptionsView.class);
			press("SIGUIENTE");
			waitView(CopiesView.class);
			assertTrue(shown().contains("COPIAS FOTOS (15.0 X 10.0 CM)"), shown());

			// A pack: to the pack view.
			press("ATRÁS");
			waitView(OptionsView.class);
			press("ATRÁS");
			waitView(CatalogueView.class);
			press("atrás");
			openTile("Regalos");
			openTile("Pack marcos: marco y regalo");
			waitView(OptionsView.class);
			assertTrue(shown().contains("Marco|Marco o caja"), shown());
			press("SIGUIENTE");
			waitView(PackView.class);
			assertEquals("PACK_MARCOS", ((PackView) ProgramRun.view()).getPack().getId());
		}
	}
}
