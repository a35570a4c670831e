package com.allerel.atlorder.order;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ticket section describes a section of the ticket
 */
public class TicketSection {
	/** ticket section types */
	public static final String TYPE_OPTION = "OPTION";
	public static final String TYPE_ATTRIBUTE= "ATTRIBUTE";
	public static final String TYPE_EDITOR = "EDITOR";
	
	private String m_title;												// section title
	/**
	 * Null until the first addLabel. Insertion order is kept; a repeated id replaces its
	 * description but keeps its first position.
	 */
	private Map<String, String> m_ticketLabels;					// ticket labels for section

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		m_title = title;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return m_title;
	}

	/**
	 * Adds a label to the section, creating the label map on first use
	 */
	public void addLabel(String id, String description) {
		if (m_ticketLabels == null)
			m_ticketLabels = new LinkedHashMap<String, String>();
		m_ticketLabels.put(id, description);
	}	
	
	/**
	 * @return the labels
	 */
	public Map<String, String> getLabels() {
		// Returns null when no label was ever added; check hasLabels first.
		return m_ticketLabels;
	}	
	
	public boolean hasLabels() {
		// False both when the map was never created and when it is empty.
		return m_ticketLabels == null || m_ticketLabels.isEmpty() ? false : true;
	}
}
