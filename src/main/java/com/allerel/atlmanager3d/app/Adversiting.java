/*
 * Holds one process-wide set of values (a name, a JavaFX image, an array of files and a folder
 * path string) in public static fields with static getters and setters. Every caller reads and
 * writes the same shared copy, and each field stays null until something assigns it.
 */
package com.allerel.atlmanager3d.app;

import java.io.File;

import javafx.scene.image.Image;

public class Adversiting {
	
	public static String adversiting_name;
	public static Image adversiting_image;
	/**
	 * The setter stores the caller's array reference itself, so later changes to that array's
	 * elements show through here.
	 */
	public static File [] listFiles;
	public static String htmlFold;

	
	public static String getAdversiting_name() {
		return adversiting_name;
	}



	public static void setAdversiting_name(String adversiting_name) {
		Adversiting.adversiting_name = adversiting_name;
	}



	public static Image getAdversiting_image() {
		return adversiting_image;
	}



	public static void setAdversiting_image(Image adversiting_image) {
		Adversiting.adversiting_image = adversiting_image;
	}



	public static File[] getListFiles() {
		return listFiles;
	}



	public static void setListFiles(File[] listFiles) {
		Adversiting.listFiles = listFiles;
	}



	public static String getHtmlFold() {
		return htmlFold;
	}



	public static void setHtmlFold(String htmlFold) {
		Adversiting.htmlFold = htmlFold;
	}


	 
}
