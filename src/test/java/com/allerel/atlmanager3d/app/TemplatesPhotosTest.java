/*
 * Drives the templates editor end to end with dropped files and synthetic input events. Each step
 * waits through TemplatesRun.until, or fires events inside onFx, before it reads view fields by
 * reflection. The steps share one open view, one list of sheet files and one working folder, so
 * each assertion depends on the order of the steps before it: the reorder decides which sheet "X"
 * removes, and the current NAVIDAD_02 sheet supplies the frame used for the photo.
 */
package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.field;
import static com.allerel.atlmanager3d.ProgramRun.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.atlorder.order.TemplateItemImage;
import com.allerel.utils.jfx.FXSlider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javafx.event.Event;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Photos dropped on the sheets pane (JPEGs, or a template zip with its sheet names), sheets reordered, zoomed and removed, a photo put in a frame, moved and zoomed. */
class TemplatesPhotosTest {

	@TempDir
	Path home;

	@Test
	void photosAndSheets() throws Exception {
		// Skips rather than fails when no display is set, since the view needs a real FX stage.
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		Path zip = TemplatesRun.installZip(home, "NAVIDAD.15X10");
		// The two photos differ in shape, one landscape at 900x600 and one portrait at 600x900.
		File green = jpeg(home.resolve("verde.jpg"), 900, 600);
		File blue = jpeg(home.resolve("azul.jpg"), 600, 900);
		try (ProgramRun run = new ProgramRun(home)) {
			TemplatesView view = TemplatesRun.open(run, "Tarjetas de felicitación 15x10");
			Node pane = ProgramRun.onFx(() -> view.getPane().lookup("#templates-sheets-vbox"));

			assertTrue(ProgramRun.drop(pane, TemplatesRun.files(green, blue)));
			// A drop is handled asynchronously, so the test polls until both thumbs exist and a
			// sheet has become current.
			TemplatesRun.until(() -> TemplatesRun.thumbs(view, "m_paneSheetsThumbs").size() == 2 && field(view, "m_currentTemplateFile") != null);
			// The second entry is a bare file name, not an existing file; it names which sheet of
			// the zip to add.
			assertTrue(ProgramRun.drop(pane, TemplatesRun.files(zip.toFile(), new File("NAVIDAD_02.template"))));
			TemplatesRun.until(() -> TemplatesRun.thumbs(view, "m_paneSheetsThumbs").size() == 3
					&& TemplatesRun.sheets(view).get(2).equals(field(view, "m_currentTemplateFile")));
			List<File> sheets = TemplatesRun.sheets(view);
			File workingFolder = (File) field(view, "m_workingFolder");
			assertTrue(new File(workingFolder, name(sheets.get(0)) + "_Foto.jpg").isFile());
			assertTrue(TemplatesRun.read(sheets.get(2)).contains("MASK_ID=NAVIDAD_02"));

			// the third sheet dragged onto the first goes before it, in the list and on the pane
			ClipboardContent moved = new ClipboardContent();
			// The drag payload is just the sheet's file name as a string, dropped on the first
			// thumb.
			moved.putString(sheets.get(2).getName());
			assertTrue(ProgramRun.drop(TemplatesRun.thumbs(view, "m_paneSheetsThumbs").get(0), moved));
			assertEquals(List.of(sheets.get(2), sheets.get(0), sheets.get(1)), TemplatesRun.sheets(view));
			// Each thumb carries its sheet file as user data, so the pane order can be compared
			// with the list order.
			assertEquals(TemplatesRun.sheets(view), thumbFiles(view));

			// its "X", confirmed, removes the second sheet and its files
			Node second = TemplatesRun.thumbs(view, "m_paneSheetsThumbs").get(1);
			// The remove button is the second child of the StackPane at the centre of the thumb's
			// BorderPane.
			Button remove = onFx(() -> (Button) ((StackPane) ((BorderPane) second).getCenter()).getChildren().get(1));
			// onFx returns the callable's result, so it would wait for the handler. runLater does
			// not wait, which leaves the test thread free to answer the confirmation.
			javafx.application.Platform.runLater(remove::fire);
			assertTrue(ProgramRun.answer(" SÍ ").contains("HOJA NÚMERO 2"));
			TemplatesRun.until(() -> TemplatesRun.sheets(view).size() == 2);
			// After the reorder the list was [2, 0, 1], so thumb 1 is the old sheet 0, and [2, 1]
			// remains.
			assertEquals(List.of(sheets.get(2), sheets.get(1)), TemplatesRun.sheets(view));
			assertEquals(TemplatesRun.sheets(view), thumbFiles(view));
			assertTrue(!sheets.get(0).exists() && !new File(workingFolder, name(sheets.get(0)) + "_Foto.jpg").exists());

			// zoom of the sheets pane
			double before = thumbWidth(view);
			onFx(() -> { ((FXSlider) field(view, "m_sliderZoomSheets")).setCurrent(80); return null; });
			assertTrue(thumbWidth(view) > before);

			// a photo dropped in the first frame of the current (NAVIDAD_02) sheet, moved and zoomed in
			Group images = (Group) field(view, "m_groupImages");
			TemplateItemImage frame = onFx(() -> (TemplateItemImage) images.getChildren().get(0));
			assertTrue(ProgramRun.drop(frame, TemplatesRun.files(blue)));
			assertEquals(blue, frame.getImageFile());
			Rectangle2D crop = frame.getImageCrop();
			onFx(() -> {
				// The pointer is pressed at screen y 100 and dragged to 60, which is 40 up. The
				// crop window's top must go down while its width stays the same.
				Event.fireEvent(frame, mouse(MouseEvent.MOUSE_PRESSED, 100));
				Event.fireEvent(frame, mouse(MouseEvent.MOUSE_DRAGGED, 60));
				return null;
			});
			Rectangle2D movedCrop = frame.getImageCrop();
			assertTrue(movedCrop.getMinY() > crop.getMinY() && movedCrop.getWidth() == crop.getWidth(), crop + " -> " + movedCrop);
			onFx(() -> {
				// The arguments give deltaY and totalDeltaY as 40 and every other delta as 0. A
				// positive scroll must narrow the crop, which is a zoom in.
				Event.fireEvent(frame, new ScrollEvent(ScrollEvent.SCROLL, 0, 0, 0, 0, false, false, false, false, false, false, 0, 40, 0, 40,
						ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
				return null;
			});
			assertTrue(frame.getImageCrop().getWidth() < movedCrop.getWidth());
			assertEquals(true, field(view, "m_unsavedChanges"));
			assertNotEquals(crop, frame.getImageCrop());

			// "eliminar todas", confirmed, empties the sheets and the work area
			ProgramRun.press("eliminar todas");
			assertTrue(ProgramRun.answer(" SÍ ").contains("ELIMINAR TODAS LAS PLANTILLAS"));
			TemplatesRun.until(() -> TemplatesRun.sheets(view).isEmpty() && field(view, "m_currentTemplate") == null);
			assertEquals(List.of(), TemplatesRun.thumbs(view, "m_paneSheetsThumbs"));
			// Only the .template files are counted; other files in the working folder are not
			// checked.
			assertEquals(0, workingFolder.listFiles((dir, file) -> file.endsWith(".template")).length);
		}
	}

	private static File jpeg(Path path, int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			// Draws a gradient so the JPEG is not blank: red grows with x and green with y. At
			// x=450 of 900, red is 450*255/900 = 127.
			for (int x = 0; x < width; x++) image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8);
		}
		ImageIO.write(image, "jpg", path.toFile());
		return path.toFile();
	}

	private static String name(File sheet) {
		// Strips ".template" so that the sheet's companion files, such as name + "_Foto.jpg", can
		// be built from it.
		return sheet.getName().replace(".template", "");
	}

	private static List<Object> thumbFiles(TemplatesView view) throws Exception {
		return TemplatesRun.thumbs(view, "m_paneSheetsThumbs").stream().map(Node::getUserData).toList();
	}

	private static double thumbWidth(TemplatesView view) throws Exception {
		Node first = TemplatesRun.thumbs(view, "m_paneSheetsThumbs").get(0);
		return onFx(() -> ((ImageView) ((StackPane) ((BorderPane) first).getCenter()).getChildren().get(0)).getFitWidth());
	}

	private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double screenY) {
		// Builds a synthetic primary-button event with one click. Only screenY varies between
		// calls; the local x and y stay 0 and screenX stays 100.
		return new MouseEvent(type, 0, 0, 100, screenY, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null);
	}
}
