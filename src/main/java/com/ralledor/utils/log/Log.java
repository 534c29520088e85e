/*
 * Prints info, warning and error output only when BuildConfig.DEBUG is true, so release builds
 * print nothing through it; getStackTraceString formats a throwable in any build.
 */
package com.ralledor.utils.log;

import com.ralledor.utils.BuildConfig;

/**
 * 日志输出，仅在调试版本（BuildConfig.DEBUG）中打印
 */
public class Log {
	public static boolean getCanPrintDebugMsg() {
		return BuildConfig.DEBUG;
	}

	public static void i(String tag, String msg) {
		if (getCanPrintDebugMsg()) {
			android.util.Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (getCanPrintDebugMsg()) {
			android.util.Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (getCanPrintDebugMsg()) {
			android.util.Log.e(tag, msg);
		}
	}

	public static String getStackTraceString(Throwable tr) {
		return android.util.Log.getStackTraceString(tr);
	}
}
