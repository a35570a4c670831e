package com.allerel.atlorder.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.utils.utils.XMLDocument;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A product saved as a favourite (as the cart does) and loaded back (as the catalogue's PEDIR does). */
class FavouriteLacTest {

	@TempDir
	Path dir;

	@Test
	void favouriteLoadsBackWithItsName() throws Exception {
		XMLDocument xml = new XMLDocument();
		assertTrue(xml.load(new File("stubs/data/options/options.xml")));
		Product frame = new Product("MARCO_MADERA", xml);
		assertTrue(frame.setOptionValueById("COLOR_MARCO", "NEGRO", xml));
		assertTrue(frame.setOptionValueById("SOBRES", "35.0", xml));
		ProductOrder order = new ProductOrder(xml);
		order.addProduct(frame);
		File fav = Files.createDirectories(dir.resolve("favs/FAV03")).resolve("fav.lac").toFile();
		assertTrue(order.saveToFavLac(fav, new ProductOrderMetadata()));

		ProductOrder back = new ProductOrder(xml);
		assertTrue(back.loadFromFavs(fav));
		Product loaded = back.getProducts().get(0);
		assertEquals("MARCO_MADERA", loaded.getId());
		assertEquals("NEGRO", loaded.getOptionValueId("COLOR_MARCO"));
		assertEquals("35.0", loaded.getOptionValueId("SOBRES"));
		// The favourite's name (its folder) finds its files again in the editors.
		assertEquals("FAV03", Product.getFAVORITE());
	}
}
