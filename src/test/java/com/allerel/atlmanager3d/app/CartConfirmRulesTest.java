package com.allerel.atlmanager3d.app;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The confirmation rules: CONFIRMAR is off while a product is incomplete, also after a pack content's options
 * are left with ATRÁS (the saved cart without it); back in the cart through the pack
 * view's GUARDAR, CONFIRMAR still goes to the summary, over 25 products after a warning;
 * CANCELAR PEDIDO keeps the cart on NO and empties it on SÍ.
 */
class CartConfirmRulesTest {

	@TempDir
	Path home;

	@Test
	void confirmRulesAndCancel() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		CartRun.lay(home, false, 24, true);
		try (ProgramRun run = CartRun.start(home, CartRun.CONFIG, "27 producto(s)")) {
			assertTrue(ProgramRun.find(n -> n instanceof javafx.scene.control.Button && "CONFIRMAR".equals(((javafx.scene.control.Button) n).getText())).get(0).isDisabled());
			// The box's "+" opens its options; ATRÁS there leaves the pack without it, still incomplete.
			ProgramRun.press(ProgramRun.find(n -> n.getStyleClass().contains("content-button")).get(0));
			ProgramRun.waitView(OptionsView.class);
			ProgramRun.press("ATRÁS");
			ProgramRun.waitView(CartView.class);
			assertTrue(ProgramRun.find(n -> n instanceof javafx.scene.control.Button && "CONFIRMAR".equals(((javafx.scene.control.Button) n).getText())).get(0).isDisabled());
			assertFalse(CartRun.read(home.resolve("orders/cart/order.lac")).contains("PC_CAJA="));

			// The pack's edit button, its options, the pack view's GUARDAR back to the cart; the
			// incomplete pack removed there, CONFIRMAR (26 products: a warning first) leads to the summary.
			ProgramRun.press(ProgramRun.find(n -> n.getStyleClass().contains("edit-button")).get(26));
			ProgramRun.waitView(OptionsView.class);
			ProgramRun.press("SIGUIENTE");
			ProgramRun.waitView(PackView.class);
			ProgramRun.press("GUARDAR");
			ProgramRun.waitView(CartView.class);
			ProgramRun.press(ProgramRun.find(n -> n.getStyleClass().contains("product-remove-button")).get(26));
			ProgramRun.answer("SÍ");
			ProgramRun.waitFor(() -> ProgramRun.shownTexts().contains("26 PRODUCTO(S)"));
			ProgramRun.press("CONFIRMAR");
			assertTrue(ProgramRun.answer("ACEPTAR").contains("MÁXIMO 25 PRODUCTOS"));
			ProgramRun.waitView(SummaryView.class);
			ProgramRun.press("VOLVER");
			ProgramRun.waitView(CartView.class);

			ProgramRun.press("CANCELAR PEDIDO");
			ProgramRun.answer("NO");
			assertTrue(Files.exists(home.resolve("orders/cart/order.lac")));
			ProgramRun.press("CANCELAR PEDIDO");
			ProgramRun.answer("SÍ");
			ProgramRun.waitView(CatalogueView.class);
			assertTrue(ProgramRun.app().getCurrentOrder().getProducts().isEmpty());
			try (var files = Files.list(home.resolve("orders/cart"))) {
				assertTrue(files.allMatch(f -> f.getFileName().toString().equals("order.lac")));
			}
		}
	}
}
