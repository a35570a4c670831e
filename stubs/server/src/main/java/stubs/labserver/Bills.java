/*
 * Stand-in of the lab's servers (web service, download hosts, FTP server), written for this
 * project's runs and tests only. It answers what the program's callers parse; it is not the
 * lab's software.
 */
package stubs.labserver;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Billing stand-in: a Bill XML for a LAC. One line per product of [Products] (n=<productId>),
 * quantity from [P<n>_Options] UNITS (1 when missing), unit price from
 * stubs/data/prices.properties (<productId>=<price>); a product with no price gets an Error
 * (a pack content, PARENT=..., is priced 0 instead). Promotion codes of [Order Options]
 * PromotionCode found in PROMOTIONS give a Promotion line, others an Error with promotionCode.
 * Fixed delivery cost. VAT 21 %.
 */
final class Bills {

	static final String LAC_SIGNATURE = ";Laboratorios ATL Colormatic";
	static final double VAT = 21;
	static final double DELIVERY = 4.50;
	/** Promotion codes the stand-in accepts: code -> amount taken off the order (before VAT). */
	static final Map<String, Double> PROMOTIONS = Map.of("PROMO5", 5.00, "PROMO10", 10.00);

	private final Path prices;
	private final Map<String, String> descriptions = new HashMap<>();

	Bills(Path data) {
		this.prices = data.resolve("prices.properties");
		Path options = data.resolve("options");
		List<Path> xmls = new ArrayList<>();
		xmls.add(options.resolve("options.xml"));
		if (Files.isDirectory(options)) {
			try (Stream<Path> dirs = Files.list(options)) {
				dirs.filter(Files::isDirectory).map(d -> d.resolve("options.xml")).sorted().forEach(xmls::add);
			} catch (IOException e) {
				LabServer.log("billing: cannot list " + options + ": " + e.getMessage());
			}
		}
		for (Path xml : xmls) {
			if (Files.isRegularFile(xml)) readDescriptions(xml);
		}
		LabServer.log("billing: " + descriptions.size() + " product descriptions from the catalogue XMLs");
	}

	/** Product description from the catalogue XMLs, or the id itself. */
	String description(String productId) {
		return descriptions.getOrDefault(productId, productId);
	}

	/** Unit price of a product, or null when it has none. */
	Double price(String productId) {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(prices, StandardCharsets.UTF_8)) {
			p.load(r);
		} catch (IOException e) {
			LabServer.log("billing: cannot read " + prices + ": " + e.getMessage());
			return null;
		}
		String v = p.getProperty(productId);
		if (v == null) return null;
		try {
			return Double.parseDouble(v.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The Bill XML of a LAC text. */
	String bill(String lac) {
		Map<String, Map<String, String>> ini = parseIni(lac);
		StringBuilder lines = new StringBuilder();
		StringBuilder errors = new StringBuilder();
		StringBuilder promotions = new StringBuilder();
		int priced = 0;

		Map<Integer, String> products = new TreeMap<>();
		ini.getOrDefault("Products", Map.of()).forEach((k, v) -> {
			try {
				products.put(Integer.parseInt(k.trim()), v.trim());
			} catch (NumberFormatException ignored) {
				// not a product line
			}
		});
		for (Map.Entry<Integer, String> e : products.entrySet()) {
			int n = e.getKey();
			String id = e.getValue();
			Map<String, String> opts = ini.getOrDefault("P" + n + "_Options", Map.of());
			int units = 1;
			try {
				units = Integer.parseInt(opts.getOrDefault("UNITS", "1").trim());
			} catch (NumberFormatException ignored) {
				// keep 1
			}
			Double price = price(id);
			if (price == null && opts.containsKey("PARENT")) price = 0.0;
			if (price == null) {
				errors.append("<Error productIndex=\"").append(n).append("\"><IdProduct>").append(esc(id))
					.append("</IdProduct><Description>").append(esc("Producto sin precio en la tarifa: " + id))
					.append("</Description></Error>\n");
				continue;
			}
			priced++;
			lines.append("<Line productIndex=\"").append(n).append("\"><Code>").append(esc(id))
				.append("</Code><Description>").append(esc(description(id)))
				.append("</Description><Quantity>").append(units)
				.append("</Quantity><Discount>0</Discount><UnitPrice>").append(num(price))
				.append("</UnitPrice><IVA>").append(num(VAT)).append("</IVA></Line>\n");
		}

		String codes = ini.getOrDefault("Order Options", Map.of()).getOrDefault("PromotionCode", "");
		for (String code : codes.split(",")) {
			code = code.trim();
			if (code.isEmpty()) continue;
			Double amount = PROMOTIONS.get(code.toUpperCase(Locale.ROOT));
			if (amount != null) {
				promotions.append("<Promotion productIndex=\"0\"><Description>").append(esc("Promoción " + num(amount) + " EUR"))
					.append("</Description><Code>").append(esc(code)).append("</Code><Amount>").append(num(amount))
					.append("</Amount><IVA>").append(num(VAT)).append("</IVA></Promotion>\n");
			} else {
				errors.append("<Error productIndex=\"0\" promotionCode=\"").append(esc(code))
					.append("\"><IdProduct></IdProduct><Description>")
					.append(esc("El código de promoción " + code + " no es válido"))
					.append("</Description></Error>\n");
			}
		}

		double delivery = priced > 0 ? DELIVERY : 0;
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Bill>\n<Lines>\n" + lines + "</Lines>\n<Promotions>\n"
			+ promotions + "</Promotions>\n<Errors>\n" + errors + "</Errors>\n<Delivery><DeliveryCost>" + num(delivery)
			+ "</DeliveryCost><DeliveryVAT>" + num(VAT) + "</DeliveryVAT></Delivery>\n</Bill>\n";
	}

	/** Text of a LAC file: UTF-8 when it starts with the signature line, else the old Cp1252. */
	static String readLac(Path file) throws IOException {
		byte[] bytes = Files.readAllBytes(file);
		String utf8 = new String(bytes, StandardCharsets.UTF_8);
		String start = utf8.startsWith("\uFEFF") ? utf8.substring(1) : utf8;
		return start.startsWith(LAC_SIGNATURE) ? utf8 : new String(bytes, Charset.forName("windows-1252"));
	}

	/** Sections -> keys -> values; ';' starts a comment line; split at the first '='. */
	static Map<String, Map<String, String>> parseIni(String text) {
		Map<String, Map<String, String>> ini = new LinkedHashMap<>();
		Map<String, String> section = null;
		for (String raw : text.split("\r?\n|\r")) {
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith(";")) continue;
			if (line.startsWith("[") && line.endsWith("]")) {
				section = ini.computeIfAbsent(line.substring(1, line.length() - 1), k -> new LinkedHashMap<>());
			} else if (section != null && line.contains("=")) {
				int eq = line.indexOf('=');
				section.put(line.substring(0, eq).trim(), line.substring(eq + 1));
			}
		}
		return ini;
	}

	static String num(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	static String esc(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void readDescriptions(Path xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList nodes = f.newDocumentBuilder().parse(xml.toFile()).getElementsByTagName("Product");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element p = (Element) nodes.item(i);
				if (!"Products".equals(p.getParentNode().getNodeName())) continue;
				String id = p.getAttribute("id");
				String desc = p.getAttribute("description");
				if (!id.isEmpty() && !desc.isEmpty()) descriptions.put(id, desc);
			}
		} catch (Exception e) {
			LabServer.log("billing: cannot read " + xml + ": " + e.getMessage());
		}
	}
}
