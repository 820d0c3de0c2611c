package com.mellalio.javalib.util;

/*******************************************************************************
 * <p>
 * Utilities for strings. Find strings are literal, not regular expressions.
 * </p>
 ******************************************************************************
 */
public class StrUtil
{
	/***************************************************************************
	 * <p>
	 * Return a string with the first occurrence of strFind replaced.
	 * </p>
	 ***************************************************************************
	 */
	public static String replaceFirst(
		String strIn,
		String strFind,
		String strReplace)
	{
		// An empty strFind matches at index 0, so strReplace is then put in front of strIn. A null
		// argument throws NullPointerException.
		int intIndex = strIn.indexOf(strFind);
		if (intIndex < 0)
		{
			return strIn;
		}
		return strIn.substring(0, intIndex) + strReplace
			+ strIn.substring(intIndex + strFind.length());
	}
	
	/***************************************************************************
	 * <p>
	 * Return a string with every occurrence of strFind replaced.
	 * </p>
	 ***************************************************************************
	 */
	public static String replaceAll(
		String strIn,
		String strFind,
		String strReplace)
	{
		// String.replace is literal, not a regular expression. It does not rescan replaced text,
		// so replacing ".." with "" turns "...." into "" and "..." into ".".
		return strIn.replace(strFind, strReplace);
	}
}
