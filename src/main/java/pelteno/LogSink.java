/*
 * Keeps messages whose level is at most its own and prints each one, timestamped, to its writer.
 */
package pelteno;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Writes log messages at or below its level, by default to standard output */
public class LogSink {
	protected int level;

	protected PrintWriter writer;

	public LogSink(int level) {
		this(level, new PrintWriter(System.out, true));
	}

	protected LogSink(int level, PrintWriter writer) {
		this.level = level;
		this.writer = writer;
	}

	/**
	 * Synchronized so that lines from several threads do not interleave. With level 2, messages at
	 * levels 0 to 2 are printed and a level-3 message is dropped.
	 */
	public synchronized void log(int level, String message) {
		if (level <= this.level) {
			writer.println(format(level, message));
			writer.flush();
		}
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Gives "<timestamp> [level] message".
	 */
	public static String format(int level, String message) {
		return new SimpleDateFormat(DateConstants.DATE_TIME_MILLIS_PATTERN).format(new Date()) + " [" + level + "] " + message;
	}
}
