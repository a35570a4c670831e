/*
 * Holds a crop region as four fractions of an image's width and height, and converts it to and
 * from pixel rectangles, rotates it by quarter turns, and parses it from text. Fractions let one
 * crop apply at any image size: mapTo scales them up to a given rectangle, while mapFrom and
 * relativeCrop divide pixel values by a reference size. fitInto builds the largest centred crop of
 * a rectangle that has a given area's aspect ratio.
 */
package com.allerel.utils.imaging;

import java.awt.Dimension;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;

public class CropRectangle {
	/**
	 * Indices of the four comma-separated values read by parseString.
	 */
	public static final int X_POS = 0;
	public static final int Y_POS = 1;
	public static final int W_POS = 2;
	public static final int H_POS = 3;

	// [0|1]
	private double m_x = 0;
	// [0|1]
	private double m_y = 0;
	// [0|1]
	private double m_w = 0;
	// [0|1]
	private double m_h = 0;

	public CropRectangle() {
		m_x = 0;
		m_y = 0;
		m_w = 1;
		m_h = 1;
	}

	public CropRectangle(double x, double y, double w, double h) {
		m_x = x;
		m_y = y;
		m_w = w;
		m_h = h;
	}

	public double getX() {
		return m_x;
	}

	public void setX(double m_x) {
		this.m_x = m_x;
	}

	public double getY() {
		return m_y;
	}

	public void setY(double m_y) {
		this.m_y = m_y;
	}

	public double getWidth() {
		return m_w;
	}

	public void setWidth(double m_w) {
		this.m_w = m_w;
	}

	public double getHeight() {
		return m_h;
	}

	public void setHeight(double m_h) {
		this.m_h = m_h;
	}

	public boolean isFullImage() {
		return m_x == 0 && m_y == 0 && m_w == 1 && m_h == 1;
	}

	@Override
	public CropRectangle clone() {
		return new CropRectangle(m_x, m_y, m_w, m_h);
	}

	@Override
	public String toString() {
		return "[x=" + m_x + ", y=" + m_y + ", w=" + m_w + ", h=" + m_h + "]";
	}

	public static CropRectangle parseString(String sCR) throws NumberFormatException {
		if (sCR == null) throw new NumberFormatException("Null Crop String");
		CropRectangle cr = new CropRectangle();

		String[] aCR = sCR.split(",");
		// The string "-1" yields the full image before the four-part length check runs.
		if (sCR.equals("-1")) return cr;
		if (aCR.length != 4) throw new NumberFormatException("No Valid Crop Split Length");

		try {
			cr.setX(Double.parseDouble(aCR[ X_POS ]));
			cr.setY(Double.parseDouble(aCR[ Y_POS ]));
			cr.setWidth(Double.parseDouble(aCR[ W_POS ]));
			cr.setHeight(Double.parseDouble(aCR[ H_POS ]));
		} catch (Exception ex) {
			throw new NumberFormatException("No Valid Crop Values");
		}

		return cr;
	}

	/**
	 * Only SWT.LEFT and SWT.RIGHT change the crop; every other value leaves it unchanged.
	 */
	public void rotate(int rotDegree) {
		double x = m_x;
		double y = m_y;
		double w = m_w;
		double h = m_h;

		switch (rotDegree) {
		case SWT.DOWN:
			break;
		case SWT.LEFT:
			// Example: x=0.1, y=0.2, w=0.3, h=0.4 becomes x=0.2, y=1-0.3-0.1=0.6, w=0.4, h=0.3.
			m_x = y;
			m_y = 1 - w - x;
			m_w = h;
			m_h = w;
			break;
		case SWT.RIGHT:
			m_x = 1 - h - y;
			m_y = x;
			m_w = h;
			m_h = w;
			break;
		case SWT.UP:
			break;
		default:
			break;
		}
	}

	public Rectangle mapTo(Rectangle rect) {
		// Each fraction is rounded to the nearest pixel, e.g. 0.25 of width 640 gives 160.
		int x = (int) Math.round(m_x * rect.width);
		int y = (int) Math.round(m_y * rect.height);
		int w = (int) Math.round(m_w * rect.width);
		int h = (int) Math.round(m_h * rect.height);
		return new Rectangle(x, y, w, h);
	}

	public void mapFrom(Rectangle rect, Dimension rel) {
		// A zero reference size resets to the full image instead of dividing by zero.
		if (rel.width == 0 || rel.height == 0) {
			m_x = 0;
			m_y = 0;
			m_w = 1;
			m_h = 1;
		} else {
			m_x = rect.x / rel.getWidth();
			m_y = rect.y / rel.getHeight();
			m_w = rect.width / rel.getWidth();
			m_h = rect.height / rel.getHeight();
		}
	}

	public static CropRectangle fitInto(Rectangle rel, Dimension area, boolean colorDecaOS) {
		// The product is negative only when one shape is landscape and the other portrait, so the
		// area is swapped to match rel's orientation.
		if (colorDecaOS && (rel.width - rel.height) * (area.getWidth() - area.getHeight()) < 0) {
			Dimension rel2 = new Dimension();
			rel2.setSize(area.getHeight(), area.getWidth());
			area = rel2;
		}
		// Example: rel 400x300 with a 1x1 area gives nw=nh=300, nx=50, ny=0, so the result is
		// (0.125, 0, 0.75, 1).
		double nw = Math.min(rel.width, rel.height * area.getWidth() / area.getHeight());
		double nh = Math.min(rel.height, rel.width * area.getHeight() / area.getWidth());
		double nx = (rel.width - nw) / 2d;
		double ny = (rel.height - nh) / 2d;

		return new CropRectangle(nx / rel.width, ny / rel.height, nw / rel.width, nh / rel.height);
	}

	public static CropRectangle relativeCrop(Rectangle rect, Dimension rel) {
		// Unlike mapFrom, a zero reference size returns null here.
		if (rel.width == 0 || rel.height == 0) return null;

		CropRectangle cr = new CropRectangle();
		cr.m_x = rect.x / rel.getWidth();
		cr.m_y = rect.y / rel.getHeight();
		cr.m_w = rect.width / rel.getWidth();
		cr.m_h = rect.height / rel.getHeight();
		return cr;
	}
}
