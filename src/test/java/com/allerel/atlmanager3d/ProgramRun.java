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

	/** The visible texts of the main window's labels and buttons (as written), joined by "|". */
	public static String shown() throws Exception {
		return onFx(() -> {
			List<Node> all = new ArrayList<>();
			nodes(ATLmanager.s_primaryStage.getScene().getRoot(), n -> true, all);
			List<String> texts = new ArrayList<>();
			for (Node node : all) {
				if (node instanceof Labeled && node.isVisible() && !String.valueOf(((Labeled) node).getText()).isBlank()) texts.add(((Labeled) node).getText());
			}
			return String.join("|", texts);
		});
	}

	/** All texts of a window, upper case. */
	public static String texts(Window window) {
		List<String> texts = new ArrayList<>();
		collect(window.getScene().getRoot(), texts);
		return String.join("|", texts);
	}

	/** All texts of the open windows other than the main one (dialogs), upper case; "" when there is none. */
	public static String dialogTexts() throws Exception {
		return onFx(() -> {
			List<String> texts = new ArrayList<>();
			for (Window window : new ArrayList<>(Window.getWindows())) {
				if (window != ATLmanager.s_primaryStage && window.getScene() != null) collect(window.getScene().getRoot(), texts);
			}
			return String.join("|", texts);
		});
	}

	public static void collect(Node node, List<String> texts) {
		if (node instanceof Labeled) texts.add(String.valueOf(((Labeled) node).getText()).toUpperCase());
		if (node instanceof Text) texts.add(String.valueOf(((Text) node).getText()).toUpperCase());
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) collect(child, texts);
		}
	}

	/**
	 * Waits up to 30 s until the call gives a result other than null or false, and returns it. A call
	 * that throws counts as "not yet" (a file the program is replacing is absent for a moment, a node
	 * is not built yet); at the timeout its last exception is the failure's cause.
	 */
	public static <T> T waitFor(Callable<T> condition) throws Exception {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		Throwable last = null;
		do {
			try {
				T result = condition.call();
				if (result != null && !Boolean.FALSE.equals(result)) return result;
			} catch (Exception | AssertionError e) {
				last = e;
			}
			Thread.sleep(100);
		} while (System.nanoTime() < end);
		String state;
		try {
			state = "view " + view() + "; shown: " + shownTexts() + "; dialogs: " + dialogTexts();
		} catch (Exception | AssertionError e) {
			state = "no window (" + e + ")";
		}
		AssertionError failed = new AssertionError("waited in vain; " + state);
		if (last != null) failed.initCause(last);
		throw failed;
	}

	/** Waits until the current view is of this class, then lets the FX thread settle. */
	public static <T extends View> T waitView(Class<T> type) throws Exception {
		waitFor(() -> type.isInstance(view()));
		waitFx();
		return type.cast(view());
	}

	/** Waits for a showing window, other than the main one, whose title or texts hold this text (any case). */
	public static Window window(String text) throws Exception {
		return waitFor(() -> onFx(() -> {
			for (Window w : new ArrayList<>(Window.getWindows())) {
				if (w == ATLmanager.s_primaryStage || !w.isShowing() || w.getScene() == null) continue;
				String title = w instanceof Stage ? ((Stage) w).getTitle() : null;
				if (texts(w).contains(text.toUpperCase()) || (title != null && title.toUpperCase().contains(text.toUpperCase()))) return w;
			}
			return null;
		}));
	}

	/** Adds the node and its descendants that match, depth first (on the caller's thread). */
	public static void nodes(Node node, Predicate<Node> match, List<Node> found) {
		if (match.test(node)) found.add(node);
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) nodes(child, match, found);
		}
	}

	/** The nodes of every showing window that match, main window first. */
	public static List<Node> find(Predicate<Node> match) throws Exception {
		return onFx(() -> {
			List<Node> found = new ArrayList<>();
			for (Window window : new ArrayList<>(Window.getWindows())) {
				if (window.isShowing() && window.getScene() != null) nodes(window.getScene().getRoot(), match, found);
			}
			return found;
		});
	}

	/** The first node of this type in the showing windows (main window first) that passes the test, or null. */
	@SuppressWarnings("unchecked")
	public static <T> T find(Class<T> type, Predicate<T> test) throws Exception {
		List<Node> found = find(n -> type.isInstance(n) && test.test((T) n));
		return found.isEmpty() ? null : type.cast(found.get(0));
	}

	/** The first node of this type under node (node too) that passes the test, or null. */
	public static <T> T find(Node node, Class<T> type, Predicate<T> test) throws Exception {
		if (!Platform.isFxApplicationThread()) return onFx(() -> find(node, type, test));
		List<Node> found = new ArrayList<>();
		nodes(node, n -> type.isInstance(n) && test.test(type.cast(n)), found);
		return found.isEmpty() ? null : type.cast(found.get(0));
	}

	/**
	 * The first node of the showing windows (main window first) whose id is this, or shown with this
	 * text, trimmed (same case first, else any case); null when there is none.
	 */
	public static Node find(String text) throws Exception {
		List<Node> found = find(n -> text.equals(n.getId()) || (text.equalsIgnoreCase(textOf(n)) && shown(n)));
		for (Node node : found) {
			if (text.equals(node.getId()) || text.equals(textOf(node))) return node;
		}
		return found.isEmpty() ? null : found.get(0);
	}

	private static String textOf(Node node) {
		String text = node instanceof Labeled ? ((Labeled) node).getText() : node instanceof Text ? ((Text) node).getText() : null;
		return text == null ? null : text.trim();
	}

	private static boolean shown(Node node) {
		for (Node n = node; n != null; n = n.getParent()) if (!n.isVisible()) return false;
		return true;
	}

	/** The first node of the main window that matches the CSS selector ("#id", ".class"), or null. */
	public static Node lookup(String selector) throws Exception {
		return onFx(() -> ATLmanager.s_primaryStage.getScene().getRoot().lookup(selector));
	}

	/** Waits for the shown, enabled node with this id or text (see {@link #find(String)}) and presses it. */
	public static void press(String text) throws Exception {
		press(waitFor(() -> {
			Node node = find(text);
			return node != null && !node.isDisabled() ? node : null;
		}));
	}

	/**
	 * Presses the node later on the FX thread, without waiting for its action (a modal it opens stays
	 * open for {@link #answer}): a button fires (unless it reacts to clicks only), another node gets a
	 * primary click; then lets the FX thread settle.
	 */
	public static void press(Node node) throws Exception {
		if (node == null) throw new AssertionError("nothing to press; shown: " + shownTexts());
		Platform.runLater(() -> {
			if (node instanceof ButtonBase && (((ButtonBase) node).getOnAction() != null || node.getOnMouseClicked() == null)) ((ButtonBase) node).fire();
			else fireClick(node, MouseButton.PRIMARY, false);
		});
		waitFx();
	}

	/**
	 * Waits for a window other than the main one with this button (text trimmed, any case; "" for its
	 * default button), the newest first, fires it later on the FX thread and returns the texts that
	 * window showed, upper case.
	 */
	public static String answer(String button) throws Exception {
		String shown = waitFor(() -> onFx(() -> {
			List<Window> windows = new ArrayList<>(Window.getWindows());
			java.util.Collections.reverse(windows);
			for (Window window : windows) {
				if (window == ATLmanager.s_primaryStage || !window.isShowing() || window.getScene() == null) continue;
				ButtonBase found = find(window.getScene().getRoot(), ButtonBase.class, b -> button.isEmpty()
						? b instanceof javafx.scene.control.Button && ((javafx.scene.control.Button) b).isDefaultButton()
						: button.trim().equalsIgnoreCase(String.valueOf(b.getText()).trim()));
				if (found != null) {
					String texts = texts(window);
					Platform.runLater(found::fire);
					return texts;
				}
			}
			return null;
		}));
		waitFx();
		return shown;
	}

	/** Fires a mouse click of this button on the node and waits for its handlers. */
	public static void click(Node node, MouseButton button) throws Exception {
		onFx(() -> {
			fireClick(node, button, false);
			return null;
		});
	}

	/** Clicks the node (primary button), with Ctrl held down or not; does not wait. */
	public static void click(Node node, boolean control) {
		Platform.runLater(() -> fireClick(node, MouseButton.PRIMARY, control));
	}

	private static void fireClick(Node node, MouseButton button, boolean control) {
		Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, button, 1, false, control, false, false,
				button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, true, false, false, null));
	}

	/** Names (as shown) of the catalogue tiles. */
	public static List<String> tiles() throws Exception {
		List<String> names = new ArrayList<>();
		for (Node tile : find(n -> n.getStyleClass().contains("catalogue-item"))) {
			names.add(((Labeled) find(tile, Node.class, n -> n.getStyleClass().contains("catalogue-item-name"))).getText());
		}
		return names;
	}

	/** Waits for the tile whose shown name holds this one (any case) and returns its part with this style class. */
	public static Node tilePart(String name, String styleClass) throws Exception {
		return waitFor(() -> {
			for (Node tile : find(n -> n.getStyleClass().contains("catalogue-item"))) {
				Labeled label = (Labeled) find(tile, Node.class, n -> n.getStyleClass().contains("catalogue-item-name"));
				if (label.getText().toUpperCase().contains(name.toUpperCase())) return find(tile, Node.class, n -> n.getStyleClass().contains(styleClass));
			}
			return null;
		});
	}

	/** Clicks the name box of a tile, as a user opens a category or product. */
	public static void openTile(String name) throws Exception {
		press(tilePart(name, "catalogue-item-vbox"));
	}

	/** Types the text into the field key by key. */
	public static void type(javafx.scene.control.TextField field, String text) throws Exception {
		onFx(() -> {
			field.requestFocus();
			field.end();
			for (char c : text.toCharArray()) {
				Event.fireEvent(field, new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_TYPED, String.valueOf(c), "",
						javafx.scene.input.KeyCode.UNDEFINED, false, false, false, false));
			}
			return null;
		});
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

	/** The wizard's next button (SIGUIENTE), fired without waiting: it may open dialogs. */
	public static void next() throws Exception {
		header("m_btNext");
	}

	/** Fires a button of the program's frame (AtlManagerApp field: m_btCatalog, m_btNext...) without waiting. */
	public static void header(String field) throws Exception {
		Field f = AtlManagerApp.class.getDeclaredField(field);
		f.setAccessible(true);
		javafx.scene.control.Button button = (javafx.scene.control.Button) f.get(app());
		Platform.runLater(button::fire);
	}

	/** Drops these files on the node, as a drag and drop from the desktop would; does not wait. */
	public static void dropFiles(Node target, List<java.io.File> files) {
		Platform.runLater(() -> {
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
		waitFor(() -> {
			if (dialogTexts().contains("PERDERÁS")) answer("SÍ");
			return view() instanceof CatalogueView && shownTexts().contains(category.toUpperCase());
		});
		waitFx();
		openTile(category);
		waitFor(() -> shownTexts().contains(product.toUpperCase()));
		waitFx();
		openTile(product);
		View options = waitView(com.allerel.atlmanager3d.app.OptionsView.class);
		next();
		waitFor(() -> view() != options);
		waitFx();
	}

	@Override
	public void close() {
		m_server.stop(0);
	}
}
