// Stand-in for the platform's throwable utilities, not the real platform.
package com.prilavia.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class UtlThrowable {

	public static String prepareStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
