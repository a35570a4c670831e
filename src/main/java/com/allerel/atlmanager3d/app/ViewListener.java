package com.allerel.atlmanager3d.app;

/**
 * Receives navigation and bar-update events from a View. Every registered listener gets each
 * event, in registration order.
 */
public interface ViewListener
{
	/**
	 * Fin de vista
	 */
	void onViewFinished();


	/**
	 * Siguiente vista
	 */
	void onViewNext();


	/**
	 * Vista anterior
	 */
	void onViewBack();


	/**
	 * Cancelación de vista
	 */
	void onViewCancel();


	/**
	 * Six flags forwarded unchanged from View.emitTopBarUpdate; their meaning is left to the
	 * implementation.
	 */
	void onTopBarUpdate(boolean pv, boolean prds, boolean part, boolean pc, boolean pp, boolean pt);


	/**
	 * Evento emitido cuando se solicita modificar el aspecto/comportamiento de
	 * los botones de la parte inferior.
	 * 
	 * @param bNext Indicador de visibilidad del botón de siguiente
	 * @param sText Texto a mostrar en el botón
	 * @param bReturn Indicador de visibilidad del botón de atrás
	 * @param rText Texto a mostrar en el botón
	 * @param bApply Indicador de visibilidad del botón de guardar
	 * @param aText Texto a mostrar en el botón
	 * @param bCancel Indicador de visibilidad del botón de cancelar
	 * @param cText Texto a mostrar en el botón
	 */
	void onBottomBarUpdate(boolean bNext, String sText, //
							boolean bReturn, String rText, //
							boolean bApply, String aText, //
							boolean bCancel, String cText);
}
