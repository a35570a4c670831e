/*
 * Holds a default day limit and a list of per-event alerts. Adding an alert replaces any existing
 * entry with the same event number, so a list built only through the add methods has at most one
 * alert per event.
 */
package com.allerel.atlorder.order;

import java.util.ArrayList;
import java.util.List;

public class Alert 
{
	private List<EventAlert>	m_eventAlerts 	= new ArrayList<EventAlert>();
	private int 				m_maxDays;

	public Alert(int maxDays)
	{
		m_maxDays = maxDays;
	}
	
	public int getMaxDays()
	{
		return m_maxDays;
	}
	
	public void setMaxDays(int maxDays)
	{
		m_maxDays = maxDays;
	}

	public List<EventAlert> getEventAlerts()
	{
		return m_eventAlerts;
	}

	public void setEventAlerts(List<EventAlert> eventAlerts)
	{
		m_eventAlerts = (eventAlerts != null) ? eventAlerts : new ArrayList<EventAlert>();
	}
	
	/**
	 * A null alert is ignored. The list is scanned for the first entry with the same event number,
	 * which is overwritten in place so its position is kept; otherwise the alert is appended.
	 */
	public void addEventAlert(EventAlert alert)
	{
		if (alert == null)
			return;
		
		int eventIdx = -1;
		for (int i = 0; i < m_eventAlerts.size(); ++i)
		{
			if (m_eventAlerts.get(i).getEvent() == alert.getEvent())
			{
				eventIdx = i;
				break;
			}
		}
		
		if (eventIdx != -1)
			m_eventAlerts.set(eventIdx, alert);
		else
			m_eventAlerts.add(alert);
	}
	
	public void addEventAlerts(List<EventAlert> alerts)
	{
		for (EventAlert alert : alerts)
		{
			addEventAlert(alert);
		}
	}
}
