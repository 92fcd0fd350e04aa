/*
 * Loads a pipe-delimited data file into a MariaDB table through an empty staging table, then
 * merges it into the target. In loadBatch, the shared connection field is opened and its catalog
 * set. Any old staging table is dropped, and a new one is created from the target's columns.
 * executeLoadDataInfile then bulk-loads the file on its own connection. Depending on settings,
 * target rows whose keys are missing from staging are deleted or closed. Staging rows with new
 * keys are inserted, and the staging table is dropped. dropTable relies on that shared connection
 * being open, and loadBatch always closes and nulls it at the end.
 */
package pelteno;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lombok.SneakyThrows;

public class MariaDbDialect2 extends BaseLoader {
	public MariaDbDialect2()
	{
	}

	@Override
	public String getDriverClass() {
		return "org.mariadb.jdbc.Driver";
	}

	@Override
	public String getUrl() {
		final String host = (String) params.get("host");
		final String port = (String) params.get("port");
		final String database = (String) params.get("db");
		final String options = (String) params.get("options");

		String url = "jdbc:mariadb://";
		url += host;
		url += (port == null || port.length() == 0) ? "" : ":" + port;
		url += (database == null || database.length() == 0) ? "" : "/"
				+ database;
		// allowLoadLocalInfile is needed by the LOAD DATA LOCAL INFILE statement built in
		// executeLoadDataInfile.
		url += "?useUnicode=true&characterEncoding=UTF-8&allowLoadLocalInfile=true&enabledTLSProtocols=TLSv1.2";
		url += (options == null || options.length() == 0) ? "" : "&" + options;

		return url;
	}

	public String getDatabase() {
		return (String) params.get("db");
	}

	@Override
	public String defaultValue(final Column colinfo) {
		// Types are matched by prefix after upper-casing, so "int(11)" gives -1. DATE must match
		// exactly, so DATETIME falls through to the quoted single space, as TEXT does.
		String datatype = colinfo.dataType.toUpperCase();

		if (datatype.startsWith("DECIMAL") || datatype.startsWith("NUMERIC")
				|| datatype.startsWith("FLOAT") || datatype.startsWith("INT")
				|| datatype.startsWith("BIGINT") || datatype.startsWith("NUMBER")
				|| datatype.startsWith("DOUBLE"))
			return "-1";
		else if (datatype.equals("DATE") || datatype.startsWith("TIMESTAMP"))
			return getDefaultDateValue();
		else if (datatype.startsWith("CHAR") || datatype.startsWith("VARCHAR")
				|| datatype.startsWith("BPCHAR"))
			return "' '";
		else
			return "' '";
	}

	public String getDefaultDateValue() {
		return "TO_DATE('1970-01-01 00:00:00','YYYY-MM-DD HH24:MI:SS')";
	}

	/**
	 * The empty string leaves the CREATE TABLE ... AS statement without a key clause. Being
	 * protected, it can be overridden.
	 */
	protected String primaryKeyClause(final String primarykey) {
		return "";
	}

	@Override
	public String[] splitTableName(final String tabName) {
		// The database comes from index 1 and the table from index 2 of the split name. Schema
		// stays null, since MariaDB has no schema level between database and table.
		final String[] dbname = NameUtil.splitName(tabName);
		final String dbName[] = new String[3];
		dbName[0] = dbname[1]; // DB
		dbName[1] = null; // Schema
		dbName[2] = dbname[2]; // Table
		return dbName;
	}

	@Override
	public void loadBatch(final Table tabInfo, final String tableName, final String partitionName,
			final String keyName, final String sliceCol, final String[] sliceValues,
			final int sliceIndex, final String filePath, final String filter, final ColumnType sliceType) {
		if (partitionName != null)
			throw new TaskException(TaskErrorCode.PARTITIONS_NOT_SUPPORTED, "Partitions not supported in Snowflake");
		try {
			// count accumulates the delete and insert results below, so it must start at zero for
			// each batch.
			count = 0;

			final String targetName = buildTargetName(tabInfo.getQualifiedName());

			final DataFileWriter dfw = new DataFileWriter(Log.getSettings(), tabInfo.getQualifiedName(),
					partitionName, targetName);

			// Only the last path segment is kept, e.g. /data/out/orders.dat gives orders.dat.
			dfw.setFileName(filePath.substring(filePath.lastIndexOf("/") + 1));

			try {
				lastSql = "Create Connection";
				connection = (Connection) connectWithRetry();

				lastSql = "Set DB to " + getDatabase();
				connection.setCatalog(getDatabase());
			} catch (final ConnectionException e) {
				throw e;
			} catch (final Exception e) {
				e.printStackTrace();
				throw new TaskException(TaskErrorCode.CONNECTION_ERROR,
						"Error creating connection", e);
			}

			// The staging name includes the slice index, e.g. table ORDERS with slice index 2 gives
			// STX_ORDERS_2.
			final String tabName = "STX_" + dfw.getTableName() + "_" + sliceIndex;
			// The staging table lives in the same database as the target, so the merge statements
			// can name both with database qualifiers.
			final String fullstagtab = dfw.getDatabaseName() + "." + tabName;

			// Dropping first keeps a staging table left behind by an earlier run of the same slice
			// from making the CREATE fail.
			dropTable(fullstagtab);
			loadColumns(targetName, dfw);

			final Statement stmt = connection.createStatement();

			// Staging table gets the target's columns plus the operation and sequence columns, but no rows
			lastSql = "CREATE TABLE " + fullstagtab + "\n" + primaryKeyClause(dfw.getPrimaryKey()) + " AS\n" 
			+ "SELECT 'X' op_,\n" 
			+ NameUtil.joinWithTemplate(this.columnNames, "%", ",") + (Log.isSourceDated(tabInfo) ?
					"," +srcDateCol +"\n":"")  + ",9999999999 AS " + "seq_no_" + "\n" // Make seqno > normal
					+ "FROM " + dfw.getDatabaseName() + "." + dfw.getTableName() + "\n" + emptyFilter();			
			stmt.executeUpdate(lastSql);
			stmt.close();

			int errorCode = 0;

			// The file is loaded on a separate connection that commits and closes, so the rows
			// are visible to the main connection before the merge below. It returns 0 whenever
			// it completes, so failures arrive as exceptions.
			// Plain appends are written as the bare column values, without op_ and seq_no_.
			errorCode = executeLoadDataInfile(dfw.getDatabaseName() + "." + tabName,
					dfw.getFilePath(), dfw.isCompressed() || dfw.isSequenced() ? "" : " (" + NameUtil.joinWithTemplate(this.columnNames, "%", ",") + ")");
			Log.log(3, "Loaded data for " + dfw.getQualifiedName());
			if (errorCode != 0) {
				throw new RuntimeException("Copy command failed");
			}

			if (errorCode == 0) {
				final Statement stmt1 = connection.createStatement();
				final String sPrimaryKey = dfw.getPrimaryKey();
				if(sPrimaryKey == null)
					throw new TaskException(TaskErrorCode.PRIMARY_KEY_NOT_FOUND, "Primary key not found");
				// Each key name is sanitized and upper-cased, then rejoined with commas. The list
				// drives the NOT IN and join conditions below.
				String[] primarykeyNames = sPrimaryKey.split(",");
				String primarykeyList="";;
				for (int i = 0; i < primarykeyNames.length; i++) {
					primarykeyNames[i] = NameUtil.sanitizeName(primarykeyNames[i]);
					if(primarykeyList.length() > 0)
						primarykeyList += ",";
					primarykeyList += primarykeyNames[i].toUpperCase();
				}

				// Deletes are synchronized only when the setting is exactly "Y". The call supplies
				// "N" as its fallback.
				final String deleteMissing = Log.getSettings().getString(ConfigKeys.LOADER_SECTION, ConfigKeys.DELETE_KEY, ConfigDefaults.SYNC_DELETES, "N");
				if(deleteMissing.equals("Y")) {
					// History (compressed) targets keep their rows, which are closed by stamping
					// histEndCol. Other targets have the rows removed. In both cases the slice and
					// filter arguments go to buildFilter to form the trailing condition.
					if (dfw.isCompressed()) {
						// Close history rows that no longer exist in source
						lastSql = "UPDATE " + dfw.getDatabaseName() + "." + dfw.getTableName() + "\n"
								+ "SET " + histEndCol + " = CURRENT_TIMESTAMP\n" 
								+ "WHERE (" + NameUtil.expandTokens(primarykeyList,"%", ",") + ") NOT IN (SELECT "  + NameUtil.expandTokens(primarykeyList,"%", ",") + " FROM " + fullstagtab + ")\n"
								+ buildFilter(tabInfo, tableName, keyName,
								sliceCol, sliceValues, sliceIndex, filter, sliceType);
					} else {
						// Delete rows that do not exist in source
						lastSql = "DELETE FROM " + dfw.getDatabaseName() + "." + dfw.getTableName()
								+ " \nWHERE (" + NameUtil.expandTokens(primarykeyList,"%", ",") + ") NOT IN (SELECT "  + NameUtil.expandTokens(primarykeyList,"%", ",") + " FROM " + fullstagtab + ")\n"
								+ buildFilter(tabInfo, tableName, keyName,
								sliceCol, sliceValues, sliceIndex, filter, sliceType);
					}
					count += stmt1.executeUpdate(lastSql);
				}

				// The left join on every key column keeps only staging rows without a target
				// match, where b's first key is NULL. For example, staging keys 1 and 2 against
				// target key 1 insert only key 2. Existing rows are not updated here.
				if (dfw.isCompressed()) {
					lastSql = "INSERT INTO " + dfw.getDatabaseName() + "." + dfw.getTableName() + "\n" + "SELECT "
							+ NameUtil.joinWithTemplate(this.columnNames, "a.%", ",") + ",a." + srcDateCol + ",'" + endDate + "'\n" + "FROM "
							+ fullstagtab + " a\n" + "LEFT OUTER JOIN " + dfw.getDatabaseName()
							+ "." + dfw.getTableName() + " b\n\tON  "
							+ NameUtil.expandTokens(primarykeyList,"a.% = b.%", "\n\tAND ") + "\n"
							+ "WHERE b." + primarykeyNames[0].toUpperCase() + " IS NULL";
				} else {
					lastSql = "INSERT INTO " + dfw.getDatabaseName() + "." + dfw.getTableName() + "\n" + "SELECT "
							+ NameUtil.joinWithTemplate(this.columnNames, "a.%", ",") + "\n" + "FROM " + fullstagtab
							+ " a\n" + "LEFT OUTER JOIN " + dfw.getDatabaseName()
							+ "." + dfw.getTableName() + " b\n\tON  "
							+ NameUtil.expandTokens(primarykeyList,"a.% = b.%", "\n\tAND ") + "\n"
							+ "WHERE b." + primarykeyNames[0].toUpperCase() + " IS NULL";
				}

				count += stmt1.executeUpdate(lastSql);

				// minSeq records the rows changed by the delete or close step plus the insert,
				// before countRows runs.
				minSeq = count;

				stmt1.close();

				// The staging table is dropped only when the merge succeeds. After a failure it
				// stays until the next run's drop before CREATE.
				dropTable(fullstagtab);
				countRows(tabInfo, tableName, keyName, sliceCol,
						sliceValues, sliceIndex, filter, sliceType);
				maxSeq = count;
			}

			// In debug mode the data file is kept on disk.
			if (errorCode == 0)
				if (!Log.isDebug())
					dfw.deleteFile();
		} catch (final Exception e) {
			Log.log(0, "Error(SDT319): Error " + e);
			// lastSql is set before each step, so it names the statement or step that failed.
			Log.log(0, "Error(SDT319): bindump error " + NameUtil.toCharCodes(lastSql));
			lastError = e.getMessage();
			throw new TaskException(TaskErrorCode.UNKNOWN_ERROR, lastError, e);
		} finally {
			// Nulling the shared field after closing keeps a later call from reusing a closed
			// connection.
			if (connection != null)
				try {
					closeConnection(connection);
					connection = null;
				} catch (final Exception e) {
					Log.log(0, "Error(RDT090): Error " + e);
				}
		}
	}

	@Override
	public void prepare(final Table tabInfo, final String tableName, final String keyName,
			final String partition) {
		// Every call fails, whatever the arguments.
		throw new TaskException("Partitions not supported in SingleStore");
	}


	@Override
	@SneakyThrows
	public void dropTable(final String tabname) {
		// The shared connection field is used, so this works only while loadBatch has it open.
		final Statement jstmt = connection.createStatement();
		try {
			try {
				boolean tabexist = false;
				// JDBC naming convention database.schema.table (or catalog)
				final String[] dbname = splitTableName(tabname);
				// JDBC getTables treats '_' as a wildcard, so names like STX_ORDERS_2 can match
				// other tables. TABLE_NAME is therefore compared exactly with the part after the
				// dot.
				final String[] dbname2 = tabname.split("\\.");
				final DatabaseMetaData meta = connection.getMetaData();
				String[] tabtypes = { "TABLE" };
				ResultSet resultSet = meta.getTables(dbname[0], dbname[1], dbname[2],
					tabtypes);
				while (resultSet.next()) {
					String resultTable = resultSet.getString("TABLE_NAME");
					if (resultTable.equals(dbname2[1])) {
						tabexist = true;
						break;
					}
				}
				resultSet.close();
				if (tabexist) {
					Log.debugLog("LDR", "RSL389", "Dropping table " + tabname);
					lastSql = "DROP TABLE " + tabname;
					jstmt.executeUpdate(lastSql);
					Log.debugLog("LDR", "RSL389", "Dropped table " + tabname);
				} else
					Log.debugLog("LDR", "RSL389", "Table does not exist " + tabname);
			} catch (final SQLException e) {
				Log.log(1,
						"Info(RL797): Drop " + tabname + " caused " + e);
			}
		} finally {
			jstmt.close();
		}
	}

	// Load the delimited data file into the given table
	@SneakyThrows
	private int executeLoadDataInfile(final String tableName, final String fileName, final String columnList) {
		// lastSql holds the full statement, so a failure here is reported with it by the caller's
		// handler.
		Connection con = openConnection();
		// The data file must be pipe-delimited, with LF line endings.
		lastSql = "LOAD DATA LOCAL INFILE '" + fileName + "' INTO TABLE " + tableName
		+ " FIELDS TERMINATED BY '|' LINES TERMINATED BY '\\n'" + columnList;
		try {
			final Statement stm = con.createStatement();
			stm.executeUpdate(lastSql);
			stm.close();
			con.commit();
		} finally {
			// Closed on failure as well; closing the connection releases the statement.
			con.close();
		}
		return 0;
	}

	/**
	 * 1 = 2 is never true, so CREATE TABLE ... AS SELECT copies the column layout but no rows.
	 */
	protected String emptyFilter() {
		return "WHERE 1 = 2";
	}
}
