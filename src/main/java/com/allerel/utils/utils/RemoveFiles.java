/*
 * Deletes a list of files and folders on a background thread and reports progress to Observers.
 * start sets ONGOING and notifies on the caller's thread. The worker thread then walks the list
 * and notifies on each progress step and at FINISHED. stopProcess sets a volatile flag that the
 * loop checks.
 */
package com.allerel.utils.utils;

import java.io.File;
import java.util.List;
import java.util.Observable;

public class RemoveFiles extends Observable implements Runnable{

	private List<File> m_fileList = null;
	private double m_progress = 0;
	private volatile boolean m_stop = false;
	
	private int m_state = 0;
	 
	public static final int READY = 0;
	public static final int ONGOING = 1;
	public static final int FINISHED = 2;
	
	
	public RemoveFiles(List<File> filelist){
		this.m_fileList = filelist;
		m_state = READY;
	}
	
	public double getProgress(){
		return m_progress;
	}
	
	public int getState(){
		return m_state;
	}
	
	public void stopProcess(){
		this.m_stop = true;
	}
	
	public void start(){
		ongoing();
		new Thread(this).start();
	}
	
	@Override
	public void run() {
		int n = 0;
		// A null or empty list finishes at once, with no progress update.
		if(m_fileList == null || m_fileList.isEmpty()){
			System.err.println("Aviso: La lista de archivos recibida es null");
			finished();
			return;
		}
		double fnum = m_fileList.size();
		
		for(File f : m_fileList){
			// Progress is the share done before this file: with 4 files the steps are 0, 0.25, 0.5
			// and 0.75, then 1 after the loop.
			double progress = n/fnum;
			n++;
			updateProgress(progress);
			
			// The flag is read after the progress update, so a stopped run still reports progress
			// 1 and FINISHED.
			if(m_stop == true){
				System.err.println("Aviso: Proceso de borrado detenido");
				break;
			}
			
			if(!f.exists()){
				continue;
			}
			
			if(f.isDirectory()){
				boolean result = FileUtils.deleteFolder(f, true);
				if(result == false){
					System.err.println("Fallo durante borrado de carpeta (" + f.getAbsolutePath() + ")");
				}
			}else{
				boolean result = FileUtils.deleteFile(f);
				if(result == false){
					System.err.println("Fallo durante borrado de borrado de archivo (" + f.getAbsolutePath() + ")");
				}
			}
		}
		updateProgress(1);
		finished();
	}

	private void stateChanged() {
		setChanged();
		notifyObservers();
	}

	private void updateProgress(double progress){
		m_progress = progress;
		stateChanged();
	}
	
	private void finished(){
		m_state = FINISHED;
		stateChanged();
	}
	
	private void ongoing(){
		m_state = ONGOING;
		stateChanged();
	}
	
}
