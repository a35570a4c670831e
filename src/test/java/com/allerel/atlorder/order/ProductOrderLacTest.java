/*
 * Saves orders built from the sample catalogue as LAC files in a temporary folder and loads them
 * back into new ProductOrder objects. One test round-trips two products with their option values
 * and units, plus the reference and a two-line comment, and checks that product order is kept. The
 * other test rewrites a product code to one not in the catalogue and expects load to return false.
 */
package com.allerel.atlorder.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.utils.utils.XMLDocument;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An order saved as a LAC and loaded back against the sample catalogue. */
class ProductOrderLacTest {

	@TempDir
	Path dir;

	/**
	 * Loaded fresh before each test from the sample options file; products and orders look up
	 * their options in it.
	 */
	XMLDocument xml;

	@BeforeEach
	void loadCatalogue() {
		xml = new XMLDocument();
		assertTrue(xml.load(new File("stubs/data/options/options.xml")));
	}

	@Test
	void savedOrderLoadsBack() {
		Product cards = new Product("TARJETAS_15X10", xml);
		// Asserted true so that a catalogue change dropping this option or value fails here, not
		// later in the round trip.
		assertTrue(cards.setOptionValueById("ACABADO", "MATE", xml));
		assertTrue(cards.setOptionValueById("SOBRES", "10", xml));
		cards.setUnits(3);
		Product prints = new Product("COPIAS_10X15", xml);
		assertTrue(prints.setOptionValueById("DORSO", "SI", xml));
		assertTrue(prints.setOptionValueById("TEXTO_DORSO", "Feliz año", xml));

		ProductOrder order = new ProductOrder(xml);
		// Each index is taken from the order before the product is added, which gives the two
		// products distinct indexes in the saved file.
		cards.setLacIndex(order.getNextProductIndex());
		order.addProduct(cards);
		prints.setLacIndex(order.getNextProductIndex());
		order.addProduct(prints);
		order.setReference("Navidad");
		// The newline and the accented letters check that both survive the save and the load.
		order.setComments("línea 1\nlínea 2");
		File lac = dir.resolve("order.lac").toFile();
		assertTrue(order.saveToLac(lac, new ProductOrderMetadata()));

		ProductOrder back = new ProductOrder(xml);
		assertTrue(back.load(lac));
		assertEquals(2, back.getProducts().size());
		Product loaded = back.getProducts().get(0);
		assertEquals("TARJETAS_15X10", loaded.getId());
		assertEquals("MATE", loaded.getOptionValueId("ACABADO"));
		assertEquals("10", loaded.getOptionValueId("SOBRES"));
		assertEquals(3, loaded.getUnits());
		assertEquals("COPIAS_10X15", back.getProducts().get(1).getId());
		assertEquals("SI", back.getProducts().get(1).getOptionValueId("DORSO"));
		assertEquals("Feliz año", back.getProducts().get(1).getOptionValueId("TEXTO_DORSO"));
		assertEquals("Navidad", back.getReference());
		assertEquals("línea 1\nlínea 2", back.getComments());
	}

	@Test
	void unknownProductFailsTheLoad() throws Exception {
		ProductOrder order = new ProductOrder(xml);
		Product prints = new Product("COPIAS_10X15", xml);
		prints.setLacIndex(order.getNextProductIndex());
		order.addProduct(prints);
		File lac = dir.resolve("order.lac").toFile();
		assertTrue(order.saveToLac(lac, new ProductOrderMetadata()));
		// Replacing =COPIAS_10X15 changes only the product code on its line; reading and writing
		// in UTF-8 leaves the rest of the file as it was saved.
		Files.writeString(lac.toPath(), Files.readString(lac.toPath(), StandardCharsets.UTF_8).replace("=COPIAS_10X15", "=NO_EXISTE"), StandardCharsets.UTF_8);

		assertFalse(new ProductOrder(xml).load(lac));
	}
}
