/*
 * Drives the running program through its account view in three ordered tests that share one
 * launched program and one temporary home folder: validating and saving at the first start, saving
 * or cancelling preferences, then a wrong code. Static helpers find controls by prompt text, style
 * class or id and change them on the FX thread. Each test starts from the view the one before
 * left, so the Order values must stay in sequence. The checks compare config.properties in the
 * home folder with the config held in memory.
 */
package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.find;
import static com.allerel.atlmanager3d.ProgramRun.onFx;
import static com.allerel.atlmanager3d.ProgramRun.answer;
import static com.allerel.atlmanager3d.ProgramRun.press;
import static com.allerel.atlmanager3d.ProgramRun.waitView;
import static com.allerel.atlmanager3d.ProgramRun.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.atlmanager3d.manager.ATLmanager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The account view, from the first start without a config file (debug mode) on. */
@TestMethodOrder(OrderAnnotation.class)
class AccountJobsTest {

	/**
	 * Static because the program is launched once in BeforeAll and every test reads the same
	 * config.properties inside it.
	 */
	@TempDir
	static Path home;
	/**
	 * Stays null when the display check aborts start before assignment, which is why stop tests
	 * it.
	 */
	static ProgramRun run;

	@BeforeAll
	static void start() throws Exception {
		// Without DISPLAY the whole class is reported as aborted rather than failed.
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		run = new ProgramRun(home);
		// Stubbed sign-in: only the pair 100001 / luz2024 gets fields separated by //, whose first
		// part becomes the trading name; any other pair gets 0, which leaves the name empty.
		run.answers.put("checkuser.php", p -> "100001".equals(p.get("u")) && "luz2024".equals(p.get("p")) ? "Foto Estudio Luz//Ruta 1//0//0" : "0");
		run.launch("--debug=stubs/data");
	}

	@AfterAll
	static void stop() {
		if (run != null) run.close();
	}

	/**
	 * Code and password fields are told apart only by their prompt text, so a changed prompt makes
	 * find miss them.
	 */
	static TextField field(Window w, String prompt) throws Exception {
		return find(w.getScene().getRoot(), TextField.class, t -> prompt.equals(t.getPromptText()));
	}

	static String tradingName(Window w) throws Exception {
		// The trading name is the read-only field with the account-client-text class, and its text
		// is read on the FX thread.
		TextField name = find(w.getScene().getRoot(), TextField.class, t -> !t.isEditable() && t.getStyleClass().contains("account-client-text"));
		return onFx(name::getText);
	}

	static void validate(Window w, String code, String pass) throws Exception {
		TextField codeField = field(w, "Nº de Cliente");
		TextField passField = field(w, "12345678-A");
		// Both texts are set in one FX-thread call before VALIDAR, so the request carries the new
		// pair.
		onFx(() -> { codeField.setText(code); passField.setText(pass); return null; });
		// Counting before the press lets waitFor notice the request this press adds, even though
		// calls from earlier presses are still listed.
		int calls = run.calls.size();
		press("VALIDAR");
		ProgramRun.waitFor(() -> run.calls.size() != calls);
		// Lets the answer's effect on the view settle before callers read the trading name.
		ProgramRun.waitFx();
	}

	static void openAccount(Window main) throws Exception {
		// The config button is found by id and fired on the FX thread, then the caller blocks
		// until the account view is current.
		onFx(() -> { ((Button) main.getScene().lookup("#button-config")).fire(); return null; });
		waitView(AccountView.class);
	}

	static Properties configFile() throws Exception {
		Properties config = new Properties();
		// Read again on every call, so each check sees what the last GUARDAR wrote.
		try (var in = Files.newInputStream(home.resolve("config.properties"))) {
			config.load(in);
		}
		return config;
	}

	@Test
	@Order(1)
	void j41ValidateAtFirstStart() throws Exception {
		Window w = window("Identificación");
		validate(w, "100001", "nope");
		// The recorded call holds its parameters, so p=nope shows the wrong password was sent; the
		// whole list is printed on failure.
		assertTrue(run.calls.stream().anyMatch(c -> c.startsWith("checkuser.php") && c.contains("p=nope")), run.calls.toString());
		assertEquals("", tradingName(w));

		validate(w, "100001", "luz2024");
		assertEquals("Foto Estudio Luz", tradingName(w));

		answer("GUARDAR");
		waitView(CatalogueView.class);
		// Only after the catalogue shows is the validated pair expected on disk, with the
		// upper-cased trading name among the shown texts.
		assertEquals("100001", configFile().getProperty("USER_CODE"));
		assertEquals("luz2024", configFile().getProperty("USER_PASS"));
		assertTrue(ProgramRun.shownTexts().contains("EXCLUSIVO FOTO ESTUDIO LUZ"));
	}

	@Test
	@Order(2)
	void j42PreferencesSavedOrCancelled() throws Exception {
		Window main = ATLmanager.s_primaryStage;
		openAccount(main);
		waitView(AccountView.class);
		TextField folder = find(TextField.class, t -> "account-folder-text".equals(t.getId()));

		// a folder that can't be made: refused, nothing written
		onFx(() -> { folder.setText("/proc/no-such/pedidos"); return null; });
		// /proc does not accept new folders, so GUARDAR brings up a message, closed with
		// CONTINUAR, and the account view stays.
		press("GUARDAR");
		answer("CONTINUAR");
		waitView(AccountView.class);
		// File and memory both still hold home/orders, so the refused folder was written nowhere.
		assertEquals(home.resolve("orders").toString(), configFile().getProperty("ORDERS_FOLDER"));
		assertEquals(home.resolve("orders").toString(), ATLmanager.getConfig().getOrdersFolder());

		Path orders = home.resolve("pedidos");
		// The predicate takes the first spinner found, which here is the maintenance days.
		Spinner<?> days = find(Spinner.class, s -> true);
		CheckBox sorting = find(CheckBox.class, c -> c.getText().contains("ordenación"));
		CheckBox secure = find(CheckBox.class, c -> c.getText().contains("modo seguro"));
		onFx(() -> {
			folder.setText(orders.toString());
			days.getEditor().setText("30");
			// Text typed in a spinner's editor is only taken as its value on an action event, so
			// 30 is committed before saving.
			days.getEditor().fireEvent(new javafx.event.ActionEvent());
			sorting.fire();
			secure.fire();
			return null;
		});
		press("GUARDAR");
		waitView(CatalogueView.class);
		Properties saved = configFile();
		assertEquals(orders.toString(), saved.getProperty("ORDERS_FOLDER"));
		assertEquals("30", saved.getProperty("MAINTENANCE_DAYS"));
		// Each fire toggled its box once: the sorting box ends as DISABLE_SORTING_MESSAGE=true and
		// the safe mode box as FTP_MODE=1, while the untouched tint setting stays false.
		assertEquals("true", saved.getProperty("DISABLE_SORTING_MESSAGE"));
		assertEquals("false", saved.getProperty("DISABLE_TINT_MESSAGE"));
		assertEquals("1", saved.getProperty("FTP_MODE"));
		// Saving created the new orders folder.
		assertTrue(Files.isDirectory(orders));
		// the cart order is now the new folder's, where the editors put its files
		assertEquals(orders.resolve("cart").toFile(), ProgramRun.app().getCurrentOrder().getWorkingFolder());

		// CANCELAR goes back without saving
		openAccount(main);
		waitView(AccountView.class);
		Spinner<?> days2 = find(Spinner.class, s -> true);
		// 5 is committed in the view, but CANCELAR must leave 30 both in the file and in memory.
		onFx(() -> { days2.getEditor().setText("5"); days2.getEditor().fireEvent(new javafx.event.ActionEvent()); return null; });
		press("CANCELAR");
		waitView(CatalogueView.class);
		assertEquals("30", configFile().getProperty("MAINTENANCE_DAYS"));
		assertEquals(30, ATLmanager.getConfig().getMaintenanceDays());

		// from the cart, another folder: the cart comes back with that folder's order
		ProgramRun.press(ProgramRun.find(n -> n.getStyleClass().contains("title-button") && n.getId() == null).get(0)); // the cart button
		waitView(CartView.class);
		openAccount(main);
		TextField folder2 = find(TextField.class, t -> "account-folder-text".equals(t.getId()));
		onFx(() -> { folder2.setText(home.resolve("orders").toString()); return null; });
		press("GUARDAR");
		// Saving from the cart returns to the cart; the wait holds until the shown cart's order
		// works in home/orders/cart.
		ProgramRun.waitFor(() -> ProgramRun.view() instanceof CartView
				&& home.resolve("orders/cart").toFile().equals(((CartView) ProgramRun.view()).getOrder().getWorkingFolder()));
		assertEquals(home.resolve("orders/cart").toFile(), ProgramRun.app().getCurrentOrder().getWorkingFolder());
		// Back to the catalogue so the next test starts from the same view as this one did.
		ProgramRun.press(ProgramRun.find(n -> n.getId() != null && n.getId().startsWith("button-catalog")).get(0));
		waitView(CatalogueView.class);
	}

	@Test
	@Order(3)
	void j41WrongCodeWorksWithoutAccountInMemoryOnly() throws Exception {
		Window main = ATLmanager.s_primaryStage;
		openAccount(main);
		waitView(AccountView.class);
		// The saved code 100001 is entered with a password the stub refuses.
		validate(main, "100001", "nope");
		press("GUARDAR");
		// SÍ accepts working without an account: memory holds an empty user code while the file
		// keeps 100001 from the first test.
		answer("SÍ");
		waitView(CatalogueView.class);
		assertEquals("", ATLmanager.getConfig().getUserCode());
		assertEquals("100001", configFile().getProperty("USER_CODE"));
	}
}
