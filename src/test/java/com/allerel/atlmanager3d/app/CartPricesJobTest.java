package com.allerel.atlmanager3d.app;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.scene.control.Spinner;
import javafx.scene.text.Text;

/** After each change the LAC goes to atlbilling and the bill's lines, VAT, delivery and errors are shown. */
class CartPricesJobTest {

	@TempDir
	Path home;

	@SuppressWarnings("unchecked")
	@Test
	void billAfterEachChange() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		CartRun.lay(home, true, 0, false);
		try (ProgramRun run = CartRun.start(home, CartRun.CONFIG, "3 producto(s)")) {
			// 2 x 0.25 + 1.50 + 3 x 0.25 = 2.75; VAT 21 % of it and of the 4.50 delivery = 1.52.
			ProgramRun.waitFor(() -> ProgramRun.shownTexts().contains("|2.75 €|"));
			String shown = ProgramRun.shownTexts();
			assertTrue(shown.contains("|0.50 €|") && shown.contains("|4.50 €|") && shown.contains("|1.52 €|") && shown.contains("|8.77 €|"), shown);
			assertTrue(CartRun.read(home.resolve("orders/cart/billing.xml")).contains("<Code>TARJETAS_15X10</Code>"));

			Spinner<Integer> units = (Spinner<Integer>) ProgramRun.find(n -> n.getStyleClass().contains("product-units-spin")).get(0);
			ProgramRun.onFx(() -> { units.getValueFactory().setValue(4); return null; });
			ProgramRun.waitFor(() -> ProgramRun.shownTexts().contains("|3.25 €|"));
			synchronized (run.calls) {
				String last = run.calls.get(run.calls.size() - 1);
				assertTrue(last.startsWith("atlbilling.php") && last.contains("UNITS=4") && last.contains("u=100001"), last);
			}

			// A bill with an error: "?" for that product and the totals; the others keep their price.
			CartRun.noPrice.add("TARJETAS_15X10");
			ProgramRun.onFx(() -> { units.getValueFactory().setValue(2); return null; });
			ProgramRun.waitFor(() -> ProgramRun.shownTexts().contains("|TOTAL|?|"));
			Text cards = (Text) ProgramRun.find(n -> n.getStyleClass().contains("product-price-text")).get(1);
			Text first = (Text) ProgramRun.find(n -> n.getStyleClass().contains("product-price-text")).get(0);
			assertTrue(ProgramRun.onFx(() -> cards.getText().equals("?") && first.getText().equals("0.50 €")));
		}
	}
}
