/*
 * Stand-in of the lab's servers (web service, download hosts, FTP server), written for this
 * project's runs and tests only. It answers what the program's callers parse; it is not the
 * lab's software.
 */
package stubs.labserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The download hosts. At start the files are laid out in <work>/www/ under their URL paths,
 * zips built from stubs/data (plain, unencrypted, entry times taken from the files so a rebuild
 * of unchanged data gives the same bytes):
 * <ul>
 * <li>/atlmanager/options/atloptions.zip (options.xml + rules/*.txt), atloptions_old.zip (orderoptions.xml),
 *     /atlmanager/options/<code>/atlcustomoptions.zip (options.xml), atlcustomoptions_old.zip (orderoptions.xml)</li>
 * <li>/atlmanager/fonts/fonts.zip (stubs/data/fonts/* and DejaVuSans.ttf of the machine); /fonts/<Family>.ttf</li>
 * <li>/manager/templates/<dir>.zip, /atlmanager/models/<dir>.zip, /atlmanager/textures/<dir>.zip: one zip per folder</li>
 * <li>/manager/adverisiting/<file> (advert files; an advert folder is served zipped, entries under <name>/)</li>
 * <li>/manager/help/<name>.html</li>
 * </ul>
 * Also: any /manager/catalogue/... or /atlmanager/catalogue/... .png (blank placeholder), the
 * product pages /manager/product_{images,description}.php?idProduct=, and /atlmanager/update/<file>
 * from <work>/update/ (version.txt, made "0.0.0" if missing, setup.exe and setup.dmg; edit version.txt to offer an update).
 * Paths are taken as sent, with repeated slashes folded; the Host header is ignored.
 */
final class Downloads {

	private static final Path SYSTEM_FONT = Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

	private final Path data;
	private final Path www;
	private final Path update;
	private final Bills bills;
	private byte[] placeholder;

	Downloads(Path data, Path work, Bills bills) {
		this.data = data;
		this.www = work.resolve("www");
		this.update = work.resolve("update");
		this.bills = bills;
	}

	void build() throws IOException {
		deleteTree(www);
		Files.createDirectories(www);

		Path options = data.resolve("options");
		Path optOut = www.resolve("atlmanager/options");
		if (Files.isRegularFile(options.resolve("options.xml"))) {
			Map<String, Path> entries = new LinkedHashMap<>();
			entries.put("options.xml", options.resolve("options.xml"));
			entries.putAll(tree(options.resolve("rules"), "rules/"));
			zip(optOut.resolve("atloptions.zip"), entries);
		}
		zipOne(options.resolve("orderoptions.xml"), optOut.resolve("atloptions_old.zip"));
		for (Path d : list(options)) {
			if (!Files.isDirectory(d) || d.getFileName().toString().equals("rules")) continue;
			String code = d.getFileName().toString();
			zipOne(d.resolve("options.xml"), optOut.resolve(code).resolve("atlcustomoptions.zip"));
			zipOne(d.resolve("orderoptions.xml"), optOut.resolve(code).resolve("atlcustomoptions_old.zip"));
		}

		Map<String, Path> fonts = new LinkedHashMap<>();
		for (Path f : list(data.resolve("fonts"))) {
			if (!Files.isRegularFile(f)) continue;
			String name = f.getFileName().toString();
			fonts.put(name, f);
			if (name.toLowerCase(Locale.ROOT).matches(".*\\.(ttf|otf)")) copy(f, www.resolve("fonts").resolve(name));
		}
		if (Files.isRegularFile(SYSTEM_FONT)) fonts.putIfAbsent(SYSTEM_FONT.getFileName().toString(), SYSTEM_FONT);
		if (!fonts.isEmpty()) zip(www.resolve("atlmanager/fonts/fonts.zip"), fonts);

		zipFolders(data.resolve("templates"), www.resolve("manager/templates"), false);
		zipFolders(data.resolve("models"), www.resolve("atlmanager/models"), false);
		zipFolders(data.resolve("textures"), www.resolve("atlmanager/textures"), false);
		zipFolders(data.resolve("advert"), www.resolve("manager/adverisiting"), true);
		for (Path f : list(data.resolve("advert"))) {
			if (Files.isRegularFile(f)) copy(f, www.resolve("manager/adverisiting").resolve(f.getFileName()));
		}
		for (Path f : list(data.resolve("help"))) {
			if (Files.isRegularFile(f)) copy(f, www.resolve("manager/help").resolve(f.getFileName()));
		}

		Files.createDirectories(update);
		if (!Files.exists(update.resolve("version.txt"))) Files.writeString(update.resolve("version.txt"), "0.0.0\n");
		if (!Files.exists(update.resolve("setup.exe")))
			Files.writeString(update.resolve("setup.exe"), "stand-in installer: not a program\n");
		// outside Windows the program sends the browser to setup.dmg instead
		if (!Files.exists(update.resolve("setup.dmg")))
			Files.writeString(update.resolve("setup.dmg"), "stand-in installer: not a program\n");

		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xE0E0E0));
		g.fillRect(0, 0, 256, 256);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		placeholder = png.toByteArray();

		try (Stream<Path> files = Files.walk(www)) {
			LabServer.log("downloads: " + files.filter(Files::isRegularFile).count() + " files laid out in " + www);
		}
	}

	/** Name of the advert on offer (first advert file, .jpg or .zip), or null when there is none. */
	String advertName() throws IOException {
		for (Path f : list(www.resolve("manager/adverisiting"))) {
			String n = f.getFileName().toString();
			if (n.toLowerCase(Locale.ROOT).matches(".*\\.(jpg|zip)")) return n;
		}
		return null;
	}

	/** Answers a download path; 404 when there is nothing there. */
	void serve(HttpExchange ex, String rawPath, Map<String, String> params) throws IOException {
		String path = rawPath.replaceAll("/{2,}", "/");
		if (path.equals("/manager/product_images.php") || path.equals("/manager/product_description.php")) {
			String id = params.getOrDefault("idProduct", "");
			String desc = Bills.esc(bills.description(id));
			String body;
			if (path.endsWith("images.php")) {
				body = "<img src=\"/manager/catalogue/products/" + Bills.esc(id) + ".png\" width=\"256\" height=\"256\" alt=\"\">";
			} else {
				Double price = bills.price(id);
				body = "<p>Producto " + Bills.esc(id) + ". "
					+ (price == null ? "Precio: consultar." : "Precio por unidad: " + Bills.num(price) + " EUR + IVA.") + "</p>";
			}
			WebHandler.send(ex, 200, "text/html; charset=UTF-8", page(desc, "<h3>" + desc + "</h3>" + body));
			return;
		}

		Path root = path.startsWith("/atlmanager/update/") ? update : www;
		String rel = path.startsWith("/atlmanager/update/") ? path.substring("/atlmanager/update/".length()) : path.substring(1);
		Path file = root.resolve(rel).normalize();
		if (file.startsWith(root) && Files.isRegularFile(file)) {
			sendFile(ex, file);
		} else if (path.matches("/(manager|atlmanager)/catalogue/.+\\.png")) {
			WebHandler.send(ex, 200, "image/png", placeholder);
		} else {
			WebHandler.send(ex, 404, "text/plain; charset=UTF-8", "404 not found\n".getBytes(StandardCharsets.UTF_8));
		}
	}

	static byte[] page(String title, String body) {
		return ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body>\n"
			+ body + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8);
	}

	/** Whole file, or from an offset for "Range: bytes=N-" (206). */
	private static void sendFile(HttpExchange ex, Path file) throws IOException {
		long size = Files.size(file);
		long from = 0;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.trim().matches("bytes=\\d+-")) {
			from = Long.parseLong(range.trim().substring(6, range.trim().length() - 1));
		}
		if (from > 0 && from >= size) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
			WebHandler.send(ex, 416, "text/plain; charset=UTF-8", new byte[0]);
			return;
		}
		int status = from > 0 ? 206 : 200;
		long length = size - from;
		ex.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (status == 206) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
		ex.setAttribute("status", status);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", Long.toString(length));
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, length == 0 ? -1 : length);
		try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
			in.skipNBytes(from);
			in.transferTo(out);
		}
	}

	static String contentType(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.endsWith(".zip")) return "application/zip";
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=UTF-8";
		if (n.endsWith(".txt")) return "text/plain; charset=UTF-8";
		if (n.endsWith(".ttf")) return "font/ttf";
		if (n.endsWith(".otf")) return "font/otf";
		return "application/octet-stream";
	}

	/** One zip per sub-folder of src: <name>.zip with the folder's files (under <name>/ when prefixed). */
	private static void zipFolders(Path src, Path out, boolean prefixed) throws IOException {
		for (Path d : list(src)) {
			if (!Files.isDirectory(d)) continue;
			String name = d.getFileName().toString();
			Map<String, Path> entries = tree(d, prefixed ? name + "/" : "");
			if (!entries.isEmpty()) zip(out.resolve(name + ".zip"), entries);
		}
	}

	private static void zipOne(Path file, Path zip) throws IOException {
		if (Files.isRegularFile(file)) zip(zip, Map.of(file.getFileName().toString(), file));
	}

	/** Files under dir, entry name = prefix + path relative to dir ('/' separated), sorted. */
	private static Map<String, Path> tree(Path dir, String prefix) throws IOException {
		Map<String, Path> entries = new LinkedHashMap<>();
		if (!Files.isDirectory(dir)) return entries;
		try (Stream<Path> files = Files.walk(dir)) {
			files.filter(Files::isRegularFile).sorted().forEach(f ->
				entries.put(prefix + dir.relativize(f).toString().replace('\\', '/'), f));
		}
		return entries;
	}

	private static void zip(Path zip, Map<String, Path> entries) throws IOException {
		Files.createDirectories(zip.getParent());
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (Map.Entry<String, Path> e : entries.entrySet()) {
				ZipEntry entry = new ZipEntry(e.getKey());
				entry.setTime(Files.getLastModifiedTime(e.getValue()).toMillis());
				out.putNextEntry(entry);
				Files.copy(e.getValue(), out);
				out.closeEntry();
			}
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		Files.createDirectories(to.getParent());
		Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	private static List<Path> list(Path dir) throws IOException {
		List<Path> l = new ArrayList<>();
		if (!Files.isDirectory(dir)) return l;
		try (Stream<Path> s = Files.list(dir)) {
			s.sorted().forEach(l::add);
		}
		return l;
	}

	private static void deleteTree(Path dir) throws IOException {
		if (!Files.exists(dir)) return;
		try (Stream<Path> s = Files.walk(dir)) {
			for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
		}
	}
}
