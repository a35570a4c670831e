/*
 * Rewrites a texture id through an ordered list of regex rules: transform tries them in the order
 * addRegex added them, applies every rule whose pattern matches the whole current id, and stops
 * after a matching rule marked last.
 */
package com.allerel.atlmanager3d.app;

import java.util.ArrayList;
import java.util.List;

public class TextureFunction
{
	private String m_id;
	List<Regex> m_regexes = new ArrayList<Regex>();

	private class Regex
	{
		private String m_match;
		private String m_replace;
		private boolean m_last;


		public Regex(String match, String replace, boolean last)
		{
			m_match = match;
			m_replace = replace;
			m_last = last;
		}


		public String getMatch()
		{
			return m_match;
		}


		public String getReplace()
		{
			return m_replace;
		}


		public boolean isLast()
		{
			return m_last;
		}
	}


	public TextureFunction(String id)
	{
		if(id == null)
		{
			throw new IllegalArgumentException("'id' can not be null.");
		}
		
		m_id = id;
	}


	public String getId()
	{
		return m_id;
	}


	public void addRegex(String match, String replace, boolean last)
	{
		// A null pattern or replacement drops the rule without error.
		if(match == null || replace == null)
			return;
		
		// Anchor the pattern so it must match the whole id
		if(!match.startsWith("^"))
			match = "^" + match;
		
		if(!match.endsWith("$"))
			match += "$";
		
		m_regexes.add(new Regex(match, replace, last));
	}


	public String transform(String texid)
	{
		for(Regex regex : m_regexes)
		{
			if(texid.matches(regex.getMatch()))
			{
				// Each rule sees the id left by earlier rules; with pattern ^a(.*)$ and
				// replacement b$1, abc becomes bbc.
				texid = texid.replaceAll(regex.getMatch(), regex.getReplace());
				if(regex.isLast())
					break;
			}
		}
		
		return texid;
	}
}
