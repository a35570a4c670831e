/*
 * Read-only pair of an event number and its day limit; Alert matches entries on the event number.
 */
package com.allerel.atlorder.order;

public class EventAlert 
{
	private int m_event;
	private int m_maxDays;
	
	public EventAlert(int event, int maxDays)
	{
		m_event 	= event;
		m_maxDays 	= maxDays;
	}
	
	public int getEvent()
	{
		return m_event;
	}
	
	public int getMaxDays()
	{
		return m_maxDays;
	}
}
