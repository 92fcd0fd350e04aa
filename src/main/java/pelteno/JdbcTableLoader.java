/*
 * Loads a delimited data file into a PostgreSQL table over JDBC by way of a per-slice staging
 * table. loadBatch opens the connection and creates an empty staging copy of the target with an
 * op_ marker and a seq_no_ column. It fills that copy through copyTable and loadCsvFile, then,
 * when deletes are enabled, removes or end-dates target rows missing from staging, and inserts
 * staging rows whose key is not yet in the target. The connection, lastSql, count, minSeq and
 * maxSeq fields are shared state set during that run, and dropTable, describeTable, copyTable and
 * loadCsvFile all work on the connection field, so it must be open before they are called.
 * Switches on a column's sqlType build select expressions that replace NULL, and default literals.
 */
package pelteno;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Table loader for PostgreSQL over JDBC.
 */
public class JdbcTableLoader extends BaseLoader {
	
	@Override
	public String getDriverClass() {
		return "org.postgresql.Driver";
	}

	@Override
	public String getUrl() {
		String options = (String) params.get("options");
		String port = (String) params.get("port");
		String db = (String) params.get("db");
		return "jdbc:postgresql://"
				+ params.get("host")
				+ ((port == null) ? "" : ":" + port)
				+ "/" + db
				+ ((options == null || options.length() == 0) ? ""
						: "?" + options);
	}

	/**
	 * Shared by getSchemaPrefix and getCopyOptions, so this loader adds no schema prefix and no
	 * copy options.
	 */
	public String getEmptyClause() {
		return "";
	}

	@Override
	protected String getSchemaPrefix() {
        return getEmptyClause();
	}

	@SuppressWarnings("unused")
	public String getCopyOptions(String[] commands) {
        return getEmptyClause();
	}
	
	/**
	 * The row total ends up in count: rows deleted or end-dated plus rows inserted. minSeq and
	 * maxSeq snapshot count before and after countRows. Any failure is logged together with
	 * lastSql as character codes and rethrown as an UNKNOWN_ERROR TaskException, while the finally
	 * block still commits pending work and closes the connection.
	 */
	@Override
	public void loadBatch(
                               Table table,
                               String tableName,
                               String where,
                               String keyName,
                               String sliceCol,
                               String[] filterValues,
                               int sliceIndex,
                               String filePath,
                               String filter,
                               ColumnType columnType) {
		// A non-null where (a partition filter) is refused before any connection is opened.
		if (where != null)
			throw new TaskException(
					TaskErrorCode.PARTITIONS_NOT_SUPPORTED,
					"Partitions not supported in Postgres");
		try {
			// Reset on each call so a previous batch's total does not carry over.
			count = 0L;
			String targetName = buildTargetName(table.getQualifiedName());
			DataFileWriter fileWriter = 
					new DataFileWriter(Log.getSettings(), table.getQualifiedName(), where,
							targetName);
			// Only the part after the last "/" is kept; a path with no "/" gives lastIndexOf -1,
			// so the whole path is used.
			fileWriter.setFileName(filePath.substring(filePath.lastIndexOf("/") + 1));
			
			try {
				// A ConnectionException passes through unchanged; any other failure to connect is
				// wrapped as CONNECTION_ERROR.
				connection = (Connection) connectWithRetry();
				try {
					// If this fails it is only logged; every commit below first checks
					// getAutoCommit, so the method runs in either mode.
					connection.setAutoCommit(false);
				} catch (Exception e) {
					Log.log(0, "Error(PJD090): " + e);
				}
			} catch (ConnectionException e) {
				throw e;
			} catch (Exception e) {
				throw new TaskException(TaskErrorCode.CONNECTION_ERROR,
						"Error creating connection", e);
			}

			// Example: table ORDERS with sliceIndex 3 gives staging table STX_ORDERS_3 in the
			// target's database. It is dropped first so a leftover copy cannot make CREATE fail.
			String qualifiedName = "STX_" + fileWriter.getTableName() + "_"
					+ sliceIndex;
			String fqTableName = fileWriter.getDatabaseName() + "."
					+ qualifiedName;
			this.dropTable(fqTableName);
			// Fills columnNames, which both the CREATE below and the final INSERT read, so it must
			// run first.
			this.loadColumns(targetName, fileWriter);
			Statement stmt = connection.createStatement();
			// Example: columns ID and NAME give SELECT 'X' op_,"ID","NAME",9999999999 AS seq_no_
			// FROM db.ORDERS WHERE 1 = 2, which copies the column layout with no rows; srcDateCol
			// is added only for dated tables.
			lastSql = new StringBuilder().append("CREATE TABLE ").append(fqTableName).append("\n")
					.append(getPrimaryKeyExpr(fileWriter.getPrimaryKey())).append(" AS\nSELECT 'X' op_,\n")
					.append(NameUtil.joinWithTemplate(this.columnNames, "\"%\"", ",")).append(Log.isSourceDated(table) ? "," + srcDateCol + "\n" : "").append(",9999999999 AS ").append("seq_no_")
					.append("\nFROM ").append(fileWriter.getDatabaseName()).append(".").append(fileWriter.getTableName()).append("\n")
                    .append(getFalseWhereClause()).toString();
			stmt.executeUpdate(lastSql);
			stmt.close();
			// The CREATE is committed on its own before the data load starts.
			if (!connection.getAutoCommit())
				connection.commit();
			int copyRC = 0;
			copyTable(fileWriter, fqTableName);
			if (!connection.getAutoCommit())
				connection.commit();
			Log.log(3, "Loaded data for "
					+ fileWriter.getQualifiedName());

			if (copyRC != 0)
				throw new RuntimeException("Copy command failed");

			if (copyRC == 0) {
				stmt = connection.createStatement();
				String primaryKey = fileWriter.getPrimaryKey();
				// A missing key aborts after the staging table is filled, but before the delete or
				// insert touches the target.
				if (primaryKey == null)
					throw new TaskException(
							TaskErrorCode.PRIMARY_KEY_NOT_FOUND,
							"Primary key not found");

				// Example: primary key "id,region" gives keys {id, region} after sanitizing and
				// constraint "ID,REGION"; keys[0] later names the column tested for IS NULL.
				String[] keys = primaryKey.split(",");
				String constraint = "";

				for (int i = 0; i < keys.length; ++i) {
					keys[i] = NameUtil.sanitizeName(keys[i]);
					if (constraint.length() > 0)
						constraint = constraint + ",";

					constraint = constraint
							+ keys[i].toUpperCase();
				}

				// Deletion runs only when the setting equals "Y". It targets target rows whose key
				// is absent from staging, narrowed by buildFilter. Compressed tables get histEndCol
				// stamped instead of losing rows.
				String delete = Log.getSettings().getString(
						ConfigKeys.DELETE_SECTION,
						ConfigKeys.DELETE_KEY, ConfigDefaults.SYNC_DELETES, //$NON-NLS-1$
						"N"); //$NON-NLS-1$
				if (delete.equals("Y")) { //$NON-NLS-1$
					if (fileWriter.isCompressed()) {
						lastSql = "UPDATE " + fileWriter.getDatabaseName() + "." + fileWriter.getTableName() + "\nSET "
								+ histEndCol + " = CURRENT_TIMESTAMP\nWHERE ("
								+ NameUtil.expandTokens(constraint, "%", ",") + ") NOT IN (SELECT "
								+ NameUtil.expandTokens(constraint, "%", ",") + " FROM " + fqTableName + ")\n"
								+ buildFilter(table, tableName, keyName, sliceCol, filterValues, sliceIndex,
										filter, columnType);
					} else {
						lastSql = "DELETE FROM " + fileWriter.getDatabaseName() + "." + fileWriter.getTableName() + " \nWHERE ("
								+ NameUtil.expandTokens(constraint, "%", ",") + ") NOT IN (SELECT "
								+ NameUtil.expandTokens(constraint, "%", ",") + " FROM " + fqTableName + ")\n"
								+ buildFilter(table, tableName, keyName, sliceCol, filterValues, sliceIndex,
										filter, columnType);
					}
					// Rows deleted or end-dated count toward the batch total.
					this.count += stmt
							.executeUpdate(lastSql);
				}

				// Only staging rows with no match in the target are inserted: the LEFT OUTER JOIN
				// matches on every key column, and b's first key being NULL marks rows with no
				// partner. Compressed tables also take srcDateCol from staging and endDate as a
				// literal.
				if (fileWriter.isCompressed()) {
					lastSql = "INSERT INTO " + fileWriter.getDatabaseName() + "." + fileWriter.getTableName() + "\nSELECT "
							+ NameUtil.joinWithTemplate(this.columnNames, "a.%", ",") + ",a."
							+ srcDateCol + ",'" + endDate + "'\nFROM "
							+ fqTableName + " a\nLEFT OUTER JOIN " + fileWriter.getDatabaseName() + "."
							+ fileWriter.getTableName() + " b\n\tON  "
							+ NameUtil.expandTokens(constraint, "a.% = b.%", "\n\tAND ") + "\nWHERE b."
							+ keys[0].toUpperCase() + " IS NULL";
				} else {
					lastSql = "INSERT INTO " + fileWriter.getDatabaseName() + "." + fileWriter.getTableName() + "\nSELECT "
							+ NameUtil.joinWithTemplate(this.columnNames, "a.%", ",") + "\nFROM "
							+ fqTableName + " a\nLEFT OUTER JOIN " + fileWriter.getDatabaseName() + "."
							+ fileWriter.getTableName() + " b\n\tON  "
							+ NameUtil.expandTokens(constraint, "a.% = b.%", "\n\tAND ") + "\nWHERE b."
							+ keys[0].toUpperCase() + " IS NULL";
				}

				this.count += stmt
						.executeUpdate(lastSql);
				// minSeq holds the total after the delete and insert; maxSeq takes whatever count
				// holds once countRows has run.
				this.minSeq = this.count;
				stmt.close();
				// The staging table is dropped before the final commit; dropTable also commits on
				// its own.
				this.dropTable(fqTableName);
				if (!connection.getAutoCommit()) {
					connection.commit();
				}

				countRows(table, tableName, keyName, sliceCol, filterValues, sliceIndex, filter, columnType);
				this.maxSeq = this.count;
			}

			// In debug mode the data file stays on disk; otherwise it is removed after a
			// successful run.
			if (copyRC == 0 && !Log.isDebug()) {
				fileWriter.deleteFile();
			}
		} catch (Exception e) {
			Log.log(0, "Error(PDT319): Error " + e);
			Log.log(0, "Error(PDT319): bindump error " + NameUtil.toCharCodes(lastSql));
			lastError = e.getMessage();
			throw new TaskException(TaskErrorCode.UNKNOWN_ERROR, lastError, e);
		} finally {
			// Runs after failures too, so work done before an error is committed. The field is
			// cleared so the next call connects again.
			if (connection != null) {
				try {
					if (!connection.getAutoCommit()) {
						connection.commit();
					}

					closeConnection(connection);
					connection = null;
				} catch (Exception e1) {
					Log.log(0, "Error(RDT090): Error " + e1);
				}
			}

		}

	}

	/**
	 * Looks the table up through JDBC metadata and issues DROP TABLE only when a listed table
	 * matches, so a missing table is just logged. SQLExceptions are logged at info level and
	 * swallowed; any other throwable is rethrown unchanged.
	 */
	@Override
	public void dropTable(String qualifiedTableName) {
		try {
			Statement stmt = connection.createStatement();
			try {
				boolean found = false;
				String[] namePieces = splitTableName(qualifiedTableName);
				String[] pieces = qualifiedTableName.split("\\.");
				DatabaseMetaData md = connection.getMetaData();
				String[] types = { "TABLE" };
				// The schema pattern becomes null when the schema contains "_", because "_"
				// matches any single character in metadata name patterns; otherwise the
				// lower-cased schema and table from splitTableName are passed.
				ResultSet rss = md.getTables(null,
						namePieces[1].contains("_") ? null : namePieces[1],
						namePieces[2], types);
				while (rss.next()) {
					String schema = rss.getString("TABLE_SCHEM");
					String table = rss.getString("TABLE_NAME");
					// Compared case-insensitively against the first two dot-separated parts of the
					// name as given; for example "sales.STX_ORDERS_3" matches schema sales and
					// table stx_orders_3.
					if (schema.equalsIgnoreCase(pieces[0])
							&& table.equalsIgnoreCase(pieces[1])) {
						found = true;
						break;
					}
				}
				rss.close();
				if (found) {
					Log.debugLog("LDR", "RSL389", "Dropping table " + qualifiedTableName);
					lastSql = "DROP TABLE " + qualifiedTableName;
					stmt.executeUpdate(lastSql);
					Log.debugLog("LDR", "RSL389", "Dropped table " + qualifiedTableName);
				} else {
					Log.debugLog("LDR", "RSL389", "Table exists " + qualifiedTableName);
				}
			} catch (SQLException e) {
				Log.log(1, "Info(RL797): Drop " + qualifiedTableName + " caused " + e);
			} finally {
				// The statement is closed, and pending work committed, whether or not the drop
				// succeeded.
				stmt.close();
				if (!connection.getAutoCommit()) {
					connection.commit();
				}
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}

	}

	/**
	 * No key clause is added to the CREATE TABLE ... AS statement here.
	 */
	protected String getPrimaryKeyExpr(String primaryKey) {
        return "";
	}

	@Override
	public void prepare(Table table, String tableName, String keyName,
			String partition) {
		// Partitioned loads are refused by always throwing.
		throw new TaskException(TaskErrorCode.PARTITIONS_NOT_SUPPORTED,
				"Partitions not supported in Oracle");
	}

	public void appendPartitionedData(Table table,
			String fileNumberSuffix, String targetTableName, String destinationDateCol) {
		throw new TaskException(TaskErrorCode.PARTITIONS_NOT_SUPPORTED,
				"Partitions not supported in Oracle");
	}

	/**
	 * Builds a select expression for the column that substitutes a fill value for NULL: a fixed
	 * date for date and time codes, 0 for whole-number codes, and ' ' for text and any unlisted
	 * code.
	 */
	public String toSqlSelectExpression(Column column) {
		switch (column.sqlType) {
		case 91:
		case 93:
			return "TO_CHAR(nvl(" + column.name + ",to_date('1970-01-01','yyyy-MM-dd')),'YYYY-MM-DD HH24:MI:SS.FF6')";
		case 12:
			return "COALESCE(" + column.name + ",' ')";
		case -5:
		case 4:
		case -7:
		case -6:
		case 5:
			return "nvl(" + column.name + ",0)";
		case 2:
		case 3:
			if (column.colScale == 0) {
				return "nvl(" + column.name + ",0)";
			} else if (column.colScale == -1) {
				// Scale -1: whole values within ±9999999999999 are printed through trim(x||''),
				// others in scientific notation with six fraction digits, and NULL gives '0'.
				return "case when mod("
						+ column.name
						+ ",1) = 0 and "
						+ column.name
						+ " BETWEEN -9999999999999 AND 9999999999999"
						+ "then trim(" + column.name + "||'') else nvl(ltrim(to_char("
						+ column.name + ",'0.000000EEEE')),'0') end";
			} else {
				// Example: length 8 and scale 2 give five 9s, "0.", then two 0s, i.e. '999990.00';
				// the 0 before the point keeps a leading zero for values below 1.
				StringBuffer format = new StringBuffer();
				for (int i = 0; i < column.length-column.colScale-1 ; i++)
					format.append("9");
				format.append("0.");
				for (int i = 0; i < column.colScale ; i++)
					format.append("0");
				return "nvl(ltrim(to_char(" + column.name
						+ ",'" + format + "')),'0')";
			}
		// These codes use the same whole-or-scientific expression as scale -1.
		case 8:
		case 6:
		case 7:
			return "case when mod("
			+ column.name
			+ ",1) = 0 and "
			+ column.name
			+ " BETWEEN -9999999999999 AND 9999999999999"
			+ "then trim(" + column.name + "||'') else nvl(ltrim(to_char("
			+ column.name + ",'0.000000EEEE')),'0') end";
		default:
			return "COALESCE(" + column.name + ",' ')";
		}
	}
	
	/**
	 * Reads the layout from a query that matches no rows, so only ResultSetMetaData is used:
	 * column name, type name, precision as length and scale as colScale. A table with no columns
	 * raises an error, which is rethrown unchanged.
	 */
	@Override
	protected Table describeTable(String qualifiedTableName) {
		try {
			Log.log(2, "Checking table "+qualifiedTableName+"...");
			String[] pieces = NameUtil.splitName(qualifiedTableName);
			Table table = new Table(qualifiedTableName);
			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(
					"SELECT * FROM "+pieces[1]+"."+pieces[2]+" WHERE 1 = 2");
			ResultSetMetaData md = rs.getMetaData();
			for (int f = 1; f <= md.getColumnCount(); f++) {
				Column column = new Column();
				column.name = md.getColumnName(f);
				column.dataType = md.getColumnTypeName(f);
				column.length = md.getPrecision(f);
				column.colScale = md.getScale(f);
				table.columns.add(column);
			}
			rs.close();
			if (table.columns.size() == 0)
				throw new RuntimeException("Unable to get columns for table "+qualifiedTableName);
			return table;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Empties the staging table first unless TRUNCATE_FLAG is set false (the default is true),
	 * then loads the file; a -1 from loadCsvFile becomes a RuntimeException.
	 */
	public void copyTable(DataFileWriter fileWriter, String qualifiedTableName) {
		try {
			Log.log(4, "Copy " + fileWriter.getFileName());
			boolean truncate = ConfigKeys.getBoolean(ConfigKeys.TRUNCATE_FLAG, true);
			String tableName = qualifiedTableName;
			if (truncate) {
				Statement stmt = connection.createStatement();
				lastSql = "TRUNCATE TABLE " + tableName;
				stmt.execute(lastSql);
				Log.log(2, "Truncated table " + tableName);
				stmt.close();
			}
			if (loadCsvFile(connection, tableName, fileWriter.getFilePath()) == 0) {
				return;
			}
			throw new RuntimeException("Copy command failed");
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * The INSERT is built from the first line's field count, and every later line is bound by
	 * position against the table's columns. An empty file leaves stmt null and inserts nothing.
	 */
	protected int loadCsvFile(Connection conn, String tblNm, String preLoadFileNm) {
		BufferedReader in = null;
		PreparedStatement stmt = null;
		try {
	        // Supplies the sqlType for each position; field i of every row is bound by the type of
	        // column i, so a row with more fields than the table has columns ends the load.
	        Table table = JdbcUtil.getTableDef(conn, splitTableName(tblNm));
			in = new BufferedReader(new InputStreamReader(
					new FileInputStream(preLoadFileNm), "utf-8"));
			int count = 0;
			// With a frequency of 1, executeBatch runs after every row, so each batch holds a
			// single row.
			int commitFreq = 1;
			SimpleDateFormat tsSecFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String line;
			while ((line = in.readLine()) != null) {
				String[] row = parseLine(line);
				// Prepared on the first line, e.g. three fields give INSERT INTO t VALUES (?,?,?),
				// and reused for all later lines.
				if (stmt == null) {
					String sql = "INSERT INTO " + tblNm + " VALUES (";
					for (int i = 0; i < row.length; i++) {
						if (i > 0) {
							sql += ",";
						}
						sql += "?";
					}
					sql += ")";
					stmt = connection.prepareStatement(sql);
				}
				for (int i = 0; i < row.length; i++) {
                    int ordinal = table.columns.get(i).sqlType;
                    switch (ordinal) {
                        case -6:
                        case 5:
                        case 4:
                            // An empty field becomes SQL NULL with the column's type code;
                            // non-numeric text throws NumberFormatException, and the load returns
                            // -1.
                            if (row[i] == null || row[i].length() == 0) {
                                stmt.setNull(i + 1, ordinal);
                            } else {
                                stmt.setInt(i + 1, Integer.parseInt(row[i]));
                            }
                            break;
                        case -5:
                            if (row[i] == null || row[i].length() == 0) {
                                stmt.setNull(i + 1, ordinal);
                            } else {
                                stmt.setLong(i + 1, Long.parseLong(row[i]));
                            }
                            break;
                        case 8:
                        case 7:
                        case 6:
                        case 3:
                        case 2:
                            if (row[i] == null || row[i].length() == 0) {
                                stmt.setNull(i + 1, ordinal);
                            } else {
                                // These codes all go through double, so digits beyond double
                                // precision are rounded.
                                stmt.setDouble(i + 1, Double.parseDouble(row[i]));
                            }
                            break;
                        case 2004:
                            // BLOB, given as hex digits
                            if (row[i] == null || row[i].length() == 0) {
                                stmt.setNull(i + 1, ordinal);
                            } else {
                                // The hex text is turned into bytes by getStream.
                                stmt.setBinaryStream(i + 1, getStream(row[i]));
                            }
                            break;
                        case 2005:
                            // CLOB
                            if (row[i] == null || row[i].length() == 0) {
                                stmt.setNull(i + 1, ordinal);
                            } else {
                                stmt.setCharacterStream(i + 1, new StringReader(row[i]));
                            }
                            break;
                        case 93:
                        case 91:
                            // DATE, TIMESTAMP
                            if (row[i] == null || row[i].length() == 0) {
                                stmt.setNull(i + 1, ordinal);
                            } else {
                                // A 19-character value is parsed to seconds and a 10-character
                                // value as a date only. Anything else carries a fraction of a second.
                                if (row[i].length() == 19) {
                                    stmt.setTimestamp(i + 1,
                                            new Timestamp(tsSecFormat.parse(row[i]).getTime()));
                                } else if (row[i].length() == 10) {
                                    stmt.setTimestamp(i + 1,
                                            new Timestamp(dateFormat.parse(row[i]).getTime()));
                                } else {
                                    // Timestamp.valueOf takes yyyy-mm-dd hh:mm:ss with an optional
                                    // fraction; any other text throws IllegalArgumentException,
                                    // and the load returns -1.
                                    stmt.setTimestamp(i + 1, Timestamp.valueOf(row[i]));
                                }
                            }
                            break;
                        default:
                            // character and other types
                            stmt.setString(i + 1, row[i]);
                            break;
                    }
				}
				stmt.addBatch();
				count++;
				if (count % commitFreq == 0) {
					stmt.executeBatch();
				}
			}
			// Flushes rows added since the last multiple of commitFreq.
			if (stmt != null)
				stmt.executeBatch();
			if (!connection.getAutoCommit())
				connection.commit();
			return 0;
		} catch (Exception e) {
			Log.log(0, "Error(PDT078): Error loading " + tblNm +
					" with file " + preLoadFileNm + " - " + e);
			// Errors are reported as -1 rather than thrown; copyTable turns that into an
			// exception.
			return -1;
		} finally {
			// The statement and the file are closed on success and failure alike.
			try {
				if (stmt != null)
					stmt.close();
				if (in != null)
					in.close();
			} catch (Exception e) {
				// Ignore as we are in finally block
			}
		}
	}

	/**
	 * Example: "0aFF" has length 4 and gives two bytes, 0x0a and 0xff. With odd length the last
	 * character is skipped, e.g. "abc" gives one byte from "ab".
	 */
	protected InputStream getStream(String hexRepr) {
		byte bytes[] = new byte[hexRepr.length()/2];
		for (int i=0; i<hexRepr.length()-1; i+=2)
			bytes[i/2] = (byte)((hexDigitValue(hexRepr.charAt(i))<<4) + hexDigitValue(hexRepr.charAt(i+1)));
		return new ByteArrayInputStream(bytes);
	}
	
	/**
	 * Characters up to '9' count as digits, characters up to 'F' as upper-case A–F, and everything
	 * else as lower-case a–f, e.g. 'c' gives 12.
	 */
	public static byte hexDigitValue(char c) {
		if (c<='9')
			return (byte)(c-'0'&0xFF);
		if (c<='F')
			return (byte) (c-'A'+10&0xFF);
		return (byte)(c-'a'+10&0xFF);
	}
	
	@Override
	public String[] splitTableName(String qualifiedTableName) {
		// Every part is lower-cased to match how the metadata lookup in dropTable is queried; only
		// the first part may be null.
		String[] pieces = NameUtil.splitName(qualifiedTableName);
		String[] results = new String[3];
		results[0] = (pieces[0] == null) ? null : pieces[0].toLowerCase();
		results[1] = pieces[1].toLowerCase();
		results[2] = pieces[2].toLowerCase();
		return results;
	}

	@Override
	public DataSourceType getCleanMode() {
		return DataSourceType.DAT_JDBC;
	}
	
	@Override
	public String defaultValue(Column column) {
		// Default literal for the column: the epoch date expression for date and time codes, -1
		// for numeric codes, and ' ' for text and any other code.
		switch (column.sqlType) {
		case 91:
		case 93:
			return getEpochDateLiteral();
		case 12:
			return "' '";
		case -5:
		case 3:
		case 4:
		case -7:
		case -6:
		case 5:
		case 2:
		case 8:
		case 6:
		case 7:
			return "-1";
		default:
			return "' '";
		}
	}

	public String getEpochDateLiteral() {
		return "TO_DATE('1970-01-01 00:00:00','YYYY-MM-DD HH24:MI:SS')";
	}
	
	/**
	 * Used by the CREATE TABLE ... AS in loadBatch so the staging table gets the target's columns
	 * but no rows.
	 */
	protected String getFalseWhereClause() {
		return "WHERE 1 = 2";
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the throwable propagates unchanged; the
		// RuntimeException return type lets callers write throw rethrow(e), which tells the
		// compiler the branch ends there.
		throw (T) thrown;
	}
}
