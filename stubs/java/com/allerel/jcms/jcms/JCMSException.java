// Stand-in replacement for the maker's colour-management library, written for this build on
// java.awt.color.
package com.allerel.jcms.jcms;

/**
 * Error de gestión de color: a profile that cannot be used, or an image that cannot be converted.
 */
public class JCMSException extends Exception {

	private static final long serialVersionUID = 1L;

	public JCMSException(String message) {
		super(message);
	}

	public JCMSException(String message, Throwable cause) {
		super(message, cause);
	}

}
