/*
 * Follows one design sheet and one photo sheet from the editor to the cart and back. The first
 * sheet is built from the first template thumb, with a photo dropped in its first frame and a text
 * added, and "Actualizar" writes its files into the working folder. A square JPEG dropped on the
 * sheets pane adds a second sheet. SIGUIENTE then moves both sheets' files into orders/cart,
 * removes the working folder and writes order.lac naming them. Reopening from the cart and
 * refusing a crop warning must leave the cart's files untouched.
 */
package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.field;
import static com.allerel.atlmanager3d.ProgramRun.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.atlorder.order.TemplateItemImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** "Actualizar" saves the sheet; SIGUIENTE writes the sheets' files into cart/ and names them in the LAC. */
class TemplatesSaveTest {

	@TempDir
	Path home;

	@Test
	void sheetsGoToTheCart() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		TemplatesRun.installZip(home, "NAVIDAD.15X10");
		File photo = home.resolve("foto.jpg").toFile();
		// A black 900x600 JPEG; only its shape matters for the frame.
		ImageIO.write(new BufferedImage(900, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		try (ProgramRun run = new ProgramRun(home)) {
			TemplatesView view = TemplatesRun.open(run, "Tarjetas de felicitación 15x10");
			// Template thumbs are disabled until their zip is read, so the test waits for both to
			// be enabled before clicking.
			TemplatesRun.until(() -> TemplatesRun.thumbs(view, "m_paneTemplatesThumbs").size() == 2
					&& TemplatesRun.thumbs(view, "m_paneTemplatesThumbs").stream().noneMatch(Node::isDisabled));
			ProgramRun.click(TemplatesRun.thumbs(view, "m_paneTemplatesThumbs").get(0), MouseButton.PRIMARY);
			// The first sample design is expected to carry two items once loaded.
			TemplatesRun.until(() -> field(view, "m_currentTemplateFile") != null && ((List<?>) field(view, "m_items")).size() == 2);
			Group images = (Group) field(view, "m_groupImages");
			assertTrue(ProgramRun.drop(onFx(() -> (TemplateItemImage) images.getChildren().get(0)), TemplatesRun.files(photo)));
			onFx(() -> { ((Button) field(view, "m_buttonAddText")).fire(); return null; });
			onFx(() -> { ((Button) field(view, "m_buttonSaveTemplate")).fire(); return null; });
			// Both unsaved flags must clear before the saved files are checked.
			TemplatesRun.until(() -> !(Boolean) field(view, "m_unsavedChanges") && !(Boolean) field(view, "m_unsavedTemplateChange"));
			File working = (File) field(view, "m_workingFolder");
			// "Actualizar" writes one file for each suffix, all named after the first sheet,
			// P1_DISENOS_001.
			for (String suffix : List.of(".template", ".png", ".jpg", "__TEXTS-LAYER.png", "_Foto1.jpg")) {
				assertTrue(new File(working, "P1_DISENOS_001" + suffix).isFile(), suffix);
			}
			Node pane = ProgramRun.onFx(() -> view.getPane().lookup("#templates-sheets-vbox"));
			assertTrue(ProgramRun.drop(pane, TemplatesRun.files(TemplatesRun.jpeg(home, "cuadrada.jpg", 600, 600))));
			TemplatesRun.until(() -> TemplatesRun.sheets(view).size() == 2);

			ProgramRun.press("SIGUIENTE");
			// Two sheets are an even count, so the odd-count warning appears and "Continuar" goes
			// past it. No crop warning is set at this point.
			assertTrue(ProgramRun.answer("Continuar").contains("DEBE SER IMPAR"));
			// Another notice follows the odd-count warning and must be acknowledged before the
			// cart opens.
			assertTrue(ProgramRun.answer(" OK ").contains("LAS IMÁGENES SE ORDENARÁN"));
			TemplatesRun.until(() -> ProgramRun.view() instanceof CartView);
			assertTrue(ProgramRun.answer(" OK ").contains("SI ESTE ES TU PRIMER PEDIDO"));
			Path cart = home.resolve("orders/cart");
			// The dropped-photo sheet, 002, is expected with only its .template, its .jpg and its
			// _Foto.jpg, and no texts layer.
			for (String file : List.of("P1_DISENOS_001.template", "P1_DISENOS_001.png", "P1_DISENOS_001.jpg", "P1_DISENOS_001__TEXTS-LAYER.png",
					"P1_DISENOS_001_Foto1.jpg", "P1_DISENOS_002.template", "P1_DISENOS_002.jpg", "P1_DISENOS_002_Foto.jpg")) {
				assertTrue(Files.isRegularFile(cart.resolve(file)), file);
			}
			// Once the sheets reach the cart, the editor's working folder must be gone.
			assertFalse(Files.exists(working.toPath()));
			// order.lac may be written after the cart view appears, so the test polls for it.
			TemplatesRun.until(() -> Files.isRegularFile(cart.resolve("order.lac")));
			String lac = Files.readString(cart.resolve("order.lac"), java.nio.charset.Charset.forName("Cp1252"));
			// The LAC names the group and lists each sheet by its 1-based index, giving the first
			// sheet's mask and its text count of 2.
			assertTrue(lac.contains("DISENOS=P1_DISENOS") && lac.contains("[Templates<P1_DISENOS>]") && lac.contains("1_NAME=P1_DISENOS_001")
					&& lac.contains("1_MASK_ID=NAVIDAD_01") && lac.contains("1_TEXT_COUNT=2") && lac.contains("2_NAME=P1_DISENOS_002"), lac);
			String shown = ProgramRun.shownTexts();
			assertTrue(shown.contains("TARJETAS DE FELICITACIÓN 15X10") && !shown.contains("PRODUCTO INCOMPLETO"), shown);

			// Reopened from the cart, a save stopped at the square photo's crop warning leaves the cart's sheets in place.
			ProgramRun.press(ProgramRun.find(n -> n.getStyleClass().contains("edit-button")).get(0));
			TemplatesRun.until(() -> ProgramRun.view() instanceof OptionsView);
			ProgramRun.press("SIGUIENTE");
			TemplatesRun.until(() -> ProgramRun.view() instanceof TemplatesView && TemplatesRun.sheets((TemplatesView) ProgramRun.view()).size() == 2);
			TemplatesView again = (TemplatesView) ProgramRun.view();
			// The threshold is set on the reopened editor, so the square photo's sheet now raises
			// the warning.
			onFx(() -> { again.setCropWarning(10); return null; });
			ProgramRun.press("SIGUIENTE");
			ProgramRun.answer("Continuar");
			// "No" stops the save at sheet 2, after the odd-count warning has been passed.
			assertTrue(ProgramRun.answer("No").contains("PLANTILLA NÚMERO 2"));
			for (String file : List.of("P1_DISENOS_001.template", "P1_DISENOS_001_Foto1.jpg", "P1_DISENOS_002.template", "P1_DISENOS_002_Foto.jpg")) {
				assertTrue(Files.isRegularFile(cart.resolve(file)), file);
			}
		}
	}
}
