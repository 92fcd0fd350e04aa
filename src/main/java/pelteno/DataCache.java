/*
 * Abstract record-cache driver; subclasses implement putRecord for a table's key map.
 */
package pelteno;

import java.util.LinkedHashMap;

/** Record cache driver */
public abstract class DataCache extends RecordParser {

	public abstract void putRecord(String tableName, LinkedHashMap keys, boolean replace);
}
