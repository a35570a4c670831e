/*
 * Opens the 3D editor with an empty data folder. The box model and the wood and system texture
 * zips must then be fetched from the asset server and loaded. Where 3D works, robot-driven mouse
 * input rotates, pans and zooms the camera, and the reset button must restore it. The camera's
 * local-to-scene transform is sampled before and after each gesture and compared with same.
 * Without 3D, the test checks only the warning label and returns early.
 */
package com.allerel.atlmanager3d.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.geometry.Bounds;
import javafx.scene.SubScene;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.scene.transform.Transform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The 3D product's model and its texture groups are downloaded into a data folder that has
 * none and loaded into the 3D view; the mouse rotates, pans and zooms the camera and "restaurar
 * vista" puts it back. Where JavaFX has no 3D, the editor's own warning runs instead.
 */
class ModelViewJobTest {

	@TempDir
	Path home;

	@Test
	void modelLoadsAndViewMoves() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		System.setProperty("prism.forceGPU", "true"); // JavaFX 3D on a software GL, where there is one
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\n").assets(Paths.get("stubs/data"))) {
			run.start("--debug=stubs/data");
			Editor3D.open();

			assertTrue(run.assetCalls.contains("GET models/CAJA.zip") && run.assetCalls.contains("GET textures/MADERA.zip")
					&& run.assetCalls.contains("GET textures/SYSTEM.zip"), run.assetCalls.toString());
			// The stored file must match, byte for byte, the zip the asset stub served.
			assertArrayEquals(run.assetZips.get("models/CAJA.zip"), Files.readAllBytes(home.resolve("models/CAJA.zip")));
			assertEquals("MADERA_ROBLE", Editor3D.part("CUERPO").getUserData());
			assertNotNull(Editor3D.part("IMAGE_80X80_FRENTE"));
			assertTrue(Editor3D.panel().contains("MADERA: |ROBLE") && Editor3D.panel().contains("IMAGEN FRONTAL"), Editor3D.panel());

			if (!Editor3D.is3D()) {
				System.out.println("No JavaFX 3D here, the editor's warning path ran");
				Label warning = (Label) ProgramRun.lookup("#no3d-warning");
				assertTrue(warning.isVisible() && warning.getText().contains("no sorpota renderizado 3D"), warning.getText());
				return;
			}
			System.out.println("The 3D path ran");
			// A diffuse map on CUERPO's PhongMaterial shows that the texture was applied in 3D.
			assertNotNull(((javafx.scene.paint.PhongMaterial) Editor3D.part("CUERPO").getMaterial()).getDiffuseMap());
			SubScene view = Editor3D.subScene();
			Transform start = camera(view);
			drag(view, MouseButton.PRIMARY, 80, 30);
			Transform rotated = camera(view);
			assertFalse(same(start, rotated), "rotate");
			drag(view, MouseButton.SECONDARY, 40, 20);
			Transform panned = camera(view);
			assertFalse(same(rotated, panned), "pan");
			// A pan moves the camera without turning it, so the Mxx entry stays equal.
			assertEquals(rotated.getMxx(), panned.getMxx(), 1e-9, "a pan does not turn the camera");
			ProgramRun.onFx(() -> {
				// Puts the pointer at the sub scene's centre so that the wheel turn reaches it.
				Bounds b = view.localToScreen(view.getBoundsInLocal());
				new Robot().mouseMove(b.getCenterX(), b.getCenterY());
				new Robot().mouseWheel(-3);
				return null;
			});
			ProgramRun.waitFx();
			assertFalse(same(panned, camera(view)), "zoom");
			ProgramRun.press(ProgramRun.lookup("#reset-button"));
			ProgramRun.waitFx();
			assertTrue(same(start, camera(view)), "reset view");
		}
	}

	/**
	 * Read on the FX thread, since the camera belongs to the live scene.
	 */
	private static Transform camera(SubScene view) throws Exception {
		return ProgramRun.onFx(() -> view.getCamera().getLocalToSceneTransform());
	}

	/**
	 * Compares the 12 entries of the 3x4 matrices. Any gap above 1e-6 counts as movement, which
	 * absorbs rounding noise.
	 */
	private static boolean same(Transform a, Transform b) {
		double[] x = a.toArray(javafx.scene.transform.MatrixType.MT_3D_3x4);
		double[] y = b.toArray(javafx.scene.transform.MatrixType.MT_3D_3x4);
		for (int i = 0; i < x.length; i++) {
			if (Math.abs(x[i] - y[i]) > 1e-6) return false;
		}
		return true;
	}

	/**
	 * Presses at the sub scene's centre, moves in five steps 30 ms apart, then releases. With dx
	 * 80 the x offsets are 16, 32, 48, 64 and 80, so the view receives intermediate drag events.
	 * Every Robot call runs on the FX thread.
	 */
	private static void drag(SubScene view, MouseButton button, double dx, double dy) throws Exception {
		double[] c = ProgramRun.onFx(() -> {
			Bounds b = view.localToScreen(view.getBoundsInLocal());
			return new double[] { b.getCenterX(), b.getCenterY() };
		});
		ProgramRun.onFx(() -> {
			Robot robot = new Robot();
			robot.mouseMove(c[0], c[1]);
			robot.mousePress(button);
			return null;
		});
		for (int i = 1; i <= 5; i++) {
			int step = i;
			Thread.sleep(30);
			ProgramRun.onFx(() -> {
				new Robot().mouseMove(c[0] + dx * step / 5, c[1] + dy * step / 5);
				return null;
			});
		}
		ProgramRun.onFx(() -> {
			new Robot().mouseRelease(button);
			return null;
		});
		ProgramRun.waitFx();
	}
}
