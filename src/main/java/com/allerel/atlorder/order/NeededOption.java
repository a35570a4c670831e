/*
 * Builds a tree of needed product options from an XML configuration, each with an id, condition,
 * hide and remove flags, option filters and child options. loadNeededOptions reads NeededOption
 * elements under a parent node. It either creates entries or merges into an existing entry with
 * the same id, then recurses into that element's filters and children, so later elements can
 * override earlier ones. cleanRemoved then prunes entries and filters whose remove flag is still
 * set. find searches one level, and findRecursively searches the whole tree.
 */
package com.allerel.atlorder.order;

import com.allerel.utils.utils.XMLDocument;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

public class NeededOption 
{
	private String 					m_id;
	private String 					m_condition;
	private String 					m_description;
	/**
	 * Merging in loadNeededOptions can only raise this flag and never clears it.
	 */
	private boolean					m_hide 				= false;
	private List<NeededOption>		m_neededOptions 	= new ArrayList<NeededOption>();
	private List<OptionFilter>		m_optionFilters	 	= new ArrayList<OptionFilter>();
	private boolean 				m_remove 			= false;

	public NeededOption(String id, String condition, boolean remove, boolean hide)
	{
		m_id 		= id;
		m_condition = condition;
		m_remove	= remove;
		m_hide = hide;
	}

	public String getId()
	{
		// A null id is read as "", so the equals calls in find and isHidenn never run on null.
		return (m_id != null) ? m_id : "";
	}
	
	public void setId(String id)
	{
		m_id = id;
	}
	
	public String getCondition()
	{
		return m_condition;
	}
	
	public void setCondition(String condition)
	{
		m_condition = condition;
	}
	
	public String getDescription()
	{
		// Falls back to the id when no description is set; loadNeededOptions copies it from the
		// matching ProductOption element, which may not have one.
		return (m_description != null) ? m_description : m_id;
	}
	
	public void setDescription(String description)
	{
		m_description = description;
	}

	public List<NeededOption> getNeededOptions()
	{
		return m_neededOptions;
	}

	public void setNeededOptions(List<NeededOption> neededOptions)
	{
		// Null is replaced by an empty list so callers and the recursive loaders can iterate
		// without checks.
		m_neededOptions = (neededOptions != null) ? neededOptions : new ArrayList<NeededOption>();
	}
	
	public List<OptionFilter> getOptionFilters()
	{
		return m_optionFilters;
	}
	
	public void setOptionFilters(List<OptionFilter> optionFilters)
	{
		m_optionFilters = (optionFilters != null) ? optionFilters : new ArrayList<OptionFilter>();
	}
	
	/**
	 * Replaces the first filter with the same id at its existing position; for [a, b, c] with a
	 * new b, inserting gives [a, b', b, c] and removing index 2 gives [a, b', c]. A filter with an
	 * unknown id is appended, and null is ignored.
	 */
	public void addOptionFilter(OptionFilter filter)
	{
		if (filter == null)
			return;
		int index = -1;
		
		for (int i = 0; i < m_optionFilters.size(); ++i)
		{
			if (m_optionFilters.get(i).getId().equals(filter.getId()))
			{
				index = i;
				break;
			}
		}
		
		if (index != -1)
		{
			m_optionFilters.add(index, filter);
			m_optionFilters.remove(index + 1);
		}
		else
			m_optionFilters.add(filter);
	}
	
	public boolean isRemove()
	{
		return m_remove;
	}
	
	public void setRemove(boolean remove)
	{
		m_remove = remove;
	}

	/**
	 * For each OptionFilter child element, an element without an id is skipped. A new id needs at
	 * least one of include, exclude, defaultValue or a true remove, or it is skipped. An existing
	 * filter is merged: attributes that are present overwrite it, an empty string clears to null,
	 * and absent ones keep the old value.
	 */
	public void loadOptionFilters(XMLDocument doc, Node parentNode)
	{
		for (Node n : doc.getNodesByPath("/OptionFilter", parentNode))
		{
			String id = doc.getAttribute(n, "id");
			if (id == null)
			{
				System.err.println("[NeededOption.loadOptionFilters] OptionFilter sin atributo 'id'. NeededOption id=" + getId());
				continue;
			}
			String condition = doc.getAttribute(n, "condition");
			String include = doc.getAttribute(n, "include");
			String exclude = doc.getAttribute(n, "exclude");
			String defaultValue = doc.getAttribute(n, "defaultValue");
			// Absent remove and last attributes default to "false" and so parse to false.
			boolean remove = Boolean.parseBoolean(doc.getAttribute(n, "remove", "false"));
			boolean last = Boolean.parseBoolean(doc.getAttribute(n, "last", "false"));
			
			OptionFilter filter = OptionFilter.find(id, getOptionFilters());
			if (filter == null)
			{
				if (include == null && exclude == null && defaultValue == null && !remove)
				{
					System.err.println("[NeededOption.loadOptionFilters] OptionFilter sin atributo 'include', 'exclude', 'defaultValue' ni 'remove'. NeededOption '" + getId() + "', OptionFilter '" + id + "'");
					continue;
				}
				OptionFilter newFilter = new OptionFilter(id, condition, include, exclude, defaultValue, last, remove);
				addOptionFilter(newFilter);
			}
			else
			{
				if (condition != null)
					filter.setCondition(condition.isEmpty() ? null : condition);
				if (include != null)
					filter.setInclude(include.isEmpty() ? null : include); // Se ponen en NULL las opciones que vengan vacias
				if (exclude != null)
					filter.setExclude(exclude.isEmpty() ? null : exclude);
				if (defaultValue != null)
					filter.setDefaultValue(defaultValue.isEmpty() ? null : defaultValue);
				// Unlike the string fields, last and remove are overwritten even when this element
				// omits them, which resets them to false.
				filter.setLast(last);
				filter.setRemove(remove);
			}
		}
	}
	
	/**
	 * Each id must also name a ProductOption under the absolute LabConfig path; otherwise the
	 * element is skipped. The description comes from that global element, and the other attributes
	 * come from the NeededOption element itself.
	 */
	public static void loadNeededOptions(XMLDocument doc, Node parentNode, List<NeededOption> neededOptionsList)
	{
		for (Node n : doc.getNodesByPath("/NeededOption", parentNode))
		{
			String id = doc.getAttribute(n, "id");
			if (id == null)
			{
				String parentId = doc.getAttribute(parentNode, "id");
				System.err.println("[NeededOption.loadNeededOptions] NeededOption sin atributo 'id'. Parent id=" + parentId);
				continue;
			}
			Node neededOptionNode = doc.getNodeById("/LabConfig/EditorData/ProductOptions/ProductOption", id);
			if (neededOptionNode == null)
			{
				System.err.println("[NeededOption.loadNeededOptions] NeededOption con identificador inválido. id='" + id + "'");
				continue;
			}
			
			String 	description = doc.getAttribute(neededOptionNode, "description");
			//Para hidden
			boolean	hide = Boolean.parseBoolean(doc.getAttribute(n, "hide"));
			String 	condition = doc.getAttribute(n, "condition");
			boolean	remove = Boolean.parseBoolean(doc.getAttribute(n, "remove"));
			String 	position = doc.getAttribute(n, "position");
			
			NeededOption neededOption = find(id, neededOptionsList);
			if (neededOption == null)
			{
				neededOption = new NeededOption(id, condition, remove, hide);
				neededOption.setDescription(description);
				int pos = -1;
				if (position != null)
				{
					try
					{
						pos = Integer.parseInt(position);
					}
					catch (NumberFormatException e)
					{
						System.err.println("[NeededOption.loadNeededOptions] Invalid position '" + position + "' for NeededOption " + id);
					}
				}
				// A missing, non-numeric, negative or too large position appends. In a list of 3,
				// "1" inserts at index 1 and "7" goes to index 3.
				if (pos < 0 || pos > neededOptionsList.size())
					pos = neededOptionsList.size();
				neededOptionsList.add(pos, neededOption);
			}
			else
			{
				if (condition != null)
					neededOption.setCondition(condition.isEmpty() ? null : condition); // Se ponen en NULL las opciones que vengan vacias
				// Remove is always overwritten on a merge, so a later element without remove keeps
				// an entry that an earlier one marked for removal.
				neededOption.setRemove(remove);
				if (hide)
				{
					neededOption.setM_hide(true);
				}
			}
			
			// This runs for new and merged entries alike, and the recursion fills this entry's own
			// child list from the element's nested NeededOption elements.
			neededOption.loadOptionFilters(doc, n);
			loadNeededOptions(doc, n, neededOption.getNeededOptions()); 
		}
	}
	
	/**
	 * Prunes depth first. A removed entry is dropped with its whole subtree unvisited; kept
	 * entries lose flagged filters and are then pruned recursively. Iterator.remove lets items be
	 * deleted while iterating.
	 */
	public static void cleanRemoved(List<NeededOption> neededOptions)
	{
		Iterator<NeededOption> it = neededOptions.iterator();
		while (it.hasNext())
		{
			NeededOption neededOption = it.next();
			if (neededOption.isRemove())
				it.remove();
			else
			{
				Iterator<OptionFilter> it2 = neededOption.getOptionFilters().iterator();
				while (it2.hasNext())
				{
					OptionFilter filter = it2.next();
					if (filter.isRemove())
						it2.remove();
				}
				cleanRemoved(neededOption.getNeededOptions());
			}
		}
	}
	
	public static NeededOption find(String id, List<NeededOption> neededOptions)
	{
		return find(id, neededOptions, false);
	}
	
	public static NeededOption findRecursively(String id, List<NeededOption> neededOptions)
	{
		return find(id, neededOptions, true);
	}
	
	/**
	 * Returns the first id match in list order. When recursive, each entry is checked before its
	 * subtree, so a match deep in an earlier entry wins over a later sibling.
	 */
	private static NeededOption find(String id, List<NeededOption> neededOptions, boolean recursively)
	{
		for (NeededOption neededOption : neededOptions)
		{
			if (neededOption.getId().equals(id))
				return neededOption;
			if (recursively)
			{
				NeededOption result = findRecursively(id, neededOption.getNeededOptions());
				if (result != null)
					return result;
			}
		}
		
		return null;
	}
	
	/**
	 * Looks only at the top level. If several entries share the id, the last one's hide flag wins;
	 * with no match the result is false.
	 */
	public static boolean isHidenn(String id, List<NeededOption> neededOptions)
	{
		boolean result = false;
		for (NeededOption neededOption : neededOptions)
		{
			if (neededOption.getId().equals(id))
				result = neededOption.getM_hide();
		}
		return result;
		
	}
	
	public boolean getM_hide() {
		return m_hide;
	}

	public void setM_hide(boolean m_hide) {
		this.m_hide = m_hide;
	}
}
