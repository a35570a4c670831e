package com.allerel.atlmanager3d.manager;

import java.io.File;

/**
	Representa un listener para monitorizar el
	progreso de la subida de ficheros por FTP
*/
public interface FTPUploaderListener
{
	/**
		Se llama para iniciar la notificación de subida

		@param p_file Fichero que se va a subir en este momento
	*/
	public void uploadStart(File p_file);

	/**
		Se llama en cada actualización del progreso

		@param p_speed Velocidad de subida
		@param p_currentBytes Tamaño del fichero subido
		@param p_totalBytes Tamaño total del fichero
	*/
	public void uploadProgress(double p_speed, long p_currentBytes, long p_totalBytes);

	/**
		Llamado al finalizar la subida

		@param p_file Fichero subido en este momento
		@param p_speed Velocidad de subida
		@param p_average Tiempo empleado en la subida (en segundos)
		@param p_fileCount Nº de ficheros subidos
		@param p_totalFileCount Nº total de ficheros a subir
	*/
	public void uploadFinish(File p_file, double p_speed, double p_average, int p_fileCount, int p_totalFileCount);
	
	/**
		Llamado al producirse un error de subida
		
		@param p_message Descripción del error
	*/
	public void uploadError(String p_message);
}
