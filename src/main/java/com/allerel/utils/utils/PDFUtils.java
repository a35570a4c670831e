/*
 * PDF helpers built on PDFBox that count pages and check that all pages share one orientation,
 * saving a copy with the even portrait pages turned. Each method loads the file and closes the
 * document in finally, reporting failure as -1 or null.
 */
package com.allerel.utils.utils;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

public class PDFUtils {

	public static int PDF_ORIENTATION_HOR = 0;
	public static int PDF_ORIENTATION_VER = 1;

	public static int countPdfSheets(File pdf){
		int result = -1;
		
		PDDocument document = null;
		try{
			document = PDDocument.load(pdf);
			int numberOfPages = document.getNumberOfPages();
			result = numberOfPages;
		}catch (IOException ioex){
			System.err.println("[PDFUtils | countPDFsheets] Error al leer PDF (" + pdf.getAbsolutePath() + ")");
			ioex.printStackTrace();
			result = -1;
		}finally{
			if(document != null){
				try{document.close();}catch(Exception ex){};
			}
		}
		return result;
	}
	
	public static File checkOrientation(File pdf){
		File result;
		
		PDDocument document = null;
		try{
			document = PDDocument.load(pdf);
			
			int orientation = -1;
			int newOrientation = -1;
			int n = 1;
			for(PDPage page : document.getPages()){
				float width = page.getMediaBox().getWidth();
				float height = page.getMediaBox().getHeight();

				// From the second page on, newOrientation holds the previous page's orientation so
				// the two can be compared.
				if(orientation != -1){
					newOrientation = orientation;
				}

				// Square pages count as landscape.
				if(width >= height){
					orientation = PDF_ORIENTATION_HOR;
				}else{
					orientation = PDF_ORIENTATION_VER;
				}
				
				if(newOrientation != -1){
					if(orientation != newOrientation){
						System.err.println("Las páginas del PDF tienen distinta orientación");
						return null;
					}
				}

				// n counts pages from 1, so pages 2, 4, 6 and so on of a portrait document get a
				// 180-degree rotation.
				if(n%2 == 0){
					if(orientation == PDF_ORIENTATION_VER){
						page.setRotation(180);
					}
				}
				
				n++;
			}
			
			// After the loop, orientation is the shared orientation of every page. An empty PDF
			// leaves it at -1 and takes the else branch.
			if(orientation == PDF_ORIENTATION_HOR){
				result = pdf;
			}else{
				String name = pdf.getName().toLowerCase();
				// The name is lowercased before the swap, so "Doc.PDF" becomes "doc.rotated.pdf"
				// in the same folder.
				result = new File(pdf.getParent(), name.contains(".pdf") ? name.replace(".pdf", ".rotated.pdf") : name + ".rotated.pdf");
				document.save(result);
			}
			
		}catch (IOException ioex){
			System.err.println("[PDFUtils | checkPdfOrientation] Error al leer PDF (" + pdf.getAbsolutePath() + ")");
			ioex.printStackTrace();
			result = null;
		}finally{
			if(document != null){
				try{document.close();}catch(Exception ex){};
			}
		}
		return result;
	}

}
