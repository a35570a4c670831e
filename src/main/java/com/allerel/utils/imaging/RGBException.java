/*
 * Checked exception carrying a message, thrown when a filter parameter is rejected.
 */
package com.allerel.utils.imaging;

class RGBException extends Exception {

    public RGBException(String msg) {
        super(msg);
    }

}
