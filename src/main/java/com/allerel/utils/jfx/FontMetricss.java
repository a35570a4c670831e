/*
 * Measures a font using one reused Text node's layout bounds; the constructor fixes ascent,
 * descent and line height, and each width query overwrites that node's text.
 */
package com.allerel.utils.jfx;

import javafx.geometry.Bounds;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

class FontMetricss {
	private final Text internal = new Text();
	public float ascent;
	public float descent;
	public float lineHeight;

	FontMetricss(Font font) {
		internal.setFont(font);
		Bounds bounds = internal.getLayoutBounds();
		lineHeight = (float)bounds.getHeight();
		// Bounds are measured from the baseline, so minY is negative; negating it gives a positive
		// ascent.
		ascent = (float)-bounds.getMinY();
		descent = (float)bounds.getMaxY();
	}

	// Returns the width in pixels of the specified string in this font
	public float computeStringWidth(String text) {
		internal.setText(text);
		return (float)internal.getLayoutBounds().getWidth();
	}
}
