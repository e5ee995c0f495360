/*
 * Provides leveled logging wrappers that all end in log(priority, tag, message), whose body is
 * empty, so none of them writes output, and logMessage is empty too. The two-argument log, and
 * logThrowable through it, first find the calling class by walking the current stack and use its
 * simple name as the tag. logThrowable turns the throwable into its stack-trace text.
 */
package com.mellelor.utils;

import android.text.TextUtils;
import android.util.Log;

public abstract class UtilsLog {
	/**
	 * Matched by prefix against stack-frame class names, so nested classes such as UtilsLog$1 also
	 * count as this class.
	 */
	private static final String selfClassName = "com.mellelor.utils.UtilsLog";
	
	/**
	 * Anonymous classes have an empty simple name, so the lookup climbs to the enclosing class; a
	 * null class gives "".
	 */
	private static String getClassSimpleName(Class<?> logClass) {
		if (logClass != null) {
			if (!TextUtils.isEmpty(logClass.getSimpleName())) {
				return logClass.getSimpleName();
			} else {
				return getClassSimpleName(logClass.getEnclosingClass());
			}
		}
		return "";
	}
	
	public static String getCallerClassName() {		
		// The caller is the first frame after the frames of this class
		boolean selfFound = false;
		// Frames before the first UtilsLog frame, such as Thread's own, are skipped, and the first
		// later frame outside UtilsLog is taken as the caller.
		for (StackTraceElement stackElement : Thread.currentThread().getStackTrace()) {
			boolean selfCall = stackElement.getClassName().startsWith(selfClassName);
			try {
				if (selfFound) {
					if (!selfCall) {
						Class<?> callerClass = Class.forName(stackElement.getClassName()); 
						return getClassSimpleName(callerClass) ;
					}
				} else if (selfCall) {
					selfFound = true;
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return "Class name not found :(";
	}
	
	public static void log(int priority, String message) {
		String className = getCallerClassName();
		log(priority, className, message);
	}
	
	public static void log(int priority, String tag, String message) {
		// Log output is disabled
	}
	
	public static void logError(String tag, String message) {
		log(Log.ERROR, tag, message);
	}
	
	public static void logInfo(String tag, String message) {
		log(Log.INFO, tag, message);
	}
	public static void logDebug(String tag, String message) {
		log(Log.DEBUG, tag, message);
	}
	public static void logVerbose(String tag, String message) {
		log(Log.VERBOSE, tag, message);
	}
	public static void logWarn(String tag, String message) {
		log(Log.WARN, tag, message);
	}
	
	public static void error(String tag, String message) {
		logError(tag, message);
	}

	public static void info(String tag, String message) {
		logInfo(tag, message);
	}

	public static void debug(String tag, String message) {
		logDebug(tag, message);
	}

	public static void warn(String tag, String message) {
		logWarn(tag, message);
	}

	public static void warning(String tag, String message) {
		logWarn(tag, message);
	}

	public static void logWarning(String tag, String message) {
		logWarn(tag, message);
	}

	public static void trace(String tag) {
		logVerbose(tag, "trace");
	}

	public static void trace() {
		logCaller();
	}

	public static void enter(String tag) {
		logVerbose(tag, "enter");
	}
	
	public static void logError(String message) {
		// The tag is the full selfClassName, not the caller's simple name.
		logError(selfClassName, message);
	}
	
	public static void logThrowable(int priority, Throwable e) {
		UtilsLog.log(priority, Log.getStackTraceString(e));
	}
	
	public static void logMessage(String message) {
		// Message output is disabled
	}
	
	public static void logCaller() {
		logMessage(UtilsLog.getCallerClassName());
	}	
}
