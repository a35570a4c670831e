package com.allerel.atlmanager3d;

import com.allerel.atlmanager3d.app.AtlManagerApp;
import com.allerel.atlmanager3d.app.View;
import com.allerel.atlmanager3d.manager.ATLmanager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test support: the program started as ATLmanager starts it (debug mode, sample catalogue), with a
 * fake of the lab's web service on 127.0.0.1:80 (debug mode's localhost/ATLWebService). Each test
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
		m_server.start();
		System.setProperty("atlmanager.home", home.toString());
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

	public static void collect(Node node, List<String> texts) {
		if (node instanceof Labeled) texts.add(String.valueOf(((Labeled) node).getText()).toUpperCase());
		if (node instanceof Text) texts.add(String.valueOf(((Text) node).getText()).toUpperCase());
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) collect(child, texts);
		}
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
		return onFx(() -> {
			List<Node> nodes = new ArrayList<>();
			all(window.getScene().getRoot(), nodes);
			for (Node node : nodes) {
				if (type.isInstance(node) && test.test(type.cast(node))) return type.cast(node);
			}
			throw new AssertionError("no such " + type.getSimpleName() + " in " + window);
		});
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

	private static void all(Node node, List<Node> nodes) {
		nodes.add(node);
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) all(child, nodes);
		}
	}

	@Override
	public void close() {
		m_server.stop(0);
	}
}
