/*
 * Decides whether a condition expression holds for a map of properties. Each operand is a rule
 * name: evaluate replaces it with the true/false result of evaluateRule, which reads the rule text
 * from the options folder or the options zip. The rewritten boolean expression is then run in a
 * Nashorn JavaScript engine.
 */
package com.allerel.atlmanager3d.manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

public class Condition
{
	private static ScriptEngine s_js = null;
	
	public static boolean evaluate(Map<String, String> p_props, String p_condition) throws Exception
	{
		if (p_condition == null)
		{
			return true;
		}
		
		StringBuffer sb = new StringBuffer();
		String exp;
		
		// Operands are maximal runs of characters other than +, |, (, ) and !, so spaces become
		// part of a rule name; "A+!(B|C)" yields the tokens A, B and C.
		Matcher m = Pattern.compile("[^\\+\\|\\(\\)!]+").matcher(p_condition);
		
		while (m.find())
		{
			try
			{
				// Tokens become "true" or "false", which hold no operator characters, so the
				// rewriting below touches only the original operators.
				m.appendReplacement(sb, Boolean.toString(evaluateRule(p_props, m.group())));
			}
			catch(Exception ex)
			{
				System.out.println("KAOS: " + ex);
			}
		}
		m.appendTail(sb);
		
		exp = sb.toString();

		// With only A and C holding, "A+!(B|C)" becomes "true&&!(false||true)", which evaluates to
		// false.
		exp = exp.replaceAll("\\+", "&&");
		exp = exp.replaceAll("\\|", "||");
		
		ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();

		try
		{
			return (boolean)engine.eval(exp);
		}
		catch(ScriptException ex)
		{
			ex.printStackTrace();
			throw new Exception("Error al evaluar la condición de visualización " + p_condition);
		}
	}

	private static boolean evaluateRule(Map<String, String> p_props, String p_ruleName)
	{
		// Looks for options/rules/<name>.txt under DebugOptionsPath when that is set; only a
		// missing file leads to the zip lookup.
		String optionsPath = (ATLmanager.DebugOptionsPath != null ? ATLmanager.DebugOptionsPath + "/" : "") + "options";
		String filePath = "rules/" + p_ruleName + ".txt";
		File ruleFile = new File(optionsPath + "/" + filePath);

		try
		{
			return evaluateRuleFromStream(p_props, p_ruleName, new FileInputStream(ruleFile));
		}
		catch(FileNotFoundException ex)
		{
			try 
			{
				ZipFile zip = new ZipFile(ATLmanager.getOptionsZip());
				if (zip.isEncrypted())
				{
					zip.setPassword("ZIP_PASSWORD_PLACEHOLDER".toCharArray());
				}
				FileHeader ruleFh = zip.getFileHeader(filePath);
				
				if (ruleFh != null)	
				{
					return evaluateRuleFromStream(p_props, p_ruleName, zip.getInputStream(ruleFh));
				}
			}
			catch(Exception zex)
			{;}

			System.err.println("No se encuentra la definición de la regla " + p_ruleName);
			return false;
		}
	}

	/**
	 * A rule holds only if every key=regex line names a present property whose whole value
	 * matches; # and ; lines, and lines not splitting into exactly two parts at '=', are skipped,
	 * so an empty file gives true.
	 */
	private static boolean evaluateRuleFromStream(Map<String, String> p_props, String p_ruleName, InputStream p_is)
	{
		boolean result = true;
		String line;
		String[] filter = null;
		String propValue;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(p_is, "UTF-8")))
		{
			while ((line = reader.readLine()) != null)
			{
				if (line.startsWith("#") || line.startsWith(";"))
				{
					continue;
				}
				filter = line.split("=");
				if (filter.length != 2 || ((propValue = p_props.get(filter[0])) != null && propValue.matches(filter[1])))
				{
					continue;
				}

				result = false;
				break;
			}
		}
		catch(Exception ex)
		{
			System.err.println("No se puede procesar la regla: " + p_ruleName);
			result = false;
		}
		
		return result;
	}
}
