package pelteno;

/** Metadata database driver */
public abstract class Database extends RecordParser {

	/** Returns null when a connection can be made, otherwise the error message */
	public abstract String testConnection();
}
