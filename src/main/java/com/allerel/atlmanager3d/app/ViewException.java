package com.allerel.atlmanager3d.app;

/**
 * Checked exception for failures in view operations.
 */
public class ViewException extends Exception
{
	/**
	 * Excepción de vista
	 * LÓGICA/RELATIVA a operaciones sobre la vista
	 */
	// Generated field to control serialization.
	private static final long serialVersionUID = 1L;

	public ViewException(String msg)
	{
		super(msg);
	}
}
