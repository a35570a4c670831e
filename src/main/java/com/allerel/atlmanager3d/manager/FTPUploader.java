package com.allerel.atlmanager3d.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
	Uploader de ficheros por protocolo FTP
*/
public class FTPUploader
{
	/**
	 * Result codes returned by upload().
	 */
	public static final int UPLOAD_OK = 1;
	public static final int UPLOAD_ERROR = -1;
	public static final int UPLOAD_CANCEL = 0;
	private static final long DEFAULT_PROGRESS_INTERVAL = 1000;
	private static final long DEFAULT_RETRY_INTERVAL = 30000;
	private static final int DEFAULT_KEEPALIVE_INTERVAL = 120;
	private static final int DEFAULT_BUFFER_SIZE = 32768;

	private FTPClient m_ftp = null;
	/**
	 * m_localFiles and m_remoteFilePaths are parallel queues: index i of one pairs with index i of
	 * the other, so they must always be added to and removed from together.
	 */
	private Vector<File> m_localFiles = null;
	private Vector<String> m_remoteFilePaths = null;
	private Vector<String> m_servers = null;
	private String m_user = null;
	private String m_password = null;
    private File m_currentFile = null;
	private long m_uploadedBytes = 0;
	private long m_lastUpdateBytes = 0;
	private long m_lastUpdateTime = 0;
	private long m_startTime = 0;
	private Vector<FTPUploaderListener> m_listeners = null;
	private boolean m_cancel = false;
	private String m_lastError = null;
	private int m_totalFileCount = 0;
    private int m_fileCount = 0;
	/**
	 * Remote directories known to exist, keyed by directory path. The value is the listing taken
	 * when the directory was checked; it is an empty array when the directory was found empty or
	 * created during this run.
	 */
	private Hashtable<String, FTPFile[]> m_checkedServerFolders = null;

	private int m_bufferSize = DEFAULT_BUFFER_SIZE;
	private int m_result = UPLOAD_OK;
	private double m_maxSpeed = 0.0; // KB/s (0.0 = ilimitada)
	private boolean m_passive = true;
	private boolean m_secure = false;
	private boolean m_implicit = false;
	private boolean m_overwriteFiles = false;
	private long m_progressInterval = DEFAULT_PROGRESS_INTERVAL; // milisegundos
	private long m_retryInterval = DEFAULT_RETRY_INTERVAL; // milisegundos
	private int m_keepaliveInterval = DEFAULT_KEEPALIVE_INTERVAL; // segundos

	/**
		Crea un objeto FTPUploader
	*/
	public FTPUploader()
	{
		m_servers = new Vector<String>();
		m_localFiles = new Vector<File>();
		m_remoteFilePaths = new Vector<String>();
		m_listeners = new Vector<FTPUploaderListener>();
		m_checkedServerFolders = new Hashtable<String, FTPFile[]>();
	}

	/**
		Añade un fichero / ruta de fichero remoto a la cola de ficheros a subir

		@param p_localFile Ruta del fichero local a subir
		@param p_remoteFilePath Ruta remota (URL) del fichero a subir
	*/
	public void addFile(File p_localFile, String p_remoteFilePath)
	{
		// A pair with any null part is dropped as a whole so that both queues keep the same
		// length.
		if ((p_localFile != null) && (p_remoteFilePath != null))
		{
			m_localFiles.add(p_localFile);
			m_remoteFilePaths.add(p_remoteFilePath);
		}
	}

	/**
		Añade un array de ficheros a subir

		@param p_localFiles Ficheros locales a subir
		@param p_remoteDir Ruta remota (URL) donde se subirán los ficheros
	*/
	public void addFiles(File[] p_localFiles, String p_remoteDir)
	{
		if ((p_localFiles != null) && (p_remoteDir != null))
		{
			for (File file : p_localFiles)
			{
				addFile(file, (p_remoteDir + "/" + file.getName()));
			}
		}
	}

	/**
		Especifica los datos del servidor

		@param p_server IP o nombre del servidor (se añaden a la colección automáticamente)
		@param p_user Nombre del usuario al autenticar
		@param p_password Contraseña del usuario
	*/
	public void setServerData(String p_server, String p_user, String p_password)
	{
		// Servers accumulate across calls, while the user and password are replaced each time.
		m_servers.add(p_server);
		m_user = p_user;
		m_password = p_password;
	}

	/**
		Añade un conjunto de servidores

		@param p_servers IPs o nombres de servidores donde se subirán los ficheros
		@param p_user Nombre del usuario al autenticar
		@param p_password Contraseña del usuario
	*/
	public void setServerData(String[] p_servers, String p_user, String p_password)
	{
		if (p_servers != null)
		{
			m_servers.addAll(Arrays.asList(p_servers));
		}
		m_user = p_user;
		m_password = p_password;
	}

	/**
		Añade un listener de progreso de transferencia

		@param p_listener Listener a añadir
	*/
	public void addListener(FTPUploaderListener p_listener)
	{
		if (p_listener != null)
		{
			m_listeners.add(p_listener);
		}
	}

	/**
		Cancela la subida
	*/
	public void cancelUpload()
	{
		// The flag is checked between chunks and before each retry, and it is never reset, so a
		// cancelled uploader stays cancelled.
		m_cancel = true;
	}

	/**
		Devuelve la descripción del último error ocurrido

		@return Descripción del error
	*/
	public String getLastError()
	{
		return (m_lastError == null ? "" : m_lastError);
	}

	/**
		Intenta cargar todos los ficheros pasados al servidor

		@return true si se pudo realizar la operación, false en caso contrario
		@see getLastError
	*/
	private synchronized boolean tryUpload() throws IOException
	{
		// The client is created once and reused on every retry, so the secure and implicit
		// settings only take effect if they are set before the first attempt.
		if (m_ftp == null)
		{
			m_ftp = (isSecure() ? new FTPSClient(isImplicitMode()) : new FTPClient());
			System.out.println("FTP CLIENT MODE: " + (isSecure() ? (isImplicitMode() ? "Implicit FTPS" : "Explicit FTPS") : "Unsecure"));
		}
		m_ftp.setControlEncoding("UTF-8");
		
		FileInputStream fis = null;
		OutputStream os = null;
		int bytesRead = -1;
		File dataFile = null;
		String dataRemotePath = null;

		try
		{
			if(connect(m_ftp, m_servers, m_user, m_password) == false)
			{
				m_lastError = "Falló la conexión con el servidor";
				return false;
			}

			if(m_ftp.login(m_user, m_password) == false)
			{
				m_ftp.disconnect();
				m_lastError = "Identificación de usuario no válida (" + m_user + ")";
				return false;
			}

			m_ftp.setFileType(FTP.BINARY_FILE_TYPE);
			if (m_passive)
			{
				m_ftp.enterLocalPassiveMode();
			}
			else
			{
				m_ftp.enterLocalActiveMode();
			}
			
			byte[] buffer = new byte[m_bufferSize];

			while(m_localFiles.size() > 0)
			{
				// Sacar el siguiente fichero
				dataFile = m_localFiles.remove(0);
				dataRemotePath = m_remoteFilePaths.remove(0);

				// Comprobar si existe o no el directorio
				if (!checkServerFolder(m_ftp, dataRemotePath))
				{
					throw new IOException(m_lastError);
				}
				
				// A remote file with the same name and size counts as already uploaded. When it is
				// skipped, start/finish are still fired so listener counts include it.
				if (checkServerFile(dataRemotePath, dataFile.length()))
				{
					if (!m_overwriteFiles)
					{
						System.out.println("FTP Upload WARNING: Omitting existing file (" + dataRemotePath + ")");
						initTransferProgress(dataFile);
						finishTransferProgress();
						continue;
					}
					
					if (!deleteServerFile(dataRemotePath))
					{
						throw new IOException("No se puede sobreescribir el fichero (" + dataRemotePath + ".tmp)");
					}
					
					System.out.println("FTP Upload WARNING: Overwrited file (" + dataRemotePath + ")");
				}

				fis = new FileInputStream(dataFile);
				// Data is written to "<path>.tmp" and renamed once complete, so the final name
				// only ever refers to a whole file.
				os = m_ftp.storeFileStream(dataRemotePath + ".tmp");
				
				if (os == null)
				{
					fis.close();
					fis = null;
					throw new IOException("No se puede iniciar el envío del fichero (" + dataRemotePath + ".tmp)");
				}
				else 
				{
					String reply = m_ftp.getReplyString();
					// Even when the data stream opens, a reply text containing "fail" (in any
					// case) is treated as a failed start.
					if (reply.toLowerCase().contains("fail"))
					{
						fis.close();
						fis = null;
						throw new IOException("Error al iniciar envío del fichero '" + dataRemotePath + ".tmp'" + " ("  + reply + ")");
					}
				}
					
				initTransferProgress(dataFile);

				bytesRead = -1;
				// time holds the negated start time, so adding the current time yields the
				// milliseconds spent on one chunk.
				long time = -System.currentTimeMillis();
				// A NOOP on the control connection every m_keepaliveInterval seconds during long
				// transfers. A failed keepalive is only logged.
				int interval = m_keepaliveInterval * 1000; // Send keepalive every x seconds
				long current = System.currentTimeMillis();
				
				while((bytesRead = fis.read(buffer)) != -1)
				{
					if(m_cancel)
					{
						fis.close();
						throw new IOException("Envío cancelado (" + dataFile.getAbsolutePath() + ")");
					}
					long now = System.currentTimeMillis();
			        if (now - current > interval) 
			        {
			        	current = now;
			            System.out.println("Sending Keepalive");
			            if (!m_ftp.sendNoOp())
			            {
			            	System.err.println("Keepalive failed!");
			            }
			        }
					if(m_cancel)
					{
						fis.close();
						throw new IOException("Envío cancelado (" + dataFile.getAbsolutePath() + ")");
					}
					os.write(buffer, 0, bytesRead);
					updateTransferProgress(bytesRead);

					// Controlar velocidad máxima
					if (m_maxSpeed > 0.0)
					{
						time += System.currentTimeMillis();
						delayForMaxSpeed(time);
						time = -System.currentTimeMillis();
					}
				}

				fis.close();
				fis = null;
				os.close();
				os = null;
				// completePendingCommand must follow closing the stream; it reads the transfer's
				// final reply before the rename command is sent.
				if(m_ftp.completePendingCommand() == false)
				{
					throw new IOException("No se puede finalizar el envío del fichero (" + dataFile.getAbsolutePath() + ")");
				}
				if (m_ftp.rename(dataRemotePath + ".tmp", dataRemotePath) == false)
				{
					throw new IOException("No se puede renombrar el fichero en el servidor (" + dataFile.getAbsolutePath() + ")");
				}
				
				finishTransferProgress();
			}
			
			m_ftp.logout();
		}
		catch(Throwable e)
		{
			if(dataFile != null)
			{
				// The failed file is put back into the queue at position size-1 (the head when one
				// or no entries remain). For example, with [b, c] left after taking a, the queue
				// becomes [b, a, c].
				m_localFiles.add(Math.max(0,m_localFiles.size()-1), dataFile);
				m_remoteFilePaths.add(Math.max(0,m_remoteFilePaths.size()-1), dataRemotePath);
			}
			m_lastError = e.getMessage();
			e.printStackTrace();
			return false;
		}
		finally
		{
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException ex)
                {;}
            }
            if (os != null)
            {
            	try
            	{
            		os.close();
            	}
                catch (IOException ex)
                {;}
            }
			// The connection is always dropped, so every attempt connects and logs in again.
			if(m_ftp.isConnected())
			{
				try
				{
					m_ftp.disconnect();
				}
				catch(IOException f)
				{;}
			}
		}
		return true;
	}

	/**
		Intenta cargar todos los ficheros pasados al servidor
		cada x tiempo hasta conseguir completar la operación

		@return 1 si se completó la operación con éxito, -1 en caso de error, 0 si la operación fue cancelada
	*/
	public int upload()
	{
		boolean uploaded = false;
		// Used only in the log message; e.g. 30000 ms gives 30.
		int retrySeconds = (int)(m_retryInterval / 1000.0);
		// The total is taken from the queue when upload starts. m_fileCount is never reset, so
		// calling upload again keeps counting from the previous run.
		m_totalFileCount = m_localFiles.size();
		
		while(!uploaded)
		{
			// Ver si se ha cancelado
			if(m_cancel)
			{
				m_result = UPLOAD_CANCEL;
				System.out.println("Upload canceled!");
				break;
			}
			// Intentar la conexión FTP
            try
            {
                uploaded = tryUpload();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
			// Seguir intentándolo cada x tiempo?
            if (!m_cancel)
            {
                if (uploaded == true)
                {
                    m_result = UPLOAD_OK;
                    System.out.println("Upload completed ;)");
                }
                else
                {
                    m_result = UPLOAD_ERROR;
                    System.err.println("Upload error: " + m_lastError + "\nNext try in " + retrySeconds + " seconds...");
                    showError(m_lastError);
                    synchronized (this)
                    {
                        try
                        {
                        	// cancelUpload does not notify, so a cancel takes effect only after
                        	// this wait ends. With a retry interval of 0, wait(0) blocks until
                        	// some thread calls notify.
                        	wait(m_retryInterval);
                        }
                        catch (InterruptedException ex)
                        {;}
                    }
                }
            }
            else
            {
            	m_result = UPLOAD_CANCEL;
				System.out.println("Upload canceled!");
                break;
            }
		}
		return m_result;
	}

	/**
		Conexión con el servidor FTP

		@param p_ftp Cliente FTP con que conectar
		@param p_servers Servidores con los que intentar conectar
		@param p_user Nombre del usuario a identificar
		@param p_password Contraseña del usuario a identificar
		@return true si se ha podido conectar con algún servidor
	*/
	private boolean connect(FTPClient p_ftp, Vector<String> p_servers, String p_user, String p_password)
	{
		// Starts at a random server and then tries each one once, round robin; e.g. with 3 servers
		// starting at 1 the order is 1, 2, 0. With no servers, no connection is attempted and the
		// method returns false.
		int currentServer = (int)(Math.random() * p_servers.size());
		int tries = 0;

		// Intentar conectar con todos los servidores hasta que funcione
		while( (p_ftp.isConnected() == false) && (tries != p_servers.size()))
		{
			try
			{
				p_ftp.connect(p_servers.get(currentServer));
				int reply = p_ftp.getReplyCode();

				if(FTPReply.isPositiveCompletion(reply) == false)
				{
					p_ftp.disconnect();
				}
				else
				{
					System.out.println("Connected to FTP Server: " + p_servers.get(currentServer));
		            if (p_ftp instanceof FTPSClient)
		            {
		            	FTPSClient tlsFtp = (FTPSClient)p_ftp;
		            	// PBSZ 0 followed by PROT P makes FTPS encrypt the data channel as well as
		            	// the control channel.
		            	tlsFtp.execPBSZ(0);
		            	tlsFtp.execPROT("P");
		            	System.out.println("FTPS: TLS security enabled for data channel.");
		            }
				}
			}
			catch(IOException e) {;}

			currentServer = ((currentServer + 1) % p_servers.size());
			++tries;
		}

		return p_ftp.isConnected();
	}

	/**
		Verifica si existe o no el directorio especificado en el servido FTP.
		En caso de no existir, lo crea.

		@param p_ftp Cliente FTP actual
		@param p_remotePath Ruta remota a comprobar
		@return true si existe el directorio o se ha podido crear en el servidor, false si ha ocurrido un error
	*/
	private boolean checkServerFolder(FTPClient p_ftp, String p_remotePath)
	{
		// No es un path de carpetas?
		if (p_remotePath.indexOf("/") == -1 || p_remotePath.endsWith("/"))
		{
			return true;
		}

		// Obtener el directorio de trabajo actual
		String workingDir = null;
		// For example, "a/b/c.txt" gives "a/b".
		String dir = p_remotePath.substring(0, p_remotePath.lastIndexOf("/"));

        // Ya se ha encontrado anteriormente?
		if (m_checkedServerFolders.containsKey(dir))
		{
			return true;
		}

		try
		{
			FTPFile[] files = p_ftp.listFiles(dir);
			// A non-empty listing proves the directory exists. An empty one could mean a missing
			// or an empty directory, so the path is walked and created as needed.
			if (files.length > 0)
			{
				m_checkedServerFolders.put(dir, files);
				return true;
			}

			workingDir = p_ftp.printWorkingDirectory();
			if (dir.startsWith("/") && !p_ftp.changeWorkingDirectory("/"))
			{
				throw new IOException("Unable to change into remote root directory.  error='" + p_ftp.getReplyString() + "'");
			}
			for(String part : dir.split("/"))
			{
				// Empty parts from leading or doubled slashes are skipped. Each part is entered
				// relative to the current directory and created only when it cannot be entered.
				if (!part.isEmpty() && !p_ftp.changeWorkingDirectory(part))
				{
					System.out.println(p_ftp.getReplyString());
					if (p_ftp.makeDirectory(part) == false)
					{
						throw new IOException("Unable to create remote directory '" + part + "'.  error='" + p_ftp.getReplyString() + "'");
					}
					if (!p_ftp.changeWorkingDirectory(part))
					{
						throw new IOException("Unable to change into newly created remote directory '" + part + "'.  error='" + p_ftp.getReplyString() + "'");
					}
				}
			}
			// The original working directory is restored so later relative paths resolve as
			// before.
			p_ftp.changeWorkingDirectory(workingDir);
			m_checkedServerFolders.put(dir, new FTPFile[0]);
		}
		catch(Exception ex)
		{
			if(workingDir != null)
			{
				try 
				{
					p_ftp.changeWorkingDirectory(workingDir);
				}
				catch (IOException e)
				{;}
			}
			m_lastError = "Error en servidor FTP (" + ex.getMessage() + ")";
			return false;
		}
		
		return true;
	}
	
	/**
		Verifica si existe o no el fichero especificado en el servido FTP.
		
		@param p_remotePath Ruta remota a comprobar
		@param p_size Tamaño del fichero a comprobar
		@return true si existe el fichero en el servidor con ese tamaño en bytes
	*/
	private boolean checkServerFile(String p_remotePath, long p_size)
	{
		// No es un path de ficheros?
		if (p_remotePath.indexOf("/") == -1 || p_remotePath.endsWith("/"))
		{
			return false;
		}

		String dir = p_remotePath.substring(0, p_remotePath.lastIndexOf("/"));
		// Only the cached listing is consulted, so a file counts as present only if it was in the
		// listing taken when its directory was first checked.
		FTPFile[] files = m_checkedServerFolders.get(dir);
		if (files == null)
		{
			return false;
		}

		boolean result = false;
		String fileName = p_remotePath.substring(p_remotePath.lastIndexOf("/") + 1);
		
		for (int i=0; i<files.length && !result; ++i)
		{
			// With long sizes, a difference below 1 means the sizes are exactly equal.
			if ( files[i].getName().equals(fileName) && Math.abs(files[i].getSize() - p_size) < 1)
			{
				result = true;
			}
		}
		
		return result;
	}
	
	/**
		Si existe el fichero especificado en el servido FTP, lo borra.
		
		@param p_remotePath Ruta remota a comprobar
		@return true si se ha podido borrar el fichero
	*/
	private boolean deleteServerFile(String p_remotePath)
	{
		// No es un path de ficheros?
		if (p_remotePath.indexOf("/") == -1 || p_remotePath.endsWith("/"))
		{
			return false;
		}
		
		try 
		{
			return m_ftp.deleteFile(p_remotePath);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		
		return false;
	}

	/**
		Inicia la carga de un fichero

		@param p_file Fichero a transferir
	*/
	private void initTransferProgress(File p_file)
	{
		m_startTime = System.currentTimeMillis();
		m_lastUpdateTime = m_startTime;
		m_lastUpdateBytes = 0;

	    m_currentFile = p_file;
		m_uploadedBytes = 0;

		System.out.println("FTP Upload start: " + m_currentFile.getName());

		for (FTPUploaderListener listener : m_listeners)
		{
			listener.uploadStart(p_file);
		}
	}

	/**
		Actualiza el progreso del fichero transferido

		@param p_bytes Nº de bytes transferidos
	*/
	private void updateTransferProgress(int p_bytes)
	{
	    long now = System.currentTimeMillis();
	    double speed = 0.0;

		m_uploadedBytes += p_bytes;

		if (now - m_lastUpdateTime >= m_progressInterval)
		{
		  	// KB/s since the last report. For example, 512000 bytes in 1000 ms gives 500 KB/s.
		  	// Reports are emitted only once m_progressInterval has elapsed.
		  	speed = (double)(m_uploadedBytes - m_lastUpdateBytes) / 1024.0 / ((double)(now - m_lastUpdateTime) / 1000.0);
			DecimalFormat df = new DecimalFormat("#.##");

			System.out.println("FTP Progress: " + df.format(speed) + " KB/s (" + m_uploadedBytes + " / " + m_currentFile.length() + " bytes, " + ((now - m_startTime) / 1000) + "s)");

	        m_lastUpdateTime = now;
	        m_lastUpdateBytes = m_uploadedBytes;

			for (FTPUploaderListener listener : m_listeners)
			{
				listener.uploadProgress(speed, m_uploadedBytes, m_currentFile.length());
			}
		}
	}

	/**
	  	Actualiza el progreso de carga al finalizar la transferencia de un fichero
	*/
	private void finishTransferProgress()
	{
		++m_fileCount;
	    long now = System.currentTimeMillis();
	    double speed = 0.0;

		// A duration of 1 ms or less would make the division meaningless, so a fixed 9999.99 is
		// reported instead. Skipped files usually fall here.
		if (now - m_startTime <= 1)
		{
			speed = 9999.99;
		}
		else
		{
		  	// Whole file over the whole time, e.g. 1048576 bytes in 2000 ms gives 512 KB/s.
		  	speed = ((double)(m_currentFile.length()) / 1024.0) / ((double)(now - m_startTime) / 1000.0);
		}

		double averageTime = ((double)(now - m_startTime) / 1000.0);
		double fileSize = (double)(m_currentFile.length() / 1024.0);

		DecimalFormat df = new DecimalFormat("#.##");
		System.out.println("FTP Upload completed (" + m_fileCount + "/" + m_totalFileCount  + "): " + m_currentFile.getName() + " (" + df.format(fileSize) + " KB, " + df.format(speed) + " KB/s, " + df.format(averageTime) + " s)");

		for (FTPUploaderListener listener : m_listeners)
		{
			listener.uploadFinish(m_currentFile, speed, averageTime, m_fileCount, m_totalFileCount);
		}
	}
	
	/**
		Muestra un error en las notificaciones
		
		@param p_message Descripción del error
	*/
	private void showError(String p_message)
	{
		for (FTPUploaderListener listener : m_listeners)
		{
			listener.uploadError(p_message);
		}
	}

	/**
		Modifica el tamaño de buffer para la descarga

		@param p_bufferSize Tamaño en bytes
	*/
	public void setBufferSize(int p_bufferSize)
	{
		// Values of 1 or less are ignored.
		if (p_bufferSize > 1)
		{
			m_bufferSize = p_bufferSize;
		}
	}

	/**
		Devuelve la máxima velocidad de transferencia actual (en KB/s)

		@return Velocidad de transferencia máxima (en KB/s) o 0 si es ilimitada
	*/
	public double getMaxSpeed()
	{
		return m_maxSpeed;
	}

	/**
		Modifica la máxima velocidad de transferencia actual (en KB/s)

		@param p_speed Velocidad de transferencia máxima (en KB/s) o 0 para ilimitada
	*/
	public void setMaxSpeed(double p_speed)
	{
		if (p_speed >= 0.0)
		{
			m_maxSpeed = p_speed; // KB/s
		}
	}

	/**
	  Si es true, utiliza el modo de trasferencia FTP pasivo,
	  en caso contrario, el modo activo

		@return Valor actual del modo de transferencia
	*/
	public boolean isPassive()
	{
		return m_passive;
	}

	/**
	  	Establece el modo de transferencia FTP a pasivo o activo

		@param p_passive Modo de transferencia pasivo (true) o activo (false)
	*/
	public void setPassive(boolean p_passive)
	{
		m_passive = p_passive;
	}

	/**
	  	Si es true, los ficheros existentes son sobreescritos, en
	  	caso contrario se omiten.

		@return Valor actual del modo de sobreescritura actual
	*/
	public boolean isOverwriteFiles()
	{
		return m_overwriteFiles;
	}

	/**
	  	Modifica el valor actual del modo de sobreescritura

		@param p_overwrite Sobreescribir el fichero en el servidor FTP (true) o no (false)
	*/
	public void setOverwrite(boolean p_overwrite)
	{
		m_overwriteFiles = p_overwrite;
	}

	/**
		Detiene la transferencia durante el tiempo suficiente para
	    adecuarse a la máxima velocidad de transferencia. Según la
	    fórmula: tiempo = tamaño / velocidad

	    @param p_time Tiempo transcurrido en milisegundos
	*/
	private synchronized void delayForMaxSpeed(long p_time)
	{
	    if (m_maxSpeed == 0.0)
		{
	      	return;
		}

		// Target time per chunk = buffer KB / max KB/s, in ms, minus the time already spent. For
		// example, 32768 bytes at 100 KB/s gives 320 ms; if the chunk took 20 ms, it waits 300.
		// The full buffer size is used even for a shorter last read.
		p_time = Math.round(((double)m_bufferSize / 1024.0) / m_maxSpeed * 1000.0) - p_time;

		if(p_time > 0)
		{
			try
			{
				wait(p_time);
			}
			catch(InterruptedException ex)
			{;}
		}
	}

	/**
		Devuelve el tiempo entre actualizaciones de progreso

		@return Tiempo en milisegundos
	*/
	public long getProgressInterval()
	{
		return m_progressInterval;
	}

	/**
	  	Modifica el tiempo entre actualizaciones de progreso

		@param p_time Tiempo en milisegundos
	*/
	public void setProgressInterval(long p_time)
	{
		if (p_time > 0)
		{
			m_progressInterval = p_time;
		}
	}

	/**
		Devuelve el tiempo a esperar para realizar un nuevo
		intento de canarga de ficheros

		@return Tiempo en milisegundos
	*/
	public long getRetryInterval()
	{
		return m_retryInterval;
	}

	/**
		Modifica el tiempo a esperar para realizar un nuevo
		intento de canarga de ficheros

		@param p_time Tiempo en milisegundos
	*/
	public void setRetryInterval(long p_time)
	{
		// Zero is accepted here. upload() then passes it to wait(0), which waits until notified
		// instead of retrying immediately.
		if (p_time >= 0)
		{
			m_retryInterval = p_time;
		}
	}

	/**
		Devuelve el tiempo a esperar en cada intervalo de keepalive
		
		@return Tiempo en segundos
	*/
	public int getKeepaliveInterval()
	{
		return m_keepaliveInterval;
	}
	
	/**
		Modifica el tiempo a esperar en cada intervalo de keepalive
		
		@param p_time Tiempo en segundos
	*/
	public void setKeepaliveInterval(int p_time)
	{
		if(p_time > 0)
		{
			m_keepaliveInterval = p_time;
		}
	}

	/**
		Devuelve el indicador del tipo de servidor (seguro o no)
		
		@return true si es seguro, false en caso contrario
	*/
	public boolean isSecure()
	{
		return m_secure;
	}

	/**
		Modificar el tipo de servidor (seguro o no)
		
		@param p_enable true para activar la conexión segura, false en caso contrario
	*/
	public void setSecureMode(boolean p_enable)
	{
		m_secure = p_enable;
	}

	/**
		Devuelve el tipo de conexión segura activada
		
		@return true si es conexión implícita, false en caso contrario
	*/
	public boolean isImplicitMode()
	{
		return m_implicit;
	}

	/**
		Registra el tipo de conexión segura a utilizar
		
		@param p_enable true para activar la conexión segura implícita, false para explícita
	*/
	public void setImplicitMode(boolean p_enable)
	{
		m_implicit = p_enable;
	}
}
