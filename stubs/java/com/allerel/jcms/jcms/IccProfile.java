// Stand-in replacement for the maker's colour-management library, written for this build on
// java.awt.color.
package com.allerel.jcms.jcms;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;

/**
 * Perfil ICC predefinido.
 */
public class IccProfile {

	/** Identificador del perfil sRGB estándar. */
	private static final int SRGB = 2;

	private ICC_Profile m_profile;

	/**
	 * @param type Perfil predefinido: 2 es sRGB, the only one this build offers.
	 * @throws JCMSException si el identificador no corresponde a ningún perfil.
	 */
	public IccProfile(int type) throws JCMSException {
		if (type != SRGB) {
			throw new JCMSException("Perfil ICC desconocido: " + type);
		}
		m_profile = ICC_Profile.getInstance(ColorSpace.CS_sRGB);
	}

	/**
	 * @return El perfil, o null después de {@link #dispose()}.
	 */
	public ICC_Profile getICC_Profile() {
		return m_profile;
	}

	/**
	 * Libera el perfil. It may be called more than once.
	 */
	public void dispose() {
		m_profile = null;
	}

}
