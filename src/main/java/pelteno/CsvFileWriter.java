package pelteno;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import lombok.SneakyThrows;

/**
 * Spool file writer. Rows arrive as "qualified name|op|v1|...|vN|" and are written as
 * "op|v1|...|vN|line number", UTF-8, one per line.
 */
public class CsvFileWriter extends DataFileWriter {

	@SneakyThrows
	public CsvFileWriter(String table, String path) {
		super(Log.getSettings(), table, null);
		File file = new File(path);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		baseDir = file.getParent();
		fileName = file.getName();
		writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "utf-8"));
		lineNumber = 1;
	}

	/**
	 * Licence state: {valid, product id, expiry, ingest enabled}. No licence key exists for this
	 * build, so the licence is never valid.
	 */
	public static Object[] checkLicense() {
		return new Object[] { Boolean.FALSE, Settings.getProperties().getProperty("prod_id", ""),
				Settings.getProperties().getProperty("expiry", ""), Boolean.FALSE };
	}
}
