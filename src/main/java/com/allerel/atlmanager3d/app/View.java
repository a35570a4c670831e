package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlmanager3d.utils.ImageData;
import com.allerel.utils.utils.XMLDocument;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.scene.Cursor;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;

/**
 * Base for screens: the pane is built lazily and cached, events fan out to listeners, and each
 * view has its own thread pool and image cache.
 */
public abstract class View
{
	// GLOBAL
	protected static int MAX_NUM_THREADS = 4;
	public static URL s_dialogCssResource = View.class.getResource("/css/CustomDialog.css");

	// LOCAL
	private String m_name;
	private String m_viewUID;
	private Pane m_pane;

	private ArrayList<ViewListener> allListeners = null;
	protected XMLDocument m_xml = null;

	protected View m_returnView;

	protected ExecutorService m_threadExecutor;

	protected Map<String, ImageData> m_imagesMap;


	public View(XMLDocument xml)
	{
		m_xml = xml;
		// Random per instance, used to tell views apart in debug output.
		m_viewUID = UUID.randomUUID().toString();

		m_imagesMap = new HashMap<String, ImageData>();
	}


	public abstract String getCssName();


	public abstract void onLoad();


	public abstract Pane createPane();


	public String getName()
	{
		return m_name;
	}


	public void setName(String viewName)
	{
		m_name = viewName;
	}


	public URL getHelpURL()
	{
		try
		{
			// The help page is named after the CSS name plus ".html". A malformed result gives
			// null, not an exception.
			URL helpURL = new URL(ATLmanager.getConfig().getHelpURL(this.getCssName() + ".html"));

			return helpURL;
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}


	protected void launchThread(Runnable runnable)
	{
		// The pool is created on first use. Since stopThreadExecutor clears the field, a later
		// launch creates a fresh pool. Tasks submitted to a shut-down pool are dropped silently.
		if (m_threadExecutor == null)
		{
			m_threadExecutor = Executors.newFixedThreadPool(MAX_NUM_THREADS);
		}

		if (m_threadExecutor.isShutdown())
			return;

		m_threadExecutor.submit(runnable);
	}


	protected void stopThreadExecutor(boolean wait)
	{
		if (m_threadExecutor == null || m_threadExecutor.isShutdown())
			return;

		// With wait, queued tasks still run and the call blocks for at most 15 seconds. Without
		// it, running tasks are interrupted and queued ones discarded. The field is cleared in
		// both cases.
		if (wait)
		{
			try
			{
				m_threadExecutor.shutdown();
				m_threadExecutor.awaitTermination(15, TimeUnit.SECONDS);
			}
			catch (InterruptedException ex)
			{
				List<Runnable> notexecutedthreads = m_threadExecutor.shutdownNow();

				System.err.println("Gestor de hilos de la vista interrumpido mientras gestionaba el cierre de hilos. " + //
									notexecutedthreads.size() + " hilos no han llegado a ejecutarse.");
			}
		}
		else
		{
			List<Runnable> notexecutedthreads = m_threadExecutor.shutdownNow();

			if (ATLmanager.DebugMode && notexecutedthreads.size() > 0)
			{
				System.out.println("[DEBUG] " + //
									notexecutedthreads.size() + " hilos no han llegado a ejecutarse al finalizar la vista actual");
			}
		}

		m_threadExecutor = null;
	}


	protected String getViewUID()
	{
		return m_viewUID;
	}


	protected void addImageData(String imageID, String imageFilePath)
	{
		// An existing id is replaced. The image itself is loaded only on the first getImageById.
		m_imagesMap.put(imageID, new ImageData(imageFilePath));
	}


	protected Image getImageById(String imageID)
	{
		// An unknown id logs and returns null. Must not be called after clearImageData, which
		// nulls the map.
		if (!m_imagesMap.containsKey(imageID))
		{
			System.err.println("El ID de la imagen no existe");
			return null;
		}

		ImageData imagenData = m_imagesMap.get(imageID);
		if (!imagenData.isLoaded())
			imagenData.loadImage();

		return imagenData.getImage();
	}


	protected void clearImageData()
	{
		if (m_imagesMap == null)
			return;

		m_imagesMap.clear();
		// Nulling the map makes a second call a no-op.
		m_imagesMap = null;
	}


	/**
	 * Función ejecutada al finalizar la vista. La FINISHED flag indica
	 * si la función será ejecutada desde la finalización
	 * correcta de la vista o no. Se devuelve TRUE si no se producen errores
	 * y FALSE en caso contrario.
	 * 
	 * @param finishedCorrectly Finalización correcta de vista
	 * @return Estado de finalización
	 */
	public boolean onViewFinished(boolean finishedCorrectly)
	{
		// The default reports success; subclasses override this to release their resources.
		return true;
	}


	/**
	 * La función GETPANE devuelve el panel de dicha vista. En caso de no crearlo
	 * antes ejecuta la función CREATEPANE para devolver el resultado de un modo
	 * automático.
	 * 
	 * @return Pane con la vista
	 */
	public Pane getPane()
	{
		// Built once and cached. resetPane forces createPane to run again on the next call.
		if (m_pane == null)
			m_pane = createPane();

		return m_pane;
	}


	public void resetPane()
	{
		m_pane = null;
	}


	public View getReturnView()
	{
		return m_returnView;
	}


	public void setReturnView(View returnView)
	{
		m_returnView = returnView;
	}


	/**
	 * La función GETXML devuelve el XMLDOCUMENT asociado a la vista.
	 * 
	 * @return XMLDocument
	 */
	public XMLDocument getXML()
	{
		return m_xml;
	}


	public void setXML(XMLDocument xmlDocument)
	{
		m_xml = xmlDocument;
	}


	public void addListener(ViewListener listener)
	{
		// The list is created on first add. Listeners already present (by equals) are not added
		// twice.
		if (allListeners == null)
			allListeners = new ArrayList<ViewListener>();

		if (!allListeners.contains(listener))
		{
			allListeners.add(listener);
		}
	}


	public void removeListener(ViewListener listener)
	{
		if (allListeners != null)
			allListeners.remove(listener);
	}


	public void changeCursor(Cursor newCursor)
	{
		// The pane must be built and attached to a scene. A null cursor resets to the default one.
		if (m_pane == null || m_pane.getScene() == null)
		{
			System.err.println("CHANGE CURSOR ERROR: No se encuentra la escena en la que cambiar el cursor");
			return;
		}

		if (newCursor == null)
			m_pane.getScene().setCursor(Cursor.DEFAULT);
		else
			m_pane.getScene().setCursor(newCursor);
	}


	public void emitViewFinished()
	{
		// Logs and returns only when no listener was ever added. Listeners run in registration
		// order on the calling thread.
		if (allListeners == null)
		{
			System.err.println("View Finished Event -> No listeners found...");
			return;
		}

		for (ViewListener listener : allListeners)
		{
			listener.onViewFinished();
		}
	}


	public void emitViewNext()
	{
		if (allListeners == null)
		{
			System.err.println("View Next Event -> No listeners found...");
			return;
		}

		for (ViewListener listener : allListeners)
		{
			listener.onViewNext();
		}
	}


	public void emitViewBack()
	{
		if (allListeners == null)
		{
			System.err.println("View Back Event -> No listeners found...");
			return;
		}

		for (ViewListener listener : allListeners)
		{
			listener.onViewBack();
		}
	}


	public void emitViewCancel()
	{
		if (allListeners == null)
		{
			System.err.println("View Cancel Event -> No listeners found...");
			return;
		}

		for (ViewListener listener : allListeners)
		{
			listener.onViewCancel();
		}
	}


	public void emitTopBarUpdate(boolean pv, boolean prds, boolean part, boolean pc, boolean pp, boolean pt)
	{
		if (allListeners == null)
		{
			System.err.println("TopBarUpdate Event -> No listeners found...");
			return;
		}

		for (ViewListener listener : allListeners)
		{
			// The six flags are forwarded unchanged.
			listener.onTopBarUpdate(pv, prds, part, pc, pp, pt);
		}
	}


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
	public void emitBottomBarUpdate(boolean bNext, String sText, //
									boolean bReturn, String rText, //
									boolean bApply, String aText, //
									boolean bCancel, String cText)
	{
		if (allListeners == null)
		{
			System.err.println("BottomButtonsShow Event -> No listeners found...");
			return;
		}

		for (ViewListener listener : allListeners)
		{
			listener.onBottomBarUpdate(bNext, sText, bReturn, rText, bApply, aText, bCancel, cText);
		}
	}

}
