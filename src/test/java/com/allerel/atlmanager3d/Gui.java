package com.allerel.atlmanager3d;

import static com.allerel.atlmanager3d.ProgramRun.onFx;

import com.allerel.atlmanager3d.manager.ATLmanager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

/**
 * Test support next to ProgramRun: finds nodes of the program's windows and acts on them as a
 * user would. Actions are queued on the FX thread without waiting, since a dialog they open
 * (showAndWait) holds the FX call until it is answered.
 */
public final class Gui {

	private Gui() {
	}

	/** Every node of every shown window, the main one first. */
	public static List<Node> nodes() throws Exception {
		return onFx(() -> {
			List<Node> all = new ArrayList<>();
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window.getScene() != null) ProgramRun.nodes(window.getScene().getRoot(), n -> true, all);
			}
			return all;
		});
	}

	/** The first visible labeled node whose text, trimmed, is this one. */
	public static Node find(String text) throws Exception {
		for (Node node : nodes()) {
			if (node instanceof Labeled && node.isVisible() && text.equals(String.valueOf(((Labeled) node).getText()).trim())) return node;
		}
		return null;
	}

	/** The visible texts of the main window's labels and buttons, joined by "|". */
	public static String shown() throws Exception {
		return onFx(() -> {
			List<Node> all = new ArrayList<>();
			ProgramRun.nodes(ATLmanager.s_primaryStage.getScene().getRoot(), n -> true, all);
			List<String> texts = new ArrayList<>();
			for (Node node : all) {
				if (node instanceof Labeled && node.isVisible() && !String.valueOf(((Labeled) node).getText()).isBlank()) texts.add(((Labeled) node).getText());
			}
			return String.join("|", texts);
		});
	}

	/** The first node with this id, or null. */
	public static Node byId(String id) throws Exception {
		for (Node node : nodes()) {
			if (id.equals(node.getId())) return node;
		}
		return null;
	}

	/** The nodes with this style class. */
	public static List<Node> byClass(String styleClass) throws Exception {
		List<Node> found = new ArrayList<>();
		for (Node node : nodes()) {
			if (node.getStyleClass().contains(styleClass)) found.add(node);
		}
		return found;
	}

	/** Fires a button, or clicks another node, found by its text. */
	public static void press(String text) throws Exception {
		Node node = waitFor(() -> find(text));
		press(node);
	}

	public static void press(Node node) {
		Platform.runLater(() -> {
			if (node instanceof ButtonBase) ((ButtonBase) node).fire();
			else click(node, MouseButton.PRIMARY);
		});
	}

	/** A mouse click on the node (on the FX thread). */
	public static void click(Node node, MouseButton button) {
		Bounds b = node.localToScreen(node.getBoundsInLocal());
		Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, b.getCenterX(), b.getCenterY(), button, 1,
				false, false, false, false, button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, true, false, true, null));
	}

	/** Names (as shown) of the catalogue tiles. */
	public static List<String> tiles() throws Exception {
		List<String> names = new ArrayList<>();
		for (Node tile : byClass("catalogue-item")) names.add(((Labeled) part(tile, "catalogue-item-name")).getText());
		return names;
	}

	/** The part with this style class of the tile whose shown name ends with the given one. */
	public static Node tilePart(String name, String styleClass) throws Exception {
		return waitFor(() -> {
			for (Node tile : byClass("catalogue-item")) {
				if (((Labeled) part(tile, "catalogue-item-name")).getText().endsWith(name)) return part(tile, styleClass);
			}
			return null;
		});
	}

	private static Node part(Node tile, String styleClass) {
		return ProgramRun.find(tile, Node.class, node -> node.getStyleClass().contains(styleClass));
	}

	/** Clicks the name box of a tile, as a user opens a category or product. */
	public static void openTile(String name) throws Exception {
		press(tilePart(name, "catalogue-item-vbox"));
	}

	/** The texts of the open dialog (a window other than the main one), or null. */
	public static String dialog() throws Exception {
		return onFx(() -> {
			for (Window window : Window.getWindows()) {
				if (window != ATLmanager.s_primaryStage && window.isShowing() && window.getScene() != null) {
					List<String> texts = new ArrayList<>();
					ProgramRun.collect(window.getScene().getRoot(), texts);
					if (!texts.isEmpty()) return String.join("|", texts);
				}
			}
			return null;
		});
	}

	/** Waits for a dialog and presses its button with this text; returns the dialog's texts. */
	public static String answer(String button) throws Exception {
		String texts = waitFor(Gui::dialog);
		Node node = waitFor(() -> {
			for (Node n : nodes()) {
				if (n instanceof ButtonBase && n.getScene().getWindow() != ATLmanager.s_primaryStage
						&& button.equals(((ButtonBase) n).getText().trim())) return n;
			}
			return null;
		});
		press(node);
		waitFor(() -> dialog() == null ? true : null);
		return texts;
	}

	/** Types the text into the field key by key. */
	public static void type(TextField field, String text) throws Exception {
		onFx(() -> {
			field.requestFocus();
			field.end();
			for (char c : text.toCharArray()) {
				Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_TYPED, String.valueOf(c), "", KeyCode.UNDEFINED, false, false, false, false));
			}
			return null;
		});
	}

	/** The current view's class name, once the FX thread is idle. */
	public static String view() throws Exception {
		ProgramRun.waitFx();
		return ProgramRun.view().getClass().getSimpleName();
	}

	/** Waits for the current view to be of this class. */
	public static void waitView(String name) throws Exception {
		waitFor(() -> name.equals(ProgramRun.view().getClass().getSimpleName()) ? true : null);
		ProgramRun.waitFx();
	}

	/** Polls until the call gives a non-null result (10 s at most). */
	public static <T> T waitFor(Callable<T> call) throws Exception {
		for (int i = 0; i < 100; i++) {
			T result = call.call();
			if (result != null) return result;
			Thread.sleep(100);
		}
		throw new AssertionError("waited in vain; shown: " + ProgramRun.shownTexts() + " dialog: " + dialog());
	}
}
