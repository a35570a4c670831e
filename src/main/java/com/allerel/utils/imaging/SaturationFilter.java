/*
 * Filters pixels by pushing each RGB channel away from, or toward, the pixel's mean gray by a
 * factor, leaving alpha untouched. The constructor rejects factors outside 0 to 2, and a factor of
 * exactly 1 returns pixels unchanged.
 */
package com.allerel.utils.imaging;

import java.awt.image.RGBImageFilter;

class SaturationFilter extends RGBImageFilter {

    private double factor = 1.0;

    public SaturationFilter(double factor) throws RGBException {
        if ((factor < 0.0) || (factor > 2.0))
            throw new RGBException("RGBException: Saturation factor not valid (" + factor + ")");

        this.factor = factor;
        canFilterIndexColorModel = true;
    }

    @Override
    public int filterRGB(int x, int y, int rgb) {

        if (this.factor != 1.0d) {
            int A = rgb & 0xFF000000;
            int R = (rgb >> 16) & 0xFF;
            int G = (rgb >> 8) & 0xFF;
            int B = rgb & 0xFF;
            int m = (R + G + B) / 3;
            // Example: R=200, G=100, B=0 with factor 2 gives m=100, then R=300, G=100, B=-100
            // before keepRGB.
            R = (int) (m + this.factor * (R - m));
            G = (int) (m + this.factor * (G - m));
            B = (int) (m + this.factor * (B - m));
            return A | (RGBFilter.keepRGB(R) << 16) | (RGBFilter.keepRGB(G) << 8) | RGBFilter.keepRGB(B);
        } else {
            return rgb;
        }

    }
}
