/*
 * Finds completed-order folders older than the configured maintenance period and, if there are
 * any, hands them to an FXRemoveDialog for removal, styled with Wizard.css when that resource
 * exists.
 */
package com.allerel.atlmanager3d.manager;

import com.allerel.utils.jfx.FXRemoveDialog;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class Maintenance
{
	public void start()
	{
		List<File> filesToClear = getOrdersToClear();

		if (filesToClear.isEmpty())
		{
			return;
		}
		
		FXRemoveDialog removeDialog = new FXRemoveDialog("Mantenimiento", "Borrando pedidos antiguos...", filesToClear);
		URL css = getClass().getResource("/css/Wizard.css");
		if(css != null)
		{
			removeDialog.addCss(css);
		}
		removeDialog.show();
	}
	
	private List<File> getOrdersToClear()
	{
		List<File> filesToClear = new ArrayList<>();
		// The 24L keeps the conversion to milliseconds in long arithmetic; 30 days gives
		// 2,592,000,000 ms, beyond the int range.
		long maintenanceDays = ATLmanager.getConfig().getMaintenanceDays() * 24L * 3600 * 1000;
		long nextBuildTimeLimit = Calendar.getInstance().getTimeInMillis() - maintenanceDays;
		
		File[] oldOrders = ATLmanager.getConfig().getCompletedOrdersFolder().listFiles(file -> file.isDirectory() && file.lastModified() <= nextBuildTimeLimit);
		if (oldOrders != null)
		{
			filesToClear.addAll(Arrays.asList(oldOrders));
		}
		return filesToClear;
	}
}
