package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.atlorder.order.Product;
import com.allerel.atlorder.order.ProductClass;
import com.allerel.atlorder.order.ProductFile;
import com.allerel.atlorder.order.ProductOrder;
import com.allerel.atlorder.order.ProductOrderMetadata;
import com.allerel.utils.utils.XMLDocument;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Test support for the cart jobs: a cart laid into the orders folder before the program starts
 * (the start loads it), a fake billing answer, and the program started in debug mode with it.
 */
final class CartRun {

	static final String CONFIG = "USER_CODE=100001\nUSER_PASS=luz2024\nDISABLE_FIRSTORDER_MESSAGE=true\n";

	/** Products the fake billing has no price for (their lines come back as errors). */
	static final Set<String> noPrice = ConcurrentHashMap.newKeySet();

	private CartRun() {
	}

	/**
	 * Lays a cart: P1 COPIAS_10X15 (2 photos, 2 units), [P2 TARJETAS_15X10 without designs,
	 * incomplete,] then COPIAS_10X15 (1 photo, 3 units); with extra more ready copies products[ and
	 * a PACK_REGALO last, its copies filled, its box not].
	 */
	static void lay(Path home, boolean withCards, int extra, boolean withPack) throws Exception {
		File cart = home.resolve("orders/cart").toFile();
		cart.mkdirs();
		XMLDocument xml = new XMLDocument();
		xml.load(new File("stubs/data/options/options.xml"));
		ProductOrder order = new ProductOrder(xml);
		copies(order, xml, cart, 2, "MATE", "playa", "monte");
		if (withCards) {
			Product cards = new Product("TARJETAS_15X10", xml);
			cards.setOptionValueById("ACABADO", "BRILLO", xml);
			cards.setOptionValueById("SOBRES", "10", xml);
			cards.setLacIndex(order.getNextProductIndex());
			order.addProduct(cards);
		}
		copies(order, xml, cart, 3, "BRILLO", "boda");
		for (int i = 0; i < extra; i++) {
			copies(order, xml, cart, 1, "BRILLO", "extra");
		}
		if (withPack) {
			Product pack = new Product("PACK_REGALO", xml);
			pack.setLacIndex(order.getNextProductIndex());
			order.addProduct(pack);
			ProductClass photos = pack.getContents().keySet().stream().filter(c -> c.getId().equals("PC_FOTOS")).findFirst().get();
			Product content = copies(order, xml, cart, 1, "BRILLO", "pack");
			content.applyProductClass(photos, pack);
			pack.addProductContent(content, photos);
		}
		order.setWorkingFolder(cart);
		if (!order.saveToLac(new File(cart, "order.lac"), new ProductOrderMetadata())) throw new AssertionError("cart not laid");
	}

	private static Product copies(ProductOrder order, XMLDocument xml, File cart, int units, String finish, String... photos) throws Exception {
		Product p = new Product("COPIAS_10X15", xml);
		p.setOptionValueById("ACABADO", finish, xml);
		p.setOptionValueById("DORSO", "NO", xml);
		p.setLacIndex(order.getNextProductIndex());
		order.addProduct(p);
		p.setOptionValueById("COPIES", p.getLacPrefix() + "COPIES", xml);
		List<ProductFile> files = new ArrayList<>();
		for (String photo : photos) {
			File jpg = new File(cart, p.getLacPrefix() + "COPIES_" + photo + ".jpg");
			ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
			files.add(new ProductFile(jpg.getPath(), 1));
		}
		p.setOptionFiles("COPIES", files);
		p.setUnits(units);
		return p;
	}

	/**
	 * A bill for the posted LAC, as the lab's atlbilling answers it: one line per product (units x
	 * 0.25 for copies, 1.50 for cards), VAT 21 %, delivery 4.50, PROMO5 accepted, other codes refused.
	 */
	static String bill(Map<String, String> params) {
		String lac = params.getOrDefault("lac", "");
		StringBuilder lines = new StringBuilder();
		StringBuilder errors = new StringBuilder();
		Matcher m = Pattern.compile("(?m)^(\\d+)=(\\w+)$").matcher(lac.substring(Math.max(0, lac.indexOf("[Products]"))));
		while (m.find()) {
			String n = m.group(1);
			String id = m.group(2);
			Matcher units = Pattern.compile("\\[P" + n + "_Options\\][^\\[]*?UNITS=(\\d+)").matcher(lac);
			String quantity = units.find() ? units.group(1) : "1";
			if (noPrice.contains(id)) {
				errors.append("<Error productIndex=\"" + n + "\"><IdProduct>" + id + "</IdProduct><Description>Sin precio</Description></Error>");
			} else {
				lines.append("<Line productIndex=\"" + n + "\"><Code>" + id + "</Code><Description>" + id + "</Description><Quantity>" + quantity
						+ "</Quantity><Discount>0</Discount><UnitPrice>" + (id.startsWith("TARJETAS") ? "1.50" : "0.25") + "</UnitPrice><IVA>21</IVA></Line>");
			}
		}
		StringBuilder promotions = new StringBuilder();
		Matcher codes = Pattern.compile("(?m)^PromotionCode=(.*)$").matcher(lac);
		if (codes.find()) {
			for (String code : codes.group(1).trim().split(",")) {
				if (code.equals("PROMO5")) {
					promotions.append("<Promotion productIndex=\"0\"><Description>Cinco euros</Description><Code>PROMO5</Code><Amount>5</Amount><IVA>21</IVA></Promotion>");
				} else if (!code.isEmpty()) {
					errors.append("<Error productIndex=\"0\" promotionCode=\"" + code + "\"><IdProduct></IdProduct><Description>Código " + code + " no válido</Description></Error>");
				}
			}
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Bill><Lines>" + lines + "</Lines><Promotions>" + promotions + "</Promotions><Errors>" + errors
				+ "</Errors><Delivery><DeliveryCost>4.50</DeliveryCost><DeliveryVAT>21</DeliveryVAT></Delivery></Bill>";
	}

	/** Starts the program (debug mode, sample catalogue, fake billing) and opens the cart through the header's cart button. */
	static ProgramRun start(Path home, String config, String cartButton) throws Exception {
		ProgramRun run = new ProgramRun(home).config(config);
		run.answers.put("atlbilling.php", CartRun::bill);
		run.start("--debug=stubs/data");
		ProgramRun.press(cartButton);
		ProgramRun.waitView(CartView.class);
		return run;
	}

	static String read(Path file) throws Exception {
		return Files.readString(file);
	}
}
