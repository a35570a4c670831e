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
 * J36's rules: CONFIRMAR is off while a product is incomplete, also after a pack content's options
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
			CartRun.click(CartRun.styled("content-button").get(0));
			CartRun.waitFor(() -> ProgramRun.view() instanceof OptionsView);
			ProgramRun.fire("ATRÁS");
			CartRun.waitFor(() -> ProgramRun.view() instanceof CartView);
			assertTrue(ProgramRun.find(n -> n instanceof javafx.scene.control.Button && "CONFIRMAR".equals(((javafx.scene.control.Button) n).getText())).get(0).isDisabled());
			assertFalse(CartRun.read(home.resolve("orders/cart/order.lac")).contains("PC_CAJA="));

			// The pack's edit button, its options, the pack view's GUARDAR back to the cart; the
			// incomplete pack removed there, CONFIRMAR (26 products: a warning first) leads to the summary.
			CartRun.click(CartRun.styled("edit-button").get(26));
			CartRun.waitFor(() -> ProgramRun.view() instanceof OptionsView);
			ProgramRun.fire("SIGUIENTE");
			CartRun.waitFor(() -> ProgramRun.view() instanceof PackView);
			ProgramRun.fire("GUARDAR");
			CartRun.waitFor(() -> ProgramRun.view() instanceof CartView);
			CartRun.click(CartRun.styled("product-remove-button").get(26));
			ProgramRun.answer("SÍ");
			CartRun.waitShown("26 PRODUCTO(S)");
			ProgramRun.fire("CONFIRMAR");
			assertTrue(ProgramRun.answer("ACEPTAR").contains("MÁXIMO 25 PRODUCTOS"));
			CartRun.waitFor(() -> ProgramRun.view() instanceof SummaryView);
			ProgramRun.fire("VOLVER");
			CartRun.waitFor(() -> ProgramRun.view() instanceof CartView);

			ProgramRun.fire("CANCELAR PEDIDO");
			ProgramRun.answer("NO");
			assertTrue(Files.exists(home.resolve("orders/cart/order.lac")));
			ProgramRun.fire("CANCELAR PEDIDO");
			ProgramRun.answer("SÍ");
			CartRun.waitFor(() -> ProgramRun.view() instanceof CatalogueView);
			assertTrue(ProgramRun.app().getCurrentOrder().getProducts().isEmpty());
			try (var files = Files.list(home.resolve("orders/cart"))) {
				assertTrue(files.allMatch(f -> f.getFileName().toString().equals("order.lac")));
			}
		}
	}
}
