package pelteno;

/**
 * Base of the source extractors: holds the parameters, the target loader and the spool writer
 * that extracted rows go to.
 */
public abstract class ExtractorBase extends RecordParser {
	/** Loader of the configured target */
	protected BaseLoader2 loader;

	/** Number of extract threads, from the max_threads setting */
	protected int maxThreads = 0;

	/** Spool writer the extracted rows are written to */
	protected CsvFileWriter outputWriter;

	public boolean isSliceable() {
		return false;
	}

	public void connect(CsvFileWriter writer) {
		outputWriter = writer;
	}

	/** The spool file carries no header line, since no reader skips one */
	public void writeHeader(String header) {
	}

	public void close() {
		if (outputWriter != null)
			outputWriter.close();
	}

	/**
	 * Escapes a value for a spool row: a backslash goes before each backslash and '|', and CR, LF
	 * and other control characters become spaces.
	 */
	public String formatValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '|')
				sb.append('\\').append(c);
			else if (c < ' ' || c == 127)
				sb.append(' ');
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
