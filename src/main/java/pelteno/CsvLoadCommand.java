/*
 * Loads a UTF-8 text file into an Oracle table with JDBC INSERT statements, as the copy step of
 * OracleLoader. copyWithSqlldr may first truncate the target, then calls loadRows. loadRows reads
 * the table's column metadata, builds one INSERT from the first line's field count, and binds each
 * field by the JDBC type of the column at the same position. Hex text for BLOB columns is turned
 * into bytes by getStream and hexValue. Any failure inside loadRows is logged and reported as -1,
 * which copyWithSqlldr turns into a RuntimeException.
 */
package pelteno;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;

public class CsvLoadCommand extends OracleLoader {

	@Override
	public void copyWithSqlldr(DataFileWriter job, String actualTable) {
		Log.log(4, "Copy " + job.getFileName());

		String table = actualTable;
		// Truncation is on by default and runs before any line of the file is read.
		if (ConfigKeys.getBoolean(ConfigKeys.TRUNCATE_TARGET, true)) {
			Statement stmt;
			try {
				stmt = connection.createStatement();
				lastSql = "TRUNCATE TABLE " + table;
				stmt.execute(lastSql);
				Log.log(2, "Truncated table " + table);
				stmt.close();
			} catch (SQLException e) {
				throw sneakyThrow(e);
			}
		}

		int i = loadRows(connection, table, job.getFilePath());

		if (i != 0)
			throw new RuntimeException("Copy command failed");
	}

	protected int loadRows(Connection conn, String table, String filePath) {
		BufferedReader reader = null;
		PreparedStatement ps = null;
		try {
			// The name is split into three parts. The first part is cleared and the other two are
			// uppercased, so the metadata lookup matches the way Oracle stores unquoted
			// identifiers.
			String[] parts = NameUtil.splitName(table);
			parts[0] = null;
			parts[1] = parts[1].toUpperCase();
			parts[2] = parts[2].toUpperCase();
			Table tableDef = JdbcUtil.getTableDef(conn, parts);

			reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(filePath), "utf-8"));
			int rowsRead = 0;
			String line;
			// With a batch size of 1, each row is sent as soon as it is added; the final
			// executeBatch covers any remainder left by a larger size.
			int batchSize = 1;
			SimpleDateFormat tsSecFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
					dateFormat = new SimpleDateFormat("yyyy-MM-dd");

			while ((line = reader.readLine()) != null) {
				String[] cols = parseLine(line);

				// The statement is prepared only once, from the first line, so every later line is
				// bound with that line's field count.
				if (ps == null) {
					String sql = "INSERT INTO " + table + " VALUES (";
					for (int i = 0; i < cols.length; i++) {
						if (i > 0)
							sql += ",";
						sql += "?";
					}
					sql += ")";

					ps = connection.prepareStatement(sql);
				}
				for (int i = 0; i < cols.length; i++) {
					// Fields map to table columns by position, and the column's sqlType value is
					// used as the java.sql.Types code.
					int colType = tableDef.columns.get(i).sqlType;
					switch (colType) {
					case Types.DATE:
					case Types.TIMESTAMP:

						if (cols[i] == null || cols[i].length() == 0) {
							ps.setNull(i + 1, colType);
						} else {
							// The format is picked by length: 19 characters means seconds, 10
							// means date only, and anything else carries a fraction of a second.
							if (cols[i].length() == 19) {
								ps.setTimestamp(i + 1, new Timestamp(tsSecFormat.parse(cols[i]).getTime()));
							} else if (cols[i].length() == 10) {
								ps.setTimestamp(i + 1, new Timestamp(dateFormat.parse(cols[i]).getTime()));
							} else {
								// Timestamp.valueOf expects yyyy-mm-dd hh:mm:ss with an optional
								// fraction, and it throws on anything else, which fails the whole
								// load.
								ps.setTimestamp(i + 1, Timestamp.valueOf(cols[i]));
							}
						}
						break;
					case Types.BLOB:
						if (cols[i] == null || cols[i].length() == 0) {
							ps.setNull(i + 1, colType);
						} else {
							// BLOB fields are read as hex text.
							ps.setBinaryStream(i + 1, getStream(cols[i]));
						}
						break;
					case Types.CLOB:
						if (cols[i] == null || cols[i].length() == 0) {
							ps.setNull(i + 1, colType);
						} else {
							ps.setCharacterStream(i + 1, new StringReader(cols[i]));

						}
						break;
					default:
						ps.setString(i + 1, cols[i]);
						break;
					}

				}
				ps.addBatch();
				rowsRead++;
				if (rowsRead % batchSize == 0) {
					ps.executeBatch();
				}
			}
			// An empty file leaves ps null: there is nothing to insert.
			if (ps != null)
				ps.executeBatch();
		} catch (Exception e) {
			Log.log(0, "Error(OML078): Error loading " + table + " with file " + filePath + " - " + e);
			// Returning -1 instead of throwing leaves the caller to raise the error.
			return -1;
		} finally {
			// The statement and the file are closed on success and failure alike.
			try {
				if (ps != null)
					ps.close();
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				// Ignore as we are in finally block
			}
		}
		return 0;
	}

	// Decodes a hex string into a byte stream
	protected InputStream getStream(String hex) {
		// Two characters make one byte, so "0A1f" gives the bytes 10 and 31; with an odd length,
		// the last character is ignored.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < (hex.length() - 1); i += 2) {
			bytes[i / 2] = (byte) (((hexValue(hex.charAt(i)) << 4) + hexValue(hex.charAt(i + 1))));
		}
		InputStream stream = new ByteArrayInputStream(bytes);
		return stream;
	}

	/**
	 * No range check is made. Anything up to '9' counts as a digit, anything up to 'F' as an
	 * uppercase letter, and the rest as lowercase, so 'B' and 'b' both give 11.
	 */
	public static byte hexValue(char c) {
		byte value;
		if (c <= '9') {
			value = (byte) ((c - '0') & 0xFF);
		} else if (c <= 'F') {
			value = (byte) ((c - 'A' + 10) & 0xFF);
		} else {
			value = (byte) ((c - 'a' + 10) & 0xFF);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
