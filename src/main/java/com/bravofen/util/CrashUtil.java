/*
 * Registers itself as the process-wide default uncaught-exception handler when constructed, and
 * passes each crash to the AVUncaughtExceptionHandler superclass before logging. Calls through
 * getInstance build one shared instance under the class lock, so the handler is installed only
 * once that way.
 */
package com.bravofen.util;

import android.content.Context;

import com.avos.avoscloud.AVUncaughtExceptionHandler;

public class CrashUtil extends AVUncaughtExceptionHandler {

	// 程序的Context对象
	private Context context;
	private static CrashUtil instance = null;

	public CrashUtil(Context context) {
		super(context);
		this.context = context;
		// Registration replaces any earlier default handler, so each new instance built with the
		// public constructor takes over crash handling.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public static synchronized CrashUtil getInstance(Context context) {
		if (instance == null) {
			instance = new CrashUtil(context);
		}
		return instance;

	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		super.uncaughtException(t, e);

	}

	@Override
	public void handleException(Throwable e) {
		super.handleException(e);
		if (e == null) {
			DebugUtils.printLogE("catch Crash: handleException is null");
		}
	}

	@Override
	public void handleException(Throwable e, boolean endApplication) {
		super.handleException(e, endApplication);
		if (e == null) {
			DebugUtils.printLogE("catch Crash: handleException is null");
		} else {
			DebugUtils.printLogE("catch Crash");
		}
	}

}
