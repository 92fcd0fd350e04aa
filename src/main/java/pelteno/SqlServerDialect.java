package pelteno;

import java.util.Iterator;
import java.util.List;

/**
 * SQL Server dialect. Identifiers are wrapped in double quotes.
 */
public class SqlServerDialect extends SqlDialect {
	
	public SqlServerDialect() {		
	}

	@Override
	public String getDriverClassName() {
		// Read from the "drv" and "url" properties. Returns null when the property is not set.
		return (String) params.get("drv");
	}

	@Override
	public String getJdbcUrl() {
		return (String) params.get("url");
	}

	/**
	 * Appends the column data of the specified table to the select query being built.
	 *  
	 * @param sb The string buffer to which the column list should be appended
	 * @param tableDef The table to be exported
	 */
	@Override
	protected void appendTableClause(StringBuffer sb, Table tableDef) {
		Iterator<Column> iter = tableDef.columns.iterator();
		Column column;
		String dataType;
		while (iter.hasNext()) {
			// Each column is preceded by ",\n", so this output must follow an item already in sb.
			sb.append(",\n");
			column = iter.next();
			dataType = column.dataType.toUpperCase();
			sb.append('\t');
			// placeholder value instead of the column data
			if(column.keyFlag == 1) 
				sb.append("' '");
			else if(dataType.equals("BIGINT") || dataType.equals("BIT") || dataType.equals("DATE") || dataType.equals("DECIMAL") ||
					dataType.equals("INT") || dataType.equals("NUMERIC") || dataType.equals("SMALLINT") || dataType.equals("TINYINT") ||
					dataType.equals("VARBINARY")) {
				// The listed types are cast to text, e.g. INT column Qty gives CAST("Qty" AS
				// VARCHAR).
				sb.append("CAST(\"");
				sb.append(column.name);
				sb.append("\" AS VARCHAR)");				
			}
			else
				sb.append("\"" + column.name + "\"");
		}
		// The extra timestamp column comes after all table columns, and only for dated sources.
		if(Log.isSourceDated(tableDef))
			sb.append(",CURRENT_TIMESTAMP");
		sb.append("\nFROM ");
		// The catalog prefix is added only when set, e.g. "db"."dbo"."Orders" or "dbo"."Orders".
		if (tableDef.catalog != null)
		{
			sb.append("\"" + tableDef.catalog + "\"");
			sb.append(".");
		}
		sb.append("\"" + tableDef.schema + "\"");
		sb.append(".");
		sb.append("\"" + tableDef.tableName + "\"");
	}

	/**
	 * Returns true if the specified column contains numeric data, false otherwise.
	 * 
	 * @param tableDef Table info
	 * @param colName Column name
	 * @return true for numeric columns
	 */
	@Override
	public boolean isNumericColumn(Table tableDef, String colName) {
		Column colDef = tableDef.findColumn(colName);
		String dataType = colDef.dataType;
		if (dataType == null)
			throw new TaskException("Type for column " + colDef.name + " is null");
		dataType = dataType.toUpperCase();
		// DATE and DATETIME types are not in this list, so they return false.
		if (dataType.equals("INTEGER") || dataType.equals("INT") || dataType.equals("BIT") || dataType.equals("SMALLINT") || 
			dataType.equals("TINYINT") || dataType.equals("BIGINT") || dataType.equals("DECIMAL") || dataType.equals("FLOAT") || 
			dataType.equals("MONEY") || dataType.equals("NUMBER") || dataType.equals("NUMERIC") || dataType.equals("REAL") || dataType.equals("SMALLMONEY"))
			return true;
		else
			return false;
	}
	
	/**
	 * Returns true if the specified column contains RAW data, false otherwise.
	 * 
	 * @param tableDef Table info
	 * @param colName Column name
	 * @return true for RAW and UNIQUEIDENTIFIER columns
	 */
	@Override
	protected boolean isRawColumn(Table tableDef, String colName) {
		Column colDef = tableDef.findColumn(colName);
		String dataType = colDef.dataType;
		if (dataType == null)
			throw new TaskException("Type for column " + colDef.name + " is null");
		dataType = dataType.toUpperCase();
		if (dataType.equals("RAW") || dataType.equals("UNIQUEIDENTIFIER"))
			return true;
		else
			return false;
	}

	/**
	 * Returns true if the specified column contains DATE/TIMESTAMP data, false otherwise.
	 * 
	 * @param tableDef Table info
	 * @param colName Column name
	 * @return true for DATETIME columns
	 */
	@Override
	public boolean isTimestampColumn(Table tableDef, String colName) {
		Column colDef = tableDef.findColumn(colName);
		String dataType = colDef.dataType;
		if (dataType == null)
			throw new TaskException(TaskErrorCode.NO_COLUMN_TYPE, "Type for column " + colDef.name + " is null");
		dataType = dataType.toUpperCase();
		// Only an exact DATETIME counts. DATE, DATETIME2 and SMALLDATETIME return false.
		if (dataType.equals("DATETIME"))
			return true;
		else
			return false;
	}	
	
	/**
	 * Returns the dialect-specific name of the substring function
	 * to be used in the translation field format expressions (Fmt field).
	 * 
	 * @return Dialect-specific name of the substring function
	 */
	@Override
	protected String getSubstrFunction() {
		return "SUBSTRING";
	}
	
	/**
	 * Returns a dialect-specific expression for converting the column to 
	 * textual string. RAW and UNIQUEIDENTIFIER columns are wrapped in 
	 * CONCAT(); other columns are returned unchanged.
	 *   
	 * @param tableDef Table info
	 * @param colName A string containing the column name
	 * @return Converted string for the column
	 */
  @Override
  protected String getHexExpr(Table tableDef, String colName) {
    Column colDef = tableDef.findColumn(colName);
    String dataType = colDef.dataType;
    if (dataType == null)
      throw new TaskException("Type for column " + colDef.name + " is null");
    dataType = dataType.toUpperCase();
    // CONCAT with '' turns the value into text. The quoted name is used only here; other columns
    // return the bare name.
    if (dataType.equals("RAW") || dataType.equals("UNIQUEIDENTIFIER"))
      return "CONCAT('',\"" + colName + "\")";
    else
      return colName;
  }
	
	/**
	 * Converts the specified parsed format string to a SQL expression.
	 * 
	 * @param tableDef Table info
	 * @param fmt Format string
	 */
	@Override
	protected String getPartitionExpr(Table tableDef, String fmt) {
		FormatParser parser = new FormatParser(fmt);
		Column column;
		StringBuilder sb = new StringBuilder();
		String sval, colName;
		// Parts are separated by commas inside one CONCAT, e.g.
		// CONCAT(FORMAT(d,'yyyy'),'-',FORMAT(d,'MM')).
		sb.append("CONCAT(");
		boolean bFirst = true;
		int index;
		
		List<FormatToken> elements = parser.getTokens();
		for (FormatToken element : elements) {
			// Literal tokens (type -1) have no column. For other tokens, the index is a position
			// in tableDef.columns.
			if (element.getColumnIndex() == -1)
				colName = "";
			else {
				index = element.getColumnIndex();
				column = tableDef.columns.get(index);
				colName = column.name;
			}
			sval = formatToken(element, colName);
			if (bFirst)
				bFirst = false;
			else
				sb.append(",");
			sb.append(sval);
		}
		sb.append(")");
		return sb.toString();
	}		

	/**
	 * Format a single date/time part from the supplied format token.
	 * 
	 * @param element The format token from which the information should be extracted
	 * @param colName The name of the column to format
	 * @return A SQL expression for formatting the specified column.
	 */
	@Override
	protected String formatToken(FormatToken element, String colName) {
		int columnIndex = element.getColumnIndex();
		if (columnIndex == -1)
			return "'" + element.getText() + "'";
		int[] sizes = element.getSizes();
		int iFrom = sizes[0];
		int iTo = sizes[1];
		String sqlExpr;
		
		char ch = element.getFormatChar();

		switch (ch) {
		case 'y': // year 4 digits
			sqlExpr = "FORMAT(" + colName + ",'yyyy')";
			return sqlExpr;
			
		case 'q': // Quarter-begin 2 digits
			// Integer division maps a month to its quarter start, e.g. month 5: (5-1)/3=1, then
			// 1*3+1=4.
			sqlExpr = "FORMAT(((CAST(FORMAT(" + colName + ",'MM') AS INT)-1)/3)*3 + 1,'00')";
			return sqlExpr;

		case 'Q': // Quarter-end 2 digits
			sqlExpr = "FORMAT(((CAST(FORMAT(" + colName + ",'MM') AS INT)-1)/3)*3 + 3,'00')";
			return sqlExpr;

		case 'r': // Semi-Annual-begin 2 digits
				// Month 8: (8-1)/6=1, then 1*6+1=7.
				sqlExpr = "FORMAT(((CAST(FORMAT(" + colName + ",'MM') AS INT)-1)/6)*6 + 1,'00')";
				return sqlExpr;

		case 'R': // Semi-Annual-end 2 digits
				// Month 8: (8-1)/6=1, then 1*6+6=12.
				sqlExpr = "FORMAT(((CAST(FORMAT(" + colName + ",'MM') AS INT)-1)/6)*6 + 6,'00')";
				return sqlExpr;
				
		case 'M': // month 2 digits
			sqlExpr = "FORMAT(" + colName + ",'MM')";
			return sqlExpr;
			
		case 'd': // day 2 digits
			sqlExpr = "FORMAT(" + colName + ",'dd')";
			return sqlExpr;

		case 'H': // hour 2 digits
			sqlExpr = "FORMAT(" + colName + ",'HH')";
			return sqlExpr;
			
		case 'i': // integer, optionally truncated and zero-padded
		  // A size of -1 means absent. With both sizes absent, the column is used unchanged.
		  if (iFrom == -1 && iTo == -1)
		  {
	          sqlExpr = colName;
	          return sqlExpr;
		  }
			try {
				if (iTo != -1) {
					// ROUND with a third argument of 1 truncates, dropping the low iTo digits,
					// e.g. 12345 with iTo 2 gives 12300.
					sqlExpr = "ROUND(" + colName + "/POWER(10," + iTo + "),0,1)*POWER(10," + iTo + ")";
				} else
					sqlExpr = colName;
				if (iFrom == -1)
					return sqlExpr;
				// The mask has iFrom zeros, e.g. iFrom 6 pads 12300 to 012300.
				sqlExpr = "FORMAT(" + sqlExpr + ",'";
				for (int i = 0; i < iFrom; i++)
					sqlExpr += "0";
				sqlExpr += "')";
				return sqlExpr;
			} catch (NumberFormatException e) {
			}
		case 's': // first letter of words
			// Leaves the switch for the uppercase forms below. With iFrom set, only the first
			// iFrom characters are kept, e.g. iFrom 3 turns "north" into "NOR".
			break;
		default:
			// Unknown format characters yield the literal '?'.
			return "'?'";
		}
		if (iFrom != -1)
			return "UPPER(SUBSTRING(CONCAT(''," + colName + "),1," + iFrom + "))";
		return "UPPER(" + colName + ")";
	}
}
