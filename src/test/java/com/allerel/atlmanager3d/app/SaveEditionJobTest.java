/*
 * Drives the 3D editor from start to finish in a temporary home. It writes a blank 300x300 JPEG,
 * starts the program on the stub data, adds that image and an engraving, picks a wood, and presses
 * SIGUIENTE. The checks then compare three places the save must agree on: the files in
 * orders/cart, the Product the editor still holds, and the cart's order.lac.
 */
package com.allerel.atlmanager3d.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.atlorder.order.Product;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SIGUIENTE on the 3D editor moves the image's and the engraving's files into cart/, leaves
 * the chosen texture and the two template options on the product, and the cart's LAC lists them.
 */
class SaveEditionJobTest {

	@TempDir
	Path home;

	@Test
	void filesIntoCartAttributesAndOptionsOnProductAndLac() throws Exception {
		// JavaFX needs a display, so without DISPLAY the test is skipped rather than failed.
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		// prism.forceGPU is a JavaFX property read when the toolkit starts, so it has to be set
		// before run.start.
		System.setProperty("prism.forceGPU", "true");
		File photo = home.resolve("foto.jpg").toFile();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 300, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\nDISABLE_FIRSTORDER_MESSAGE=true\n").assets(Paths.get("stubs/data"))) {
			run.start("--debug=stubs/data");
			EditorView editor = Editor3D.open();
			// is3D is read once and gates the two accept calls below; when it is false, no accept
			// is pressed after adding the image or the engraving.
			boolean is3D = Editor3D.is3D();
			Editor3D.addImage(photo);
			if (is3D) Editor3D.accept();
			Editor3D.addEngraving("FELIZ 2027");
			if (is3D) Editor3D.accept();
			Editor3D.clickText("Madera: ");
			Editor3D.clickText("Nogal");
			ProgramRun.answer("OK"); // the tint alert
			// Taken before SIGUIENTE because the assertFalse below checks that the save removed
			// this folder.
			File working = Editor3D.workingFolder();

			Editor3D.button("SIGUIENTE");
			Editor3D.assertWait(() -> ProgramRun.view() instanceof CartView);
			File cart = home.resolve("orders/cart").toFile();
			// Every name starts with P1, the product's place in the cart. The image option leaves
			// a template, its photo and a preview; the text option leaves only a template and a
			// preview.
			for (String name : new String[] { "P1_IMAGE_FRENTE.template", "P1_IMAGE_FRENTE_Foto.jpg", "P1_IMAGE_FRENTE__PREVIEW.png",
				"P1_TEXT_CUERPO.template", "P1_TEXT_CUERPO__PREVIEW.png" }) {
				assertTrue(new File(cart, name).isFile(), name);
			}
			assertFalse(working.exists());

			Product product = editor.getProduct();
			// The attribute holds both the value id written to the LAC and the label picked in the
			// editor.
			assertEquals("MADERA_NOGAL", product.getAttributeById("CUERPO").getValue());
			assertEquals("Nogal", product.getAttributeById("CUERPO").getValueDescription());
			assertEquals("P1_IMAGE_FRENTE", product.getOptionById("IMAGE_FRENTE").getValue().getId());
			assertEquals(1, product.getOptionById("IMAGE_FRENTE").getTemplatesCount());
			assertEquals("P1_TEXT_CUERPO", product.getOptionById("TEXT_CUERPO").getValue().getId());
			// The text option's template must point at the copy in cart/, not at the working
			// folder removed above.
			assertEquals(new File(cart, "P1_TEXT_CUERPO.template"), product.getOptionById("TEXT_CUERPO").getTemplates().get(0).getTemplateFile());

			String lac = Files.readString(home.resolve("orders/cart/order.lac"));
			// The line endings are normalised so the multi-line section checks below match
			// whichever line ending the LAC was written with.
			lac = lac.replace("\r\n", "\n");
			assertTrue(lac.contains("1=CAJA_MADERA") && lac.contains("ATTRIBUTE_CUERPO=MADERA_NOGAL") && lac.contains("IMAGE_FRENTE=P1_IMAGE_FRENTE")
					&& lac.contains("TEXT_CUERPO=P1_TEXT_CUERPO") && lac.contains("[Templates<P1_IMAGE_FRENTE>]\n1_NAME=P1_IMAGE_FRENTE")
					&& lac.contains("[Templates<P1_TEXT_CUERPO>]\n1_NAME=P1_TEXT_CUERPO"), lac);
		}
	}
}
