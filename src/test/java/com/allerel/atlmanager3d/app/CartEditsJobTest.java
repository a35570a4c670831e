/*
 * Walks one cart through its edit controls and checks each change in orders/cart/order.lac, then
 * orders the favourite again from the catalogue. The steps depend on each other: the favourite
 * saved at the start with F is the one reordered at the end. Where the file may be written after
 * the click, the checks poll it with waitFor instead of reading it once.
 */
package com.allerel.atlmanager3d.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/** Favourite, rename, units, colour correction, promotion code, complement "+" and continue shopping; the favourite ordered again. */
class CartEditsJobTest {

	@TempDir
	Path home;

	/**
	 * The unchecked cast is of the found node to Spinner<Integer>.
	 */
	@SuppressWarnings("unchecked")
	@Test
	void editsReachTheOrder() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		CartRun.lay(home, true, 0, false);
		Path lac = home.resolve("orders/cart/order.lac");
		try (ProgramRun run = CartRun.start(home, CartRun.CONFIG, "3 producto(s)")) {
			// SÍ confirms the favourite and ACEPTAR closes the notice; FAV00 then holds the
			// product line and its photo under the PX prefix.
			ProgramRun.press("F");
			ProgramRun.answer("SÍ");
			ProgramRun.answer("ACEPTAR");
			Path fav = home.resolve("orders/favs/FAV00");
			assertTrue(CartRun.read(fav.resolve("fav.lac")).contains("1=COPIAS_10X15"));
			assertTrue(Files.exists(fav.resolve("PX_COPIES_playa.jpg")));

			ProgramRun.press("R");
			// The rename field opens after the press, so it is waited for by its default text.
			ProgramRun.waitFor(() -> ProgramRun.find(n -> n instanceof TextField && "nombre producto".equals(((TextField) n).getText())).size() == 1);
			TextField name = (TextField) ProgramRun.find(n -> n instanceof TextField && "nombre producto".equals(((TextField) n).getText())).get(0);
			ProgramRun.onFx(() -> { name.setText("Fotos playa"); return null; });
			ProgramRun.answer("OK");
			// The new name is written as the product's REFERENCE line.
			assertTrue(CartRun.read(lac).contains("REFERENCE=Fotos playa"));

			Spinner<Integer> units = (Spinner<Integer>) ProgramRun.find(n -> n.getStyleClass().contains("product-units-spin")).get(0);
			ProgramRun.onFx(() -> { units.getValueFactory().setValue(5); return null; });
			ProgramRun.press(ProgramRun.find(n -> n.getStyleClass().contains("cc-check")).get(0));
			CheckBox cardsCc = (CheckBox) ProgramRun.find(n -> n.getStyleClass().contains("cc-check")).get(1);
			// Only the first colour correction box is ticked; the second, for the cards, must stay
			// disabled.
			assertTrue(ProgramRun.onFx(cardsCc::isDisabled), "cards without photos get no colour correction");
			// UNITS and CC are expected on consecutive lines, with CRLF replaced by the platform's
			// line separator.
			ProgramRun.waitFor(() -> CartRun.read(lac).contains("UNITS=5\r\nCC=YES".replace("\r\n", System.lineSeparator())));

			TextField promo = (TextField) ProgramRun.find(n -> "promo-field".equals(n.getId())).get(0);
			ProgramRun.onFx(() -> { promo.setText("promo5"); return null; });
			ProgramRun.press("APLICAR");
			// The code is upper-cased: promo5 shows as PROMO5 both on screen and in the file.
			ProgramRun.waitFor(() -> ProgramRun.shownTexts().contains("CINCO EUROS (PROMO5)"));
			assertTrue(CartRun.read(lac).contains("PromotionCode=PROMO5"));

			// Complement "+" of the cards: the copies' options, as a complement of the cards.
			ProgramRun.press(ProgramRun.find(n -> n.getStyleClass().contains("complement-item")).get(0));
			ProgramRun.waitView(OptionsView.class);
			// The options opened belong to a product whose parent is the cards, TARJETAS_15X10.
			assertEquals("TARJETAS_15X10", ProgramRun.onFx(() -> ProgramRun.app().getCurrentProduct().getParent().getId()));
			ProgramRun.press("3 producto(s)");
			ProgramRun.waitView(CartView.class);

			ProgramRun.press("SEGUIR COMPRANDO");
			ProgramRun.waitView(CatalogueView.class);

			// The favourite ordered again, through its options and copies editor, brings
			// each of its photos into the cart under the new product's prefix.
			ProgramRun.press("CATÁLOGO");
			ProgramRun.openTile("Favoritos");
			HBox actions = (HBox) ProgramRun.tilePart("Copias 10x15", "catalogue-item-actions");
			// PEDIR is one of the tile's action labels, picked by its text on the FX thread.
			ProgramRun.press(ProgramRun.onFx(() -> actions.getChildren().stream().filter(n -> "PEDIR".equals(((Label) n).getText())).findFirst().get()));
			ProgramRun.waitView(OptionsView.class);
			ProgramRun.press("SIGUIENTE");
			ProgramRun.waitView(CopiesView.class);
			ProgramRun.press("SIGUIENTE");
			ProgramRun.waitView(CartView.class);
			Path cart = home.resolve("orders/cart");
			// Both photos of the favourite are copied into the cart under the P4_COPIES prefix
			// before its files section appears in order.lac.
			assertTrue(Files.exists(cart.resolve("P4_COPIES_playa.jpg")) && Files.exists(cart.resolve("P4_COPIES_monte.jpg")));
			ProgramRun.waitFor(() -> CartRun.read(lac).contains("[Files<P4_COPIES>]"));
			String order = CartRun.read(lac);
			assertTrue(order.contains("1_NAME=P4_COPIES_playa.jpg") && order.contains("2_NAME=P4_COPIES_monte.jpg"), order);
		}
	}
}
