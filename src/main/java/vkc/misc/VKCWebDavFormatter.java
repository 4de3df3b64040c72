/*
 * Formats webdav access records as one space-separated line built from the record's parameters,
 * ending in a newline.
 */
package vkc.misc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class VKCWebDavFormatter extends Formatter
{
	/**
	 * Bracketed timestamp that replaces the "date" parameter.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("[dd/MMM/yyyy:HH:mm:ss Z]");

	public String format(LogRecord logRecord)
	{


		StringBuffer buf = new StringBuffer();
		String time = formatter.format(new Date(logRecord.getMillis())) + " ";
		Object[] params = logRecord.getParameters();

		if (params != null)
		{
			for (int i = 0; i < params.length; i++) {
				// Null prints "-" and "date" prints the record time, so {host, null, "date"} gives
				// "host - [time] ". A null parameter array yields only the newline.
				if(params[i] == null )
					buf.append("- ");
				else if ( ((String)params[i]).equals("date"))
					buf.append(time);
				else
					buf.append(params[i] + " "); 
			}
		}

		buf.append("\n");

		return buf.toString();

	}
}
