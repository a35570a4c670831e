package com.allerel.atlmanager3d.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.application.Platform;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

/**
 * The cart's promotion and units rules: a code the bill refuses, or two kept in the cart, is warned about and dropped, the
 * totals still priced; an accepted one gives a discount line (totals not below zero) that stays
 * when a product is removed, a second time it is refused without asking the bill, and removing its
 * line drops it; units typed wrong are warned about and kept.
 */
class CartPromoRulesTest {

	@TempDir
	Path home;

	@SuppressWarnings("unchecked")
	@Test
	void promotionCodesAndUnits() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		CartRun.lay(home, true, 0, false);
		Path lac = home.resolve("orders/cart/order.lac");
		Files.writeString(lac, CartRun.read(lac).replace("PromotionCode=", "PromotionCode=VIEJO1,VIEJO2"));
		try (ProgramRun run = CartRun.start(home, CartRun.CONFIG, "3 producto(s)")) {
			String refused = ProgramRun.answer("ACEPTAR") + ProgramRun.answer("ACEPTAR");
			assertTrue(refused.contains("CÓDIGO VIEJO1 NO VÁLIDO") && refused.contains("CÓDIGO VIEJO2 NO VÁLIDO"), refused);
			ProgramRun.waitFor(() -> CartRun.read(lac).contains("PromotionCode=" + System.lineSeparator()));
			ProgramRun.waitFor(() -> ProgramRun.shownTexts().contains("|8.77 €|"));
			TextField promo = (TextField) ProgramRun.find(n -> "promo-field".equals(n.getId())).get(0);

			ProgramRun.onFx(() -> { promo.setText("novale"); return null; });
			ProgramRun.press("APLICAR");
			assertTrue(ProgramRun.answer("ACEPTAR").contains("CÓDIGO NOVALE NO VÁLIDO"));
			ProgramRun.waitFor(() -> CartRun.read(lac).contains("PromotionCode=" + System.lineSeparator()));
			// The refused code marks no product as errored: the totals stay priced.
			assertTrue(ProgramRun.shownTexts().contains("|8.77 €|"), ProgramRun.shownTexts());

			ProgramRun.onFx(() -> { promo.setText("PROMO5"); return null; });
			ProgramRun.press("APLICAR");
			// 2.75 - 5 stays at 0.00; VAT: only the delivery's 0.95.
			ProgramRun.waitFor(() -> ProgramRun.shownTexts().contains("|5.45 €|"));
			assertTrue(ProgramRun.shownTexts().contains("|0.00 €|"));
			int billed = run.calls.size();
			ProgramRun.onFx(() -> { promo.setText("promo5"); return null; });
			ProgramRun.press("APLICAR");
			assertTrue(ProgramRun.answer("ACEPTAR").contains("YA HA SIDO AÑADIDO"));
			assertEquals(billed, run.calls.size());

			// Removing a product keeps the discount line; removing the line drops the code.
			ProgramRun.press(ProgramRun.find(n -> n.getStyleClass().contains("product-remove-button")).get(1));
			ProgramRun.answer("SÍ");
			ProgramRun.waitFor(() -> ProgramRun.shownTexts().contains("2 PRODUCTO(S)"));
			ProgramRun.waitFor(() -> ProgramRun.shownTexts().contains("CINCO EUROS (PROMO5)"));
			ProgramRun.press(ProgramRun.find(n -> n instanceof javafx.scene.control.Button && " X ".equals(((javafx.scene.control.Button) n).getText())).get(0));
			ProgramRun.answer("SÍ");
			ProgramRun.waitFor(() -> ProgramRun.shownTexts().contains("|6.96 €|"));
			assertTrue(CartRun.read(lac).contains("PromotionCode=" + System.lineSeparator()));

			Spinner<Integer> units = (Spinner<Integer>) ProgramRun.find(n -> n.getStyleClass().contains("product-units-spin")).get(0);
			Spinner<Integer> other = (Spinner<Integer>) ProgramRun.find(n -> n.getStyleClass().contains("product-units-spin")).get(1);
			ProgramRun.onFx(() -> { units.getScene().getWindow().requestFocus(); units.requestFocus(); return null; });
			ProgramRun.waitFor(() -> ProgramRun.onFx(units::isFocused));
			ProgramRun.onFx(() -> { units.getEditor().setText("dos"); return null; });
			Platform.runLater(other::requestFocus);
			assertTrue(ProgramRun.answer("ACEPTAR").contains("NO ES VÁLIDO"));
			assertEquals(2, (int) ProgramRun.onFx(units::getValue));
		}
	}
}
