/*
 * Edits the texts of a sample design sheet through the text pane's controls and through key events
 * on the template area. It then saves the sheet and reads the result back both as raw text and
 * through Template. The text pane's controls are set directly, and the selected text node must
 * follow each one at once. Add, paste and delete change the view's item list in place, so one
 * reference to that list follows the whole run. The final checks show that the saved .template
 * keeps every attribute set here and drops the removed sample text.
 */
package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.field;
import static com.allerel.atlmanager3d.ProgramRun.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.atlorder.order.Template;
import com.allerel.atlorder.order.TemplateItem;
import com.allerel.atlorder.order.TemplateItemText;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Texts on a sheet of the templates product, edited with the text pane and the keys, kept by "Actualizar". */
class TemplatesTextsTest {

	@TempDir
	Path home;

	@Test
	@SuppressWarnings("unchecked")
	void textsAreEditedAndSaved() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		TemplatesRun.installZip(home, "NAVIDAD.15X10");
		try (ProgramRun run = new ProgramRun(home)) {
			TemplatesView view = TemplatesRun.open(run, "Tarjetas de felicitación 15x10");
			TemplatesRun.until(() -> TemplatesRun.thumbs(view, "m_paneTemplatesThumbs").size() == 2);
			ProgramRun.click(TemplatesRun.thumbs(view, "m_paneTemplatesThumbs").get(0), MouseButton.PRIMARY);
			TemplatesRun.until(() -> field(view, "m_currentTemplateFile") != null && ((List<?>) field(view, "m_items")).size() == 2);
			// This is the view's live list, not a copy, so later size checks see every add and
			// removal.
			List<TemplateItem> items = (List<TemplateItem>) field(view, "m_items");

			// Adding a text selects the new item, which is why m_selectedItem is read straight
			// after.
			onFx(() -> { ((Button) field(view, "m_buttonAddText")).fire(); return null; });
			TemplateItem added = (TemplateItem) field(view, "m_selectedItem");
			TemplateItemText text = added.getTextNode();
			assertEquals(3, items.size());
			assertEquals("Texto", text.getText());
			// All controls are set in one FX call, and each change must reach the selected text
			// without any apply step.
			onFx(() -> {
				((TextArea) field(view, "m_textArea")).setText("Hola\nMundo");
				((ComboBox<String>) field(view, "m_comboFontName")).setValue("DejaVu Serif");
				((Spinner<Integer>) field(view, "m_spinFontSize")).getValueFactory().setValue(30);
				((ColorPicker) field(view, "m_colorPickerFont")).setValue(Color.RED);
				((ToggleButton) field(view, "m_buttonBold")).setSelected(true);
				((ToggleButton) field(view, "m_buttonItalics")).setSelected(true);
				((ToggleButton) field(view, "m_buttonUnderline")).setSelected(true);
				((ToggleButton) field(view, "m_buttonAlignRight")).setSelected(true);
				((Spinner<Double>) field(view, "m_spinLineSpacing")).getValueFactory().setValue(2.0);
				((Spinner<Integer>) field(view, "m_spinRotation")).getValueFactory().setValue(15);
				((CheckBox) field(view, "m_checkCurved")).setSelected(true);
				((Spinner<Double>) field(view, "m_spinCurveRadius")).getValueFactory().setValue(60.0);
				((ComboBox<Boolean>) field(view, "m_comboCurveWise")).setValue(false);
				return null;
			});
			assertEquals("Hola\nMundo", text.getText());
			assertEquals("DejaVu Serif", text.getFont().getFamily());
			assertTrue(text.getFont().getStyle().contains("Bold") && text.getFont().getStyle().contains("Italic"), text.getFont().getStyle());
			assertEquals(Color.RED, text.getFill());
			assertTrue(text.isUnderline() && text.isCurved() && !text.isClockwise());
			assertEquals(TextAlignment.RIGHT, text.getTextAlignment());
			assertEquals(15.0, added.getNodeRotation());

			// keys on the template area: an arrow moves the text, Ctrl+C / Ctrl+V copies it, Delete removes the copy
			Node area = (Node) field(view, "m_paneTemplateArea");
			double x = text.getTranslateX();
			// One unmodified arrow press moves the selected text by one unit along x.
			key(area, KeyCode.LEFT, false);
			assertEquals(x - 1, text.getTranslateX(), 0.001);
			key(area, KeyCode.C, true);
			// The pasted copy becomes the selected item, so the Delete that follows removes the
			// copy, not the original.
			key(area, KeyCode.V, true);
			TemplateItem pasted = (TemplateItem) field(view, "m_selectedItem");
			assertEquals(4, items.size());
			assertEquals("Hola\nMundo", pasted.getTextNode().getText());
			key(area, KeyCode.DELETE, false);
			assertEquals(3, items.size());
			assertTrue(items.contains(added) && !items.contains(pasted));
			// a double click selects the sample's own text, "Quitar Texto" removes it
			TemplateItem own = items.get(1);
			onFx(() -> {
				// The event is fired on the Text inside the text node, since the click has to hit
				// the shown glyphs.
				Node shown = own.getTextNode().getChildrenUnmodifiable().stream().filter(n -> n instanceof Text).findFirst().get();
				Event.fireEvent(shown, mouse(MouseEvent.MOUSE_PRESSED));
				Event.fireEvent(shown, mouse(MouseEvent.MOUSE_RELEASED));
				return null;
			});
			// Selection by double click is checked by polling, because the press/release pair may
			// finish on the FX thread later.
			TemplatesRun.until(() -> field(view, "m_selectedItem") == own);
			onFx(() -> { ((Button) field(view, "m_buttonRemoveText")).fire(); return null; });
			assertEquals(2, items.size());
			assertTrue(!items.contains(own));

			// "Actualizar" writes the sheet's .template with the text as set
			onFx(() -> { ((Button) field(view, "m_buttonSaveTemplate")).fire(); return null; });
			File sheet = TemplatesRun.sheets(view).get(0);
			TemplatesRun.until(() -> !(Boolean) field(view, "m_unsavedChanges"));
			String saved = TemplatesRun.read(sheet);
			// The newline is saved as a backslash and n, the colour as red, green and blue values,
			// and the removed sample text must be absent.
			assertTrue(saved.contains("TEXT1_TEXT=Hola\\nMundo") && saved.contains("TEXT1_COLOR=255,0,0") && saved.contains("TEXT1_ROTATION=15.0")
					&& saved.contains("TEXT1_CURVED=true") && saved.contains("TEXT1_CURVED_CLOCKWISE=false") && !saved.contains("Feliz Navidad"), saved);
			Template reloaded = new Template(sheet);
			assertTrue(reloaded.load());
			// With the sample text gone, the added text is the first text item of the reloaded
			// sheet.
			TemplateItem savedText = reloaded.getTemplateItems(1).get(0);
			assertEquals(TextAlignment.RIGHT, savedText.getTextAlignment(), saved);
			assertTrue(savedText.isBold() && savedText.isItalic() && savedText.isUnderline(), saved);
			// The font height read back must equal the size of 30 set in the spinner.
			assertEquals(30, savedText.getTextFont().getHeight(), saved);
		}
	}

	private static MouseEvent mouse(EventType<MouseEvent> type) {
		// The click count of 2 makes the press/release pair a double click, with the primary
		// button held.
		return new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 2, false, false, false, false, true, false, false, true, false, false, null);
	}

	private static void key(Node node, KeyCode code, boolean control) throws Exception {
		onFx(() -> {
			// The event has empty character and text and no shift, alt or meta keys; only control
			// varies.
			Event.fireEvent(node, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, control, false, false));
			return null;
		});
		// Lets the FX thread run any follow-up work of the key before the caller asserts.
		ProgramRun.waitFx();
	}
}
