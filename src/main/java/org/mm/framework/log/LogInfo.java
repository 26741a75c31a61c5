package org.mm.framework.log;

public class LogInfo 
{
	// Logging is forwarded to Debug only when this is switched on
	private final static boolean ENABLE_DEBUG = false;
	
	private final static String TAG = "Engine";
	public LogInfo()
	{
		
	}
	
	/**
	 * While ENABLE_DEBUG stays false these methods do nothing, so even a null object passes
	 * without error.
	 */
	public static void out(Object object)
	{			
		if (ENABLE_DEBUG)
		{
			Debug.out(object);
		}
	}
	
	public static void out(String Tag, Object object)
	{			
		if (ENABLE_DEBUG)
		{
			Debug.out(Tag, object);
		}
	}
	
	public static void outEmptyLine()
	{
		if (ENABLE_DEBUG)
		{
			Debug.outEmptyLine();
		}
	}
}
