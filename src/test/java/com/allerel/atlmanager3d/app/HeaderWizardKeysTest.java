/*
 * Starts one program instance for the whole class, in debug and admin mode, and drives the header
 * buttons, the wizard's navigation buttons and the function keys. The tests run in @Order sequence
 * and share static state, so later checks depend on earlier ones. The first-order alert is
 * expected only in the first test. Products left in the cart carry over between tests, which is
 * why the cart reads "2 producto(s)" in the second test. Helpers touch the scene on the FX thread
 * through onFx. Two of them use reflection: one calls private CopiesView methods, and one reads
 * AtlManagerApp's static m_xml field.
 */
package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.find;
import static com.allerel.atlmanager3d.ProgramRun.onFx;
import static com.allerel.atlmanager3d.ProgramRun.answer;
import static com.allerel.atlmanager3d.ProgramRun.press;
import static com.allerel.atlmanager3d.ProgramRun.waitFx;
import static com.allerel.atlmanager3d.ProgramRun.waitView;
import static com.allerel.atlmanager3d.ProgramRun.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlmanager3d.manager.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Header buttons, wizard buttons and keys, in debug and admin mode with the sample catalogue. */
@TestMethodOrder(OrderAnnotation.class)
class HeaderWizardKeysTest {

	@TempDir
	static Path home;
	static ProgramRun run;
	static Stage main;
	static List<File> photos;

	@BeforeAll
	static void start() throws Exception {
		// This assumption sits in @BeforeAll, so without a display the whole class is skipped.
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\n");
		run.start("--debug=stubs/data", "--admin");
		main = ATLmanager.s_primaryStage;
		photos = List.of(photo("a.jpg"), photo("b.jpg"));
	}

	@AfterAll
	static void stop() {
		// run stays null when the assumption stopped start before the program was created.
		if (run != null) run.close();
	}

	/**
	 * Writes a blank 600x400 JPEG into home for the copies editor to load.
	 */
	static File photo(String name) throws Exception {
		File file = home.resolve(name).toFile();
		ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/**
	 * fire runs later on the FX thread, so the fixed 300 ms pause is all that separates it from
	 * the caller's next wait.
	 */
	static void header(String id) throws Exception {
		Button button = (Button) onFx(() -> main.getScene().lookup("#" + id));
		Platform.runLater(button::fire);
		Thread.sleep(300);
	}

	/**
	 * Returns the text of the first child of #top-buttons that has no id, cast to Button, which
	 * the tests read as the cart count, for example "2 producto(s)" or "" when empty. Returns null
	 * if every child has an id.
	 */
	static String cartLabel() throws Exception {
		return onFx(() -> {
			for (Node n : ((javafx.scene.Parent) main.getScene().lookup("#top-buttons")).getChildrenUnmodifiable()) {
				if (n.getId() == null) return ((Button) n).getText();
			}
			return null;
		});
	}

	/** Opens a category of the tree as a click on it does, then a product's tile. */
	static void openProduct(String category, String product) throws Exception {
		// Only expanded rows are scanned, so the category must be visible in the tree. If several
		// rows match, the last one ends up selected.
		onFx(() -> {
			TreeView<?> tree = (TreeView<?>) main.getScene().lookup("#category-tree");
			for (int i = 0; i < tree.getExpandedItemCount(); i++) {
				if (((CatalogueItem) tree.getTreeItem(i).getValue()).getName().equals(category)) tree.getSelectionModel().select(i);
			}
			return null;
		});
		waitFx();
		// The tile is the parent of a label containing the product text, provided that parent has
		// a click handler. It gets a single primary click, marked as synthesized with the primary
		// button down.
		Node tile = find(Labeled.class, l -> l.getText() != null && l.getText().contains(product) && l.getParent().getOnMouseClicked() != null).getParent();
		Platform.runLater(() -> tile.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, true, false, false, null)));
		waitView(OptionsView.class);
	}

	/** Drops photos on the copies editor as a drag and drop does. */
	static void dropPhotos(List<File> files) throws Exception {
		// Calls the private filterImages and then loadImages on its result through reflection, on
		// the FX thread. Renaming either method breaks this helper.
		CopiesView copies = waitView(CopiesView.class);
		Method filter = CopiesView.class.getDeclaredMethod("filterImages", List.class);
		Method load = CopiesView.class.getDeclaredMethod("loadImages", List.class);
		filter.setAccessible(true);
		load.setAccessible(true);
		onFx(() -> load.invoke(copies, filter.invoke(copies, files)));
		waitFx();
	}

	/** Catalogue > copies > options > editor with photos > cart. */
	static void copiesToCart(List<File> files) throws Exception {
		// Each call puts one more copies product in the cart.
		header("button-catalog");
		waitView(CatalogueView.class);
		openProduct("Fotografía", "Copias 10x15");
		press("SIGUIENTE");
		dropPhotos(files);
		press("SIGUIENTE");
		waitView(CartView.class);
	}

	/**
	 * Keys are fired as KEY_RELEASED at the scene root, so only handlers listening for releases
	 * see them.
	 */
	static void key(KeyCode code) throws Exception {
		onFx(() -> {
			main.getScene().getRoot().fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, false, false, false, false));
			return null;
		});
	}

	@Test
	@Order(1)
	void j11DontShowAgainTickIsSaved() throws Exception {
		// Must run first, while the Primer Pedido window appears. Ticking its box must write
		// DISABLE_FIRSTORDER_MESSAGE=true, which a fresh Config then reads back.
		copiesToCart(photos.subList(0, 1));
		Window first = window("Primer Pedido");
		CheckBox dontShow = find(first.getScene().getRoot(), CheckBox.class, c -> true);
		onFx(() -> { dontShow.fire(); return null; });
		answer("OK");
		assertTrue(Files.readString(home.resolve("config.properties")).contains("DISABLE_FIRSTORDER_MESSAGE=true"));
		Config next = new Config();
		next.load(home.resolve("config.properties").toFile());
		assertTrue(next.getDisableFirstOrderAlert());
	}

	@Test
	@Order(2)
	void j9HeaderButtons() throws Exception {
		// The cart now holds the first test's product plus this one.
		copiesToCart(photos);
		assertEquals("2 producto(s)", cartLabel());
		assertFalse(onFx(() -> Window.getWindows().size() > 1), "the first-order alert is not shown again");

		// help: the sample has no help host here
		header("button-help");
		answer("ACEPTAR");

		header("button-orders");
		waitView(OrdersView.class);
		header("button-config");
		waitView(AccountView.class);

		// breadcrumb back to a parent category
		header("button-catalog");
		waitView(CatalogueView.class);
		openProduct("Fotografía", "Copias 10x15");
		press("CATÁLOGO");
		// The CATÁLOGO breadcrumb returns to the root category, named Catálogo.
		assertEquals("Catálogo", waitView(CatalogueView.class).getSelectedItem().getName());

		// breadcrumb back to the pack
		openProduct("Regalos", "Pack regalo");
		press("SIGUIENTE");
		waitView(PackView.class);
		// The add button, found by style class, opens the options of a product within the pack.
		// The breadcrumb named after the pack then leads back to the pack view.
		Button add = find(Button.class, b -> b.getStyleClass().contains("pack-product-add-button"));
		Platform.runLater(add::fire);
		waitView(OptionsView.class);
		press("PACK REGALO: CAJA Y FOTOS");
		waitView(PackView.class);
	}

	@Test
	@Order(3)
	void j10WizardButtons() throws Exception {
		header("button-catalog");
		waitView(CatalogueView.class);
		openProduct("Fotografía", "Copias 10x15");
		press("SIGUIENTE");
		dropPhotos(photos);
		// With photos loaded, ATRÁS asks first. NO keeps the copies editor, and SÍ returns to the
		// options.
		press("ATRÁS");
		answer("NO");
		waitView(CopiesView.class);
		press("ATRÁS");
		answer("SÍ");
		waitView(OptionsView.class);

		// finish: the cart saved as a prepared order
		copiesToCart(photos);
		press("GUARDAR PEDIDO");
		waitView(OrdersView.class);
		// Everything carried in the cart leaves it as a single prepared order, so the next cart
		// starts at one product.
		assertEquals(1, home.resolve("orders/preparing").toFile().list().length);

		// cancel: asks; SÍ empties the cart
		copiesToCart(photos);
		press("CANCELAR PEDIDO");
		answer("NO");
		assertEquals("1 producto(s)", cartLabel());
		press("CANCELAR PEDIDO");
		answer("SÍ");
		waitView(CatalogueView.class);
		assertEquals("", cartLabel());
		// After cancelling, orders/cart holds only order.lac.
		assertEquals(List.of("order.lac"), List.of(home.resolve("orders/cart").toFile().list()));
	}

	@Test
	@Order(4)
	void j11Keys() throws Exception {
		// Each F11 toggles full screen, so two presses must return to windowed mode.
		key(KeyCode.F11);
		assertTrue(onFx(main::isFullScreen));
		key(KeyCode.F11);
		assertFalse(onFx(main::isFullScreen));

		// m_xml is static and read by reflection. F5 must replace the object, so identity is
		// compared rather than content.
		Field xml = AtlManagerApp.class.getDeclaredField("m_xml");
		xml.setAccessible(true);
		Object before = xml.get(null);
		key(KeyCode.F5);
		assertNotSame(before, xml.get(null));
		// F4, F9 and F8 are only fired; the sole check afterwards is that the catalogue view is
		// showing.
		key(KeyCode.F4);
		key(KeyCode.F9);
		key(KeyCode.F8);
		assertTrue(view() instanceof CatalogueView);
	}

	static View view() throws Exception {
		return ProgramRun.view();
	}
}
