/*
 * Loads a data file into an Oracle table in two stages: first into a staging table, then into the
 * target. loadBatch opens the shared connection and drops any old staging table. It recreates the
 * staging table with the target's shape and calls copyWithSqlldr, which rewrites the file, writes
 * a control file and a parameter file, and runs the external sqlldr program. loadBatch then
 * optionally deletes or end-dates target rows whose keys are missing from staging, inserts staged
 * rows with new keys, and drops the staging table. dropTable, describeTable and copyWithSqlldr use
 * the connection field, so they must run while loadBatch holds it open.
 */
package pelteno;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import lombok.SneakyThrows;

public class OracleLoader extends BaseLoader {
	@Override
	public String getDriverClass() {
		return "oracle.jdbc.driver.OracleDriver";
	}

	@Override
	public String getUrl() {
		String port = (String) params.get("port");
		if (port == null || port.length() == 0) {
			port = "1521";
		}
		String db = (String) params.get("db");
		if (db == null) {
			db = "";
		} else if (db.startsWith(":")) {
			return "jdbc:oracle:thin:" + params.get("uid") + "/" + params.get("pwd") + "@"
					+ params.get("host") + ":" + port + db;
		}
		return "jdbc:oracle:thin:" + params.get("uid") + "/" + params.get("pwd") + "@"
				+ params.get("host") + ":" + port + "/" + db;
	}

	public String getEmptyString() {
		return "";
	}

	@Override
	protected String getSchemaPrefix() {
		return getEmptyString();
	}

	public String getEmptyStringFor(String[] columnNames) {
		return getEmptyString();
	}

	@Override
	public void loadBatch(Table table, String tableName, String partitionId, String keyName, String sliceCol,
			String[] sliceValues, int sliceIndex, String outputPath, String filter,
			final ColumnType sliceType) {

		// Any non-null partition is rejected before a connection is opened.
		if (partitionId != null) {
			throw new TaskException(TaskErrorCode.PARTITIONS_NOT_SUPPORTED, "Partitions not supported in Snowflake");
		}
		try {
			// count adds up the rows changed by the delete or end-date step and by the insert, so
			// it must start at zero for each batch.
			this.count = 0;
			String targetTbl = buildTargetName(table.getQualifiedName());
			DataFileWriter writer = new DataFileWriter(Log.getSettings(),
					table.getQualifiedName(), partitionId, targetTbl);
			// Only the part after the last "/" is kept; with no "/", lastIndexOf gives -1 and the
			// whole path is used.
			String fileName = outputPath.substring(outputPath.lastIndexOf("/") + 1);
			writer.setFileName(fileName);
			try {
				// The connection is stored in the field because dropTable, describeTable and
				// copyWithSqlldr read it. The finally block closes it and sets it back to null.
				connection = (Connection) connectWithRetry();
			} catch (ConnectionException ce) {
				throw ce;
			} catch (Exception ex) {
				throw new TaskException(TaskErrorCode.CONNECTION_ERROR, "Error creating connection", ex);
			}

			// sliceIndex is part of the name, so calls with different indexes use different
			// staging tables.
			String stagingName = "STX_" + writer.getTableName() + "_" + sliceIndex;
			String stagingOwnerName = (writer.getDatabaseName() + "." + stagingName);
			// A staging table left by an earlier run with the same index would make the CREATE
			// TABLE ... AS below fail, so it is dropped first.
			dropTable(stagingOwnerName);
			// This runs before columnNames is read by the CREATE and INSERT statements below.
			loadColumns(targetTbl, writer);

			Statement sqlStmt = connection.createStatement();
			// Empty staging table with the target's columns plus op and sequence fields
			String createSql = "CREATE TABLE " + stagingOwnerName + "\n"
					+ getPrimaryKeyColumns(writer.getPrimaryKey()) + " AS\n"
					+ "SELECT 'X' op_,\n"
					+ NameUtil.joinWithTemplate(columnNames, "\"%\"",",")+ (Log.isSourceDated(table) ? ","+this.srcDateCol+"\n" : "")
					+ ",9999999999 AS " + "seq_no_" + "\n" + "FROM " + writer.getDatabaseName() + "." + writer.getTableName() + "\n" + getEmptyWhereClause();
			// getEmptyWhereClause selects no rows, so only the structure is copied. The literals
			// 'X' and 9999999999 only set the column types of op_ and seq_no_.
			// getPrimaryKeyColumns adds no key clause here.
			lastSql = createSql;
			sqlStmt.executeUpdate(lastSql);
			sqlStmt.close();

			int q = 0;
			// Load the staging table from the data file with sqlldr
			copyWithSqlldr(writer, stagingOwnerName);
			Log.log(3, "Loaded data for " + writer.getQualifiedName());
			if (q != 0) {

				throw new RuntimeException("Copy command failed");
			}

			if (q == 0) {
				sqlStmt = connection.createStatement();
				String keyFieldsList = writer.getPrimaryKey();
				// A missing key stops the merge before any target row changes. The catch below
				// rewraps this exception as UNKNOWN_ERROR.
				if (keyFieldsList == null) {
					throw new TaskException(TaskErrorCode.PRIMARY_KEY_NOT_FOUND, "Primary key not found");
				}
				// Each comma-separated key is passed through sanitizeName and upper-cased, then
				// joined again with commas. The result feeds the quoted key tuples in the NOT IN
				// and join conditions.
				String[] keyFields = keyFieldsList.split(",");
				String keyFieldsListForSql = "";
				for (int i = 0; i < keyFields.length; i++) {
					keyFields[i] = NameUtil.sanitizeName(keyFields[i]);
					if (keyFieldsListForSql.length() > 0) {
						keyFieldsListForSql += ",";
					}
					keyFieldsListForSql += (keyFields[i]).toUpperCase();
				}
				String deleteMissing = Log.getSettings().getString(
						ConfigKeys.LOAD_SECTION, ConfigKeys.DELETE_KEY,
						ConfigDefaults.DELETE_MISSING_ROWS, "N");

				// The comparison is case-sensitive, so only an exact "Y" enables the delete or
				// end-date step.
				if (deleteMissing.equals("Y")) {
					// Rows whose keys are not in the staging table are closed or deleted
					if (writer.isCompressed()) {
						// When the writer is compressed, rows are not removed: their histEndCol is
						// set to the current time instead. buildFilter's text follows the NOT IN
						// clause.
						lastSql = "UPDATE " + writer.getDatabaseName() + "." + writer.getTableName() + "\n" + "SET "
								+ this.histEndCol+" = CURRENT_TIMESTAMP\n" + "WHERE ("
								+ NameUtil.expandTokens(keyFieldsListForSql, "\"%\"", ",") + ") NOT IN ("
								+ "SELECT " + NameUtil.expandTokens(keyFieldsListForSql, "\"%\"", ",") + " FROM "
								+ stagingOwnerName + ")\n"
								+ buildFilter(table, tableName, keyName, sliceCol, sliceValues, sliceIndex, filter, sliceType);
					} else {
						lastSql = "DELETE FROM " + writer.getDatabaseName() + "." + writer.getTableName() + " \n"
						+ "WHERE (" + NameUtil.expandTokens(keyFieldsListForSql, "\"%\"", ",") + ") NOT IN ("
							+ "SELECT " + NameUtil.expandTokens(keyFieldsListForSql, "\"%\"", ",") + " FROM "
							+ stagingOwnerName + ")\n"
							+ buildFilter(table, tableName, keyName, sliceCol, sliceValues, sliceIndex, filter, sliceType);
					}
					this.count += sqlStmt.executeUpdate(lastSql);
				}

				// Insert staged rows whose keys are not yet in the target
				if(writer.isCompressed()) {		
					// This is an anti-join. Staged rows are joined to the target on every key
					// column, and a row is kept only where the target's first key column is NULL,
					// that is, where no target row matched. Rows whose keys already exist are not
					// changed by this statement. The compressed form also copies the source-date
					// column and writes endDate as a quoted literal.
					lastSql = "INSERT INTO " + writer.getDatabaseName() + "." + writer.getTableName() + "\n"
						+ "SELECT " + NameUtil.joinWithTemplate(columnNames, "a.\"%\"",",")+ ",a." + this.srcDateCol + ",'"+this.endDate+"'\n"
						+ "FROM " + stagingOwnerName + " a\n" + "LEFT OUTER JOIN " + writer.getDatabaseName() + "."
						+ writer.getTableName() + " b\n" + "\tON  "
						+ NameUtil.expandTokens(keyFieldsListForSql, "a.\"%\" = b.\"%\"", "\n\tAND ") + "\n"
						+ "WHERE b.\"" + keyFields[0].toUpperCase() + "\" IS NULL";
				}else {
					lastSql = "INSERT INTO " + writer.getDatabaseName() + "." + writer.getTableName() + "\n"
							+ "SELECT " + NameUtil.joinWithTemplate(columnNames, "a.\"%\"",",")+ "\n"
							+ "FROM " + stagingOwnerName + " a\n" + "LEFT OUTER JOIN " + writer.getDatabaseName() + "."
							+ writer.getTableName() + " b\n" + "\tON  "
							+ NameUtil.expandTokens(keyFieldsListForSql, "a.\"%\" = b.\"%\"", "\n\tAND ") + "\n"
							+ "WHERE b.\"" + keyFields[0].toUpperCase() + "\" IS NULL";
				}
				this.count += sqlStmt.executeUpdate(lastSql);
				// minSeq records count after the delete and insert. maxSeq records count as it
				// stands after countRows.
				this.minSeq = this.count;
				sqlStmt.close();
				// The staging table is dropped only on this success path. After a failure it stays
				// until the next call with the same index drops it.
				dropTable(stagingOwnerName);
				countRows(table, tableName, keyName, sliceCol, sliceValues, sliceIndex, filter,
						sliceType);
				this.maxSeq = this.count;
			}

			if (q == 0) {
				// After staged to stx this file's usefulness has ended
				if (!Log.isDebug()) {
					// In debug mode the data file is kept on disk.
					writer.deleteFile();
				}
			}
			
		} catch (Exception ex) {
			Log.log(0, "Error(ODT319): Error " + ex);
			// lastSql holds the last statement run by any method of this loader, including those
			// in dropTable and copyWithSqlldr, so the dump shows its exact characters.
			Log.log(0, "Error(ODT319): bindump error " + NameUtil.toCharCodes(lastSql));
			lastError = ex.getMessage();

			// Every failure in the try block, including TaskException and ConnectionException,
			// leaves here as UNKNOWN_ERROR carrying the original message.
			throw new TaskException(TaskErrorCode.UNKNOWN_ERROR, lastError, ex);
		} finally {
			if (connection != null) {
				try {
					// A failure while closing is only logged, so it cannot replace the exception
					// already propagating.
					closeConnection(connection);
					connection = null;
				} catch (Exception ex) {
					Log.log(0, "Error(RDT090): Error " + ex);
					// Ignore as we are in finally block
				}
			}
		}
	}

	/**
	 * Drops an OWNER.TABLE name only when database metadata lists it, so a missing table is not an
	 * error.
	 */
	@Override
	@SneakyThrows
	public void dropTable(String stagingTabName) {

		Statement stmt;
		stmt = connection.createStatement();
		try {
			boolean got = false;
			String cols[] = splitTableName(stagingTabName);
			String origTb[]=stagingTabName.split("\\.");
			DatabaseMetaData dmd = connection.getMetaData();
			String types[] = new String[1];
			types[0] = "TABLE";
			// A schema that contains "_" (escaped by splitTableName) is passed as null, which
			// matches any schema. The table-name pattern is not escaped, so "_" in it can match
			// any character. For both reasons, the loop compares owner and name exactly, ignoring
			// case.
			ResultSet colRs = dmd.getTables(null, cols[1].contains("_") ? null:cols[1], cols[2], types);
			while (colRs.next()) {
				String owner = colRs.getString("TABLE_SCHEM");
				String name = colRs.getString("TABLE_NAME");
				if (owner.equalsIgnoreCase(origTb[0]) && name.equalsIgnoreCase(origTb[1])) {
					got = true;
					break;
				}
			}
			colRs.close();
			if (got) {
				Log.debugLog("LDR", "RSL389", "Dropping table "+stagingTabName);
				lastSql = "DROP TABLE " + stagingTabName;
				stmt.executeUpdate(lastSql);
				Log.debugLog("LDR", "RSL389", "Dropped table "+stagingTabName);
			}else {
				Log.debugLog("LDR", "RSL389", "Table exists "+stagingTabName);
			}
		} catch (SQLException se) {
			// Only SQLException is swallowed, and logged at level 1. Other exceptions escape
			// unchecked through SneakyThrows, and the statement is still closed.
			Log.log(1, "Info(RL797): Drop " + stagingTabName + " caused " + se);
		} finally {
			stmt.close();

		}
	}

	/**
	 * Steps run in a fixed order: describe and optionally truncate the staging table, rewrite the
	 * data file, write the control file, write the parameter file, run sqlldr, then clean up.
	 */
	@SneakyThrows
	public void copyWithSqlldr(DataFileWriter writer, String tableName) {

		Log.log(4, "Copy " + writer.getFileName());
		// Truncating is on unless the setting is false, so rows loaded into staging by an earlier
		// attempt are not appended a second time.
		boolean truncate = ConfigKeys.getBoolean(
				ConfigKeys.TRUNCATE_STAGING, true);
		String loadTBName = tableName;

		// The control file's field list comes from the staging table's actual columns, read before
		// any rows are loaded.
		Table table = describeTable(loadTBName);
		if (truncate) {
			Statement truncateStmt;
			truncateStmt = connection.createStatement();
			lastSql = "TRUNCATE TABLE " + loadTBName;
			truncateStmt.execute(lastSql);
			Log.log(2, "Truncated table " + loadTBName);
			truncateStmt.close();
		}

		String host = (String) params.get("host");
		String port = (String) params.get("port");
		String db = (String) params.get("db");
		String uid = (String) params.get("uid");
		String pwd = (String) params.get("pwd");
		int q = 0;
		// The flattened table name becomes the base name of every spool file: .par, .ctl, .log and
		// .bad.
		String tbName = NameUtil.qualifiedToFlat(loadTBName);

		// SQL*Loader reads no backslash escapes, so the data file is rewritten for the control
		// file's OPTIONALLY ENCLOSED BY '"': each non-empty value unescaped and enclosed in double
		// quotes, each quote inside doubled. An empty field stays empty and loads as NULL.
		String rawPath = writer.getFilePath();
		// rawPath is captured first because adding ".dat" changes getFilePath. The reader uses the
		// old file while the PrintWriter creates the new one, and the old file is deleted
		// afterwards.
		writer.setFileName(writer.getFileName() + ".dat");
		BufferedReader rdr = Files.newBufferedReader(Paths.get(rawPath));
		PrintWriter pr = new PrintWriter(writer.getFilePath(), "utf-8");
		String s = null;
		while ((s = rdr.readLine()) != null) {
			String[] vals = parseLine(s);
			StringBuffer buf = new StringBuffer();
			// For example, parsed values a, an empty value, and x"y become "a"||"x""y".
			for (int i = 0; i < vals.length; i++) {
				if (i > 0) {
					buf.append("|");
				}
				if (vals[i].length() > 0) {
					buf.append('"').append(vals[i].replace("\"", "\"\"")).append('"');
				}
			}
			pr.println(buf);
		}
		pr.close();
		rdr.close();
		new File(rawPath).delete();

		// The control file's INFILE names the rewritten .dat file.
		this.writeControlFile(table, tbName, writer.getFilePath());
		// Port and db follow getUrl: port 1521 when unset, and a db starting with ":" is a SID,
		// named in a connect descriptor. The userid goes in a parameter file only its owner can
		// read, so the password is not on the command line; the file is deleted once sqlldr has
		// run. Files go under ./spool, named after the table.
		if (port == null || port.length() == 0) {
			port = "1521";
		}
		String connect = db != null && db.startsWith(":") ? "(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=" + host + ")(PORT=" + port
				+ "))(CONNECT_DATA=(SID=" + db.substring(1) + ")))" : host + ":" + port + "/" + db;
		File parFile = new File("./spool" + "/" + tbName + ".par");
		// Files.createFile fails if the file already exists, so any old parameter file is removed
		// first. The owner-only permission attribute needs a POSIX file system; elsewhere
		// createFile throws UnsupportedOperationException.
		parFile.delete();
		Files.write(Files.createFile(parFile.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))),
				("userid=" + uid + "/" + pwd + "@" + connect + "\n").getBytes("utf-8"));
		// sqlldr must be on the PATH, and ./spool is resolved against the working directory.
		// Runtime.exec splits this string on whitespace, so the spool paths must not contain
		// spaces.
		String command = "sqlldr parfile=" + "./spool" + "/" + tbName + ".par control=" + "./spool" + "/" + tbName
				+ ".ctl log=" + "./spool" + "/" + tbName + ".log bad=" + "./spool" + "/" + tbName + ".bad ";

		try {
			q = this.runLoaderCommand(command);

		} finally {
			// The finally block removes the parameter file even if running the command throws.
			parFile.delete();
		}

		if (q != 0) {

			// After a failure, the .ctl and .log files stay in ./spool. The .bad file is never
			// deleted by this method.
			throw new RuntimeException("Copy command failed");
		}
		if (q == 0) {
			new File("./spool" + "/" + tbName + ".ctl").delete();
			new File("./spool" + "/" + tbName + ".log").delete();
		}
	}

	/**
	 * Builds the SQL*Loader field list from the table's columns. DATE and TIMESTAMP columns get a
	 * timestamp mask with six fractional digits. CHAR and VARCHAR columns longer than 255 get an
	 * explicit CHAR(n), because SQL*Loader's default character field holds 255. For example, ID
	 * NUMBER, NOTE VARCHAR2(4000) and TS DATE give ID,NOTE CHAR(4000),TS TIMESTAMP "yyyy-mm-dd
	 * HH24:MI:SS.ff6".
	 */
	private void writeControlFile(Table table, String fileName,String inputFile) {
		List<Column> cols = table.columns;
		String fieldsName = "";
		for (Column col : cols) {
			 if (col.dataType!=null&& col.dataType.equalsIgnoreCase("DATE")) {
				fieldsName += col.name + " TIMESTAMP \"yyyy-mm-dd HH24:MI:SS.ff6\",";
			} else if (col.dataType!=null&& col.dataType.startsWith("TIMESTAMP"))
			{
				fieldsName += col.name + " TIMESTAMP \"yyyy-mm-dd HH24:MI:SS.ff6\",";
			} else if (col.dataType!=null && (col.dataType.startsWith("CHAR") || col.dataType.startsWith("VARCHAR")) && col.length > 255)
			 {
				fieldsName += col.name + " CHAR("+col.length+"),";
			} else {
				fieldsName += col.name + ",";
			}
		}

		// This strips the trailing comma. describeTable throws when a table has no columns, so the
		// string is never empty here.
		fieldsName = fieldsName.substring(0, fieldsName.length() - 1);

		String controlFile = "./spool" + "/" + fileName + ".ctl";

		PrintWriter controlWriter = null;
		try {
			controlWriter = new PrintWriter(new FileWriter(controlFile));

			// Now to create the control file
			String rowsInfo = " OPTIONS (ROWS=1000000,bindsize=100000000, readsize=100000000, PARALLEL=TRUE, EMPTY_LOBS_ARE_NULL = TRUE)\n";
			// APPEND keeps existing rows and PRESERVE BLANKS keeps whitespace. TRAILING NULLCOLS
			// loads fields missing at the end of a line as NULL.
			String writeStr = rowsInfo + "LOAD DATA CHARACTERSET UTF8 " + "INFILE '" + inputFile + "' "
					+ "APPEND PRESERVE BLANKS " + "INTO TABLE " + table.schema + "." + table.tableName
					+ " FIELDS TERMINATED BY '|' "
					+ "OPTIONALLY ENCLOSED BY '\"' TRAILING NULLCOLS " + "("
					+ fieldsName
					+ ")";

			controlWriter.println(writeStr);
			controlWriter.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Runs an external command and returns its exit code. Both output streams are drained on their
	 * own threads so the child process does not stall on a full pipe, and stdin is closed at once.
	 */
	@SneakyThrows
	protected int runLoaderCommand(String command) {
		Process p;
		int q = 0;
		p = Runtime.getRuntime().exec(command);

		OutputStream os = p.getOutputStream();
		StreamGobbler responseOut = new StreamGobbler(p.getInputStream());
		responseOut.start();

		StreamGobbler responseErr = new StreamGobbler(p.getErrorStream());
		responseErr.start();
		os.close(); // to execute the command by closing the outputstream properly.
		q = p.waitFor();
		// Output is logged when the exit code is non-zero, and also on every run in debug mode.
		if (q != 0 || Log.isDebug()) {
			String[] response = responseOut.getResponse().split("\\n");
			Log.log(0, "Load error - Standard output of session below");
			for (int i = 0; i < response.length; i++) {
				Log.log(0, "\t" + response[i]);
			}

			String[] responseErrArray = responseErr.getResponse().split("\\n");
			Log.log(0, "Load error - Standard error of session below");
			for (int i = 0; i < responseErrArray.length; i++) {
				Log.log(0, "\t" + responseErrArray[i]);
			}
		}
		return q;
	}

	/**
	 * Returning an empty string means the staging CREATE statement gets no key clause.
	 */
	protected String getPrimaryKeyColumns(String primaryKey) {
		return "";
	}

	/**
	 * Any call to prepare throws.
	 */
	@Override
	public void prepare(Table table, String tableName, String keyName, String partition) {
		throw new TaskException(TaskErrorCode.PARTITIONS_NOT_SUPPORTED, "Partitions not supported in Oracle");
	}

	public void rejectPartitionsQuietly(Table table, String tableName, String keyName, String partition) {
		throw new TaskException(TaskErrorCode.PARTITIONS_NOT_SUPPORTED, "Partitions not supported in Oracle");
	}

	/**
	 * Builds a SQL expression that never yields NULL, chosen by the column's JDBC type: integers
	 * default to 0, text to a blank, dates to 1970-01-01 formatted with six fractional digits.
	 */
	public String getNullSafeExpression(Column col) {
		String colName = col.name;
		int type = col.sqlType;
		switch (type) {
		case java.sql.Types.BIT:
		case java.sql.Types.TINYINT:
		case java.sql.Types.SMALLINT:
		case java.sql.Types.INTEGER:
		case java.sql.Types.BIGINT:			
			return "nvl(" + colName + ",0)";
		case java.sql.Types.FLOAT:
		case java.sql.Types.DOUBLE:
		case java.sql.Types.REAL:
			// Whole numbers between -9999999999999 and 9999999999999 become plain text. Other
			// values become scientific notation with six decimals, and NULL becomes '0'.
			return "case when mod("+colName+",1) = 0 and "+colName+" BETWEEN -9999999999999 AND 9999999999999"
			        + "then trim("+colName+"||'') "
			        + "else nvl(ltrim(to_char("+colName+",'0.000000EEEE')),'0') "
					+ "end";
		case java.sql.Types.DECIMAL:
		case java.sql.Types.NUMERIC:
			{
				if(col.colScale==0) {					
					return "nvl(" + colName + ",0)";
				}else if(col.colScale==-1){
					return "case when mod("+colName+",1) = 0 and "+colName+" BETWEEN -9999999999999 AND 9999999999999"
			        + "then trim("+colName+"||'') "
			        + "else nvl(ltrim(to_char("+colName+",'0.000000EEEE')),'0') "
					+ "end";
				}else {
					// Number format mask built from precision and scale
					StringBuffer colExp = new StringBuffer();
					// The mask has length-scale-1 nines, then "0.", then scale zeros. For length
					// 10 and scale 2 that is 7 nines: "99999990.00".
					for(int i=0;i<col.length-col.colScale-1;i++) {
						
						colExp =colExp.append("9");
					}
					colExp =colExp.append("0.");
					for(int i=0;i<col.colScale;i++) {
						
						colExp =colExp.append("0");
					}
					return "nvl(ltrim(to_char("+colName+",'"+colExp+"')),'0')";					
				}
			}
		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
		case java.sql.Types.LONGVARCHAR:
			return "COALESCE(" + colName + ",' ')";

		case java.sql.Types.TIMESTAMP:
		case java.sql.Types.DATE:
			return "TO_CHAR(nvl(" + colName +",to_date('1970-01-01','yyyy-MM-dd')),'YYYY-MM-DD HH24:MI:SS.FF6')";
		default:
			return "COALESCE(" + colName + ",' ')";
		}
	}

	/**
	 * Reads the column list from the metadata of a query that returns no rows. Precision is stored
	 * as length and scale as colScale. A table with no columns causes an exception.
	 */
	@Override
	@SneakyThrows
	protected Table describeTable(String tableName) {
		Log.log(2, "Checking table " + tableName + "...");

		String[] tblName = NameUtil.splitName(tableName);
		Table tbl = new Table(tableName);
		Statement stmt = connection.createStatement();
		ResultSet rset = stmt.executeQuery("SELECT * FROM " + tblName[1] + "." + tblName[2] + " WHERE 1 = 2");

		ResultSetMetaData meta = rset.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			Column col = new Column();
			col.name = meta.getColumnName(i);
			col.dataType = meta.getColumnTypeName(i);
			col.length=meta.getPrecision(i);
			col.colScale=meta.getScale(i);
			tbl.columns.add(col);
		}
		rset.close();
		if (tbl.columns.size() == 0) {
			throw new RuntimeException("Unable to get columns for table " + tableName);
		}
		return tbl;
	}

	/**
	 * Returns an empty prefix, then the upper-cased schema and table name. A schema such as
	 * MY_OWNER becomes MY\_OWNER, so "_" is not a metadata wildcard; dropTable passes such a
	 * schema as null instead.
	 */
	@Override
	public String[] splitTableName(String tableName) {

		String[] cols = NameUtil.splitName(tableName);
		String[] values = new String[3];
		values[0] = this.getSchemaPrefix().toUpperCase();
		values[1] = cols[1].toUpperCase();
		if (values[1]!=null && values[1].contains("_")) {
			// Escape underscores so they are not metadata wildcards
			values[1] = values[1].replaceAll("_", "\\\\_");
		}
		values[2] = cols[2].toUpperCase();

		return values;
	}

	/**
	 * Gives a SQL default literal for each JDBC type: -1 for every numeric type, a single blank
	 * for text and unknown types, and the epoch date expression for dates and timestamps.
	 */
	@Override
	public String defaultValue(Column col) {
		int type = col.sqlType;
		switch (type) {
		case java.sql.Types.BIT:
		case java.sql.Types.TINYINT:
		case java.sql.Types.SMALLINT:
		case java.sql.Types.INTEGER:
		case java.sql.Types.BIGINT:
		case java.sql.Types.FLOAT:
		case java.sql.Types.DOUBLE:
		case java.sql.Types.REAL:
		case java.sql.Types.DECIMAL:
		case java.sql.Types.NUMERIC:
			return "-1";
		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
		case java.sql.Types.LONGVARCHAR:
			return "' '";
		case java.sql.Types.TIMESTAMP:
		case java.sql.Types.DATE:
			return getEpochDateExpression();
		default:
			return "' '";
		}
	}

	public String getEpochDateExpression() {
		return "TO_DATE('1970-01-01 00:00:00','YYYY-MM-DD HH24:MI:SS')";
	}

	protected String getEmptyWhereClause() {
		return "WHERE 1 = 2";
	}

}
