/*
 * Reads a whole InputStream into a String and closes Closeables, passing close failures to
 * UtilsLog instead of throwing them.
 */
package com.mellelor.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public abstract class UtilsIO {
	public static void closeQuietly(Closeable closable) {
		try {
			// Only IOException is caught; its stack trace goes to UtilsLog at priority 7.
			closable.close();
		} catch (IOException e) {
			UtilsLog.logThrowable(7, e);
		}
	}

	public static String readToString(InputStream inputStream) throws IOException {
		StringBuilder buf = new StringBuilder();
		// Decodes with the platform default charset in 64K-character chunks; the finally block
		// closes the reader, and through it the stream, even when read throws.
		Reader in = new InputStreamReader(inputStream, Charset.defaultCharset());
		char[] tmp = new char[65536];
		try {
			int numChars;
			while ((numChars = in.read(tmp)) != -1) 
				buf.append(tmp, 0, numChars);
		} finally {
			closeQuietly(in);
		}

		return buf.toString();
	}
	
	/** Пытается прочесть содержание потока, если ничего не получается -- возвращает пустую строку. */
	public static String readToStringOrEmpty(InputStream inputStream) {
		try {
			return readToString(inputStream);
		} catch (IOException e) {
		}
		return "";
	}
}
