package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Node;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Pack content added (one candidate straight to its options, several through a filtered
 * catalogue; left before its options are finished, the slot stays empty), edited, removed after
 * confirmation; GUARDAR and Next to the cart; ATRÁS back out of a content's editor and options.
 */
class PackTest {

	@TempDir
	Path home;

	private static void pressSlot(String styleClass, int index) throws Exception {
		List<Node> buttons = waitFor(() -> find(n -> n.getStyleClass().contains(styleClass)).size() > index ? find(n -> n.getStyleClass().contains(styleClass)) : null);
		press(buttons.get(index));
	}

	private static void chooseColour(String colour) throws Exception {
		waitView(OptionsView.class);
		press("Color del marco");
		press(colour);
		press("SIGUIENTE");
		waitView(PackView.class);
	}

	/** "+" on the first empty slot (one candidate), SIGUIENTE to its copies editor, ATRÁS back to its options. */
	private static void contentEditorAndBack() throws Exception {
		pressSlot("pack-product-add-button", 0);
		waitView(OptionsView.class);
		press("SIGUIENTE");
		waitView(CopiesView.class);
		header("m_btBack");
		waitView(OptionsView.class);
	}

	/** Every file that the cart's LAC names is in cart/ under that name, every template as its .template file. */
	private void namesInCart() throws Exception {
		Path cart = home.resolve("orders/cart");
		String lac = Files.readString(cart.resolve("order.lac"));
		Matcher names = Pattern.compile("(?m)^\\d+_NAME=(.+)$").matcher(lac);
		while (names.find()) assertTrue(Files.exists(cart.resolve(names.group(1).trim())) || Files.exists(cart.resolve(names.group(1).trim() + ".template")), names.group(1) + " not in cart/\n" + lac);
	}

	/** Every pack slot in the cart's LAC names a product of the order; returns the order's products. */
	private String slotsHaveProducts() throws Exception {
		String lac = Files.readString(home.resolve("orders/cart/order.lac"));
		Matcher products = Pattern.compile("\\[Products\\]\n((?:.+\n)*)").matcher(lac);
		assertTrue(products.find(), lac);
		Matcher slots = Pattern.compile("(?m)^PC_\\w+=(\\d+)$").matcher(lac);
		while (slots.find()) assertTrue(Pattern.compile("(?m)^" + slots.group(1) + "=").matcher(products.group(1)).find(), "no product " + slots.group(1) + "\n" + lac);
		return products.group(1);
	}

	@Test
	void fillEditRemoveSave() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\nDISABLE_FIRSTORDER_MESSAGE=true\n")) {
			run.answers.put("atlbilling.php", p -> NextStepTest.BILL);
			TemplatesRun.installZip(home, "NAVIDAD.15X10");
			run.start("--debug=stubs/data");
			openTile("Regalos");
			openTile("Pack marcos: marco y regalo");
			waitView(OptionsView.class);
			press("SIGUIENTE");
			waitView(PackView.class);
			assertTrue(find("atl-next-button-short").isDisabled());

			// "Marco": one candidate, straight to its options.
			pressSlot("pack-product-add-button", 0);
			chooseColour("Natural");
			assertTrue(shown().contains("MARCO DE MADERA 20X30|MARCO O CAJA"), shown());

			// "Marco o caja": several candidates, a catalogue filtered to them.
			pressSlot("pack-product-add-button", 0);
			waitView(CatalogueView.class);
			waitFor(() -> tiles().size() == 2 ? true : null);
			assertEquals(List.of("Caja de madera personalizada", "Marco de madera 20x30"), tiles());
			// The pack's crumb from a content's options leaves the slot empty.
			openTile("Caja de madera personalizada");
			ProgramRun.waitView(OptionsView.class);
			ProgramRun.press("PACK MARCOS: MARCO Y REGALO");
			ProgramRun.waitView(PackView.class);
			assertEquals(1, ProgramRun.find(n -> n.getStyleClass().contains("pack-product-add-button")).size());
			pressSlot("pack-product-add-button", 0);
			waitView(CatalogueView.class);
			waitFor(() -> tiles().size() == 2 ? true : null);
			openTile("Marco de madera 20x30");
			chooseColour("Negro");
			waitFor(() -> find("atl-next-button-short").isDisabled() ? null : true);

			// Edit the first content.
			pressSlot("pack-product-ready-button", 0);
			waitView(OptionsView.class);
			assertTrue(shown().contains("Color del marco|Natural"), shown());
			press("Color del marco");
			press("Negro");
			press("SIGUIENTE");
			waitView(PackView.class);

			// Remove the second: NO keeps it, SÍ empties the slot.
			pressSlot("pack-product-remove-button", 1);
			assertTrue(answer("NO").contains("¿SEGURO QUE DESEA ELIMINAR EL CONTENIDO DEL PACK?"));
			assertEquals(2, find(n -> n.getStyleClass().contains("pack-product-remove-button")).size());
			pressSlot("pack-product-remove-button", 1);
			answer("SÍ");
			waitFor(() -> find(n -> n.getStyleClass().contains("pack-product-add-button")).size() == 1 ? true : null);
			assertTrue(find("atl-next-button-short").isDisabled());
			assertFalse(find("GUARDAR").isDisabled());

			press("GUARDAR");
			waitView(CartView.class);
			String lac = Files.readString(home.resolve("orders/cart/order.lac"));
			assertTrue(lac.contains("[Products]\n1=PACK_MARCOS\n2=MARCO_MADERA\n\n"), lac);
			assertTrue(lac.contains("[P1_Contents]\nPC_MARCO=2\n") && lac.contains("PRODUCT_CLASS=PC_MARCO") && lac.contains("COLOR_MARCO=NEGRO"), lac);

			// The photos of a product added after a pack with an empty slot carry its number.
			openProduct("Fotografía", "Copias 10x15");
			CopiesJobsTest.drop(List.of(CopiesJobsTest.jpeg(home, "a.jpg", 1200, 800), CopiesJobsTest.jpeg(home, "b.jpg", 1200, 800)), 2);
			next();
			waitView(CartView.class);
			namesInCart();

			// ATRÁS from a content's editor to its options and ATRÁS again go back to the pack.
			header("m_btCatalog");
			waitView(CatalogueView.class);
			openTile("Regalos");
			openTile("Pack regalo: caja y fotos");
			waitView(OptionsView.class);
			press("SIGUIENTE");
			waitView(PackView.class);
			contentEditorAndBack();
			header("m_btBack");
			waitView(PackView.class);
			assertEquals(2, find(n -> n.getStyleClass().contains("pack-product-add-button")).size());

			// Taken through its editor again, the content lands in its slot; no slot without its product.
			contentEditorAndBack();
			press("SIGUIENTE");
			waitView(CopiesView.class);
			CopiesJobsTest.drop(List.of(CopiesJobsTest.jpeg(home, "playa.jpg", 1200, 800)), 1);
			next();
			waitView(PackView.class);
			waitFor(() -> find(n -> n.getStyleClass().contains("pack-product-add-button")).size() == 1 ? true : null);
			press("GUARDAR");
			waitView(CartView.class);
			lac = Files.readString(home.resolve("orders/cart/order.lac"));
			// (LAC index 3 is the copies added above)
			assertTrue(lac.contains("4=PACK_REGALO\n5=COPIAS_10X15\n\n") && lac.contains("[P4_Contents]\nPC_FOTOS=5\n\n"), lac);
			namesInCart();

			// Read back by the cart button, the pack's copies keep their count.
			press("SEGUIR COMPRANDO");
			waitView(CatalogueView.class);
			header("m_btCart");
			waitView(CartView.class);
			String readBack = Files.readString(home.resolve("orders/cart/order.lac"));
			assertTrue(Pattern.compile("\\[P5_Options\\]\nPARENT=4\n[^\\[]*\nNUMCOPIES=1\n").matcher(readBack).find(), readBack);

			// Left at its options through the header's cart button, the content leaves its slot; read back, the cart is the same.
			press("Marco o caja");
			waitView(CatalogueView.class);
			waitFor(() -> tiles().size() == 2 ? true : null);
			openTile("Marco de madera 20x30");
			waitView(OptionsView.class);
			header("m_btCart");
			waitView(CartView.class);
			String products = slotsHaveProducts();
			header("m_btCatalog");
			waitView(CatalogueView.class);
			header("m_btCart");
			waitView(CartView.class);
			assertEquals(products, slotsHaveProducts());

			// A photo of the same name as the pack's copies' photo, from another folder, after them.
			Path camera = Files.createDirectories(home.resolve("camera2"));
			openProduct("Fotografía", "Copias 10x15");
			CopiesJobsTest.drop(List.of(CopiesJobsTest.jpeg(camera, "playa.jpg", 1500, 1000)), 1);
			next();
			waitView(CartView.class);

			// Two cards of the same kind after them, each with its own photo on a sheet.
			List<File> cardPhotos = List.of(TemplatesRun.jpeg(camera, "uno.jpg", 900, 600), TemplatesRun.jpeg(camera, "dos.jpg", 600, 400));
			for (File photo : cardPhotos) {
				openProduct("Fotografía", "Tarjetas de felicitación 15x10");
				TemplatesView cards = waitView(TemplatesView.class);
				TemplatesRun.until(() -> !(Boolean) field(cards, "m_isTemplatesUpdating"));
				assertTrue(drop(onFx(() -> cards.getPane().lookup("#templates-sheets-vbox")), TemplatesRun.files(photo)));
				TemplatesRun.until(() -> TemplatesRun.sheets(cards).size() == 1);
				next();
				answer(" OK ");
				waitView(CartView.class);
			}

			// The empty slot filled from the cart; the products after the pack move up, their files too.
			press("Marco o caja");
			waitView(CatalogueView.class);
			waitFor(() -> tiles().size() == 2 ? true : null);
			openTile("Marco de madera 20x30");
			chooseColour("Natural");
			next();
			waitView(CartView.class);
			namesInCart();
			Path cart = home.resolve("orders/cart");
			assertEquals(-1, Files.mismatch(cart.resolve("P6_COPIES_playa.jpg"), home.resolve("playa.jpg")));
			assertEquals(-1, Files.mismatch(cart.resolve("P7_COPIES_playa.jpg"), camera.resolve("playa.jpg")));
			// Each card keeps its own sheet's photo.
			Matcher templates = Pattern.compile("(?m)^1_NAME=(P\\d+_DISENOS_001)$").matcher(Files.readString(cart.resolve("order.lac")));
			for (File photo : cardPhotos) {
				assertTrue(templates.find());
				assertEquals(-1, Files.mismatch(cart.resolve(templates.group(1) + "_Foto.jpg"), photo.toPath()), templates.group(1));
			}
		}
	}
}
