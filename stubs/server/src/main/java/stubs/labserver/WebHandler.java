/*
 * Stand-in of the lab's servers (web service, download hosts, FTP server), written for this
 * project's runs and tests only. It answers what the program's callers parse; it is not the
 * lab's software.
 */
package stubs.labserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Every HTTP/HTTPS request. The web service answers at /atl/<doc>.php (host names pointed at
 * 127.0.0.1) and /ATLWebService/atl/<doc>.php (debug mode, localhost); HEAD on a service path
 * answers 200. Parameters come from the query and, for POST, from the form-encoded body.
 * Everything else goes to {@link Downloads}.
 */
final class WebHandler implements HttpHandler {

	private static final String DEBUG_PREFIX = "/ATLWebService";
	private static final Set<String> SERVICES = Set.of(
		"/atl/checkuser.php", "/atl/checkAdversiting.php", "/atl/get_Adversiting.php", "/atl/updateAdversiting.php",
		"/atl/neworder.php", "/atl/checkstatus.php", "/atl/finishorder.php", "/atl/getBillingdoc.php",
		"/atl/get_client_orders.php", "/atl/get_status_name.php", "/atl/getLac.php", "/atl/atlbilling.php",
		"/atl/billingcodes.php", "/info/login.php");
	/** Orders per page of get_client_orders. */
	static final int PAGE = 20;
	static final String NO_ADVERT = "AUN POR DETERMINAR";

	private final Users users;
	private final Orders orders;
	private final Bills bills;
	private final Downloads downloads;
	private final Path advertSeen;

	WebHandler(Users users, Orders orders, Bills bills, Downloads downloads, Path work) {
		this.users = users;
		this.orders = orders;
		this.bills = bills;
		this.downloads = downloads;
		this.advertSeen = work.resolve("adverts-dismissed.properties");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> params = new LinkedHashMap<>();
		try {
			parseForm(query, params);
			if (method.equals("POST")) {
				parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
			}
			String service = path.startsWith(DEBUG_PREFIX + "/") ? path.substring(DEBUG_PREFIX.length()) : path;
			if (SERVICES.contains(service)) {
				if (method.equals("HEAD")) send(ex, 200, "text/plain; charset=UTF-8", new byte[0]);
				else service(ex, service, params);
			} else {
				downloads.serve(ex, path, params);
			}
		} catch (Exception e) {
			LabServer.log("ERROR " + path + ": " + e);
			try {
				send(ex, 500, "text/plain; charset=UTF-8", ("500 " + e + "\n").getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
				// headers already sent
			}
		} finally {
			ex.close();
			log(ex, method, path, params);
		}
	}

	private void service(HttpExchange ex, String service, Map<String, String> p) throws IOException {
		String u = p.getOrDefault("u", p.get("client"));
		String pw = p.getOrDefault("p", p.get("pass"));
		switch (service) {
			case "/atl/checkuser.php" -> {
				Users.User user = users.check(u, pw);
				text(ex, user == null ? "0" : user.name() + "//" + user.route() + "//" + flag(user.partner()) + "//" + flag(user.gip()));
			}
			case "/atl/checkAdversiting.php" -> {
				String advert = downloads.advertName();
				text(ex, advert == null || advert.equals(dismissed().getProperty(Users.code6(u))) ? "1" : "0");
			}
			case "/atl/get_Adversiting.php" -> {
				String advert = downloads.advertName();
				text(ex, advert == null ? NO_ADVERT : advert);
			}
			case "/atl/updateAdversiting.php" -> {
				String advert = downloads.advertName();
				if (advert != null && u != null) {
					Properties seen = dismissed();
					seen.setProperty(Users.code6(u), advert);
					try (Writer w = Files.newBufferedWriter(advertSeen, StandardCharsets.UTF_8)) {
						seen.store(w, "user code = advert the user asked not to see again");
					}
				}
				text(ex, "YES");
			}
			case "/atl/neworder.php" -> {
				if (users.check(u, pw) == null) {
					text(ex, "0");
					return;
				}
				Properties o = orders.register(u, p.get("Referencia"), p.get("Description"), p.containsKey("cardpaid"));
				text(ex, o.getProperty("id") + "\n" + o.getProperty("date"));
			}
			case "/atl/checkstatus.php" -> {
				Properties o = order(p.get("order"));
				text(ex, o != null && orders.lacReceived(o) ? "0" : "1");
			}
			case "/atl/finishorder.php" -> {
				Properties o = owned(p.get("idpedido"), u, pw);
				text(ex, o == null ? "ERROR: unknown order or user" : orders.finish(o));
			}
			case "/atl/get_status_name.php" -> {
				Properties o = order(p.get("order"));
				text(ex, o == null ? Orders.NOT_RECEIVED : orders.stateName(o));
			}
			case "/atl/get_client_orders.php" -> {
				if (users.check(u, pw) == null) {
					text(ex, "[ERROR]:Usuario o clave incorrectos");
					return;
				}
				xml(ex, orderList(u, p.getOrDefault("first", "0")));
			}
			case "/atl/getLac.php", "/atl/getBillingdoc.php" -> {
				Properties o = owned(p.get("order"), u, pw);
				if (o == null) {
					text(ex, "[ERROR]:Pedido " + p.get("order") + " no encontrado para el cliente " + u);
				} else if (!orders.lacReceived(o)) {
					text(ex, "[ERROR]:El fichero del pedido " + o.getProperty("id") + " no se ha recibido");
				} else if (service.equals("/atl/getLac.php")) {
					send(ex, 200, "text/plain", Files.readAllBytes(orders.lacFile(o)));
				} else {
					xml(ex, bills.bill(Bills.readLac(orders.lacFile(o))));
				}
			}
			case "/atl/atlbilling.php" -> {
				if (users.check(u, pw) == null) {
					xml(ex, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Bill><Lines/><Promotions/><Errors><Error productIndex=\"0\">"
						+ "<IdProduct></IdProduct><Description>Usuario o clave incorrectos</Description></Error></Errors>"
						+ "<Delivery><DeliveryCost>0.00</DeliveryCost><DeliveryVAT>21.00</DeliveryVAT></Delivery></Bill>\n");
				} else {
					xml(ex, bills.bill(p.getOrDefault("lac", "")));
				}
			}
			case "/atl/billingcodes.php" -> {
				StringBuilder rows = new StringBuilder();
				Map<Integer, String> items = new TreeMap<>();
				p.forEach((k, v) -> {
					if (k.matches("item\\d+")) items.put(Integer.parseInt(k.substring(4)), v);
				});
				for (String item : items.values()) {
					int us = item.indexOf('_');
					String type = us < 0 ? "" : item.substring(0, us);
					String content = us < 0 ? item : item.substring(us + 1);
					Double price = bills.price(content);
					rows.append("<tr><td>").append(Bills.esc(type)).append("</td><td>").append(Bills.esc(bills.description(content)))
						.append("</td><td>").append(price == null ? "consultar" : Bills.num(price) + " EUR").append("</td></tr>\n");
				}
				String body = users.check(u, pw) == null ? "<p>Usuario o clave incorrectos.</p>"
					: "<table border=\"1\"><tr><th>Tipo</th><th>Concepto</th><th>Precio (sin IVA)</th></tr>\n" + rows + "</table>";
				send(ex, 200, "text/html; charset=UTF-8", Downloads.page("Precios", body));
			}
			case "/info/login.php" -> {
				String body;
				if (users.check(u, pw) == null) {
					body = "<p>Usuario o clave incorrectos.</p>";
				} else {
					StringBuilder rows = new StringBuilder();
					for (Properties o : orders.ofUser(u)) {
						rows.append("<tr><td>").append(o.getProperty("id")).append("</td><td>").append(Bills.esc(o.getProperty("date")))
							.append("</td><td>").append(Bills.esc(o.getProperty("reference"))).append("</td><td>")
							.append(Bills.esc(orders.stateName(o))).append("</td></tr>\n");
					}
					body = "<h3>Facturas del cliente " + Bills.esc(Users.code6(u)) + "</h3>\n<table border=\"1\">"
						+ "<tr><th>Pedido</th><th>Fecha</th><th>Referencia</th><th>Estado</th></tr>\n" + rows + "</table>";
				}
				send(ex, 200, "text/html; charset=UTF-8", Downloads.page("Facturas", body));
			}
			default -> send(ex, 404, "text/plain; charset=UTF-8", "404 not found\n".getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * All the user's orders, newest first, PAGE from "first"; Total counts them all. Orders still
	 * "No recibido" are listed too: the client drops them from each page itself.
	 */
	private String orderList(String user, String first) {
		List<Properties> list = orders.ofUser(user);
		int from = 0;
		try {
			from = Math.max(0, Integer.parseInt(first.trim()));
		} catch (NumberFormatException ignored) {
			// from the start
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<OrderList>\n<Count><Total>")
			.append(list.size()).append("</Total></Count>\n");
		for (Properties o : list.subList(Math.min(from, list.size()), Math.min(from + PAGE, list.size()))) {
			sb.append("<Order><Id>").append(o.getProperty("id")).append("</Id><Date>").append(Bills.esc(o.getProperty("date")))
				.append("</Date><Reference>").append(Bills.esc(o.getProperty("reference"))).append("</Reference><Description>")
				.append(Bills.esc(o.getProperty("description"))).append("</Description><StateName>")
				.append(Bills.esc(orders.stateName(o))).append("</StateName><Delivery><CourierId>")
				.append(Bills.esc(o.getProperty("courierId", ""))).append("</CourierId><CourierName>")
				.append(Bills.esc(o.getProperty("courierName", ""))).append("</CourierName><TrackingId>")
				.append(Bills.esc(o.getProperty("trackingId", ""))).append("</TrackingId><TrackingBaseUrl>")
				.append(Bills.esc(o.getProperty("trackingBaseUrl", ""))).append("</TrackingBaseUrl></Delivery></Order>\n");
		}
		return sb.append("</OrderList>\n").toString();
	}

	private Properties order(String id) {
		try {
			return id == null ? null : orders.get(Integer.parseInt(id.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The order when the user's code and password are right and the order is theirs. */
	private Properties owned(String id, String user, String pass) {
		if (users.check(user, pass) == null) return null;
		Properties o = order(id);
		return (o != null && o.getProperty("user", "").equals(Users.code6(user))) ? o : null;
	}

	private Properties dismissed() throws IOException {
		Properties seen = new Properties();
		if (Files.isRegularFile(advertSeen)) {
			try (Reader r = Files.newBufferedReader(advertSeen, StandardCharsets.UTF_8)) {
				seen.load(r);
			}
		}
		return seen;
	}

	private static String flag(String v) {
		return v == null || v.isEmpty() ? "0" : v;
	}

	private static void text(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/plain; charset=UTF-8", (body + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private static void xml(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/xml; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends a whole answer; HEAD gets the headers (with Content-Length) and no body. */
	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.setAttribute("status", status);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			into.put(k, v);
		}
	}

	/** method, scheme+host, path, query (passwords and LAC text left out), user, status. */
	private void log(HttpExchange ex, String method, String path, Map<String, String> p) {
		String user = p.getOrDefault("u", p.get("client"));
		if (user == null) {
			Properties o = order(p.getOrDefault("order", p.get("idpedido")));
			if (o != null) user = o.getProperty("user") + " (owner of order " + o.getProperty("id") + ")";
		}
		StringBuilder shown = new StringBuilder();
		p.forEach((k, v) -> {
			if (shown.length() > 0) shown.append('&');
			shown.append(k);
			if (k.equals("p") || k.equals("pass")) shown.append("=***");
			else if (k.equals("lac")) shown.append("=<").append(v.length()).append(" chars>");
			else if (!v.isEmpty()) shown.append('=').append(v);
		});
		Object status = ex.getAttribute("status");
		String scheme = ex instanceof HttpsExchange ? "https" : "http";
		LabServer.log(scheme.toUpperCase() + " " + method + " " + scheme + "://" + ex.getRequestHeaders().getFirst("Host") + path
			+ (shown.length() > 0 ? " [" + shown + "]" : "") + " user=" + (user == null || user.isEmpty() ? "-" : user) + " -> "
			+ (status == null ? "?" : status));
	}
}
