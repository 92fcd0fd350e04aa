/*
 * Produces MariaDB SQL text for the dialect layer: the JDBC driver and URL, a select list that
 * turns each column into a text or number form, partition-name expressions built from format
 * tokens, a preview query and identifier quoting. The column type checks look a column up by name
 * and raise TaskException when its type is null. buildPreviewQuery writes the first select item
 * and then lets appendTableClause add the columns and the FROM part.
 */
package pelteno;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class MariaDbDialect extends SqlDialect {
	/**
	 * Plain names such as order_2 match and go to quoteIfReserved; names like 2nd or my-col don't.
	 */
	static String identifierPattern = "[A-Za-z_][A-Za-z_0-9]*";
	
	@Override
	public String getDriverClassName() {
		return "org.mariadb.jdbc.Driver";
	}

	@Override
	public String getJdbcUrl() {
		String host = (String)params.get("host");
		String port = (String)params.get("port");
		String db = (String)params.get("db");
		String options = (String)params.get("options");

		return "jdbc:mariadb://" + host + ((port==null || port.length()==0) ? "" : ":" + port) 
				+ ((db==null || db.length()==0) ? "" : "/" + db)
				+ "?useUnicode=true&characterEncoding=UTF-8" 
				+ ((options == null || options.length()==0) ? "" : "&" + options);
	}
	
	@Override
	protected void appendTableClause(StringBuffer buf, Table t) {
		// Each column is preceded by a comma, so the caller must already have written a first
		// select item.
		for (Iterator<Column> col = t.columns.iterator(); col.hasNext();) {
			buf.append(",\n");
			Column c = col.next();
			// Upper-casing makes the type match case-insensitive.
			String dt = c.dataType.toUpperCase();
			buf.append('\t');
			
			// Key-flag columns and the binary types below become a single-space literal, so their
			// values are not read.
			if (c.keyFlag == 1) {
				buf.append("' '");
			} else if (dt.equals("BIGINT") || dt.equals("DECIMAL") || dt.equals("DOUBLE") || dt.equals("FLOAT") || dt.equals("INT") || dt.equals("INTEGER") || dt.equals("MEDIUMINT") || dt.equals("NUMERIC") || dt.equals("REAL") || dt.equals("SMALLINT") || dt.equals("TINYINT") || dt.equals("YEAR")) {
				buf.append("CAST(`");
				buf.append(c.name);
				buf.append("` AS CHAR)");	
			} else if (dt.equals("BIT")) {
				// BIT comes out as a number, e.g. b'101' gives 5.
				buf.append("CAST(`" + c.name + "` AS UNSIGNED)");
			} else if (dt.equals("TIME")) {
				// TIME gets a fixed date so it matches the date format below; 13:05:00 gives
				// '1900-01-01 13:05:00.000000'.
				buf.append("CONCAT('1900-01-01 ',DATE_FORMAT(`" + c.name + "`, '%T.%f'))");
			} else if (dt.equals("DATE") || dt.equals("DATETIME") || dt.equals("TIMESTAMP")) {
				buf.append("DATE_FORMAT(`" + c.name + "`, '%Y-%m-%d %T.%f')");
			} else if (dt.equals("BINARY") || dt.equals("VARBINARY") || dt.equals("BLOB") || dt.equals("LONGBLOB") || dt.equals("MEDIUMBLOB") || dt.equals("TINYBLOB")) {
				buf.append("' '");
			} else if (dt.equals("ENUM")) {
				// Adding 0 yields the ENUM's index, not its label.
				buf.append("`" + c.name);
				buf.append("`+0");
			} else {
				buf.append("`" + c.name + "`");
			}
		}
		
		// For source-dated tables the current time is added as one extra column after all table
		// columns.
		if (Log.isSourceDated(t))
			buf.append(",NOW()");

		buf.append("\nFROM ");
		
		if (t.schema != null) {
			buf.append(formatIdentifier(t.schema));
			buf.append(".");
		}
		
		buf.append(formatIdentifier(t.tableName));
	}
	
	@Override
	public boolean isNumericColumn(Table t, String colName) {
		Column c = t.findColumn(colName);
		String type = c.dataType;

		if (type == null)
			throw new TaskException(TaskErrorCode.NO_COLUMN_TYPE, "Type for column " + c.name + " is null");

		// The match here is case sensitive, so a type of "int" gives false.
		if ((type.equals("INT") || type.equals("BIT") || type.equals("INT")
				|| type.equals("SMALLINT") || type.equals("TINYINT") || type.equals("BIGINT")
				|| type.equals("DECIMAL") || type.equals("FLOAT") || type.equals("MONEY")
				|| type.equals("NUMBER") || type.equals("NUMERIC")|| type.equals("REAL")
				|| type.equals("SMALLMONEY")))
			return true;
		else
			return false;
	}

	@Override
	protected String[] getQualifiedParts(Table t) {
		return new String[] { t.schema, null, t.tableName };
	}
	
	@Override
	protected boolean isRawColumn(Table t, String colName) {
		Column c = t.findColumn(colName);
		String type = c.dataType;
		
		if (type == null)
			throw new TaskException(TaskErrorCode.NO_COLUMN_TYPE, "Type for column " + c.name + " is null");
		
		// Only the exact type "RAW" counts.
		if (type.equals("RAW")) 
			return true;
		else
			return false;
	}

	@Override
	public boolean isTimestampColumn(Table t, String colName)
	{
		Column c = t.findColumn(colName);
		String type = c.dataType;
		
		if (type == null) 
			throw new TaskException(TaskErrorCode.NO_COLUMN_TYPE, "Type for column " + c.name + " is null");
		type = type.toUpperCase();
		
		// startsWith lets TIMESTAMP(6) count; DATETIME does not.
		if (type.equals("DATE") || type.startsWith("TIMESTAMP"))
			return true;
		else
			return false;
	}

	@Override
	protected String getSubstrFunction() {
		return "SUBSTR";
	}

	@Override
	protected String getHexExpr(Table t, String colRef) {
		Column c = t.findColumn(colRef);
		String type = c.dataType;
		
		if (type == null)
			throw new TaskException(TaskErrorCode.NO_COLUMN_TYPE, "Type for column " + c.name + " is null");
		type = type.toUpperCase();
		
		// Only RAW columns are wrapped; the reference is otherwise returned as given.
		if (type.equals("RAW"))
			return "RAWTOHEX("+ colRef +")";
		else
			return colRef;
	}
	
	@Override
	protected String toDateExpr(String col) {
		// padDateLiteral's result is cut to a date-only form, as in toCharExpr.
		return "DATE_FORMAT("+padDateLiteral(col)+",'%Y-%m-%d')";
	}
	
	@Override
	protected String toCharExpr(String col) {
		return "DATE_FORMAT("+padDateLiteral(col)+",'%Y-%m-%d')";		
	}
	
	@Override
	protected String getPartitionExpr(Table t, String format) {
		FormatParser fmt = new FormatParser(format);
		StringBuilder nameStr = new StringBuilder();
		
		List<FormatToken> tokens = fmt.getTokens();
		
		for (FormatToken tok : tokens) {
			
			// Literal tokens have column index -1 and get no column name. The translated pieces
			// are joined with CONCAT, as || is a logical OR in the default SQL mode.
			String s = formatToken(tok, tok.getColumnIndex() == -1 ? "" : t.columns.get(tok.getColumnIndex()).name);
			
			// Tokens y, literal '-' and M give CONCAT(yearExpr,'-',monthExpr).
			if (nameStr.length() > 0)
				nameStr.append(",");
			
			nameStr.append(s);
		}
		
		return "CONCAT(" + nameStr.toString() + ")";
	}
	
	@Override
	public String formatToken(FormatToken tok, String colName) {
		int s[];
		int sz1, sz2;
		
		// Literal text is quoted as is; sizes are read only for column tokens.
		if (tok.getColumnIndex() == -1)
			return "'"+tok.getText()+"'";
		else {
			s = tok.getSizes();
			sz1 = s[0];
			sz2 = s[1];
		}
		
		switch (tok.getFormatChar()) {
		// Half-year start month: August gives TRUNC(7/6)*6+1 = 7, and 'R' gives 12; '09' pads to
		// two digits.
		case 'r':
			return "LTRIM(TO_CHAR("+
					"TRUNC(TO_NUMBER(TO_CHAR("+colName+",'MM')-1)/6)*6 + 1"+
			",'09'))";
		case 'R':
			return "LTRIM(TO_CHAR("+
					"TRUNC(TO_NUMBER(TO_CHAR("+colName+",'MM')-1)/6)*6 + 6"+
			",'09'))";
			
		case 'H':
			return "TO_CHAR("+colName+",'HH24')";
		case 'M':
			return "TO_CHAR("+colName+",'MM')";
		case 'd':
			return "TO_CHAR("+colName+",'DD')";
		case 'y':
			return "TO_CHAR("+colName+",'YYYY')";
		case 'q':
			// Quarter start month: May gives TRUNC(4/3)*3+1 = 4, and 'Q' gives 6.
			return "LTRIM(TO_CHAR("+
					"TRUNC(TO_NUMBER(TO_CHAR("+colName+",'MM')-1)/3)*3 + 1"+
			",'09'))";
		case 'Q':
			return "LTRIM(TO_CHAR("+
					"TRUNC(TO_NUMBER(TO_CHAR("+colName+",'MM')-1)/3)*3 + 3"+
			",'09'))";
		case 's':
			// A size of -1 means none; otherwise only the first sz1 characters are kept.
			if (sz1 != -1) 
				return "UPPER(SUBSTR("+colName+",1,"+sz1+"))";
			else
				return "UPPER("+colName+")";
		case 'i':
			if (sz1 == -1 && sz2 == -1)
				return colName;
			
			try {
				String truncExp = "";
				
				// sz2 rounds down to a multiple of 10^sz2 and sz1 zero-pads to that width; 345
				// with sz2 2 and sz1 4 gives '0300'.
				if (sz2 != -1) {
					
					truncExp = "TRUNC("+colName+"/POWER(10,"+sz2+"))*POWER(10,"+sz2+")";
				} else
					truncExp = colName;
				
				if (sz1 == -1)
					return truncExp;
				
				String pad = "LTRIM(TO_CHAR("+
						truncExp + 
						",'";
				
				for (int x=0; x<sz1; x++) 
					pad += "0";
				
				pad += "'))";
				
				return pad;
				
			} catch (NumberFormatException nfe) {}
		// Unknown format characters yield the literal '?'.
		default:
			return "'?'";
		}
	}
	
	public String toCharExpression(Column c) {
	    String dt = c.dataType;
	    if (dt.equals("NUMBER")) {
	        // Scale 0 keeps the number, scale -1 marks a varying scale.
	        if (c.colScale == 0) 
	            return "nvl("+c.name+",0)";
	        else if (c.colScale == -1) 
	            return "case when mod("+c.name+",1) = 0 and "+c.name+" BETWEEN -9999999999999 AND 9999999999999 then trim("+c.name+"||'') else nvl(ltrim(to_char(" + c.name+",'0.000000EEEE')),'0') end";
	        else {
	            StringBuffer pad = new StringBuffer();
	            // Length 5 and scale 2 give the mask 990.00.
	            for (int x = 0; x < c.length - c.colScale - 1; x++) pad.append("9");
	            pad.append("0.");
	            for (int x = 0; x < c.colScale; x++) pad.append("0");
	            return "nvl(ltrim(to_char("+c.name+",'"+pad+"')),'0')";
	        }
	    } else if (dt.equals("FLOAT"))
		return "nvl(to_char("+c.name+"),'0')";
	    else if (dt.equals("DATE"))
		return "TO_CHAR(nvl("+c.name+",to_date('1970-01-01','yyyy-MM-dd')),'YYYY-MM-DD HH24:MI:SS')||'.000000'";
	    else if (dt.startsWith("TIMESTAMP"))
		return "TO_CHAR(nvl("+c.name+",to_date('1970-01-01','yyyy-MM-dd')),'YYYY-MM-DD HH24:MI:SS.FF')";
	    else if (dt.startsWith("LONG"))
		return "' '";
	    // Other types have null replaced by a single space.
	    return "nvl("+c.name+",' ')";
	}

	
	public String getSysdate() {
		return "SYSDATE()";
	}

	public String getSysdateQuery() {
		return "SELECT SYSDATE() FROM DUAL";
	}
	
	public String getConcatOperator() {
		return "||";
	}

	@Override
	protected String buildPreviewQuery(Table t, int rows) {
		StringBuffer sb = new StringBuffer();

		sb.append("SELECT \n");
		sb.append("'A'");
		// The 'A' literal is the first select item that appendTableClause expects.
		appendTableClause(sb, t);
		// LIMIT caps the number of returned rows.
		sb.append("\nLIMIT " + rows);
		
		return sb.toString();
	}

	@Override
	public String formatIdentifier(String name) {
		// Names outside the pattern are decoded by NameUtil and always backquoted.
		if (Pattern.matches(identifierPattern, name))
			return quoteIfReserved(name);
		else
			return "`"+NameUtil.decode(name)+"`";
	}
}
