/*
 * Lays out orders on disk the way the program keeps them and builds the server's order-list
 * answer, so the orders-view tests can set up local and server orders; rows reads back what the
 * table shows. order writes a COPIAS_10X15 product with generated JPEG photos and saves its LAC,
 * orderList builds one page of get_client_orders XML, and rows collects the table's items on the
 * FX thread.
 */
package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlorder.order.Product;
import com.allerel.atlorder.order.ProductFile;
import com.allerel.atlorder.order.ProductOrder;
import com.allerel.atlorder.order.ProductOrderMetadata;
import com.allerel.utils.utils.XMLDocument;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import javax.imageio.ImageIO;

import javafx.scene.control.TableView;

/** Test support for the orders view: orders laid out as the program keeps them, and its table. */
final class OrderFolders {

	private OrderFolders() {}

	/**
	 * An order of COPIAS_10X15 with the given photos in folder (named yyyyMMddHHmmss for
	 * preparing/), saved as order.lac, or as <id>.lac when numbered.
	 */
	static File order(File folder, String reference, int photos, int id) throws Exception {
		XMLDocument xml = new XMLDocument();
		// A relative path, so the tests must run from the project folder, the same data the
		// program loads with --debug=stubs/data.
		xml.load(new File("stubs/data/options/options.xml"));
		folder.mkdirs();
		ProductOrder order = new ProductOrder(xml);
		// Only a folder named with 14 digits is read as the order's date; other folders, such as
		// cart, leave the date as ProductOrder sets it.
		if (folder.getName().matches("\\d{14}")) order.setDate(new SimpleDateFormat("yyyyMMddHHmmss").parse(folder.getName()));
		Product prints = new Product("COPIAS_10X15", xml);
		// With one product the prefix is P1_, giving file names such as P1_COPIES_foto1.jpg, which
		// the other tests expect.
		prints.setLacIndex(order.getNextProductIndex());
		order.addProduct(prints);
		prints.setOptionValueById("ACABADO", "BRILLO", xml);
		prints.setOptionValueById("DORSO", "NO", xml);
		prints.setOptionValueById("COPIES", prints.getLacPrefix() + "COPIES", xml);
		for (int i = 1; i <= photos; i++) {
			File photo = new File(folder, prints.getLacPrefix() + "COPIES_foto" + i + ".jpg");
			// Each photo is 60 pixels wide and 40 + i high (41, 42, ...), so no two photos have
			// the same size.
			ImageIO.write(new BufferedImage(60, 40 + i, BufferedImage.TYPE_INT_RGB), "jpg", photo);
			prints.getOptionById("COPIES").addFile(new ProductFile(photo.getAbsolutePath(), 1));
		}
		order.setReference(reference);
		order.setId(id);
		ProductOrderMetadata metadata = new ProductOrderMetadata();
		metadata.setCustomerCode("100001");
		// An id of 0 marks an unsent order saved as order.lac; a numbered one is saved as, for
		// example, 640.lac.
		File lac = new File(folder, id > 0 ? id + ".lac" : "order.lac");
		// saveToLac reports failure by returning false, which is turned into an assertion error.
		if (!order.saveToLac(lac, metadata)) throw new AssertionError("cannot write " + lac);
		return lac;
	}

	/** get_client_orders' answer: orders from first (20 a page) of a list of total, ids from top down. */
	static String orderList(int total, int top, String first, IntFunction<String> stateOfId) {
		// first is the page offset taken from the request parameters.
		int from = Integer.parseInt(first);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><OrderList><Count><Total>" + total + "</Total></Count>");
		// Example: total 30, top 630, first "20": i runs 20 to 29, giving ids 610 down to 601;
		// first "0" gives 630 to 611. Only the top id gets a courier and a tracking id.
		for (int i = from; i < Math.min(total, from + 20); i++) {
			int id = top - i;
			xml.append("<Order><Id>").append(id).append("</Id><Date>01/12/2026 10:00:00</Date><Reference>Pedido ").append(id)
				.append("</Reference><Description>Copias 10x15</Description><StateName>").append(stateOfId.apply(id))
				.append("</StateName><Delivery><CourierId>").append(id == top ? "SEUR" : "").append("</CourierId><CourierName>Ruta 1</CourierName><TrackingId>")
				.append(id == top ? "T" + id : "").append("</TrackingId><TrackingBaseUrl></TrackingBaseUrl></Delivery></Order>");
		}
		return xml.append("</OrderList>").toString();
	}

	/** The orders view's table rows (without the loading row). */
	@SuppressWarnings("unchecked")
	static List<ProductOrder> rows() throws Exception {
		return ProgramRun.onFx(() -> {
			List<ProductOrder> rows = new ArrayList<>();
			// The table is found by style class on the primary stage's scene; onFx runs the read
			// on the FX thread and returns its result.
			TableView<ProductOrder> table = (TableView<ProductOrder>) ATLmanager.s_primaryStage.getScene().getRoot().lookup(".table-view");
			for (ProductOrder order : table.getItems()) {
				// The loading row is a marker object compared by identity and left out.
				if (order != OrdersView.getLoadingRowMark()) rows.add(order);
			}
			return rows;
		});
	}
}
