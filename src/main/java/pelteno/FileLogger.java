/*
 * Log sink that writes to a file opened for appending, so earlier content is kept, and getWriter
 * exposes that writer.
 */
package pelteno;

import java.io.FileWriter;
import java.io.PrintWriter;

import lombok.SneakyThrows;

/** Log sink that appends to a file */
public class FileLogger extends LogSink {

	public FileLogger(String path, int level) {
		super(level, open(path));
	}

	/**
	 * A failure to open the file escapes the constructor unchecked.
	 */
	@SneakyThrows
	static PrintWriter open(String path) {
		return new PrintWriter(new FileWriter(path, true));
	}

	public PrintWriter getWriter() {
		return writer;
	}
}
