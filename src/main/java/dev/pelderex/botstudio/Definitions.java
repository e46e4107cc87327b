package dev.pelderex.botstudio;

/**
 * Mantem algumas configurações globais.
 *
 */
public class Definitions {

	/**
	 * Versão do Botstudio.
	 */
	public static final String VERSION = "v2.10.2"; //$NON-NLS-1$
}
