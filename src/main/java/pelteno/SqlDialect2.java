package pelteno;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Generic dialect. Substrings of the driver name pick per-database variants: "redshift", "tera",
 * "com.microsoft" and "rds.hana".
 */
public class SqlDialect2 extends SqlDialect {
  /**
   * The constructor value is used only by currentTimestampFunction. Other driver checks use
   * getDriverClassName(), i.e. the "drv" property.
   */
  String driverName;
  
  /**
   * Plain identifier: a letter followed by letters, digits or underscores. "ORDER_1" matches;
   * "1ST" and "my col" do not.
   */
  static String identifierPattern = "[A-Za-z][A-Za-z_0-9]*";
    
  public SqlDialect2(String driverName) {
    super();
    this.driverName = driverName;
  }

  @Override
  public String getDriverClassName() {
    return (String) params.get("drv");
  }

  @Override
  public String getJdbcUrl() {
    return (String) params.get("url");
  }

  /**
   * Appends the column data of the specified table to the select query 
   * being built.
   *  
   * @param sb The string buffer to which the column list should be appended
   * @param tableDef The table to be exported
   */
  @Override
  protected void appendTableClause(StringBuffer sb, Table tableDef) {
    Iterator<Column> iter = tableDef.columns.iterator();
    Column column;
    while (iter.hasNext()) {
      // Each column is preceded by ",\n", so this output must follow an item already in sb.
      sb.append(",\n");
      column = iter.next();
      sb.append('\t');
      if(column.keyFlag == 1) {
        sb.append("' '");
      }
      else {
        // format the column if needed. Different platform type different format.
        sb.append(formatColumn(column));
      }   

    }
    if(Log.isSourceDated(tableDef))
      sb.append("," + currentTimestampFunction());
    sb.append("\nFROM ");
   
    // Only schema and table are written here. The catalog is never included.
    if (tableDef.schema != null) {
      sb.append(formatIdentifier(tableDef.schema));
      sb.append(".");
    }
    sb.append(formatIdentifier(tableDef.tableName));
  }

  @Override
  protected String[] getQualifiedParts(Table tableDef)
  {
    String[] parts = new String[3];
    // Redshift names are lowercased and others uppercased; the catalog is kept as given. Schema
    // and tableName must be non-null.
    if (getDriverClassName().contains("redshift"))
    {
      parts[0] = tableDef.catalog; 
      parts[1] = tableDef.schema.toLowerCase();
      parts[2] = tableDef.tableName.toLowerCase();
    }
    else
    {
      parts[0] = tableDef.catalog;
      parts[1] = tableDef.schema.toUpperCase();
      parts[2] = tableDef.tableName.toUpperCase();
    }
    return parts;
  }
  
  /**
   * Returns a string expression which converts the specified timestamp 
   * column into a string.
   * 
   * @param colName Name of the column
   * @return SQL expression for the column
   */
  protected String toTimestampString(String colName) {
    // Teradata-style drivers cast to TIMESTAMP(6). All others format with TO_CHAR.
    if (getDriverClassName().contains("tera"))
        return "CAST(" + formatIdentifier(colName) + " AS TIMESTAMP(6))";
    else
      return "TO_CHAR(" + formatIdentifier(colName) + "," + timestampFormat() + ")";
  }
  
  /**
   * Returns the timestamp format for target database.
   * 
   * @return Quoted timestamp format
   */
  protected String timestampFormat() {
    // Redshift fills in real milliseconds with MS. Other drivers get a literal ".000".
    if (getDriverClassName().contains("redshift"))
        return "'YYYY-MM-DD HH24:MI:SS.MS'";
    else
        return "'YYYY-MM-DD HH24:MI:SS.000'";
  }
  
  /**
   * Formats the column data as string based on type of source DB.
   * 
   * @param column Column info
   * @return SQL expression for the column
   */
  protected String formatColumn(Column column) {
    String dataType = column.dataType.toUpperCase();
    String sql = null;
    // Numeric types pass through unchanged. Prefix checks also cover sized forms such as
    // FLOAT(53).
    if (dataType.equals("BIGINT") || dataType.equals("BYTEINT")
        || dataType.equals("BIT") || dataType.equals("DECIMAL")
        || dataType.startsWith("FLOAT") || dataType.startsWith("INT")
        || dataType.equals("INTEGER") || dataType.equals("MONEY")
        || dataType.equals("NUMBER") || dataType.equals("NUMERIC")
        || dataType.equals("REAL") || dataType.equals("SMALLINT")
        || dataType.equals("SMALLMONEY") || dataType.equals("TINYINT")) {
      sql = formatIdentifier(column.name);
    }
    else if (dataType.equals("DATE")) {
      // DATE is formatted to whole seconds.
      sql = "TO_CHAR(" + formatIdentifier(column.name) + ",'YYYY-MM-DD HH24:MI:SS')";      
  }
    else if (dataType.equals("DATETIME") || dataType.equals("DATETIME2")
        || dataType.equals("SMALLDATETIME") || dataType.equals("TIME")
        || dataType.equals("TIMESTAMP") || dataType.startsWith("TIMESTAMP(")
          || dataType.startsWith("TIMESTAMP ")) {
      sql = toTimestampString(column.name);
  }
    else if (dataType.equals("CLOB")) {
      // Large character and binary types are exported as a single-space placeholder.
      sql = "' '";
    }
    else if (dataType.equals("BLOB") || dataType.equals("LONG") 
        || dataType.equals("LONG RAW") || dataType.equals("BINARY_FLOAT")
        || dataType.equals("BINARY_DOUBLE")) {
      sql = "' '";
  }
    else if (dataType.equals("RAW")) {
      // RAW is exported as uppercase hex.
      sql = "UPPER(RAWTOHEX(" + formatIdentifier(column.name) + "))";
    }
    else if (dataType.equals("CHAR") || dataType.equals("CHARACTER")
        || dataType.equals("NCHAR") || dataType.equals("VARCHAR") 
        || dataType.equals("NVARCHAR") || dataType.equals("VARCHAR2") 
        || dataType.equals("NVARCHAR2")) {
      sql = formatIdentifier(column.name);
    }
    else {
      // Unknown types are logged at level 0 and then selected as-is.
      Log.log(0, "Warning: Unknown type " + dataType);
      sql =  formatIdentifier(column.name);
    }
    return sql;
  }
  
  /**
   * Returns a dialect-specific SQL expression for fetching the current 
   * timestamp.
   *   
   * @return SQL expression for the current timestamp
   */
  protected String currentTimestampFunction() {
    // Only drivers starting with "rds.hana" get a text timestamp with millisecond precision.
    if (driverName.startsWith("rds.hana"))
      return "TO_CHAR(SYSTIMESTAMP, 'YYYY-MM-DD HH24:MI:SS.FF3')";
    else
      return "CURRENT_TIMESTAMP";
  }
  
  /**
   * Returns true if the specified column contains numeric data, false 
   * otherwise.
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
      throw new TaskException(TaskErrorCode.NO_COLUMN_TYPE, "Type for column " + colDef.name + " is null");
    dataType = dataType.toUpperCase();
    if (dataType.startsWith("INT") || dataType.equals("BIT") 
        || dataType.equals("SMALLINT") 
      || dataType.equals("TINYINT") || dataType.equals("BIGINT") 
        || dataType.equals("DECIMAL") || dataType.startsWith("FLOAT") 
        || dataType.equals("MONEY")
      || dataType.equals("NUMBER") || dataType.equals("NUMERIC") 
        || dataType.equals("REAL") || dataType.equals("SMALLMONEY"))
      return true;
    else
      return false;
  }
  
  /**
   * Returns true if the specified column contains RAW data, false otherwise.
   * 
   * @param tableDef Table info
   * @param colName Column name
   * @return true for RAW columns
   */
  @Override
  protected boolean isRawColumn(Table tableDef, String colName) {
    Column colDef = tableDef.findColumn(colName);
    String dataType = colDef.dataType;
    if (dataType == null)
      throw new TaskException(TaskErrorCode.NO_COLUMN_TYPE, "Type for column " + colDef.name + " is null");
    // The type is not uppercased here, so only an exact "RAW" matches.
    if (dataType.equals("RAW"))
      return true;
    else
      return false;
  }

  /**
   * Returns true if the specified column contains DATE/TIMESTAMP data, 
   * false otherwise.
   * 
   * @param tableDef Table info
   * @param colName Column name
   * @return true for date and timestamp columns
   */
  @Override
  public boolean isTimestampColumn(Table tableDef, String colName) {
    Column colDef = tableDef.findColumn(colName);
    String dataType = colDef.dataType;
    if (dataType == null)
      throw new TaskException(TaskErrorCode.NO_COLUMN_TYPE, "Type for column " + colDef.name + " is null");
    dataType = dataType.toUpperCase();
    if (dataType.equals("DATE") || dataType.equals("DATETIME")
        || dataType.equals("TIMESTAMP"))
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
    String driverName = getDriverClassName();
    // The result is used by formatDatePart for the 's' format with a length.
    if (driverName.startsWith("com.microsoft") || driverName.contains("redshift"))
      return "SUBSTRING";
    else
      return "SUBSTR";
  }
  
  /**
   * Returns a dialect-specific expression for converting the column to 
   * textual string. For raw columns, this would generate a hexadecimal 
   * string (using RAWTOHEX()). Other columns are returned unchanged.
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
      throw new TaskException(TaskErrorCode.NO_COLUMN_TYPE, "Type for column " + colDef.name + " is null");
    dataType = dataType.toUpperCase();
    if (dataType.equals("RAW"))
      return "RAWTOHEX(" + colName + ")";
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
    int index;
    
    List<FormatToken> elements = parser.getTokens();
    for (FormatToken element : elements) {
      if (element.getColumnIndex() == -1)
        colName = "";
      else {
        index = element.getColumnIndex();
        column = tableDef.columns.get(index);
        colName = column.name;
      }
      sval = formatToken(element, colName);
      // Parts are joined with ||, e.g. TO_CHAR(d,'YYYY')||'-'||TO_CHAR(d,'MM').
      if (sb.length() > 0)
        sb.append("||");
      sb.append(sval);
    }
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
  public String formatToken(FormatToken element, String colName) {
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
      sqlExpr = "TO_CHAR(" + colName + ",'YYYY')";
      return sqlExpr;
      
    case 'q': // Quarter-begin 2 digits
      // Division is not integer here, so TRUNC is needed, e.g. month 5: TRUNC(4/3)=1, then
      // 1*3+1=4. LTRIM removes the sign space that TO_CHAR adds.
      sqlExpr = "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colName + ",'MM')-1)/3)*3 + 1,'09'))";
      return sqlExpr;

    case 'Q': // Quarter-end 2 digits
      sqlExpr = "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colName + ",'MM')-1)/3)*3 + 3,'09'))";
      return sqlExpr;

    case 'r': // Semi-Annual-begin 2 digits
      sqlExpr = "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colName + ",'MM')-1)/6)*6 + 1,'09'))";
      return sqlExpr;

    case 'R': // Semi-Annual-end 2 digits
      sqlExpr = "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colName + ",'MM')-1)/6)*6 + 6,'09'))";
      return sqlExpr;

    case 'M': // month 2 digits
      sqlExpr = "TO_CHAR(" + colName + ",'MM')";
      return sqlExpr;
      
    case 'd': // day 2 digits
      sqlExpr = "TO_CHAR(" + colName + ",'DD')";
      return sqlExpr;
  
    case 'H': // hour 2 digits
      sqlExpr = "TO_CHAR(" + colName + ",'HH24')";
      return sqlExpr;
      
    case 'i': // integer, optionally truncated and zero-padded
      if (iFrom == -1 && iTo == -1) {
        sqlExpr = colName;
        return sqlExpr;
      }
      try {
        if (iTo != -1) {
          // TRUNC drops the low iTo digits, e.g. 12345 with iTo 2 gives 12300.
          sqlExpr = "TRUNC(" + colName + "/POWER(10," + iTo + "))*POWER(10," + iTo + ")";
        } else
          sqlExpr = colName;
        if (iFrom == -1)
          return sqlExpr;
        // The mask has iFrom zeros. LTRIM strips the leading sign position from TO_CHAR's output.
        sqlExpr = "LTRIM(TO_CHAR(" + sqlExpr + ",'";
        for (int i = 0; i < iFrom; i++) {
          sqlExpr += "0";
        }
        sqlExpr += "'))";
        return sqlExpr;
      } catch (NumberFormatException e) {
      }
    case 's': // first letter of words
      break;
    default:
      return "'?'";
    }
    if (iFrom != -1)
      return "UPPER(" + getSubstrFunction() + "(" + colName + ",1," + iFrom + "))";
    return "UPPER(" + colName + ")";
  }
  
  //Form select statement for a column
  public String selectColumnExpr(Column column) {

    String dataType = column.dataType.toUpperCase();
    // For numeric types, a null value becomes 0 or '0'.
    if (dataType.equals("NUMBER") || dataType.equals("BYTEINT") || dataType.equals("SMALLINT") 
        || dataType.startsWith("INT")|| dataType.equals("BIGINT") 
        || dataType.equals("DECIMAL") || dataType.equals("NUMERIC") 
        || dataType.startsWith("FLOAT")|| dataType.equals("REAL") 
        || dataType.equals("DOUBLE PRECISION")) {
      if (column.colScale == 0)
        return "nvl(" + column.name + ",0)";
      else if (column.colScale == -1) {
        // Scale -1 means unspecified. Whole values within ±9999999999999 print as integers, e.g.
        // 42.0 gives "42". Others use a six-decimal exponent, e.g. 0.5 gives "5.000000E-01".
        return "case when mod(" + column.name + ",1) = 0 and "
          + column.name + " BETWEEN -9999999999999 AND 9999999999999 "
          + "then trim(CAST(" + column.name + " AS BIGINT)||'')"
          + " else nvl(ltrim(to_char(" + column.name + ",'0.000000EEEE')),'0')"
          + " end";
      }
      else {
        StringBuffer sb = new StringBuffer();
        // Builds the mask from length and scale, e.g. length 8, scale 2: five 9s, then "0.", then
        // "00", giving '999990.00'.
        for (int i = 0; i < column.length - column.colScale - 1; i++)
          sb.append("9");
        sb.append("0.");
        for (int i = 0; i < column.colScale; i++)
          sb.append("0");
        return "nvl(ltrim(to_char(" + column.name + ",'" + sb +"')),'0')";
      }

    } else if (dataType.equals("FLOAT")) {
      return "nvl(to_char("+column.name+"),'0')";
    } else if (dataType.equals("DATE")) {
      // A null DATE becomes 1970-01-01. Six zero fraction digits are appended.
      return "TO_CHAR(nvl(" + column.name
        + ",to_date('1970-01-01','yyyy-MM-dd')),'YYYY-MM-DD HH24:MI:SS')||'.000000'";
    } else if (dataType.startsWith("TIMESTAMP")) {
      // A null timestamp defaults to 1970-01-01 and uses the driver's timestampFormat.
      return "TO_CHAR(nvl(" + column.name
        + ",to_date('1970-01-01','yyyy-MM-dd'))," + timestampFormat() + ")";
    } else if (dataType.startsWith("LONG")) {

      // placeholder value instead of the column data
      return "' '";
    } else
      return "nvl(" + column.name + ",' ')";
  }
  
  //Return keyword by database
  public String getCurrentTimestamp()
  {
    return "CURRENT_TIMESTAMP";
  }
  
  //Return keyword by database
  public String getCurrentTimestampQuery()
  {
      return "SELECT CURRENT_TIMESTAMP FROM DUAL";
  }
  
  public String getConcatOperator()
  {
     return "||"; 
  }

    @Override
    public String formatIdentifier(String s)
    {
        // Names matching identifierPattern go through quoteIfReserved. Other names are decoded
        // with NameUtil.decode and double-quoted.
        if (Pattern.matches(identifierPattern, s))
            return quoteIfReserved(s);
        else
            return "\"" + NameUtil.decode(s) + "\"";
    }

}
