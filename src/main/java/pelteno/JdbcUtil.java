package pelteno;

import java.sql.Connection;
import java.sql.ResultSet;

import lombok.SneakyThrows;

/** JDBC helper functions */
public class JdbcUtil {

	/** "Y", "YES", "T", "TRUE" and "1" in any case are true */
	public static boolean isTrue(String value) {
		return value != null && (value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("T")
				|| value.equalsIgnoreCase("TRUE") || value.equals("1"));
	}

	/**
	 * Reads the columns of a table from the database metadata, in column order. Each column's
	 * sqlType is its java.sql.Types code.
	 * @param parts  catalog, schema and table name
	 */
	@SneakyThrows
	public static Table getTableDef(Connection conn, String[] parts) {
		Table table = new Table(parts[0], parts[1], parts[2]);
		ResultSet rs = conn.getMetaData().getColumns(parts[0], parts[1], parts[2], null);
		while (rs.next()) {
			Column col = new Column();
			col.name = rs.getString("COLUMN_NAME");
			col.dataType = rs.getString("TYPE_NAME");
			col.sqlType = rs.getInt("DATA_TYPE");
			col.length = rs.getInt("COLUMN_SIZE");
			col.colScale = rs.getInt("DECIMAL_DIGITS");
			table.columns.add(col);
		}
		rs.close();
		if (table.columns.size() == 0)
			throw new TaskException(TaskErrorCode.TABLE_NOT_FOUND, "No columns found for table " + parts[1] + "." + parts[2]);
		return table;
	}
}
