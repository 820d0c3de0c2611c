package com.mellalio.javalib.util;

/*******************************************************************************
 * <p>
 * Utilities for any object.
 * </p>
 ******************************************************************************
 */
public class ObjUtil
{
	/***************************************************************************
	 * <p>
	 * Return the fully qualified name of the class of an object.
	 * </p>
	 ***************************************************************************
	 */
	public static String getClassName(Object obj)
	{
		// A null obj throws NullPointerException.
		return obj.getClass().getName();
	}
	
	/***************************************************************************
	 * <p>
	 * Return true if both objects are null, or if they are equal.
	 * </p>
	 ***************************************************************************
	 */
	public static boolean equalsOrBothNull(Object obj1, Object obj2)
	{
		// When both are non-null, obj1's equals decides, so an asymmetric equals gives different
		// results depending on argument order.
		return (obj1 == null) ? (obj2 == null) : obj1.equals(obj2);
	}
}
