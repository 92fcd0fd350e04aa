package pelteno;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Statement;

/**
 * Implementation for Microsoft SQL Server loader. This uses the JDBC driver with bcp
 * to load files to a temporary table. Inserts are then made into the target table
 * for rows with no primary key equivalent in the target table.
 */
public class SqlServerDatabase extends BaseLoader {
    /**
     * ESCAPED_SEPARATOR is the text passed to bcp's -t option, where \0 stands for a NUL
     * character. FIELD_SEPARATOR is the same separator with a real NUL, written between fields in
     * the .dat file. Both must name the same bytes, or bcp will not split the rows.
     */
    public static final String ESCAPED_SEPARATOR = "#\\0~";
    public static final String FIELD_SEPARATOR = "#\0~";


    /*********************************************************************************
     * Get the JDBC driver class for the target database.
     ********************************************************************************/
    @Override
    public String getDriverClass() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    /*********************************************************************************
     * Get the JDBC connection URL for the target database.
     ********************************************************************************/
    @Override
    public String getUrl() {
        String portParam = (String) params.get("port");
        if (portParam == null || portParam.length() == 0) 
        	portParam = "1433";

        String dbParam = (String) params.get("db");
        if (dbParam == null)
        	dbParam = "";
        else if (dbParam.length() > 0)
            dbParam = ";DatabaseName=" + dbParam;

        return "jdbc:sqlserver://" + params.get("host")
                        + ':' + portParam + dbParam;
    }

    @Override
    public void loadBatch(Table table, String tableName, String partition, String keyName,
            String sliceCol, String[] sliceValues, int sliceIndex, String dataFilePath, String filter,
            ColumnType sliceType) {
        
        String fsep = FIELD_SEPARATOR;

        if (partition != null)
            throw new TaskException("Partitions not supported in Redshift");

        try {
            /*************************************************************************
             * Reformat the file so that the columns of each row are joined with the
             * field separator.
             *************************************************************************/
            count = 0;

            Log.log(2, "Info(MDT070): Stage pre-bcp");
            
            String rawTableName = buildTargetName(table.getQualifiedName());
            DataFileWriter wbatch = new DataFileWriter(Log.getSettings(), table.getQualifiedName(), partition, rawTableName);

            // write the data file with one row per line
            int slashAt = dataFilePath.lastIndexOf("/");
            // When the path has no '/', slashAt is -1, so prefix is empty and suffix is the whole
            // path. For example, "/tmp/t1" is rewritten to "/tmp/t1.dat".
            String prefix = dataFilePath.substring(0, slashAt + 1);
            String suffix = dataFilePath.substring(slashAt + 1);

            String dataFile = suffix + ".dat";

            BufferedReader rdr = new BufferedReader(new FileReader(dataFilePath));
            PrintWriter pr = new PrintWriter(new FileWriter(prefix + dataFile));

            String s = null;
            // Each input line becomes one output line: its fields are parsed, unescaped and
            // rejoined with the NUL separator. Both files are closed on success and failure alike.
            try {
                while ((s = rdr.readLine()) != null) {
                    String[] vals = BaseLoader.parse(s);
                    StringBuffer buf = new StringBuffer();
                    for (int i = 0; i < vals.length; i++) {
                        if ( i > 0 ) {
                            buf.append(fsep);
                        }
                        buf.append(DataFileWriter.unescape(vals[i]));
                    }
                    pr.println(buf);
                }
            } finally {
                pr.close();
                rdr.close();
            }
            
            wbatch.setFileName(dataFile);

            // Delete the raw file
            new File(dataFilePath).delete();

            Log.log(2, "Info(MDT070): Stage pre-bcp");
            
            //----------------------------------------------------------
            // Do the load
            //----------------------------------------------------------
            int ret;
            try {
                connection =(Connection) connectWithRetry();
            } catch (Exception e) {
                throw new TaskException("Error creating connection", e);
            }

            // The slice index in the staging name keeps slices of one table apart. The drop comes
            // first because SELECT INTO fails if the table already exists.
            String tempTableName = wbatch.getDatabaseName() + ".STX_" + wbatch.getTableName() + "_" + sliceIndex;
            dropTable(tempTableName);
            loadColumns(rawTableName, wbatch);
            String sql;

            Statement sta = connection.createStatement();
            // A never-true WHERE makes SELECT INTO create an empty staging table with the target's
            // column types, plus op_, the optional source date and seq_no_. bcp loads fields by
            // position, so this column order has to match the field order in the data file.
            sql = "SELECT\n" + "\t'X' AS op_,\n" + NameUtil.joinWithTemplate(columnNames, "%", ",")
                    + (Log.isSourceDated(table) ? ("," + srcDateCol + "\n") : "")
                    + ", 9999999999 AS " + "seq_no_"
                    + "\nINTO " + tempTableName  + "\nFROM " + wbatch.getDatabaseName() + "."
                    + wbatch.getTableName() + "\n" + getEmptyWhereClause();
            lastSql = sql;
            
            sta.executeUpdate(sql);
            sta.close();
            
            String portParam = (String) params.get("port");
            // Host and port are joined with a comma, as bcp's -S expects; an unset or empty port
            // is left out, so bcp uses the default port, as getUrl does. -e writes rejected rows
            // next to the data file, -m 1 caps the row errors bcp accepts, and -b commits every
            // 100000 rows. The charset options end in a space, so -P follows them directly.
            String bcpCommand = "bcp " + tempTableName + " in " + wbatch.getFilePath()
                    + " -e " + wbatch.getFilePath() + ".err"
                    + " -S " + params.get("host")
                    + (portParam == null || portParam.length() == 0?"":"," + portParam)
                    + " -d " + params.get("db")
                    + " -U " + params.get("uid")
                    + getBcpOptions()
                    + "-P \"{" + params.get("pwd") + "}\""
                    + " -t\""+ ESCAPED_SEPARATOR +"\" -q -m 1 -b 100000";
            Log.log(2, "Info(MDT070): Stage bcp");
            ret = runBcp(bcpCommand);
            Log.log(2, "Info(MDT070): Stage post-bcp");

            // A non-zero exit stops the batch before any insert, so the target table is not
            // touched. The staging table stays until a later run of the same slice drops it.
            if (ret != 0) {
                  throw new RuntimeException("Copy command failed");
            }

            if (ret == 0) { // Copy command ran

                // evaluate records from staging table

                String sql2;
                sta = connection.createStatement();

                String primaryKey = wbatch.getPrimaryKey();
                if (primaryKey == null) 
                	throw new TaskException("Primary key not found");
                
                // After a LEFT OUTER JOIN with no match, every b column is NULL, so testing the
                // first key column finds new rows. For example, "id,ver" gives ON a.id = b.id AND
                // a.ver = b.ver, WHERE b.id IS NULL.
                String[] primaryKeyT = primaryKey.split(",");

                // Compressed tables also get the source date and the fixed endDate literal as
                // their last two columns.
                if (wbatch.isCompressed()) { // also fill the source date and end date columns
                    sql2 = "INSERT INTO " + wbatch.getDatabaseName() + "." +  wbatch.getTableName() + "\n"
                        + "SELECT " + NameUtil.joinWithTemplate(columnNames, "a.%", ",")
                        + ",a." + srcDateCol + ",'" + endDate + "'\nFROM " + tempTableName + " a\n"
                        + "LEFT OUTER JOIN " + wbatch.getDatabaseName() + "." + wbatch.getTableName() + " b\n"
                        + "\tON  " + NameUtil.expandTokens(primaryKey, "a.% = b.%", "\n\tAND ") + "\n"
                        + "WHERE b." + primaryKeyT[0] +" IS NULL";
                }
                else {
                    sql2 = "INSERT INTO " + wbatch.getDatabaseName() + "." +  wbatch.getTableName() + "\n"
                        + "SELECT " + NameUtil.joinWithTemplate(columnNames, "a.%", ",")
                        + "\nFROM " + tempTableName + " a\n"
                        + "LEFT OUTER JOIN " +  wbatch.getDatabaseName() + "." + wbatch.getTableName() + " b\n"
                        + "\tON  " + NameUtil.expandTokens(primaryKey, "a.% = b.%", "\n\tAND ") + "\n"
                        + "WHERE b." + primaryKeyT[0] +" IS NULL";
                 }
                lastSql = sql2;
                // count is the number of rows inserted. Staged rows whose key already exists in
                // the target are skipped, not updated.
                count = sta.executeUpdate(sql2);
                minSeq = count;
                
                sta.close();
                
                dropTable(tempTableName);
                countRows(table, tableName, keyName, sliceCol, sliceValues, sliceIndex, filter, sliceType);
                maxSeq = count;
            }

            //----------------------------------------------------------
            // Get the post-load log message out.
            //----------------------------------------------------------
            Log.log(2, "Info(MDT070): Stage complete");

            // In debug mode the data file is kept so it can be inspected.
            if ( ret == 0 && !Log.isDebug() )
                wbatch.deleteFile();
        } catch (Exception e) {
            // Every failure is rethrown as a TaskException, and its message is kept in lastError.
            Log.log(0, "Error(RDT319): Error " + e);
            e.printStackTrace();
            lastError = e.getMessage();
            throw new TaskException(lastError, e);
        } finally {
            if ( connection != null) {
               try {
                  closeConnection(connection);
                  connection = null;
               } catch (Exception e) {
                  Log.log( 0, "Error(RDT090): Error " + e );
               }
            }
        }
    }

    // Character set options for bcp taken from the settings
    public String getBcpOptions () {
        // utf-8 maps to character mode with code page 65001 and utf-16 to -w. Any other charset
        // uses the configured code page if it is ACP, OEM or RAW; otherwise plain -c is used.
        String charSet = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUBSECTION, ConfigKeys.CHARSET, "utf-8").toLowerCase();
        if (charSet.equals("utf-8"))
        	return " -c -C 65001 ";
        else if (charSet.equals("utf-16"))
        	return " -w ";
        else {

        String codePageType = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUBSECTION, ConfigKeys.CODE_PAGE, "");
        if ( codePageType.equals("ACP") || codePageType.equals("OEM") || codePageType.equals("RAW"))
            return " -c -C " + codePageType + " ";
        return " -c ";
        }
    }

    protected int runBcp(String bcpCommand) {
    	try {
			// Both output streams are drained on their own threads, so bcp cannot stall on a full
			// pipe. stdin is closed at once, so bcp never waits for input.
			Process proc = Runtime.getRuntime().exec(bcpCommand);
			OutputStream os = proc.getOutputStream();

			StreamGobbler gobbler0 = new StreamGobbler( proc.getInputStream() );   
			gobbler0.start();
			StreamGobbler gobbler1 = new StreamGobbler( proc.getErrorStream() );   
			gobbler1.start();   
			   
			os.close();
			// Exit code from process. 
			int exitVal = proc.waitFor();
			// Output is logged on a non-zero exit, and also on every run in debug mode.
			if ( exitVal != 0 || Log.isDebug() ) {
			    // Log the process output.
			    String[] rows = gobbler0.getResponse().split("\\n");
			    Log.log(0,  "Load error - Standard output of session below");
			    for ( int i = 0; i < rows.length; i++ ) {
			        Log.log(0, "\t" + rows[i]);
			    }
			    
			    rows = gobbler1.getResponse().split("\\n");
			    Log.log(0,  "Load error - Standard error of session below");
			    for ( int i = 0; i < rows.length; i++ ) {
			        Log.log(0, "\t" + rows[i]);
			    }
			}			
			
			return exitVal;

    	} catch (Throwable _t) {
    		// Checked exceptions are rethrown unchanged, without being wrapped.
    		throw sneakyThrow(_t);
    	}
    }

    protected String getTempPrefix(String rawTable) {
        return "";
    }

    /*********************************************************************************
     * Not supported; always throws.
     * <p>
     * @param table Table
     * @param tableName Table name
     * @param keyName Key columns
     * @param partition Partition name
     ********************************************************************************/
    @Override
    public void prepare(Table table, String tableName, String keyName, String partition) {
        throw new TaskException("Partitions not supported in Redshift");
    }


    /*********************************************************************************
     * Not supported; always throws.
     * <p>
     * @param table Table
     * @param op Operation
     * @param partition Partition name
     * @param location Location
     ********************************************************************************/
    public void deletePartition(Table table, String op, String partition, String location) {
        throw new TaskException("Partitions not supported in Redshift");
    }

    /*********************************************************************************
     * Get the default value literal for a column type.
     * <p>
     * @return Literal for the column's type
     ********************************************************************************/
    @Override
    public String defaultValue(Column c) {
        // Numeric types default to -1, and the INT prefix also covers INTEGER. DATE and TIMESTAMP
        // default to the epoch expression; every other type defaults to a single blank.
        String cType = c.dataType.toUpperCase();
        if (cType.startsWith("DECIMAL") || cType.startsWith("NUMERIC") || cType.startsWith("FLOAT") || cType.startsWith("INT") 
            || cType.startsWith("BIGINT") || cType.startsWith("NUMBER") || cType.startsWith("DOUBLE"))
            return "-1";
        else if (cType.equals("DATE") || cType.startsWith("TIMESTAMP")) 
        	return getEpochDate(); 
        else if (cType.startsWith("CHAR") || cType.startsWith("VARCHAR") || cType.startsWith("BPCHAR")) 
        	return "' '";
        return "' '";
    }

    public String getEpochDate() {
        return "TO_DATE('1970-01-01 00:00:00','YYYY-MM-DD HH24:MI:SS')";
    }
    
    /*********************************************************************************
     * Get the where clause to use to generate empty result set
     * <p>
     * @return SQL where clause
     ********************************************************************************/
    protected String getEmptyWhereClause() {
        // The condition is never true, so the select returns no rows but still carries the column
        // types.
        return "WHERE 1 = 2";
        
    }
    
    /*
     *  Removes the backslash escape characters; an escaped character is kept as is.
     */
    public static String unescape(String sEscaped) {
    	// A null value becomes an empty string, and a string without a backslash is returned as
    	// is.
    	if (sEscaped == null)
    		return "";
    	if ( sEscaped.indexOf('\\') == -1 )
    		return sEscaped;
    	
    	StringBuffer output = new StringBuffer(sEscaped);
    	for ( int pos=0; pos < output.length(); ++pos ) {
    		// After a deletion pos still advances, so the character that followed the backslash is
    		// kept even when it is itself a backslash. For example, a\,b becomes a,b and a\\b
    		// becomes a\b.
    		if ( output.charAt(pos) == '\\')
    			output.deleteCharAt(pos);
    	}
    	
    	return output.toString();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
