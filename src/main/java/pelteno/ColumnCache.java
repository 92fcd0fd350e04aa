package pelteno;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import lombok.SneakyThrows;

/** Column list of a table and a row buffer for reading its result sets */
public class ColumnCache {
	/** The table's columns */
	public List columnList;

	String[] row;

	public ColumnCache(Table table) {
		columnList = table.columns;
	}

	/**
	 * Reads the first count columns of the current row as text.
	 * @param keepNull    SQL NULL stays null; otherwise it becomes ""
	 * @param binaryAsHex binary values are given as upper-case hex digits
	 * @param reuse       the row buffer of this cache is filled and returned
	 */
	@SneakyThrows
	public String[] readRow(ResultSet rs, int count, boolean keepNull, boolean binaryAsHex, boolean reuse) {
		String[] values = reuse && row != null && row.length == count ? row : new String[count];
		for (int k = 0; k < count; k++) {
			int type = rs.getMetaData().getColumnType(k + 1);
			if (binaryAsHex && (type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BLOB)) {
				byte[] bytes = rs.getBytes(k + 1);
				values[k] = bytes == null ? null : DatatypeConverter.printHexBinary(bytes);
			} else
				values[k] = rs.getString(k + 1);
			if (values[k] == null && !keepNull)
				values[k] = "";
		}
		if (reuse)
			row = values;
		return values;
	}
}
