/*
 * Drives the running program through the favourites category. Two favourite folders are written
 * under the temporary home before start. The frame favourite is then ordered, and its saved values
 * must reach the options view. Both favourites are then deleted through a confirmation dialog, and
 * no answer other than SÍ may touch the disk. Each navigation waits for the expected tile count
 * before it reads tiles. Once the last favourite is gone, the favourites tile itself must leave
 * the root.
 */
package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ordering a favourite loads its fav.lac into the options; deleting one asks first. */
class FavouritesTest {

	@TempDir
	Path home;

	/**
	 * Writes orders/favs/<id>/fav.lac with one product under [Products] and a [PX_Options]
	 * section. That section always starts with UNITS=1 and CC=NO and is followed by the caller's
	 * lines, each of which must end in a newline. Returns the folder so the test can later check
	 * that it is removed.
	 */
	private Path favourite(String id, String product, String options) throws Exception {
		Path folder = Files.createDirectories(home.resolve("orders/favs/" + id));
		Files.writeString(folder.resolve("fav.lac"), "[Products]\n1=" + product + "\n\n[PX_Options]\nUNITS=1\nCC=NO\n" + options);
		return folder;
	}

	/**
	 * Takes the HBox styled catalogue-item-actions from the favourite's tile and returns the child
	 * whose label text equals text exactly. Every child is cast to Label, and get() throws when
	 * none matches.
	 */
	private Node action(String favourite, String text) throws Exception {
		Node box = tilePart(favourite, "catalogue-item-actions");
		return ((javafx.scene.layout.HBox) box).getChildren().stream()
				.filter(n -> text.equals(((javafx.scene.control.Label) n).getText())).findFirst().get();
	}

	@Test
	void orderAndDelete() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		Path frame = favourite("FAV00", "MARCO_MADERA", "COLOR_MARCO=NEGRO\nSOBRES=35.0\n");
		Path copies = favourite("FAV01", "COPIAS_10X15", "ACABADO=MATE\nDORSO=NO\n");
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\n")) {
			run.start("--debug=stubs/data");
			// With favourites present, four root tiles are expected. waitFor keeps retrying while
			// the lambda returns null, hence the "? true : null" form.
			waitFor(() -> tiles().size() == 4 ? true : null);
			assertEquals("Favoritos", tiles().get(0));
			openTile("Favoritos");
			waitFor(() -> tiles().size() == 2 ? true : null);
			assertTrue(find("atrás") != null, "back button shown in the favourites");

			press(action("Marco de madera 20x30", "PEDIR"));
			waitView(OptionsView.class);
			String shown = shown();
			// The saved COLOR_MARCO=NEGRO shows as "Color del marco|Negro", and SOBRES keeps its
			// stored 35.0 as the option's text.
			assertTrue(shown.contains("Color del marco|Negro|Sobres|"), shown);
			assertEquals("35.0", ((OptionsView) ProgramRun.view()).getProduct().getOptionById("SOBRES").getText());
			press("ATRÁS");
			waitView(CatalogueView.class);
			press("atrás"); // back from the product's category (Regalos) to the root

			openTile("Favoritos");
			waitFor(() -> tiles().size() == 2 ? true : null);
			press(action("Copias 10x15", "ELIMINAR"));
			// Answering NO must leave the favourite's file on disk.
			assertTrue(answer("NO").contains("¿SEGURO QUE QUIERES ELIMINAR EL PRODUCTO DE LA LISTA DE FAVORITOS?"));
			assertTrue(Files.exists(copies.resolve("fav.lac")));
			press(action("Copias 10x15", "ELIMINAR"));
			answer("SÍ");
			// After SÍ only the frame tile remains, and the whole copies folder is deleted, not
			// just its fav.lac.
			waitFor(() -> tiles().equals(List.of("Marco de madera 20x30")) ? true : null);
			assertFalse(Files.exists(copies));
			assertTrue(Files.exists(frame.resolve("fav.lac")));

			// The last one gone, the favourites category goes too.
			press(action("Marco de madera 20x30", "ELIMINAR"));
			answer("SÍ");
			waitFor(() -> tiles().contains("Fotografía") ? true : null);
			// waitFor returns as soon as Fotografía appears. The pause lets the tile list settle
			// before the exact root list is compared.
			Thread.sleep(1000);
			assertEquals(List.of("Fotografía", "Regalos", "Exclusivo Foto Estudio Luz"), tiles());
			assertFalse(Files.exists(frame));
		}
	}
}
