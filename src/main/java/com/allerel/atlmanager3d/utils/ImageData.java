/*
 * Holds an image path and lazily loads a JavaFX Image from it. loadImage fills the cached image,
 * and getImage returns it, null until then. Setting a new path clears the cache, so the next
 * loadImage reads the new source.
 */
package com.allerel.atlmanager3d.utils;

import java.io.IOException;
import java.io.InputStream;

import javafx.scene.image.Image;

public class ImageData {

	private String m_imagePath;
	private Image m_image;	
	
	public ImageData(String imagePath)
	{
		m_imagePath = imagePath;
	}
	
	public void setImagePath(String imagePath)
	{
		m_imagePath = imagePath;
		m_image = null;
	}
	
	public String getImagePath()
	{
		return m_imagePath;
	}
	
	public Image getImage()
	{
		return m_image;
	}
	
	public boolean isLoaded()
	{
		return m_image != null;
	}
	
	public boolean loadImage()
	{
		if (m_imagePath == null) {
			return false;
		}
		
		try {
			try (InputStream istream = getClass().getResourceAsStream(m_imagePath)) {
				
				if (istream != null) {
					m_image = new Image(istream);
					
				} else {
					String newImagePath = m_imagePath;
					
					if (!newImagePath.startsWith("file:///")) {
						newImagePath = "file:///" + newImagePath;
					}
					
					m_image = new Image(newImagePath);
				}
			}
			return true;
			
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			return false;
			
		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
