package com.allerel.atlmanager3d.app;

/**
 * Encapsulador de texturas
 */
public class Texture
{
	/**
	 * Plain holder of an id and a description. The description stays null until set.
	 */
	private String m_id = null;
	private String m_description = null;


	/**
	 * Constructor
	 * 
	 * @param id Identificador de la textura
	 */
	public Texture(String id)
	{
		m_id = id;
	}


	public String getId()
	{
		return m_id;
	}


	public void setId(String m_id)
	{
		this.m_id = m_id;
	}


	public String getDescription()
	{
		return m_description;
	}


	public void setDescription(String m_description)
	{
		this.m_description = m_description;
	}

}
