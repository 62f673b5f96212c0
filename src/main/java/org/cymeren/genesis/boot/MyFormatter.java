/*
 * Formats each log record as the level right-aligned in 7 characters, the source class cut to 40
 * characters and the localized message, followed on the next lines by the stack trace of any
 * attached throwable.
 */
package org.cymeren.genesis.boot;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class MyFormatter extends Formatter {

	//-------------------------------------------------------------------
	@Override
	public String format(LogRecord record) {
		StringWriter thrown = new StringWriter();
		if (record.getThrown()!=null)
			record.getThrown().printStackTrace(new PrintWriter(thrown));
		return String.format("%7s  %.40s  %s\n%s", record.getLevel(), record.getSourceClassName(), formatMessage(record), thrown);
	}

}
