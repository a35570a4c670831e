/*
 * Stand-in of the lab's servers (web service, download hosts, FTP server), written for this
 * project's runs and tests only. It answers what the program's callers parse; it is not the
 * lab's software.
 */
package stubs.labserver;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Registry of the orders: one properties file per order, <work>/orders/<id>.properties
 * (user, date, reference, description, state, cardpaid, courierId, courierName, trackingId,
 * trackingBaseUrl). A tester may edit "state" or the tracking keys by hand.
 * An order's files arrive by FTP in <work>/ftp/AM<code>/<id>/; its <id>.lac comes last.
 */
final class Orders {

	static final String NOT_RECEIVED = "No recibido";
	static final String RECEIVED = "Recibido";
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
	private static final int FIRST_ID = 10001;

	private final Path dir;
	private final Path ftpRoot;
	private final Users users;

	Orders(Path work, Users users) throws IOException {
		this.dir = work.resolve("orders");
		this.ftpRoot = work.resolve("ftp");
		this.users = users;
		Files.createDirectories(dir);
	}

	/** Registers a new order of the user and returns its properties (with "id"). */
	synchronized Properties register(String code, String reference, String description, boolean cardPaid) throws IOException {
		int id = ids().stream().max(Integer::compare).map(n -> n + 1).orElse(FIRST_ID);
		Users.User user = users.find(code);
		Properties o = new Properties();
		o.setProperty("user", Users.code6(code));
		o.setProperty("date", LocalDateTime.now().format(DATE));
		o.setProperty("reference", reference == null ? "" : reference);
		o.setProperty("description", description == null ? "" : description);
		o.setProperty("state", NOT_RECEIVED);
		o.setProperty("cardpaid", Boolean.toString(cardPaid));
		o.setProperty("courierId", "");
		o.setProperty("courierName", user == null ? "" : user.route());
		o.setProperty("trackingId", "");
		o.setProperty("trackingBaseUrl", "");
		save(id, o);
		o.setProperty("id", Integer.toString(id));
		return o;
	}

	/** The order's properties (with "id"), or null when it is not registered. */
	synchronized Properties get(int id) {
		Path f = dir.resolve(id + ".properties");
		if (!Files.isRegularFile(f)) return null;
		Properties o = new Properties();
		try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
			o.load(r);
		} catch (IOException e) {
			LabServer.log("orders: cannot read " + f + ": " + e.getMessage());
			return null;
		}
		o.setProperty("id", Integer.toString(id));
		return o;
	}

	/** The order when it exists and belongs to the user (code compared in 6-digit form). */
	Properties getOwned(int id, String code) {
		Properties o = get(id);
		return (o != null && o.getProperty("user", "").equals(Users.code6(code))) ? o : null;
	}

	/** <work>/ftp/AM<code>/<id>/<id>.lac */
	Path lacFile(Properties o) {
		String id = o.getProperty("id");
		return ftpRoot.resolve("AM" + o.getProperty("user")).resolve(id).resolve(id + ".lac");
	}

	boolean lacReceived(Properties o) {
		return Files.isRegularFile(lacFile(o));
	}

	/** State name: "No recibido" until the .lac is in the user's FTP folder, then the stored state ("Recibido" at least). */
	String stateName(Properties o) {
		String state = o.getProperty("state", NOT_RECEIVED);
		if (state.equals(NOT_RECEIVED) && lacReceived(o)) return RECEIVED;
		return state;
	}

	/** Closes the order: "OK", or an error text when its .lac has not arrived. */
	synchronized String finish(Properties o) throws IOException {
		if (!lacReceived(o)) return "ERROR: order file " + o.getProperty("id") + ".lac not received";
		if (o.getProperty("state", NOT_RECEIVED).equals(NOT_RECEIVED)) {
			o.setProperty("state", RECEIVED);
			o.setProperty("finished", LocalDateTime.now().format(DATE));
			save(Integer.parseInt(o.getProperty("id")), o);
		}
		return "OK";
	}

	/** The user's orders, newest first. */
	synchronized List<Properties> ofUser(String code) {
		String c = Users.code6(code);
		List<Properties> list = new ArrayList<>();
		for (int id : ids()) {
			Properties o = get(id);
			if (o != null && o.getProperty("user", "").equals(c)) list.add(o);
		}
		list.sort(Comparator.comparingInt((Properties o) -> Integer.parseInt(o.getProperty("id"))).reversed());
		return list;
	}

	private List<Integer> ids() {
		List<Integer> ids = new ArrayList<>();
		try (Stream<Path> files = Files.list(dir)) {
			files.map(p -> p.getFileName().toString())
				.filter(n -> n.matches("\\d+\\.properties"))
				.forEach(n -> ids.add(Integer.parseInt(n.substring(0, n.indexOf('.')))));
		} catch (IOException e) {
			LabServer.log("orders: cannot list " + dir + ": " + e.getMessage());
		}
		return ids;
	}

	private void save(int id, Properties o) throws IOException {
		Properties copy = new Properties();
		copy.putAll(o);
		copy.remove("id");
		try (Writer w = Files.newBufferedWriter(dir.resolve(id + ".properties"), StandardCharsets.UTF_8)) {
			copy.store(w, "order " + id + " (stand-in registry)");
		}
	}
}
