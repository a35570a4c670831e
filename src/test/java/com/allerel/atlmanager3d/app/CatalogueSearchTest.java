package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.nio.file.Path;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Search by the field, the button and Ctrl+F; several matches, none. */
class CatalogueSearchTest {

	@TempDir
	Path home;

	@Test
	void search() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\n")) {
			run.start("--debug=stubs/data");
			waitFor(() -> tiles().size() == 3 ? true : null);
			TextField field = (TextField) find("text-search");

			// A word pasted into the field right after start (the tree has selected the root).
			onFx(() -> { field.setText("madera"); return null; });
			waitFor(() -> tiles().equals(List.of("Caja de madera personalizada", "Marco de madera 20x30")) ? true : null);

			// The test product stays hidden outside admin mode.
			onFx(() -> { field.setText("copias"); return null; });
			waitFor(() -> tiles().equals(List.of("Copias 10x15", "Copias 13x18 Foto Estudio Luz")) ? true : null);

			// Typed key by key, each key arriving while the FX thread still handles the ones before:
			// the root listing of the first key queues its tiles meanwhile, and they must not land
			// after the results of the later keys.
			for (String word : List.of("copias", "marco", "poster")) {
				onFx(() -> {
					field.setText("");
					for (int i = 1; i <= word.length(); i++) {
						field.setText(word.substring(0, i));
						Thread.sleep(100);
					}
					return null;
				});
				ProgramRun.waitFx();
				List<String> typed = tiles();
				// The button on the same text gives the right list.
				press(find("button-search"));
				ProgramRun.waitFx();
				assertEquals(tiles(), typed, "typed: " + word);
				assertTrue(!typed.isEmpty() && !typed.contains("Fotografía"), "typed: " + word + " " + typed);
			}

			onFx(() -> { field.setText("zzzz"); return null; });
			Label none = (Label) waitFor(() -> find("catalogue-label-notfound"));
			assertEquals("No se han encontrado resultados para la búsqueda \"zzzz\"", none.getText());
			assertEquals(List.of(), tiles());

			// Categories first, then products; the button runs the same search again.
			onFx(() -> { field.setText("regalo"); return null; });
			press(find("button-search"));
			waitFor(() -> tiles().equals(List.of("Regalos", "Pack marcos: marco y regalo", "Pack regalo: caja y fotos")) ? true : null);

			Node pane = find("catalogue-item-pane");
			assertTrue(!onFx(field::isFocused));
			onFx(() -> {
				Event.fireEvent(pane, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F, false, true, false, false));
				return null;
			});
			assertTrue(onFx(field::isFocused), "Ctrl+F moves the focus to the search field");
		}
	}
}
