/*
 * Stand-in of the lab's servers (web service, download hosts, FTP server), written for this
 * project's runs and tests only. It answers what the program's callers parse; it is not the
 * lab's software.
 */
package stubs.labserver;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Users of the stand-in, read from stubs/data/users.properties on every look-up (edits apply at
 * once): {@code <code>=<password>;<trading name>;<route>;<partner>;<gip>}.
 * Codes compare as 6-digit numbers ("1" and "000001" are the same user).
 */
final class Users {

	record User(String code, String password, String name, String route, String partner, String gip) {}

	private final Path file;

	Users(Path file) {
		this.file = file;
	}

	/** Six-digit form of a numeric code (the FTP user is "AM" + this); other text is returned trimmed. */
	static String code6(String code) {
		if (code == null) return "";
		String c = code.trim();
		if (!c.matches("\\d+")) return c;
		StringBuilder sb = new StringBuilder(c);
		while (sb.length() < 6) sb.insert(0, '0');
		return sb.toString();
	}

	User find(String code) {
		String wanted = code6(code);
		if (wanted.isEmpty()) return null;
		Properties props = new Properties();
		try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			props.load(r);
		} catch (IOException e) {
			LabServer.log("users: cannot read " + file + ": " + e.getMessage());
			return null;
		}
		for (String key : props.stringPropertyNames()) {
			if (!code6(key).equals(wanted)) continue;
			String[] f = props.getProperty(key).split(";", -1);
			return new User(wanted, f[0], field(f, 1), field(f, 2), field(f, 3), field(f, 4));
		}
		return null;
	}

	/** The user when code and password match, else null. */
	User check(String code, String password) {
		User u = find(code);
		return (u != null && password != null && u.password().equals(password.trim())) ? u : null;
	}

	private static String field(String[] f, int i) {
		return i < f.length ? f[i].trim() : "";
	}
}
