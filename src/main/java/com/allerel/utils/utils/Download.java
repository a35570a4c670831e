package com.allerel.utils.utils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each start or resume runs this object on a new thread. Observers are notified on every state
 * change and, through the timer, once per UPDATE_TIME.
 */
public class Download extends Observable implements Runnable {

    /** Descarga un archivo desde una URL. */

    // Tamaño máximo de buffer
    private static final int MAX_BUFFER_SIZE = 1024 * 100;  // 100 KB

    // Intervalo (en milisegundos) para actualizar la velocidad de la descarga.
    private static final int UPDATE_TIME = 1000;

    // Estados posibles de la descarga
    public static final int DOWNLOADING = 0;
    public static final int COMPLETE = 1;
    public static final int PAUSED = 2;
    public static final int CANCELLED = 3;
    public static final int ERROR = 4;
    /**
     * The codes double as indexes into STATUS_NAMES, so both must stay in the same order.
     */
    public static final int INIT = 5;

    // Nombres de los estados anteriores.
    public static final String[] STATUS_NAMES =
        {"Descargando", "Completado", "Pausado", "Cancelado",
        "Error", "Inicializando"};

    // Propiedades contenidas normalmente en la clase de la descarga
    private URL url; // La URL del archivo a descargar
    private int size; // El tamaño total en bytes del archivo
    private int lastSize; // Tamaño de la descarga anterior
    private int downloaded; // bytes ya descargados
    private volatile int status; // Estado de la descarga (código de error)
    private float speed; // Velocidad de descarga
    private File file; // Archivo destino
    private String m_lastError;
    private Thread m_thread; // Hilo de la última descarga iniciada

    // Constructor general
    public Download(URL url, File file) {
        // Establecer datos necesarios
        this.file = file;
        this.url = url;
        // -1 means the total is unknown until the first response sets it.
        size = -1;
        lastSize = 0;
        downloaded = 0;
        status = INIT;
        speed = 0;
        stateChanged(); // Variar para que se actualice a tiempo
    }

    // Obtener la URL como String
    public String getUrl() {
        return url.toString();
    }

    // Obtener el tamaño del archivo a descargar en bytes
    public int getSize() {
        return size;
    }

    // Obtener el número de bytes ya descargados
    public int getDownloaded() {
        return downloaded;
    }

    // Obtener la velocidad actual de descarga en KBytes/segundo
    public float getSpeed() {
        // speed holds bytes per tick divided by 1000. Here it is divided by 1024 and multiplied by
        // 1000, so 51.2 becomes 50.0.
        return (speed / 1024) * 1000;
    }

    // Obtener el porcentaje de descarga
    public float getProgress() {
        return ((float) downloaded / size) * 100;
    }

    // Obtener el estado de la descarga (flags anteriores)
    public int getStatus() {
        return status;
    }

    // Inicia la descarga (equivale a un pause-resume pero borra cualquier archivo previo)
    public void init() {
        // Removes any earlier file, so the Range offset and seek below both rely on the current
        // downloaded count.
        file.delete();
        status = DOWNLOADING; // before the thread starts, as in resume()
        download();
        stateChanged(); // Variar para que se actualice a tiempo
    }
    // Cuidado, esta función podría borrar el archivo del usuario sin confirmación

    // Pausar la descarga
    public void pause() {
        // The read loop sees the new status on its next pass. The partial file is left in place so
        // resume can continue it.
        status = PAUSED;
        stateChanged();
    }

    // Reanudar la descarga
    public void resume() {
        // Status must be DOWNLOADING before the thread starts, because the read loop exits on any
        // other status.
        if(m_thread != null && m_thread.isAlive()) {
            if(status == DOWNLOADING) return; // Ya hay un hilo descargando
            try {
                m_thread.join(); // Esperar a que el hilo anterior termine
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        status = DOWNLOADING;
        stateChanged();
        download();
    }

    // Cancelar la descarga
    public void cancel() {
        // The running thread stops on its next pass and deletes the partial file in its finally
        // block.
        boolean wasPaused = status == PAUSED;
        status = CANCELLED;
        stateChanged();
        // Sin hilo en curso (descarga pausada), borrar aquí el archivo parcial
        if(wasPaused && m_thread != null && !m_thread.isAlive()) getFile().delete();
    }

    // Error en descarga, guardar mensaje
    private void error(String text) {
        m_lastError = text;
        status = ERROR;
        stateChanged();
        emitDownloadError();
    }

    // Comenzar o continuar la descarga
    private void download() {
        Thread thread = new Thread(this); // el hilo corre este mismo objeto
        thread.setName("DownloadThread");
        m_thread = thread;
        thread.start();
    }

    // Obtener referencia al archivo destino
    public File getFile() {
        return file;
    }

    // Método principal de descarga
    @Override
    public void run() {
        // Objetos de E/S declarados fuera del try para cerrarlos en el finally
        HttpURLConnection conn = null;
        RandomAccessFile f = null;
        InputStream bos = null;
        Timer timer = null;

        // Range asks for bytes from downloaded onward, which pairs with seek(downloaded) so a
        // resumed download writes where it stopped. Both 200 and 206 pass the status check.
        try {
            // Abrir conexión a la URL.
            conn = (HttpURLConnection) url.openConnection();
            // Especificar el rango de descarga, se requiere
            // si se ha pausado y continúa la descarga.
            conn.setRequestProperty("Range",
                    "bytes=" + downloaded + "-");

            // Conectar al servidor
            conn.connect();

            // Comprobar que sea una respuesta válida del intervalo 200-299
            if(conn.getResponseCode() / 100 != 2) {
                error("Error de conexión" +
                        " a la URL de descarga:\n" + url);
                return;
            }
            // Un 200 trae el contenido completo desde el byte cero
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) downloaded = 0;

            // Obtener el tamaño del archivo desde el header y
            // salir si no se ha podido obtener (urls basura)
            int contentLength = conn.getContentLength();
            // getContentLength() returns -1 when the header is missing, which is rejected together
            // with empty bodies.
            if(contentLength < 1) {
                error("URL de descarga sin contenido:\n" + url);
                return;
            }

            // Establecer el tamaño original la 1ª vez
            // que se descarga (tamaño no desconocido)
            if(size == -1) {
                // A server that honours Range reports only the remaining bytes on a resumed
                // request, so the total from the first response is kept.
                size = contentLength;
                stateChanged(); // Variar para que se actualice a tiempo
            }

            File dir = getFile().getParentFile();
            // mkdirs is tried only when the folder is missing. If it fails, the catch reports a
            // download error.
            if(!dir.isDirectory()) if (!dir.mkdirs()) {
                throw new Exception("No se puede crear carpeta para " +
                        "descarga de archivos: " + dir.getAbsolutePath());
            }
            // Abrir el archivo destino y moverse al final del mismo
            f = new RandomAccessFile(getFile(), "rw");
            f.seek(downloaded);

            // Obtener el flujo desde el canal de URL/red
            bos = conn.getInputStream();

            // Iniciar timer
            timer = new Timer();
            // The first tick comes after UPDATE_TIME, then one every UPDATE_TIME, on the timer's
            // own thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Actualizar velocidad de descarga
                    updateDownloadSpeed();
                }
            }, UPDATE_TIME, UPDATE_TIME);

            // pause and cancel change status from other threads. The loop stops on its next pass,
            // or once size bytes are written.
            while(status == DOWNLOADING && downloaded < size) {
                // Tamaño del buffer de salida: el máximo o,
                // al final, lo que falte hasta completar la descarga
                byte[] buffer;
                // Example: size 250000 from zero gives buffers of 102400, 102400 and then 45200,
                // so a read never goes past size.
                if(size - downloaded > MAX_BUFFER_SIZE) {
                    buffer = new byte[MAX_BUFFER_SIZE];
                } else {
                    buffer = new byte[size - downloaded];
                }
                // Leer hasta llenar el buffer (o menos en cuyo caso
                // el siguiente bloque completará)
                int read = bos.read(buffer);
                if(read == -1) break; // Fin de archivo (no descargar más)
                // Actualizar tamaño descargado
                downloaded += read;
                // Guardar el buffer en disco
                f.write(buffer, 0, read);
            } // Repetir mientras continúe la descarga del canal
            timer.cancel();

            // Comprobar el estado actual para actualizar si es necesario
            if(status == DOWNLOADING) {
                // Only a loop that ended without pause or cancel reaches COMPLETE. A paused run
                // keeps PAUSED.
                status = COMPLETE;
                stateChanged(); // Variar para que se actualice a tiempo
                emitDownloadCompleted();
            }
        } catch(Exception e) {
            System.err.println("[Download.run] Failed download for " + url +
                    ": " + e.getMessage());
            // error() also fires the error listener, here on the download thread.
            error("Error durante la descarga:\n" + e.getMessage());
        } finally {
            if(timer != null) timer.cancel(); // Detener el timer también tras un error
            // Cerrar buffers de entrada y salida
            if(f != null) {
                try {
                    f.close();
                } catch (Exception e) { /* Ignorar */}
            }
            if(bos != null) {
                try {
                    bos.close();
                } catch (Exception e) { /* Ignorar */}
            }

            // Only cancelled downloads delete the file. Paused ones keep it for resume.
            if(status == CANCELLED) {
                // Eliminar el archivo parcial al cancelar
                if(!getFile().delete()) {
                    System.err.println(">Download: No se ha podido eliminar el " +
                            "fichero de descarga al cancelar");
                }
            }
        } // try
    } // run()

    // Actualizar velocidad de descarga.
    private void updateDownloadSpeed() {
        // These are the bytes read since the last tick. Example: 51200 bytes in one tick give kb =
        // 51.2. A zero count keeps the previous speed.
        long speedLong = (long) Math.abs(downloaded - lastSize);
        float kb = speedLong / 1000f;

        // Aplicar el resultado como velocidad solo si es válido
        if (!Float.isInfinite(kb) && kb != 0f) speed = kb;

        // Guardar el último tamaño tomado como referencia
        // para los cálculos de velocidad en el siguiente ciclo
        lastSize = downloaded;

        // Notificar el cambio a los observadores
        stateChanged();

        // Avisar del progreso
        emitDownloadProgress();
    }

    // Notificar a los observadores que esta descarga ha cambiado
    private void stateChanged() {
        // Observable ignores notifyObservers unless setChanged was called first.
        setChanged();
        notifyObservers();
    }

    public String getLastError() {
        // Never null. It stays empty until an error occurs.
        return m_lastError != null ? m_lastError : "";
    }

    /**
     * Interface listeners
     */
    public interface DownloadCompletedListener {
        void OnDownloadCompleted(Download emisor);
    }
    private DownloadCompletedListener m_downloadCompletedListener;
    /**
     * Each event holds one listener. A new one replaces the old, and null removes it. Completed
     * and error run on the download thread, progress on the timer thread.
     */
    public void setOnDownloadCompleted(DownloadCompletedListener listener) {
        m_downloadCompletedListener = listener;
    }
    private void emitDownloadCompleted() {
        if (m_downloadCompletedListener != null) {
            m_downloadCompletedListener.OnDownloadCompleted(this);
        }
    }

    public interface DownloadProgressListener {
        void OnDownloadProgress(Download emisor);
    }
    private DownloadProgressListener m_downloadProgressListener;
    public void setOnDownloadProgress(DownloadProgressListener listener) {
        m_downloadProgressListener = listener;
    }
    private void emitDownloadProgress() {
        if (m_downloadProgressListener != null) {
            m_downloadProgressListener.OnDownloadProgress(this);
        }
    }

    public interface DownloadErrorListener {
        void OnDownloadError(Download emisor);
    }
    private DownloadErrorListener m_downloadErrorListener;
    public void setOnDownloadError(DownloadErrorListener listener) {
        m_downloadErrorListener = listener;
    }
    private void emitDownloadError() {
        if (m_downloadErrorListener != null) {
            m_downloadErrorListener.OnDownloadError(this);
        }
    }

    /**
     * Comprueba si la URL o enlace proporcionado es válido
     * @param urlText texto con la URL
     * @return el URL o nulo si no es válida
     */
    public static URL verifyUrl(String urlText) {
        // Sólo permitir URL HTTP
        if(!urlText.toLowerCase().startsWith("http://")) {
            return null;
        }
        // Crear objeto URL
        URL verifiedUrl = null;
        // After parsing, a path shorter than 2 characters (empty or "/") is rejected. getFile()
        // includes any query.
        try {
            verifiedUrl = new URL(urlText);
        } catch(Exception e) {
            return null;
        }
        // Exigir una ruta de archivo en la URL
        if(verifiedUrl.getFile().length() < 2) return null;
        // Correcta.
        return verifiedUrl;
    }
}
