/*
 * Names the two data source kinds and maps exact names to them.
 */
package pelteno;

public enum DataSourceType {

	DAT_CLEAN, DAT_JDBC;

	public static DataSourceType[] getAll() {
		return values().clone();
	}

	public static DataSourceType parse(String type) {
		return Enum.valueOf(DataSourceType.class,type);
	}

}
