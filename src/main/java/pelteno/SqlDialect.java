package pelteno;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Base class for extracting data from a JDBC source.
 */
public abstract class SqlDialect extends ExtractorBase {
	// Public statics
	public static final int bufferSize = 4096;
	public static final int alphanumericCount = 62;
	public static final int defaultPreviewRows = 1000;
	public static final long retryIntervalMillis = 300000L;	// 5 minutes
	/** Time to split retry interval - 2000 = check for cancel every 2 secs */
	public static final long pollIntervalMillis = 2000L;
	public static final String HOST = "host";
	public static final String PORT = "port";
	public static final String DB = "db";
	public static final String UID = "uid";
	public static final String PWD = "pwd";
	public static final String DRV = "drv";
	public static final String URL = "url";
	public static final String OPTIONS = "options";

	// Internal
	/** Processing status */
	public String status = "start";

	String lastError;
	long count;
	long rowsWritten = 0;
	String minValue, maxValue;
	int avgRowSize = 1;
	long avgRowTime = 0;
	List sliceBoundaries, partitionValues, sliceCounts;
	Table table;
	protected String query;
	String target;
	String sliceColumn;			// slice column, null if not sliceable or not selected
	String sliceColumnType;		// type name of the slice column
	ColumnType sliceType = ColumnType.TYPE_CHAR;	// CHAR, NUM, RAW or TSTAMP
	protected boolean cancelled = false;
	public static final char separator = '|';
	protected HashSet reservedWords = null;
	static String identifierPattern = "[A-Za-z][A-Za-z_0-9]*";

	@Override
	public String[][] getParameterDefs() {
		return null;
	}

	@Override
	public boolean isSliceable() {
		return true;
	}

	public ColumnType getSliceType() {
		return sliceType;
	}

	/**
	 * Creates the correct extractor type for the current Settings.
	 *
	 * @param target  the extraction target
	 * @return an extractor suited to the configured engine
	 */
	public static SqlDialect createExtractor(String target) {
		Map taskMap = Log.getSettings().getEntry(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.SOURCE_CREDENTIALS);
		String engine = (String) taskMap.get(ConfigKeys.ENGINE);

		SqlDialect extractor = null;
		if (engine.startsWith("rds.ora"))
			extractor = new OracleDialect();
		else if (engine.startsWith("rds.ms"))
			extractor = new SqlServerDialect();
		else if (engine.startsWith("rds.mysql"))
			extractor = new MariaDbDialect();
		else if (engine.startsWith("rds.pgres"))
			extractor = new PostgresDialect();
		else if (engine.equals("rds.hanafe") || engine.equals("rds.hanats") || engine.equals("rds.hanactm"))
			extractor = new SqlServerDialect();
		else if (engine.equals("rds.jdbcfe") || engine.equals("rds.jdbcts"))
			extractor = new SqlDialect2(engine);
		else if (engine.equals("rds.hanaod"))
			extractor = new SqlDialect2(engine);
		else
			throw new TaskException(TaskErrorCode.NO_DRIVER, "No driver for " + engine);
		if (extractor != null) {
			extractor.params = taskMap;
			extractor.target = target;
			extractor.loader = BaseLoader2.createLoader("null");
		}
		return extractor;
	}

	// Methods implemented 100% here
	/**
	 * Connects to the remote db.
	 * @return the Connection
	 */
	public Object openConnection() {
		try {
			try {
				Class.forName(getDriverClassName());
			} catch (ClassNotFoundException e) {
				throw new Exception("Driver not found for " + e.getMessage());
			}
			return DriverManager.getConnection(getJdbcUrl(), (String) params.get("uid"), (String) params.get("pwd"));
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public void closeConnection(Object conn) {
		try {
			((Connection) conn).close();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Tries forever! to connect, until the task is cancelled.
	 * @return connected object or null if driver not found
	 */
	public Object connectWithRetry() {
		int retryCount = 1;
		while (true) {
			try {
				return openConnection();
			} catch (Exception e) {
				if (e.getMessage() != null && e.getMessage().startsWith("Driver not found for ")) {
					Log.log(0, "Error(DBE33): " + e);
					return null;
				}
				Log.log(0, "Error(DBE78): Connection error " + e);
				Log.log(0, "Retry connection attempt " + retryCount + " in " +
						(retryIntervalMillis / 1000) + " seconds...");

				for (int k = 0; k < retryIntervalMillis / pollIntervalMillis; k++) {
					try {
						Thread.sleep(pollIntervalMillis);
					} catch (InterruptedException ie) {
						// do nothing
					}
					if (cancelled) {
						Log.log(2, "Info(RDT108): Cancel task received, no more retries");
						throw new ConnectionException();	// get out from under this connection retry loop
					}
				}
				retryCount++;
			}
		}
	}

	public void collectTableStats(String tabname) {
		Map props = Settings.getXlConfig().getEntry(ConfigKeys.TABLE_SECTION, tabname);
		String sliceCol = null;
		String pKey = null;
		if (props != null) {
			sliceColumn = (String) props.get("sliceCol");
			sliceCol = sliceColumn;
		}
		props = Log.getSettings().getEntry(ConfigKeys.TABLE_SECTION, tabname);
		if (props != null) {
			String ppIndex = (String) props.get("pkey");
			if (ppIndex != null) {
				String[] cols = ppIndex.split(",");
				pKey = cols[0];
				if (pKey.equalsIgnoreCase("mandt") && cols.length > 1)
					pKey = cols[1];
			}
		}

		Connection conn = null;

		if (tabname.startsWith("default:"))
			tabname = tabname.substring(8);
		try {
			conn = (Connection) connectWithRetry();
			Statement st = conn.createStatement();
			query = "SELECT COUNT(" + (pKey == null ? "*" : pKey) + ")" +
					(sliceCol == null ? "" : ", MIN(" + formatIdentifier(sliceCol) + "), MAX(" + formatIdentifier(sliceCol) + ")") +
					"\nFROM " + qualifyTable(tabname);
			ResultSet rs = st.executeQuery(query);
			if (rs.next()) {
				count = rs.getLong(1);
				if (sliceCol != null) {
					minValue = rs.getString(2);
					maxValue = rs.getString(3);
				}
			}
			rs.close();
			table = loadTableMetadata(conn, tabname);		// gather column info

			// Get slice column data type
			if (sliceCol != null)
				sliceColumnType = getColumnType(table, sliceColumn);

			// run a timed preview query
			query = buildPreviewQuery(table, defaultPreviewRows);

			// measure average row size and fetch time
			int rowCount = 0;
			long sumLength = 0;
			String fetchParam = Log.getSettings().getString(ConfigKeys.EXTRACT_SECTION, ConfigKeys.EXTRACT_GROUP, ConfigKeys.FETCH_SIZE, "5000");
			int fetchSize = -1;
			if (fetchParam.length() > 0) {
				try {
					fetchSize = Integer.parseInt(fetchParam);
				} catch (Exception e1) {
					Log.log(0, "Error(OCT204): Parameter " + ConfigKeys.FETCH_SIZE + " must be numeric but set to " + fetchParam);
				}
			}
			if (fetchSize > 0)
				st.setFetchSize(fetchSize);
			long t1 = System.currentTimeMillis();
			rs = st.executeQuery(query);
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				for (int k = 0; k < meta.getColumnCount(); k++) {
					String s = rs.getString(k+1);
					if (s != null)
						sumLength += s.length();
				}
				rowCount++;
			}
			long t2 = System.currentTimeMillis();
			rs.close();
			if (rowCount == 0) {
				avgRowSize = 0;
				avgRowTime = 0;
			}
			else {
				avgRowSize = (int) (sumLength / rowCount);
				avgRowTime = ((t2 - t1) * 1000L) / rowCount;
			}
			Log.log(3, "Info(SRD169): Stats: " + table.getQualifiedName() + "." + sliceColumn + "(" + sliceColumnType + "),Count=" + rowCount + ",Min=" + minValue + ",Max=" + maxValue + ",Size=" + avgRowSize);
			st.close();
		} catch (ConnectionException ce) {
			throw ce;		// get out of connection retry loop
		} catch (Exception e) {
			Log.log(0, "Error(SDR145): Error " + e);
			Log.log(0, "Error(SDR145): bindump error " + NameUtil.toCharCodes(query));
			lastError = e.getMessage();
		} finally {
			if (conn != null) {
				try {
					closeConnection(conn);
				} catch (Exception e) {
					Log.log(0, "Error(SDR090): Error " + e.toString());
				}
			}
		}
	}

	public void countRowsInSlice(String tabname, String pkeyList, String sliceColumn, String minSlice, String maxSlice, String extraFilter) {
		Connection conn = null;

		this.sliceColumn = sliceColumn;
		if (tabname.startsWith("default:"))
			tabname = tabname.substring(8);
		try {
			conn = (Connection) connectWithRetry();
			table = loadTableMetadata(conn, tabname);
			String[] pKeys = pkeyList == null ? new String[0] : pkeyList.split(",");
			Statement st = conn.createStatement();
			query = "SELECT COUNT(" + (pkeyList == null || pkeyList.length() == 0 ? "*" : pKeys[0]) + ")" +
					"\nFROM " + qualifyTable(tabname);

			// Determine date/num or CHAR hex slice column and build appropriate query
			if (sliceColumn != null) {
				if (isNumericColumn(table, sliceColumn)) {
					sliceType = ColumnType.TYPE_NUM;
					query += "\nWHERE " + formatIdentifier(sliceColumn) + " >= " + minSlice +
							"\nAND " + formatIdentifier(sliceColumn) + " < " + maxSlice;
				}
				else if (isRawColumn(table, sliceColumn)) {
					sliceType = ColumnType.TYPE_RAW;
					query += "\nWHERE " + formatIdentifier(sliceColumn) + " >= HEXTORAW('" + minSlice + "')" +
							" AND " + formatIdentifier(sliceColumn) + " < HEXTORAW('" + maxSlice + "')";
				}
				else if (isTimestampColumn(table, sliceColumn)) {
					sliceType = ColumnType.TYPE_TSTAMP;
					query += "\nWHERE " + formatIdentifier(sliceColumn) + " >= " + toDateExpr("'" + minSlice + "'") +
							" AND "  + formatIdentifier(sliceColumn) + " < " + toDateExpr("'" + maxSlice + "'");
				}
				else {
					query += "\nWHERE " + formatIdentifier(sliceColumn) + " >= '" + escapeQuotes(minSlice) + "'" +
							"\nAND " + formatIdentifier(sliceColumn) + " < '" + escapeQuotes(maxSlice) + "'";
				}
				if (extraFilter != null && extraFilter.length() > 0)
					query += "\nAND " + extraFilter;
			}
			else {
				if (extraFilter != null && extraFilter.length() > 0)
					query += "\nWHERE " + extraFilter;
			}
			ResultSet rs = st.executeQuery(query);
			if (rs.next())
				count = rs.getLong(1);
			rs.close();
			st.close();
		} catch (ConnectionException ce) {
			throw ce;		// get out of connection retry loop
		} catch (Exception e) {
			Log.log(0, "Error(SDR205): Error " + e);
			Log.log(0, "Error(SDR205): bindump error " + NameUtil.toCharCodes(query));
			lastError = e.getMessage();
			throw new TaskException(TaskErrorCode.UNKNOWN_ERROR, lastError, e);
		} finally {
			if (conn != null) {
				try {
					closeConnection(conn);
				} catch (Exception e) {
					Log.log(0, "Error(SDR090): Error " + e.toString());
				}
			}
		}
	}

	/**
	 * Computes slice boundaries with approximately equal numbers of records in each slice.
	 * @param tabName   fully qualified table name "schema.table"
	 * @param sliceColumn the slice column
	 * @param prefixSize the prefix size to take from the slice column e.g. 2
	 * @param sliceCount number of desired slices e.g. 4
	 * @param policyFilter the filter to apply to the slice count query
	 */
	public void computeSlices(String tabName, String sliceColumn, int prefixSize, int sliceCount, String policyFilter) {
		Connection conn = null;
		if (sliceColumn == null || sliceColumn.length() == 0)
			throw new TaskException(TaskErrorCode.SLICE_COLUMN_NOT_SELECTED, "Slice column not selected");
		if (tabName.startsWith("default:"))
			tabName = tabName.substring(8);			// strip off prefix

		try {
			long grandCount = 0;
			conn = (Connection) connectWithRetry();
			table = loadTableMetadata(conn, tabName);

			query = null;
			if (isNumericColumn(table, sliceColumn)) {
				if (prefixSize > 10)
					throw new TaskException(TaskErrorCode.BAD_PREFIX_SIZE, "Prefix size of " + prefixSize + " exceeds 10 for number column");
				sliceType = ColumnType.TYPE_NUM;
				long factor = 1L;
				for (int k = 0; k < prefixSize; k++)
					factor *= 10L;
				String tmp = "FLOOR(" + formatIdentifier(sliceColumn) + "/" + factor + ")*" + factor;
				query = "SELECT " + tmp + ",COUNT(*)" +
						"\nFROM " + qualifyTable(tabName) +
						"\n" + (policyFilter == null ? "" : "WHERE " + policyFilter + "\n") +
						"GROUP BY " + tmp + "\n" +
						"ORDER BY " + tmp;
			}
			else if (isRawColumn(table, sliceColumn)) {
				sliceType = ColumnType.TYPE_RAW;
				String tmp = getSubstrFunction() + "(" + getHexExpr(table, sliceColumn) + ",1," + prefixSize + ")";
				query = "SELECT " + tmp + ",COUNT(*)" +
						"\nFROM " + qualifyTable(tabName) +
						"\n" + (policyFilter == null ? "" : "WHERE " + policyFilter + "\n") +
						"GROUP BY " + tmp + "\n" +
						"ORDER BY " + tmp;
			}
			else if (isTimestampColumn(table, sliceColumn)) {
				sliceType = ColumnType.TYPE_TSTAMP;
				String tmp = getSubstrFunction() + "(" + toCharExpr(sliceColumn) + ",1," + prefixSize + ")";
				query = "SELECT " + tmp + ",COUNT(*)" +
						"\nFROM " + qualifyTable(tabName) +
						"\n" + (policyFilter == null ? "" : "WHERE " + policyFilter + "\n") +
						"GROUP BY " + tmp + "\n" +
						"ORDER BY " + tmp;
			}
			else {
				String tmp = getSubstrFunction() + "(" + formatIdentifier(sliceColumn) + ",1," + prefixSize + ")";
				query = "SELECT " + tmp + ",COUNT(*)" +
						"\nFROM " + qualifyTable(tabName) +
						"\n" + (policyFilter == null ? "" : "WHERE " + policyFilter + "\n") +
						"GROUP BY " + tmp + "\n" +
						"ORDER BY " + tmp;
			}

			int fetchSize = -1;
			String fetchParam = Log.getSettings().getString(ConfigKeys.EXTRACT_SECTION, ConfigKeys.EXTRACT_GROUP, ConfigKeys.FETCH_SIZE, "5000");
			if (fetchParam.length() > 0) {
				try {
					fetchSize = Integer.parseInt(fetchParam);
				} catch (Exception e1) {
					Log.log(0, "Error(OCT204): Parameter " + ConfigKeys.FETCH_SIZE + " must be numeric but set to " + fetchParam);
				}
			}
			Statement st = conn.createStatement();
			if (fetchSize > 0)
				st.setFetchSize(fetchSize);
			ResultSet rs = st.executeQuery(query);
			List prefixes = new ArrayList();
			List prefixCounts = new ArrayList();
			while (rs.next()) {
				if (sliceType == ColumnType.TYPE_NUM)
					prefixes.add("" + rs.getLong(1));        // is a long, make it a string
				else {
					prefixes.add(rs.getString(1));
				}
				long cnt = rs.getLong(2);
				prefixCounts.add(Long.valueOf(cnt));
				grandCount += cnt;
			}
			rs.close();
			conn.close();

			long avgRows = grandCount / sliceCount;        // approx number records per slice
			Log.log(0, String.format("%,d", grandCount) + " records found, to be split into " + sliceCount +
					" or " + String.format("%,d", avgRows) + " recs/slice");
			if (avgRows == 0)
				throw new TaskException(TaskErrorCode.SLICING_ERROR, "Too many slices");
			if (grandCount == 0)
				throw new TaskException(TaskErrorCode.SLICING_ERROR, "No records found");

			// Group consecutive prefixes into slices of about avgRows records
			sliceBoundaries = new ArrayList();
			sliceCounts = new ArrayList();
			long sumCounts = 0;
			if (prefixes.size() == 1) {	// avoid a degenerate (both end points the same)
				sliceBoundaries.add((String) prefixes.get(0));
				sliceCounts.add((Long) prefixCounts.get(0));
			}
			else {
				sliceBoundaries.add((String) prefixes.get(0));
				for (int k = 0; k < prefixes.size(); k++) {
					long cnt = ((Long) prefixCounts.get(k)).longValue();
					if (sumCounts + cnt > avgRows) {
						if (sumCounts == 0)
							Log.log(0, "Single slice at " + prefixes.get(k) + " has " +
									String.format("%,d", cnt) + " records. Try " +
									(sliceType == ColumnType.TYPE_NUM ? "smaller" : "bigger") + " prefix?");
						sliceBoundaries.add((String) prefixes.get(k));
						sliceCounts.add(Long.valueOf(sumCounts));
						sumCounts = cnt;
					}
					else
						sumCounts += cnt;
				}
				sliceCounts.add(Long.valueOf(sumCounts));
			}

			// Add an upper end boundary above the last prefix
			if (sliceType == ColumnType.TYPE_NUM) {
				String lastItem = (String) sliceBoundaries.get(sliceBoundaries.size() - 1);
				if (lastItem == null)
					throw new PeltenoException("Slicing column has null values");
				// one digit more than the largest prefix, which the last slice also holds
				String str = "9";
				for (int k = 0; k < ((String) prefixes.get(prefixes.size() - 1)).length(); k++)
					str += "9";
				sliceBoundaries.add(str);
			}
			else if (sliceType == ColumnType.TYPE_TSTAMP) {
				String lastItem = (String) sliceBoundaries.get(sliceBoundaries.size() - 1);
				if (lastItem == null)
					throw new PeltenoException("Slicing column has null values");
				sliceBoundaries.add("9999-12-31".substring(0, lastItem.length()));
			}
			else if (sliceType == ColumnType.TYPE_RAW) {
				String lastItem = (String) sliceBoundaries.get(sliceBoundaries.size() - 1);
				if (lastItem == null)
					throw new PeltenoException("Slicing column has null values");
				String str = "";
				for (int k = 0; k < lastItem.length(); k++)
					str += "F";
				sliceBoundaries.add(str);
			}
			else
				sliceBoundaries.add("\uFFFF");	// sorts after every character (highest weight in Unicode collations)
			st.close();
		} catch (ConnectionException ce) {
			throw ce;		// get out of connection retry loop
		} catch (PeltenoException pe) {
			Log.log(0, "Error(SDR543): Error " + pe);
			throw pe;	// allow to pass up
		} catch (TaskException te) {
			throw te;	// allow to pass up
		} catch (Exception e) {
			Log.log(0, "Error(SDR329): Error " + e);
			Log.log(0, "Error(SDR329): bindump error (" + sliceType + ") " + NameUtil.toCharCodes(query));
			lastError = e.getMessage();
			throw new RuntimeException("Error(SDR329): Error " + e, e);
		} finally {
			if (conn != null) {
				try {
					closeConnection(conn);
				} catch (Exception e) {
					Log.log(0, "Error(SDR090): Error " + e.toString());
				}
			}
		}
	}

	/**
	 * Loads a list of partition values and record counts in those partitions.
	 * <p>These are returned by  subsequent calls to <code>getSliceRanges()</code>
	 * and <code>getSliceCounts()</code>.
	 * @param tabName  the name of the table to get partitions of
	 * @param pColumn  the name of the partitioning column
	 * @param filter   a filter for record extraction, may be null
	 */
	public void loadPartitionCounts(String tabName, String pColumn, String filter) {
		Connection conn = null;

		if (tabName.startsWith("default:"))
			tabName = tabName.substring(8);			// strip off prefix
		try {
			conn = (Connection) connectWithRetry();
			table = loadTableMetadata(conn, tabName);

			// build partition counts query
			Log.log(0, "Getting partition counts...");
			String tmp = getPartitionExpr(table, pColumn);
			query = "SELECT " + tmp + ",COUNT(*)" +
					"\nFROM " + qualifyTable(tabName) +
					"\n" + (filter == null ? "" : "WHERE " + filter + "\n") +
					"GROUP BY " + tmp + "\n" +
					"ORDER BY " + tmp;

			int fetchSize = -1;
			String fetchParam = Log.getSettings().getString(ConfigKeys.EXTRACT_SECTION, ConfigKeys.EXTRACT_GROUP, ConfigKeys.FETCH_SIZE, "5000");
			if (fetchParam.length() > 0) {
				try {
					fetchSize = Integer.parseInt(fetchParam);
				} catch (Exception e1) {
					Log.log(0, "Error(OCT204): Parameter " + ConfigKeys.FETCH_SIZE + " must be numeric but set to " + fetchParam);
				}
			}
			Statement st = conn.createStatement();
			if (fetchSize > 0)
				st.setFetchSize(fetchSize);
			ResultSet rs = st.executeQuery(query);
			partitionValues = new ArrayList();
			sliceCounts = new ArrayList();
			while (rs.next()) {
				partitionValues.add(rs.getString(1));
				long cnt = rs.getLong(2);
				sliceCounts.add(Long.valueOf(cnt));
			}
			rs.close();
			st.close();
			conn.close();
		} catch (ConnectionException ce) {
			throw ce;		// get out of connection retry loop
		} catch (TaskException te) {
			// rethrow this type
			throw te;
		} catch (Exception e) {
			Log.log(0, "Error(SDR402): Error " + e);
			lastError = e.getMessage();
		} finally {
			if (conn != null) {
				try {
					closeConnection(conn);
				} catch (Exception e) {
					Log.log(0, "Error(SDR090): Error " + e.toString());
				}
			}
		}
	}

	/**
	 * Counts the rows in a given partition.
	 * @param tabName  the name of the table to get counts for
	 * @param pkeyList not used
	 * @param filter   a filter for record extraction, may be null or empty
	 * @param pColumn  the name of the partitioning column
	 * @param pValue   the value to get a count for
	 */
	public void countRowsInRange(String tabName, String pkeyList, String filter, String pColumn, String pValue) {
		Connection conn = null;

		if (tabName.startsWith("default:"))
			tabName = tabName.substring(8);			// strip off prefix
		try {
			conn = (Connection) connectWithRetry();
			table = loadTableMetadata(conn, tabName);

			// build partition count query
			Log.log(0, "Getting partition count...");
			String filExp = buildFilterClause(table, pColumn, pValue);
			query = "SELECT COUNT(*)" +
					"\nFROM " + qualifyTable(tabName) +
					"\n" + (filter == null || filter.length() == 0 ? "WHERE " : "WHERE " + filter + "\nAND   ") +
					filExp;

			// run the query getting partition count
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(query);
			if (rs.next()) {
				count = rs.getLong(1);
			}
			rs.close();
			st.close();
			conn.close();
		} catch (ConnectionException ce) {
			throw ce;		// get out of connection retry loop
		} catch (TaskException te) {
			// completely rethrow this type
			throw te;
		} catch (Exception e) {
			Log.log(0, "Error(SDR456): Error " + e);
			lastError = e.getMessage();
			throw new TaskException(TaskErrorCode.UNKNOWN_ERROR, lastError, e);
		} finally {
			if (conn != null) {
				try {
					closeConnection(conn);
				} catch (Exception e) {
					Log.log(0, "Error(SDR090): Error " + e.toString());
				}
			}
		}
	}

	/**
	 * Sets up and executes the sql for a given slice.
	 * @param tabName  the name of the table to query
	 * @param sliceColumn  the slice column
	 * @param minSlice the low end of the slice
	 * @param maxSlice the expected max slice
	 * @param filter   filter to apply to query before writing data
	 * @param writer   a table-matching writer which will write the data
	 * @return extracted row count
	 */
	public long extractWithFilter(String tabName, String sliceColumn, String minSlice, String maxSlice, String filter, CsvFileWriter writer) {
		return doExtract(tabName, sliceColumn, minSlice, maxSlice, null, null, filter, writer);
	}

	/**
	 * Runs a query whose WHERE clause matches a partition value.
	 * @param tabName  the name of the table
	 * @param pColumn  the partition column
	 * @param pValue   the partition value
	 * @param filter   filter to apply to query before writing data
	 * @param writer   a CSV writer which will write the data
	 * @return extracted row count
	 */
	public long extractAll(String tabName, String pColumn, String pValue, String filter, CsvFileWriter writer) {
		return doExtract(tabName, null, null, null, pColumn, pValue, filter, writer);
	}

	/**
	 * Helper used by both extractWithFilter() and extractAll().
	 *
	 * @return record count
	 */
	protected long doExtract(String tabName, String sliceColumn, String sliceMin, String sliceMax, String pColumn, String pValue, String filter, CsvFileWriter writer) {
		long rowCount = 0;
		String maxThreadsParam = Log.getSettings().getString(ConfigKeys.EXTRACT_SECTION, ConfigKeys.EXTRACT_GROUP, ConfigKeys.MAX_THREADS, "0");
		try {
			maxThreads = Integer.parseInt(maxThreadsParam);
		} catch (Exception ex) {
			// do nothing
		}

		connect(writer);
		writeHeader("0");
		String sql = null;
		String err = "1";
		Connection conn = null;

		if (tabName.startsWith("default:"))
			tabName = tabName.substring(8);			// strip off prefix

		try {
			conn = (Connection) connectWithRetry();
			String[] nameParts = tabName.split("\\.");
			if (nameParts[0].indexOf(":") != -1)
				nameParts[0] = nameParts[0].substring(nameParts[0].indexOf(":") + 1);

			// gather column info for details of slice column datatype etc
			table = loadTableMetadata(conn, tabName);

			// build SQL
			conn.setAutoCommit(false);
			Log.log(4, "Connected EXT (" + conn + ")");
			err = "3";
			sql = buildSelectQuery(table, sliceColumn, sliceMin, sliceMax, pColumn, pValue, filter);
			err = "5";
			int fetchSize = -1;
			String fetchParam = Log.getSettings().getString(ConfigKeys.EXTRACT_SECTION, ConfigKeys.EXTRACT_GROUP, ConfigKeys.FETCH_SIZE, "5000");
			if (fetchParam.length() > 0) {
				try {
					fetchSize = Integer.parseInt(fetchParam);
				} catch (Exception e1) {
					Log.log(0, "Error(OCT204): Parameter " + ConfigKeys.FETCH_SIZE + " must be numeric but set to " + fetchParam);
				}
			}
			Statement st = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			if (fetchSize > 0)
				st.setFetchSize(fetchSize);
			ResultSet rs = st.executeQuery(sql);
			int colCount = rs.getMetaData().getColumnCount();
			err = "8";
			while (rs.next()) {
				StringBuffer sb = new StringBuffer();
				sb.append(separator);
				// load the row into a cache instance
				String[] cacheRec = table.getColumnCache().readRow(rs, colCount, true, true, true);
				for (int k = 0; k < cacheRec.length; k++) {
					String cellValue = cacheRec[k];
					if (cellValue == null)
						cellValue = "";
					if (k == 0) {
						switch (cellValue.charAt(0)) {
							default:
								break;
						}
					}
					try {
						sb.append(formatValue(cellValue));
					} catch (Exception ex) {
						Log.log(0, "Error(OCT225): Error " + ex + " processing line " + cellValue);
						throw ex;
					}
					sb.append(separator);
					err = "84." + k + "." + rowCount;
				}
				rowCount++;
				err = "81." + rowCount;
				write(table.getQualifiedName() + sb.toString());	// must write the slice name
				err = "82." + rowCount;

			}
			rs.close();
			err = "9";
			st.close();
			conn.close();
			rowsWritten = rowCount;
			close();
		} catch (ConnectionException ce) {
			throw ce;		// get out of connection retry loop
		} catch (TaskException te) {
			// completely rethrow this type
			throw te;
		} catch (Exception e) {
			Log.log(0, "Error(SD191-" + err + "): Error extracting " + e);      // summary
			Log.log(0, "Error(SD191): bindump error " + NameUtil.toCharCodes(sql));
			throw new TaskException(TaskErrorCode.UNKNOWN_ERROR, "Error extracting data", e);
		} finally {
			if (conn != null) {
				try {
					closeConnection(conn);
				} catch (Exception e) {
					Log.log(0, "Error(SDR090): Error " + e.toString());
				}
			}
		}
		return rowCount;
	}

	/**
	 * Writes a row of text to the buffer.
	 * @param line  a row of data
	 */
	protected synchronized void write(String line) {
		outputWriter.write(line);
	}

	//******* GET VALUE ROUTINES ***********

	public Table getTable() {
		return table;
	}

	public long getCount() {
		return count;
	}

	public long getRowsWritten() {
		return rowsWritten;
	}

	public String getMinValue() {
		return minValue;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public String getSliceColumn() {
		return sliceColumn;
	}

	public String getSliceColumnType() {
		return sliceColumnType;
	}

	public int getAvgRowSize() {
		return avgRowSize;
	}

	public long getAvgRowTime() {
		return avgRowTime;
	}

	/** Gets slice ranges built from the slice boundaries, or the partition values if loaded */
	public List getSliceRanges() {
		if (partitionValues == null) {
			List boundaries = new ArrayList();
			for (int k = 0; k < sliceBoundaries.size() - 1; k++)
				boundaries.add(BaseLoader.formatRange((String) sliceBoundaries.get(k),
						(String) sliceBoundaries.get(k + 1)));
			return boundaries;
		}
		else
			return partitionValues;
	}

	public List getSliceBoundaries() {
		return sliceBoundaries;
	}

	public List getSliceCounts() {
		return sliceCounts;
	}

	/** Gather a little metadata for the extract process */
	public Table loadTableMetadata(Object obj, String tabName) {
		try {
			Table tab = null;
			Connection conn = (Connection) obj;
			tab = new Table(tabName);
			DatabaseMetaData dbmeta = conn.getMetaData();
			String[] parts = getQualifiedParts(tab);
			ResultSet rs = dbmeta.getColumns(parts[0], parts[1], parts[2], null);
			while (rs.next()) {
				Column col = new Column();
				col.name = rs.getString("COLUMN_NAME");
				col.dataType = rs.getString("TYPE_NAME");
				col.sqlType = rs.getInt("DATA_TYPE");
				if (col.dataType.endsWith(" IDENTITY"))
					col.dataType = col.dataType.substring(0, col.dataType.length() - 9);		// strip off the " IDENTITY" suffix

				if (col.dataType.equals("CLOB"))
					tab.partitioned = true;

				col.length = rs.getInt("COLUMN_SIZE");
				col.colScale = rs.getInt("DECIMAL_DIGITS");
				tab.columns.add(col);
			}
			rs.close();
			if (tab.columns.size() == 0)
				throw new TaskException(TaskErrorCode.UNKNOWN_ERROR, "No columns found for table " + tabName);
			return tab;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/** Build catalog/schema/table for metadata queries */
	protected String[] getQualifiedParts(Table tab) {
		String[] parts = new String[3];
		parts[0] = tab.catalog;
		parts[1] = tab.schema.toUpperCase();
		parts[2] = tab.tableName.toUpperCase();
		return parts;
	}

	/** Build the SQL for a normal Extraction */
	protected String buildSelectQuery(Table tab, String sliceColumn, String sliceMin, String sliceMax, String pColumn, String pValue, String filter) {
		boolean where = false;

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT\n");
		sb.append("'A'");
		appendTableClause(sb, tab);

		// Determine date/num or CHAR hex slice column and build appropriate query
		if (sliceColumn != null) {
			if (isNumericColumn(table, sliceColumn)) {
				sliceType = ColumnType.TYPE_NUM;
				sb.append("\nWHERE " + formatIdentifier(sliceColumn) + " >= " + sliceMin +
						"\nAND " + formatIdentifier(sliceColumn) + " < " + sliceMax);
			}
			else if (isRawColumn(table, sliceColumn)) {
				sliceType = ColumnType.TYPE_RAW;
				sb.append("\nWHERE " + formatIdentifier(sliceColumn) + " >= HEXTORAW('" + sliceMin + "')" +
						" AND " + formatIdentifier(sliceColumn) + " < HEXTORAW('" + sliceMax + "')");
			}
			else if (isTimestampColumn(table, sliceColumn)) {
				sliceType = ColumnType.TYPE_TSTAMP;
				sb.append("\nWHERE " + formatIdentifier(sliceColumn) + " >= " + toDateExpr("'" + sliceMin + "'") +
						" AND "  + formatIdentifier(sliceColumn) + " < " + toDateExpr("'" + sliceMax + "'"));
			}
			else {
				sb.append("\nWHERE " + formatIdentifier(sliceColumn) + " >= '" + escapeQuotes(sliceMin) + "'" +
						"\nAND " + formatIdentifier(sliceColumn) + " < '" + escapeQuotes(sliceMax) + "'");
			}
			where = true;
		}
		else if (pColumn != null) {
			String filExp = buildFilterClause(table, pColumn, pValue);
			sb.append("\nWHERE " + filExp);
			where = true;
		}

		if (filter != null && filter.length() > 0) {
			sb.append(where ? "\nAND " : "\nWHERE ");
			sb.append(filter);			// add filter
		}
		return sb.toString();
	}

	/** Build the SQL for a data Preview */
	protected String buildPreviewQuery(Table tab, int rows) {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT TOP " + rows + "\n");
		sb.append("'A'");
		appendTableClause(sb, tab);
		return sb.toString();
	}

	/** Quotes the optional catalog, the schema and the table name */
	public String qualifyTable(String tabName) {
		String[] parts = tabName.split("\\.");
		String catalog = null;
		if (parts[0].indexOf(":") != -1) {
			catalog = parts[0].substring(0, parts[0].indexOf(":"));
			parts[0] = parts[0].substring(parts[0].indexOf(":") + 1);
		}
		return (catalog == null ? "" : formatIdentifier(catalog) + ".") +
				formatIdentifier(parts[0]) + "." + formatIdentifier(parts[1]);
	}

	/** Pads a quoted, partial date literal out to a full yyyy-MM-dd date */
	public String padDateLiteral(String literal) {
		if (literal.startsWith("'")) {
			return "'" + literal.substring(1, literal.length() - 1) + "0000-01-01".substring(literal.length() - 2) + "'";
		}
		return literal;
	}

	/** Escape single quotes in a string for SQL */
	protected String escapeQuotes(String value) {
		return value.replaceAll("'", "''");
	}

	protected abstract String getPartitionExpr(Table tab, String pColumn);

	/**
	 * Builds a WHERE condition selecting one partition value. A single date column
	 * format becomes a date range, anything else an equality on the partition expression.
	 */
	protected String buildFilterClause(Table tab, String pColumn, String pValue) {
		FormatParser parser = new FormatParser(pColumn);
		try {
			HashMap colTypes = parser.getColumnTypes();
			if (colTypes.size() == 1 && ((Map.Entry) colTypes.entrySet().iterator().next()).getValue() == FormatType.TYPE_DATE) {
				parser.parseValue(pValue);
				FormatToken yearToken = null;
				FormatToken monthToken = null;
				FormatToken dayToken = null;
				for (FormatToken token : parser.getTokens()) {
					if (token.getFormatChar() == 'y') {
						yearToken = token;
						continue;
					}
					if (token.getFormatChar() == 'M') {
						monthToken = token;
						continue;
					}
					if (token.getFormatChar() == 'd') {
						dayToken = token;
					}
				}
				String fromDate;
				String toDate;
				if (monthToken == null) {
					String year = yearToken.getValue();
					int yearNum = Integer.parseInt(year);
					fromDate = year + "-01-01";
					toDate = (yearNum + 1) + "-01-01";
				} else if (dayToken == null) {
					fromDate = yearToken.getValue() + "-" + monthToken.getValue() + "-01";
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, Integer.parseInt(yearToken.getValue()));
					cal.set(Calendar.MONTH, Integer.parseInt(monthToken.getValue()) - 1);
					cal.set(Calendar.DATE, 1);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					cal.add(Calendar.MONTH, 1);
					toDate = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
				} else {
					fromDate = yearToken.getValue() + "-" + monthToken.getValue() + "-" + dayToken.getValue();
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, Integer.parseInt(yearToken.getValue()));
					cal.set(Calendar.MONTH, Integer.parseInt(monthToken.getValue()) - 1);
					cal.set(Calendar.DATE, Integer.parseInt(dayToken.getValue()));
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					cal.add(Calendar.DATE, 1);
					toDate = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
				}
				String colName = tab.columns.get(yearToken.getColumnIndex()).name;
				// the first partition also takes rows with no date
				if (fromDate.equals("1900-01-01")) {
					return "(" + colName + " IS NULL OR " + colName + " >= " + toDateExpr("'" + fromDate + "'") +
							"\nAND " + colName + " < " + toDateExpr("'" + toDate + "'") + ")";
				}
				return colName + " >= " + toDateExpr("'" + fromDate + "'") + "\nAND "
						+ colName + " < " + toDateExpr("'" + toDate + "'");
			}
		} catch (Exception e) {
			Log.log(0, "Warning(SRD844): Unable to filter records for " + pValue);
		}
		String expr = getPartitionExpr(table, pColumn);
		return expr + " = '" + escapeQuotes(pValue) + "'";
	}

	public void cancelTask() {
		cancelled = true;
	}

	public String getColumnType(Table tab, String columnName) {
		return tab.findColumn(columnName).dataType.toUpperCase();
	}

	/** Quotes a name if it is one of the reserved words */
	public String quoteIfReserved(String name) {
		if (reservedWords == null) {
			reservedWords = new HashSet();
			String[] words = getReservedWords();
			for (int k = 0; k < words.length; k++) {
				reservedWords.add(words[k].toUpperCase());
			}
		}
		if (reservedWords.contains(name.toUpperCase())) {
			return "\"" + name + "\"";
		}
		return name;
	}

	protected String[] getReservedWords() {
		return new String[0];
	}

	protected String toDateExpr(String literal) {
		return "TO_DATE(" + padDateLiteral(literal) + ",'YYYY-MM-DD')";
	}

	protected String toCharExpr(String column) {
		return "TO_CHAR(" + padDateLiteral(column) + ",'YYYY-MM-DD')";
	}

	/** Plain identifiers are quoted only if reserved, all others are decoded and quoted */
	public String formatIdentifier(String name) {
		if (Pattern.matches(identifierPattern, name)) {
			return quoteIfReserved(name);
		}
		return "\"" + NameUtil.decode(name) + "\"";
	}

	public String getSelectHint() {
		return "";
	}

	public String getQuerySuffix() {
		return "";
	}

	public abstract String getDriverClassName();

	public abstract String getJdbcUrl();

	public abstract boolean isNumericColumn(Table tab, String column);

	public abstract boolean isTimestampColumn(Table tab, String column);

	protected abstract void appendTableClause(StringBuffer sb, Table tab);

	protected abstract boolean isRawColumn(Table tab, String column);

	protected abstract String getSubstrFunction();

	protected abstract String getHexExpr(Table tab, String column);

	protected abstract String formatToken(FormatToken token, String value);

	/** Throws a checked exception without declaring it */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
