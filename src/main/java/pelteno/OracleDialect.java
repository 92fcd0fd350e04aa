/*
 * Provides the Oracle form of the SQL dialect: the driver and JDBC URL, identifier quoting, column
 * type checks, and the SQL text built for previews, partition keys and null-safe value rendering.
 * appendTableClause writes one select-list item per column, each preceded by a comma, so a caller
 * such as buildPreviewQuery must append a first item before calling it. loadTableMetadata reads
 * column type names either through a zero-row query or through the inherited lookup, and the type
 * checks and expression builders later compare against those names. formatToken turns the tokens
 * of a partition format into SQL pieces, which getPartitionExpr joins with ||.
 */
package pelteno;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Pattern;

public class OracleDialect extends SqlDialect {

	/**
	 * A letter followed by letters, digits or underscores may appear unquoted; formatIdentifier
	 * quotes any other name.
	 */
	static String identifierPattern = "[A-Za-z][A-Za-z_0-9]*";

	@Override
	public String getDriverClassName() {
		return "oracle.jdbc.driver.OracleDriver";
	}

	@Override
	public String getJdbcUrl() {
		// An explicit url parameter wins over every other setting.
		String url = (String) params.get("url");
		if (url != null && url.length() > 0)
			return url;

		String port = (String) params.get("port");
		// The port defaults to 1521 when it is missing or empty.
		if (port == null || port.length() == 0)
			port = "1521";

		String db = (String) params.get("db");
		if (db == null) {
			db = "";
		} else {
			// A db value starting with a colon is appended straight after the port, so ":abc"
			// gives host:1521:abc. Any other value follows a slash, and a missing db leaves the
			// URL ending in a slash.
			if (db.startsWith(":")) {
				return "jdbc:oracle:thin:" + params.get("uid") + "/" + params.get("pwd") + "@"
						+ params.get("host") + ":" + port + db;
			}
		}

		return "jdbc:oracle:thin:" + params.get("uid") + "/" + params.get("pwd") + "@" + params.get("host")
				+ ":" + port + "/" + db;
	}

	@Override
	protected void appendTableClause(StringBuffer sql, Table tableDef) {
		// Each item starts with a comma and a newline, so this method never writes the first item
		// of the select list.
		for (Column col : tableDef.columns) {
			sql.append(",\n");
			String type = col.dataType.toUpperCase();
			sql.append('\t');
			// A column with key flag 1 is replaced by a blank literal instead of being read.
			if (col.keyFlag == 1) {
				sql.append("' '");
			} else if (type.equals("BIGINT") || type.equals("BIT") || type.equals("DECIMAL") || type.equals("FLOAT")
					|| type.equals("INT") || type.equals("MONEY") || type.equals("NUMBER") || type.equals("NUMERIC")
					|| type.equals("REAL") || type.equals("SMALLINT") || type.equals("SMALLMONEY")
					|| type.equals("TINYINT")) {
				sql.append(formatIdentifier(col.name));
			} else if (type.equals("DATE")) {
				sql.append("TO_CHAR(");
				sql.append(formatIdentifier(col.name));
				sql.append(",'YYYY-MM-DD HH24:MI:SS')");
			} else if (type.equals("DATE") || type.equals("DATETIME") || type.equals("DATETIME2")
					|| type.equals("SMALLDATETIME") || type.equals("TIME") || type.equals("TIMESTAMP")
					|| type.startsWith("TIMESTAMP(") || type.startsWith("TIMESTAMP ")) {
				sql.append("TO_CHAR(");
				sql.append(formatIdentifier(col.name));
				sql.append(",'YYYY-MM-DD HH24:MI:SS.FF6')");
			} else if (type.equals("CLOB")) {
				sql.append(formatIdentifier(col.name));
			} else if (type.equals("BLOB") || type.equals("LONG") || type.equals("LONG RAW")
					|| type.equals("BINARY_FLOAT") || type.equals("BINARY_DOUBLE")) {
				sql.append("' '");
			} else if (type.equals("RAW")) {
				// RAW values come back as uppercase hex text.
				sql.append("UPPER(RAWTOHEX(");
				sql.append(formatIdentifier(col.name));
				sql.append("))");
			} else if (type.equals("CHAR") || type.equals("NCHAR") || type.equals("VARCHAR") || type.equals("NVARCHAR")
					|| type.equals("VARCHAR2") || type.equals("NVARCHAR2")) {
				sql.append(formatIdentifier(col.name));
			} else {
				Log.log(0, "Warning: Unknown type " + type);
				sql.append(formatIdentifier(col.name));
			}
		}

		// A source-dated table gets one extra trailing item: the database's current timestamp to
		// milliseconds.
		if (Log.isSourceDated(tableDef))
			sql.append(",TO_CHAR(SYSTIMESTAMP, 'YYYY-MM-DD HH24:MI:SS.FF3')");

		sql.append("\nFROM ");
		// A null schema leaves the table name unqualified.
		if (tableDef.schema != null) {
			sql.append(formatIdentifier(tableDef.schema));
			sql.append(".");
		}
		sql.append(formatIdentifier(tableDef.tableName));
	}

	@Override
	public boolean isNumericColumn(Table tabledef, String fld) {
		// Unlike isTimestampColumn, this check does not uppercase the type name, so only uppercase
		// type names match.
		Column col = tabledef.findColumn(fld);
		String type = col.dataType;
		if (type == null)
			throw new TaskException(TaskErrorCode.NO_COLUMN_TYPE, "Type for column " + col.name + " is null");
		if (type != null && (type.equals("INT") || type.equals("BIT") || type.equals("INT") || type.equals("SMALLINT")
				|| type.equals("TINYINT") || type.equals("BIGINT") || type.equals("DECIMAL") || type.equals("FLOAT")
				|| type.equals("MONEY") || type.equals("NUMBER") || type.equals("NUMERIC") || type.equals("REAL")
				|| type.equals("SMALLMONEY")))
			return true;
		return false;
	}

	@Override
	protected String[] getQualifiedParts(Table tableDef) {
		String[] parts = new String[3];
		parts[0] = null;
		parts[1] = tableDef.schema;
		parts[2] = tableDef.tableName;
		return parts;
	}

	@Override
	public Table loadTableMetadata(Object conn, String tableName) {
		Connection connection = (Connection) conn;
		Table tableDef = new Table(tableName);

		// A backslash, [, % or / in the schema or table name sends the lookup through a direct
		// query with quoted names instead of the inherited lookup.
		boolean specialChars = false;
		StringBuffer sb = new StringBuffer(tableDef.schema + tableDef.tableName);
		for (int i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) == '\\' || sb.charAt(i) == '[' || sb.charAt(i) == '%' || sb.charAt(i) == '/') {
				specialChars = true;
				break;
			}
		}

		if (specialChars) {
			// WHERE 1 = 2 returns no rows, so only the result metadata is used. For example,
			// schema S and table A/B give SELECT * FROM "S"."A/B" WHERE 1 = 2.
			query = "SELECT * FROM " + (tableDef.schema == null ? "" : "\"" + tableDef.schema + "\".") + "\"" + tableDef.tableName + "\" WHERE 1 = 2";
			Statement stmt = null;
			ResultSet rs;
			try {
				stmt = connection.createStatement();
				rs = stmt.executeQuery(query);
				ResultSetMetaData m = rs.getMetaData();
				for (int i = 0; i < m.getColumnCount(); i++) {
					Column col = new Column();
					col.name = m.getColumnName(i + 1);
					col.dataType = m.getColumnTypeName(i + 1);
					// A single CLOB column marks the whole table as partitioned.
					if (col.dataType.equals("CLOB"))
						tableDef.partitioned = true;
					// RAW lengths come from the display size; the lengths of other types come from
					// the precision.
					if (col.dataType.equals("RAW"))
						col.length = m.getColumnDisplaySize(i + 1);
					else
						col.length = m.getPrecision(i + 1);
					col.colScale = m.getScale(i + 1);
					col.sqlType = m.getColumnType(i + 1);
					tableDef.columns.add(col);
				}
				rs.close();
				stmt.close();
			} catch (SQLException e) {
				throw sneakyThrow(e);
			} finally {
				// On an error the statement, and with it the result set, is closed here.
				try {
					if (stmt != null)
						stmt.close();
				} catch (SQLException e) {
					// Ignore as we are in finally block
				}
			}
		} else {
			tableDef = super.loadTableMetadata(connection, tableName);
		}

		// Both paths must find at least one column; otherwise the table is reported as having
		// none.
		if (tableDef.columns.size() == 0)
			throw new TaskException(TaskErrorCode.UNKNOWN_ERROR, "No columns found for table " + tableName);

		return tableDef;
	}

	@Override
	protected boolean isRawColumn(Table tabledef, String fld) {
		Column col = tabledef.findColumn(fld);
		String type = col.dataType;
		if (type == null)
			throw new TaskException(TaskErrorCode.NO_COLUMN_TYPE, "Type for column " + col.name + " is null");
		if (type != null && type.equals("RAW"))
			return true;
		return false;
	}

	@Override
	public boolean isTimestampColumn(Table tableDef, String fld) {
		Column col = tableDef.findColumn(fld);
		String type = col.dataType;
		if (type == null)
			throw new TaskException(TaskErrorCode.NO_COLUMN_TYPE, "Type for column " + col.name + " is null");
		type = type.toUpperCase();
		if (type != null && (type.equals("DATE") || type.startsWith("TIMESTAMP")))
			return true;
		return false;
	}

	@Override
	protected String getSubstrFunction() {
		return "SUBSTR";
	}

	@Override
	protected String getHexExpr(Table tableDef, String fld) {
		Column col = tableDef.findColumn(fld);
		String type = col.dataType;
		if (type == null)
			throw new TaskException(TaskErrorCode.NO_COLUMN_TYPE, "Type for column " + col.name + " is null");
		type = type.toUpperCase();
		// Only RAW columns are wrapped in RAWTOHEX; other columns return the field text as given.
		if (type.equals("RAW"))
			return "RAWTOHEX(" + fld + ")";
		else
			return fld;
	}

	@Override
	protected String toDateExpr(String expr) {
		return "TO_DATE(" + padDateLiteral(expr) + ",'YYYY-MM-DD')";
	}

	@Override
	protected String toCharExpr(String expr) {
		return "TO_CHAR(" + padDateLiteral(expr) + ",'YYYY-MM-DD')";
	}

	@Override
	protected String getPartitionExpr(Table tableDef, String format) {
		FormatParser parser = new FormatParser(format);
		List<FormatToken> tokens = parser.getTokens();
		StringBuilder sb = new StringBuilder();
		for (FormatToken token : tokens) {
			// A token with column index -1 is literal text and needs no column name.
			String fieldName = token.getColumnIndex() == -1 ? "" : tableDef.columns.get(token.getColumnIndex()).name;
			String expression = formatToken(token, fieldName);
			if (sb.length() > 0)
				sb.append("||");
			sb.append(expression);
		}

		return sb.toString();
	}

	@Override
	public String formatToken(FormatToken token, String fieldName) {
		char tokenType = token.getFormatChar();
		// A literal token is emitted as quoted SQL text.
		if (token.getColumnIndex() == -1)
			return "'" + token.getText() + "'";
		else {
			int[] sizes = token.getSizes();
			int size = sizes[0];
			int precision = sizes[1];
			switch (tokenType) {
			case 'y':
				return "TO_CHAR(" + fieldName + ",'YYYY')";
			case 'r':
				// This gives the start month of the half year. For month 8, (8-1)/6 truncates to
				// 1, and 1*6+1 gives 7, formatted '07'. 'R' adds 6 instead, giving 12.
				return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + fieldName + ",'MM')-1)/6)*6 + 1,'09'))";
			case 'R':
				return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + fieldName + ",'MM')-1)/6)*6 + 6,'09'))";
			case 'M':
				return "TO_CHAR(" + fieldName + ",'MM')";
			case 'q':
				// This gives the start month of the quarter. For month 8, (8-1)/3 truncates to 2,
				// and 2*3+1 gives 7. 'Q' gives the end month, 9.
				return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + fieldName + ",'MM')-1)/3)*3 + 1,'09'))";
			case 'Q':
				return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + fieldName + ",'MM')-1)/3)*3 + 3,'09'))";
			case 'd':
				return "TO_CHAR(" + fieldName + ",'DD')";
			case 'H':
				return "TO_CHAR(" + fieldName + ",'HH24')";
			case 's':
				// With a size, only the first size characters are kept, uppercased.
				if (size != -1)
					return "UPPER(SUBSTR(" + fieldName + ",1," + size + "))";
				else {
					return "UPPER(" + fieldName + ")";
				}
			case 'i':
				if (size == -1 && precision == -1)
					return fieldName;
				try {
					String values = "";
					String rtnfunc;
					// Precision drops that many low digits, and size zero-pads to that many
					// digits. For example, precision 2 and size 5 turn 12345 into 12300 and then
					// '12300'.
					if (precision != -1)
						rtnfunc = "TRUNC(" + fieldName + "/POWER(10," + precision + "))" + "*POWER(10," + precision
								+ ")";
					else
						rtnfunc = fieldName;

					if (size == -1) {
						return rtnfunc;
					} else {
						values = "LTRIM(TO_CHAR(" + rtnfunc + ",'";
						for (int i = 0; i < size; i++) {
							values += "0";
						}
						values += "'))";
					}
					return values;

				} catch (NumberFormatException nfe) {
					if (size != -1)
						return "UPPER(SUBSTR(" + fieldName + ",1," + size + "))";
					return "UPPER(" + fieldName + ")";
				}
			}
		}
		// A column token with any other format character gives the literal '?'.
		return "'?'";
	}

	public String nullSafeExpression(Column col) {
		String type = col.dataType;

		// The type name is compared without uppercasing.
		if (type.equals("NUMBER")) {
			// Scale 0 maps null to 0. Scale -1 writes whole numbers of up to thirteen digits as
			// plain text and any other value in scientific notation, with null giving '0'.
			if (col.colScale == 0)
				return "nvl(" + formatIdentifier(col.name) + ",0)";
			else if (col.colScale == -1)
				return "case when mod(" + formatIdentifier(col.name) + ",1) = 0 and " + formatIdentifier(col.name)
						+ " BETWEEN -9999999999999 AND 9999999999999 then trim(" + formatIdentifier(col.name)
						+ "||'') else nvl(ltrim(to_char(" + formatIdentifier(col.name)
						+ ",'0.000000EEEE')),'0') end";
			else {
				StringBuffer sb = new StringBuffer();
				// The mask holds length minus scale minus one nines, then 0., then scale zeros.
				// For example, length 8 and scale 2 give 999990.00.
				for (int i = 0; i < col.length - col.colScale - 1; i++) {
					sb.append("9");
				}
				sb.append("0.");
				for (int i = 0; i < col.colScale; i++) {
					sb.append("0");
				}
				return "nvl(ltrim(to_char(" + formatIdentifier(col.name) + ",'" + sb + "')),'0')";
			}
		} else if (type.equals("FLOAT"))
			return "nvl(to_char(" + formatIdentifier(col.name) + "),'0')";
		else if (type.equals("DATE"))
			return "TO_CHAR(nvl(" + formatIdentifier(col.name)
					+ ",to_date('1970-01-01','yyyy-MM-dd')),'YYYY-MM-DD HH24:MI:SS')||'.000000'";
		else if (type.startsWith("TIMESTAMP"))
			return "TO_CHAR(nvl(" + formatIdentifier(col.name)
					+ ",to_date('1970-01-01','yyyy-MM-dd')),'YYYY-MM-DD HH24:MI:SS.FF')";
		else if (type.startsWith("LONG"))
			return "' '";
		else if (type.startsWith("RAW"))
			return "NVL(UPPER(RAWTOHEX(" + formatIdentifier(col.name) + ")), ' ')";
		else
			return "nvl(" + formatIdentifier(col.name) + ",' ')";
	}

	@Override
	protected String buildPreviewQuery(Table tableDef, int limit) {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT\n");
		// The 'A' literal fills the first select-list slot that appendTableClause expects.
		sql.append("'A'");
		appendTableClause(sql, tableDef);
		// ROWNUM caps the preview, so a limit of 10 returns at most ten rows.
		sql.append("\nWHERE ROWNUM <= " + limit);
		return sql.toString();
	}

	public String getCurrentTimestampExpr() {
		return "SYSDATE";
	}

	public String getCurrentDateQuery() {
		return "SELECT SYSDATE FROM DUAL";
	}

	public String getConcatOperator() {
		return "||";
	}

	@Override
	public String formatIdentifier(String name) {
		// A name that fits the pattern may still be quoted if it is reserved; any other name is
		// decoded and wrapped in double quotes.
		if (Pattern.matches(identifierPattern, name))
			return quoteIfReserved(name);
		else
			return ("\"" + NameUtil.decode(name) + "\"");
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
