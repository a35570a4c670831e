package com.allerel.atlmanager3d.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the 3D editor rests on, with 3D_VISIBLE=false (the editor's no-3D warning path): a
 * stale local model is downloaded again while a current texture zip is kept and a missing one is
 * fetched; a texture whose zip cannot be fetched cannot be picked; no engraving on a material that
 * takes none; a material that takes none asks before dropping the engraving (NO keeps both, SÍ
 * drops it and its option); leaving by ATRÁS asks and leaves the cart untouched.
 */
class Editor3DRulesTest {

	@TempDir
	Path home;

	@Test
	void downloadsPrintableMaterialsAndLeaving() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\n3D_VISIBLE=false\n").assets(Paths.get("stubs/data"))) {
			Files.createDirectories(home.resolve("models"));
			Files.write(home.resolve("models/CAJA.zip"), new byte[] { 'P', 'K', 0 });
			Files.createDirectories(home.resolve("textures"));
			Files.write(home.resolve("textures/MADERA.zip"), run.assetZips.get("textures/MADERA.zip"));
			long maderaTime = home.resolve("textures/MADERA.zip").toFile().lastModified() - 5000;
			home.resolve("textures/MADERA.zip").toFile().setLastModified(maderaTime);
			run.assetZips.remove("textures/LACA.zip");
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", home.resolve("foto.jpg").toFile());
			run.start("--debug=stubs/data");
			Editor3D.open();
			assertTrue(ProgramRun.lookup("#no3d-warning").isVisible() && !Editor3D.is3D());

			assertArrayEquals(run.assetZips.get("models/CAJA.zip"), Files.readAllBytes(home.resolve("models/CAJA.zip")));
			assertEquals(maderaTime, home.resolve("textures/MADERA.zip").toFile().lastModified());
			assertArrayEquals(run.assetZips.get("textures/SYSTEM.zip"), Files.readAllBytes(home.resolve("textures/SYSTEM.zip")));

			// the lacquers' zip is not to be had: their thumbnails cannot be picked
			Editor3D.clickText("Madera: ");
			button("ver todas las colecciones");
			Editor3D.clickText("Colección Lacados");
			Editor3D.assertWait(() -> run.assetCalls.contains("GET textures/LACA.zip"));
			Editor3D.clickText("Laca blanca");
			assertTrue(Editor3D.panel().contains("LACA BLANCA|LACA BLANCA|LACA NEGRA"), Editor3D.panel());
			assertEquals(null, Editor3D.part("CUERPO").getUserData());

			// pine takes no engraving
			button("ver recomendados");
			Editor3D.clickText("Pino");
			Editor3D.assertWait(() -> Editor3D.panel().contains("MADERA: |PINO"));
			Editor3D.clickText("Grabado de la tapa");
			Editor3D.clickText("Añadir diseño");
			Editor3D.assertWait(() -> ProgramRun.dialogTexts().contains("MATERIAL NO ADMITE GRABADOS/TEXTOS"));
			ProgramRun.answer("ACEPTAR");
			Editor3D.assertWait(() -> ProgramRun.dialogTexts().isEmpty());
			assertFalse(new File(Editor3D.workingFolder(), "P1_TEXT_CUERPO.template").exists());
			Editor3D.accept();

			// on oak it does; going back to pine asks first: NO keeps oak and the engraving, SÍ drops it
			Editor3D.clickText("Madera: ");
			Editor3D.clickText("Roble");
			Editor3D.addEngraving("HOLA");
			Editor3D.assertWait(() -> new File(Editor3D.workingFolder(), "P1_TEXT_CUERPO.template").isFile());
			Editor3D.clickText("Madera: ");
			Editor3D.clickText("Pino");
			Editor3D.assertWait(() -> ProgramRun.dialogTexts().contains("CONFIRMAR CAMBIO DE MATERIAL"));
			ProgramRun.answer("NO");
			Editor3D.assertWait(() -> ProgramRun.dialogTexts().isEmpty());
			assertEquals("MADERA_ROBLE", Editor3D.part("CUERPO").getUserData());
			assertTrue(Editor3D.panel().contains("MADERA: |ROBLE"), Editor3D.panel());
			assertTrue(new File(Editor3D.workingFolder(), "P1_TEXT_CUERPO.template").isFile());
			Editor3D.clickText("Madera: ");
			Editor3D.clickText("Pino");
			ProgramRun.answer("SÍ");
			Editor3D.assertWait(() -> "MADERA_PINO".equals(Editor3D.part("CUERPO").getUserData()));
			assertEquals(0, Editor3D.workingFolder().list().length);
			assertTrue(((java.util.Set<?>) Editor3D.field("m_removedProductOptions")).contains("TEXT_CUERPO"));

			// leaving by ATRÁS asks, and the cart gets nothing
			Editor3D.addImage(home.resolve("foto.jpg").toFile());
			File working = Editor3D.workingFolder();
			Editor3D.button("ATRÁS");
			Editor3D.assertWait(() -> ProgramRun.dialogTexts().contains("SI ABANDONAS EL EDITOR ACTUAL"));
			ProgramRun.answer("SÍ");
			Editor3D.assertWait(() -> ProgramRun.view() instanceof OptionsView);
			assertFalse(working.exists());
			assertEquals("[order.lac]", java.util.Arrays.toString(home.resolve("orders/cart").toFile().list()));
		}
	}

	private static void button(String text) throws Exception {
		ProgramRun.press(ProgramRun.find(javafx.scene.control.Button.class, b -> text.equals(b.getText())));
		ProgramRun.waitFx();
	}
}
