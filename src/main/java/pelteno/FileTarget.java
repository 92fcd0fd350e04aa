package pelteno;

/** A data file written for a table, which file-based targets upload */
public abstract class FileTarget {

	public abstract boolean isCompressed();

	public abstract void deleteFile();

	public abstract String getFilePath();

	public abstract void setFileName(String name);

	public abstract String getFileName();

	public abstract String getBaseDir();

	public abstract String getSourceTable();

	public abstract String getQualifiedName();

	public abstract String getTableName();

	public abstract Table getTableDef();
}
