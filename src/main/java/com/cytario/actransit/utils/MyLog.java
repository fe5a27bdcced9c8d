/*
 * Wraps android.util.Log so that each level logs only while a static switch is on. The switch
 * starts off, and enable and disable flip it for the whole process.
 */
package com.cytario.actransit.utils;

import android.util.Log;

public class MyLog
{
	private static boolean m_Enabled;

	/**
	 * Logs the switch state at error level directly, ignoring the switch.
	 */
	public MyLog() {
		Log.e("m_Enabled", ""+m_Enabled);
	}

	public static void e(String tag, String message){
		if (m_Enabled)
			Log.e(tag, message);
	}

	public static void w(String tag, String message){
		if (m_Enabled)
			Log.w(tag, message);
	}

	public static void i(String tag, String message){
		if (m_Enabled)
			Log.i(tag, message);
	}

	public static void d(String tag, String message){
		if (m_Enabled)
			Log.d(tag, message);
	}

	public static void v(String tag, String message){
		if (m_Enabled)
			Log.v(tag, message);
	}

	public static void enable()
	{
		m_Enabled = true;
	}

	public static void disable()
	{
		m_Enabled = false;
	}

	public static boolean isEnabled()
	{
		return m_Enabled;
	}

}
