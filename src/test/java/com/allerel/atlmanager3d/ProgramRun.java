package com.allerel.atlmanager3d;

import com.allerel.atlmanager3d.app.AtlManagerApp;
import com.allerel.atlmanager3d.app.CatalogueView;
import com.allerel.atlmanager3d.app.View;
import com.allerel.atlmanager3d.manager.ATLmanager;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.TKClipboard;
import com.sun.javafx.tk.Toolkit;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test support: the program started as ATLmanager starts it (debug mode, sample catalogue), with a
 * fake of the lab's web service on 127.0.0.1:80 (debug mode's localhost/ATLWebService, and /atl/ for
 * normal mode when the test points the server names there). Each test
 * class runs in its own JVM (surefire reuseForks=false), since JavaFX starts once per JVM.
 */
public final class ProgramRun implements AutoCloseable {

	/** Answers of the fake web service by document name ("checkuser.php"); the default answers "1". */
	public final Map<String, Function<Map<String, String>, String>> answers = new HashMap<>();
	/** Every call the fake web service received: document name and parameters. */
	public final List<String> calls = new ArrayList<>();
	public final Path home;
	private final HttpServer m_server;

	/** Starts the fake web service; user 100001 signs in. */
	public ProgramRun(Path home) throws Exception {
		this.home = home;
		answers.put("checkuser.php", p -> "Foto Estudio Luz//Ruta 1//0//0");
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		m_server.createContext("/ATLWebService/atl/", this::answer);
		m_server.createContext("/atl/", this::answer);
		m_server.start();
		System.setProperty("atlmanager.home", home.toString());
	}

	/**
	 * Zips by path ("models/CAJA.zip", "textures/MADERA.zip") served by {@link #assets}; a missing
	 * entry answers 404.
	 */
	public final Map<String, byte[]> assetZips = new java.util.concurrent.ConcurrentHashMap<>();
	/** Every request for an asset: method and path ("GET models/CAJA.zip", "HEAD ..."). */
	public final List<String> assetCalls = new ArrayList<>();

	/**
	 * Serves the 3D models and texture groups of the data folder zipped (one zip per sub-folder of
	 * models/ and textures/), as the download host http://www.assets.example/atlmanager//... does.
	 * That host is reached through this fake as an HTTP proxy (http.proxyHost of this JVM; plain
	 * http to hosts other than localhost goes here, anything else not served answers 404).
	 */
	public ProgramRun assets(Path data) throws Exception {
		for (String kind : new String[] { "models", "textures" }) {
			try (Stream<Path> dirs = Files.list(data.resolve(kind))) {
				for (Path dir : (Iterable<Path>) dirs::iterator) assetZips.put(kind + "/" + dir.getFileName() + ".zip", zip(dir));
			}
		}
		m_server.createContext("/atlmanager/", exchange -> {
			String path = exchange.getRequestURI().getPath().replaceFirst("^/atlmanager/+", "");
			synchronized (assetCalls) {
				assetCalls.add(exchange.getRequestMethod() + " " + path);
			}
			byte[] body = assetZips.get(path);
			boolean head = exchange.getRequestMethod().equals("HEAD");
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || head ? -1 : body.length);
			if (body != null && !head) exchange.getResponseBody().write(body);
			exchange.close();
		});
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "80");
		return this;
	}

	/** A zip of the folder's files, entries relative to it ("thumbs/X.jpg"). */
	public static byte[] zip(Path dir) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
				out.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace('\\', '/')));
				out.write(Files.readAllBytes(file));
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private void answer(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		String doc = path.substring(path.lastIndexOf('/') + 1);
		byte[] body = new byte[0];
		if (!exchange.getRequestMethod().equals("HEAD")) {
			String query = exchange.getRequestURI().getRawQuery();
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> params = parse((query == null ? "" : query) + "&" + form);
			synchronized (calls) {
				calls.add(doc + " " + params);
			}
			body = answers.getOrDefault(doc, p -> "1").apply(params).getBytes(StandardCharsets.UTF_8);
			// A page for a WebView (e.g. the prices tab) needs its type.
			if (new String(body, StandardCharsets.UTF_8).startsWith("<html")) exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		}
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> params = new HashMap<>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** Serves another path on the fake's port, e.g. for a download host pointed at 127.0.0.1. */
	public void serve(String path, com.sun.net.httpserver.HttpHandler handler) {
		m_server.createContext(path, handler);
	}

	/** Writes the config file (Properties lines) the program reads at start. */
	public ProgramRun config(String properties) throws Exception {
		Files.writeString(home.resolve("config.properties"), properties);
		return this;
	}

	/** Starts the program with these flags and waits only for its main window (a modal may open first). */
	public void launch(String... args) throws Exception {
		Thread app = new Thread(() -> ATLmanager.main(args));
		app.setDaemon(true);
		app.start();
		for (int i = 0; i < 600 && ATLmanager.s_primaryStage == null; i++) Thread.sleep(100);
	}

	/** Starts the program with these flags and waits until its first view is shown. */
	public AtlManagerApp start(String... args) throws Exception {
		launch(args);
		for (int i = 0; i < 600; i++) {
			Thread.sleep(100);
			AtlManagerApp amApp = app();
			if (amApp != null && onFx(amApp::getCurrentView) != null) {
				waitFx();
				return amApp;
			}
		}
		throw new AssertionError("the program did not show its first view");
	}

	/** The program's AtlManagerApp, once ATLmanager has created it. */
	public static AtlManagerApp app() throws Exception {
		Field field = ATLmanager.class.getDeclaredField("s_app");
		field.setAccessible(true);
		return (AtlManagerApp) field.get(null);
	}

	/** The program's current view. */
	public static View view() throws Exception {
		return onFx(() -> app().getCurrentView());
	}

	/** Runs on the FX thread and waits for the result. */
	public static <T> T onFx(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	/** Lets the FX thread work off what is queued. */
	public static void waitFx() throws Exception {
		Thread.sleep(300);
		onFx(() -> null);
	}

	/** All texts shown in the main window, upper case. */
	public static String shownTexts() throws Exception {
		return onFx(() -> {
			List<String> texts = new ArrayList<>();
			collect(ATLmanager.s_primaryStage.getScene().getRoot(), texts);
			return String.join("|", texts);
		});
	}

	/** Waits up to 30 s for a showing window (dialogs too) whose texts, upper case, contain text. */
	public static Window awaitWindow(String text) throws Exception {
		for (int i = 0; i < 300; i++) {
			Window found = null;
			try {
				found = onFx(() -> {
					for (Window w : Window.getWindows()) {
						if (w.isShowing() && w.getScene() != null && texts(w).contains(text.toUpperCase())) return w;
					}
					return null;
				});
			} catch (IllegalStateException e) {
				// JavaFX not started yet
			}
			if (found != null) return found;
			Thread.sleep(100);
		}
		throw new AssertionError("no window shows " + text);
	}

	/** All texts of a window, upper case. */
	public static String texts(Window window) {
		List<String> texts = new ArrayList<>();
		collect(window.getScene().getRoot(), texts);
		return String.join("|", texts);
	}

	/** Fires, later on the FX thread (a dialog it opens may block), the window's button with this text. */
	public static void fire(Window window, String text) throws Exception {
		ButtonBase button = onFx(() -> find(window.getScene().getRoot(), ButtonBase.class, b -> text.equalsIgnoreCase(String.valueOf(b.getText()).trim())));
		if (button == null) throw new AssertionError("no button " + text + " in " + onFx(() -> texts(window)));
		Platform.runLater(button::fire);
	}

	/** The first node of this type under node that passes the test, or null. */
	public static <T> T find(Node node, Class<T> type, Predicate<T> test) {
		if (type.isInstance(node) && test.test(type.cast(node))) return type.cast(node);
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				T found = find(child, type, test);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Waits up to 30 s until the current view is of this class. */
	public static <T extends View> T waitView(Class<T> type) throws Exception {
		for (int i = 0; i < 300 && !type.isInstance(view()); i++) Thread.sleep(100);
		if (!type.isInstance(view())) throw new AssertionError("view " + view() + ", not " + type.getSimpleName());
		waitFx();
		return type.cast(view());
	}

	/** Waits up to 30 s for an open window, other than the main one, whose title or texts hold this text. */
	public static Window window(String text) throws Exception {
		for (int i = 0; i < 300; i++) {
			Window found = onFx(() -> {
				for (Window w : Window.getWindows()) {
					if (w == ATLmanager.s_primaryStage || w.getScene() == null) continue;
					List<String> texts = new ArrayList<>();
					collect(w.getScene().getRoot(), texts);
					String title = w instanceof Stage ? ((Stage) w).getTitle() : null;
					if (String.join("|", texts).contains(text.toUpperCase()) || (title != null && title.contains(text))) return w;
				}
				return null;
			});
			if (found != null) return found;
			Thread.sleep(100);
		}
		throw new AssertionError("no window with " + text);
	}

	/** The first node of this type in the window (main window: ATLmanager.s_primaryStage) that matches. */
	public static <T> T find(Window window, Class<T> type, Predicate<T> test) throws Exception {
		T found = onFx(() -> find(window.getScene().getRoot(), type, test));
		if (found == null) throw new AssertionError("no such " + type.getSimpleName() + " in " + window);
		return found;
	}

	/** Fires the shown button with this text (trimmed, any case); later on the FX thread, since it may open a modal. */
	public static void press(Window window, String text) throws Exception {
		ButtonBase button = find(window, ButtonBase.class, b -> b.getText() != null && b.getText().trim().equalsIgnoreCase(text) && shown(b));
		Platform.runLater(button::fire);
		Thread.sleep(300);
	}

	private static boolean shown(Node node) {
		for (Node n = node; n != null; n = n.getParent()) if (!n.isVisible()) return false;
		return true;
	}

	public static void collect(Node node, List<String> texts) {
		if (node instanceof Labeled) texts.add(String.valueOf(((Labeled) node).getText()).toUpperCase());
		if (node instanceof Text) texts.add(String.valueOf(((Text) node).getText()).toUpperCase());
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) collect(child, texts);
		}
	}

	/** The first node of the main window that matches the CSS selector ("#id", ".class"), or null. */
	public static Node lookup(String selector) throws Exception {
		return onFx(() -> ATLmanager.s_primaryStage.getScene().getRoot().lookup(selector));
	}

	/** Fires a button later on the FX thread, without waiting (its handler may open a dialog). */
	public static void fire(Node button) {
		Platform.runLater(() -> ((ButtonBase) button).fire());
	}

	/** Waits up to the seconds given until the condition holds; false if it never did. */
	public static boolean waitFor(int seconds, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			if (condition.call()) return true;
			Thread.sleep(100);
		}
		return condition.call();
	}

	/** All texts of the open windows other than the main one (dialogs), upper case. */
	public static String dialogTexts() throws Exception {
		return onFx(() -> {
			List<String> texts = new ArrayList<>();
			for (Window window : Window.getWindows()) {
				if (window != ATLmanager.s_primaryStage && window.getScene() != null) collect(window.getScene().getRoot(), texts);
			}
			return String.join("|", texts);
		});
	}

	/** Fires the button with this text (trimmed, any case) in an open dialog; false if there is none. */
	public static boolean pressInDialog(String text) throws Exception {
		Node button = onFx(() -> {
			for (Window window : Window.getWindows()) {
				if (window == ATLmanager.s_primaryStage || window.getScene() == null) continue;
				for (Node node : window.getScene().getRoot().lookupAll(".button")) {
					if (node instanceof ButtonBase && text.equalsIgnoreCase(String.valueOf(((ButtonBase) node).getText()).trim())) return node;
				}
			}
			return null;
		});
		if (button != null) fire(button);
		return button != null;
	}

	/** The first shown node of the main window whose text is this (any case), or null. */
	public static Node find(String text) throws Exception {
		return onFx(() -> find(ATLmanager.s_primaryStage.getScene().getRoot(), text, false));
	}

	private static Node find(Node node, String text, boolean clickable) {
		String shown = node instanceof Labeled ? ((Labeled) node).getText() : node instanceof Text ? ((Text) node).getText() : null;
		if (shown != null && shown.equalsIgnoreCase(text) && node.isVisible()) {
			Node target = node;
			while (clickable && target != null && target.getOnMouseClicked() == null) target = target.getParent();
			if (target != null) return target;
		}
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				Node found = find(child, text, clickable);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Clicks (primary button) the first shown item of the main window with this text that reacts to clicks. */
	public static void click(String text) throws Exception {
		Node target = onFx(() -> find(ATLmanager.s_primaryStage.getScene().getRoot(), text, true));
		if (target == null) throw new AssertionError("nothing to click shows " + text + ": " + shownTexts());
		click(target, MouseButton.PRIMARY);
	}

	/** Fires a mouse click of this button on the node. */
	public static void click(Node node, MouseButton button) throws Exception {
		onFx(() -> {
			Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, button, 1, false, false, false, false,
					button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, true, false, false, null));
			return null;
		});
	}

	/** Fires the main window's button with this text later on the FX thread (it may open a dialog). */
	public static void press(String text) throws Exception {
		Node button = find(text);
		if (!(button instanceof ButtonBase)) throw new AssertionError("no button " + text + ": " + shownTexts());
		Platform.runLater(((ButtonBase) button)::fire);
	}

	/** The nodes of every open window that match, main window first. */
	public static List<Node> find(Predicate<Node> match) throws Exception {
		return onFx(() -> {
			List<Node> found = new ArrayList<>();
			for (Window window : new ArrayList<>(Window.getWindows())) {
				if (window.getScene() != null) nodes(window.getScene().getRoot(), match, found);
			}
			return found;
		});
	}

	/** Adds the node and its descendants that match, depth first. */
	public static void nodes(Node node, Predicate<Node> match, List<Node> found) {
		if (match.test(node)) found.add(node);
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) nodes(child, match, found);
		}
	}

	/**
	 * Fires the first enabled button whose text (trimmed) or id is this, without waiting for its
	 * action: an alert it opens (showAndWait) stays open for {@link #answer}.
	 */
	public static void fire(String text) throws Exception {
		List<Node> buttons = find(n -> n instanceof ButtonBase && !n.isDisabled()
				&& (text.equals(n.getId()) || text.equals(String.valueOf(((ButtonBase) n).getText()).trim())));
		if (buttons.isEmpty()) throw new AssertionError("no button " + text + " in " + shownTexts());
		Platform.runLater(((ButtonBase) buttons.get(0))::fire);
		waitFx();
	}

	/**
	 * Waits for a window other than the main one with this button (text trimmed, any case), fires it
	 * without waiting for its action and returns the texts that window showed, upper case.
	 */
	public static String answer(String button) throws Exception {
		for (int i = 0; i < 200; i++) {
			String shown = onFx(() -> {
				for (Window window : new ArrayList<>(Window.getWindows())) {
					if (window == ATLmanager.s_primaryStage || window.getScene() == null) continue;
					List<Node> found = new ArrayList<>();
					nodes(window.getScene().getRoot(), n -> n instanceof ButtonBase
							&& button.trim().equalsIgnoreCase(String.valueOf(((ButtonBase) n).getText()).trim()), found);
					if (!found.isEmpty()) {
						List<String> texts = new ArrayList<>();
						collect(window.getScene().getRoot(), texts);
						Platform.runLater(((ButtonBase) found.get(0))::fire);
						return String.join("|", texts);
					}
				}
				return null;
			});
			if (shown != null) {
				waitFx();
				return shown;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window with " + button + "; main window: " + shownTexts());
	}

	/** Drags this content over the node and, if the node accepts it, drops it there; true when the drop completed. */
	public static boolean drop(Node target, ClipboardContent content) throws Exception {
		return onFx(() -> {
			DragEvent over = dragEvent(DragEvent.DRAG_OVER, content);
			Event.fireEvent(target, over);
			if (!over.isAccepted()) return false;
			DragEvent drop = dragEvent(DragEvent.DRAG_DROPPED, content);
			Event.fireEvent(target, drop);
			return drop.isDropCompleted();
		});
	}

	private static DragEvent dragEvent(EventType<DragEvent> type, ClipboardContent content) throws Exception {
		Class.forName(Dragboard.class.getName(), true, ProgramRun.class.getClassLoader());
		TKClipboard local = Toolkit.getToolkit().createLocalClipboard();
		TKClipboard peer = (TKClipboard) Proxy.newProxyInstance(ProgramRun.class.getClassLoader(), new Class<?>[] { TKClipboard.class },
				(proxy, method, args) -> method.getName().equals("getTransferModes") ? EnumSet.allOf(TransferMode.class) : method.invoke(local, args));
		Dragboard board = DragboardHelper.createDragboard(peer);
		board.setContent(content);
		return new DragEvent(type, board, 0, 0, 0, 0, TransferMode.COPY, null, null, null);
	}

	/** A field of the object (or of its superclasses), private ones too. */
	public static Object field(Object object, String name) throws Exception {
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				// next superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Waits (up to 20 s) until the condition holds; it is checked on the calling thread. */
	public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (condition.call()) return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Queues an action on the FX thread without waiting: for actions that open a modal dialog. */
	public static void later(Runnable action) {
		Platform.runLater(action);
	}

	/** The first node of the main window (depth first) of this type that passes the test, or null. */
	public static <T extends Node> T find(Class<T> type, java.util.function.Predicate<T> test) throws Exception {
		return onFx(() -> find(ATLmanager.s_primaryStage.getScene().getRoot(), type, test));
	}

	/** Clicks the node (a primary mouse click, bubbling up to its parents' handlers); does not wait. */
	public static void click(Node node) {
		click(node, false);
	}

	/** Clicks the node, with Ctrl held down or not; does not wait. */
	public static void click(Node node, boolean control) {
		later(() -> javafx.event.Event.fireEvent(node, new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED,
				1, 1, 1, 1, javafx.scene.input.MouseButton.PRIMARY, 1, false, control, false, false, true, false, false,
				true, false, false, null)));
	}

	/** Clicks the catalogue tile showing this name. */
	public static void clickTile(String name) throws Exception {
		Labeled label = find(Labeled.class, l -> l.getStyleClass().contains("catalogue-item-text-label")
				&& String.valueOf(l.getText()).toUpperCase().contains(name.toUpperCase()));
		if (label == null) throw new AssertionError("no tile '" + name + "' in " + shownTexts());
		click(label);
	}

	/** The wizard's next button (SIGUIENTE), fired without waiting: it may open dialogs. */
	public static void next() throws Exception {
		header("m_btNext");
	}

	/** Fires a button of the program's frame (AtlManagerApp field: m_btCatalog, m_btNext...) without waiting. */
	public static void header(String field) throws Exception {
		Field f = AtlManagerApp.class.getDeclaredField(field);
		f.setAccessible(true);
		javafx.scene.control.Button button = (javafx.scene.control.Button) f.get(app());
		later(button::fire);
	}

	/** Fires the first button inside the node showing this text, without waiting. */
	public static void fireIn(Node parent, String text) throws Exception {
		javafx.scene.control.Button button = onFx(() -> find(parent, javafx.scene.control.Button.class, b -> text.equals(b.getText())));
		if (button == null) throw new AssertionError("no button '" + text + "' in " + parent);
		later(button::fire);
	}

	/** Drops these files on the node, as a drag and drop from the desktop would; does not wait. */
	public static void dropFiles(Node target, List<java.io.File> files) {
		later(() -> {
			javafx.scene.input.Dragboard board = com.sun.javafx.scene.input.DragboardHelper.createDragboard(
					com.sun.javafx.tk.Toolkit.getToolkit().createLocalClipboard());
			javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
			content.putFiles(files);
			board.setContent(content);
			javafx.event.Event.fireEvent(target, new javafx.scene.input.DragEvent(javafx.scene.input.DragEvent.DRAG_DROPPED, board,
					1, 1, 1, 1, javafx.scene.input.TransferMode.COPY, null, null, null));
		});
	}

	/**
	 * From any view: the catalogue button (leaving an editor when it asks), the category tile, the
	 * product tile, then next on its options, up to the first view after the options.
	 */
	public static void openProduct(String category, String product) throws Exception {
		header("m_btCatalog");
		waitUntil("the catalogue", () -> {
			String dialog = dialogTexts();
			if (dialog.contains("PERDERÁS")) answerDialog("PERDERÁS", "SÍ");
			return view() instanceof CatalogueView && shownTexts().contains(category.toUpperCase());
		});
		waitFx();
		clickTile(category);
		waitUntil("the tile " + product, () -> shownTexts().contains(product.toUpperCase()));
		waitFx();
		clickTile(product);
		waitUntil("the options", () -> view() instanceof com.allerel.atlmanager3d.app.OptionsView);
		waitFx();
		View options = view();
		next();
		waitUntil("the view after the options", () -> view() != options);
		waitFx();
	}

	/**
	 * Waits for a dialog showing this text and fires its button with that label (its default button
	 * for ""); returns the dialog's texts.
	 */
	public static String answerDialog(String shows, String button) throws Exception {
		String[] texts = new String[1];
		waitUntil("a dialog showing '" + shows + "'", () -> onFx(() -> {
			for (javafx.stage.Window window : javafx.stage.Window.getWindows()) {
				if (window == ATLmanager.s_primaryStage || !window.isShowing() || window.getScene() == null) continue;
				List<String> shown = new ArrayList<>();
				collect(window.getScene().getRoot(), shown);
				texts[0] = String.join("|", shown);
				javafx.scene.control.Button b = find(window.getScene().getRoot(), javafx.scene.control.Button.class,
						x -> button.isEmpty() ? x.isDefaultButton() : button.equalsIgnoreCase(String.valueOf(x.getText()).trim()));
				if (texts[0].contains(shows.toUpperCase()) && b != null) {
					later(b::fire);
					return true;
				}
			}
			return false;
		}));
		waitFx();
		return texts[0];
	}

	@Override
	public void close() {
		m_server.stop(0);
	}
}
