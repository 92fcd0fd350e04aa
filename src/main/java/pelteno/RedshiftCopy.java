package pelteno;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import lombok.SneakyThrows;

/**
 * Prepares a data file for a Redshift COPY ... GZIP: execute compresses the writer's file and
 * points the writer at the compressed copy, cleanup removes both local files.
 */
public class RedshiftCopy {
	DataFileWriter writer;

	String sourcePath;

	public RedshiftCopy(DataFileWriter writer) {
		this.writer = writer;
	}

	@SneakyThrows
	public void execute() {
		sourcePath = writer.getFilePath();
		InputStream in = new FileInputStream(sourcePath);
		OutputStream out = new GZIPOutputStream(new FileOutputStream(sourcePath + ".gz"));
		in.transferTo(out);
		out.close();
		in.close();
		writer.setFileName(writer.getFileName() + ".gz");
	}

	public void cleanup() {
		new File(sourcePath).delete();
		new File(writer.getFilePath()).delete();
	}
}
