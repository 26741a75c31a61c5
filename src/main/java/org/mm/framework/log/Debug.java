/*
 * Static helpers that write messages to the Android log at verbose level.
 */
package org.mm.framework.log;

import android.util.Log;

public class Debug 
{
	public static void outEmptyLine()
	{
		Log.v("", "");
	}
	
	public static void out(Object object)
	{
		
		// A null object throws NullPointerException here through toString.
		Log.v("MM", object.toString());
	}
	
	public static void out(String Tag, Object object)
	{
		// The tag is also prefixed onto the message text.
		Log.v(Tag, Tag + " " + object.toString());
	}
}
