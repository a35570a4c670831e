package com.allerel.atlorder.order;

import java.util.regex.PatternSyntaxException;

/**
 * Base for the attribute and option filters, giving them one shared step that rewrites a product
 * id with a regex.
 */
public abstract class InheritedFilter 
{

	/**
	 * Returns the id unchanged when both expressions are null. It returns null when only one is
	 * set, when the pattern does not match the whole id, or when the syntax is bad. For example,
	 * "A12" with "A(\\d+)" and "B$1" gives "B12".
	 */
	protected String applyReplaceRegex(String productId, String regExp, String replaceExp) 
	{
		if (regExp == null && replaceExp == null)
			return productId;

		if (regExp == null)
		{
			System.err.println("Error: No se ha definido expresión regular (input '" + productId + "', reemplazo '" + replaceExp + "')");
			return null;
		}

		if (replaceExp == null)
		{
			System.err.println("Error: No se ha definido expresión de reemplazo (input '" + productId + "', regex '" + regExp + "')");
			return null;
		}

		try 
		{
			if (!productId.matches(regExp))
				return null;

			return productId.replaceFirst(regExp, replaceExp);
		}
		catch (PatternSyntaxException e) 
		{
			System.err.println("Sintaxis de expresión regular incorrecta");
			e.printStackTrace();
			return null;
		}
	}
}
