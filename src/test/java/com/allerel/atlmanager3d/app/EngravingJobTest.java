package com.allerel.atlmanager3d.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An image on the box's front and an engraving on its lid, each made in the templates editor
 * opened as a modal window over the program; the preview lands on the part; on a material with a
 * tint the engraving is tinted after the tint alert, and untinted again on one without; removing
 * it leaves the part empty.
 */
class EngravingJobTest {

	@TempDir
	Path home;

	@Test
	void imageAndEngravingThroughTheTemplatesEditor() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		System.setProperty("prism.forceGPU", "true");
		File photo = home.resolve("foto.jpg").toFile();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\n").assets(Paths.get("stubs/data"))) {
			run.start("--debug=stubs/data");
			Editor3D.open();
			boolean is3D = Editor3D.is3D();

			// an image on the front
			Editor3D.addImage(photo);
			assertTrue(Editor3D.panel().contains("IMAGEN FRONTAL"), Editor3D.panel());
			assertTrue(new File(Editor3D.workingFolder(), "P1_IMAGE_FRENTE__PREVIEW.png").isFile());
			if (is3D) assertEquals("P1_IMAGE_FRENTE__PREVIEW.png", Editor3D.map("IMAGE_80X80_FRENTE"));

			// an engraving on the lid, first on oak, then on walnut, whose tint it takes, then on oak again
			if (is3D) Editor3D.accept();
			Editor3D.addEngraving("FELIZ 2027");
			Editor3D.assertWait(() -> new File(Editor3D.workingFolder(), "P1_TEXT_CUERPO__PREVIEW_TRANSPARENT.png").isFile());
			if (is3D) assertEquals("P1_TEXT_CUERPO__PREVIEW_TRANSPARENT.png", Editor3D.map("TEXT_60X20_CUERPO"));

			if (is3D) Editor3D.accept();
			Editor3D.clickText("Madera: ");
			Editor3D.clickText("Nogal");
			Editor3D.assertWait(() -> ProgramRun.dialogTexts().contains("EL GRABADO SE TINTARÁ EN FUNCIÓN DEL MATERIAL"));
			ProgramRun.answer("OK");
			Editor3D.assertWait(() -> new File(Editor3D.workingFolder(), "P1_TEXT_CUERPO__PREVIEW_TINT.png").isFile());
			if (is3D) Editor3D.assertWait(() -> "P1_TEXT_CUERPO__PREVIEW_TINT.png".equals(Editor3D.map("TEXT_60X20_CUERPO")));
			Editor3D.clickText("Roble"); // untinted again
			if (is3D) Editor3D.assertWait(() -> "P1_TEXT_CUERPO__PREVIEW_TRANSPARENT.png".equals(Editor3D.map("TEXT_60X20_CUERPO")));

			// removed
			if (is3D) Editor3D.accept();
			Editor3D.clickText("Grabado de la tapa: ");
			Editor3D.clickText("Eliminar diseño");
			Editor3D.assertWait(() -> "SYSTEM_TRANSPARENT".equals(Editor3D.part("TEXT_60X20_CUERPO").getUserData()));
			assertEquals("[P1_IMAGE_FRENTE.jpg, P1_IMAGE_FRENTE.template, P1_IMAGE_FRENTE_Foto.jpg, P1_IMAGE_FRENTE__PREVIEW.png]",
					Arrays.toString(Arrays.stream(Editor3D.workingFolder().list()).sorted().toArray()));
		}
	}
}
