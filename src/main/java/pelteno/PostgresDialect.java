/*
 * Builds PostgreSQL-specific SQL text: the JDBC URL, a SELECT column list that renders each column
 * according to its declared type, type tests on named columns, partition-key expressions parsed
 * from a format string, and identifiers quoted where needed. appendTableClause writes a comma
 * before every column, so the caller must already have written the first select item, as
 * buildPreviewQuery does with 'A'. getPartitionExpr runs each parsed token through formatToken and
 * joins the pieces with ||. Each method that looks a column up by name throws TaskException when
 * that column's data type is null.
 */
package pelteno;

import java.util.Iterator;
import java.util.regex.Pattern;

public class PostgresDialect extends SqlDialect
{
    /**
     * Identifiers that match this pattern go to quoteName unchanged; any other identifier is first
     * passed through NameUtil.decode and then wrapped in double quotes.
     */
    static String IDENTIFIER_REGEX = "[A-Za-z_][A-Za-z_0-9]*";

    @Override
    public String getDriverClassName() {
        return "org.postgresql.Driver";
    }

    @Override
    public String getJdbcUrl() {
        String options = (String) this.params.get("options");
        String port = (String) this.params.get("port");
        String db = (String) this.params.get("db");
        return "jdbc:postgresql://" + this.params.get("host") + (port == null ? "" : ":" + port) + "/" + db + (options != null && options.length() != 0 ? "?" + options : "");
    }

    @Override
    protected void appendTableClause(StringBuffer sb, Table table) {
        Iterator i = table.columns.iterator();
        while (i.hasNext()) {
            // Every column, the first included, is preceded by a comma and newline, and each
            // column yields exactly one select item, in table order.
            sb.append(",\n");
            Column col = (Column) i.next();
            // Upper-casing makes the comparisons below case-insensitive, so int and INT take the
            // same branch.
            String colType = col.dataType.toUpperCase();
            sb.append('\t');
            // Key-flagged columns (keyFlag 1) are emitted as the literal ' ' instead of their
            // value, which keeps their position in the row.
            if (col.keyFlag == 1) {
                sb.append("' '");
            } else if (!colType.equals("BIGINT") && !colType.equals("DECIMAL") && !colType.equals("DOUBLE") && !colType.equals("FLOAT") && !colType.equals("INT") && !colType.equals("INTEGER") && !colType.equals("MEDIUMINT") && !colType.equals("NUMERIC") && !colType.equals("REAL") && !colType.equals("SMALLINT") && !colType.equals("TINYINT") && !colType.equals("YEAR")) {
                // This branch handles the non-numeric types. The numeric types listed in the
                // condition above fall through to the CAST ... AS VARCHAR at the end.
                if (colType.equals("BIT")) {
                    sb.append("CAST(\"" + col.name + "\" AS BIGINT)");
                } else if (colType.equals("TIME")) {
                    // TIME keeps only the time of day, with microseconds; the date-like types
                    // below use the same pattern preceded by the date.
                    sb.append("TO_CHAR(\"" + col.name + "\", 'HH24:MI:SS.FF6')");
                } else if (colType.equals("DATE") || colType.equals("DATETIME") || colType.equals("TIMESTAMP")) {
                    sb.append("TO_CHAR(\"" + col.name + "\", 'YYYY-MM-DD HH24:MI:SS.FF6')");
                } else if (colType.equals("TIMESTAMPTZ")) {
                    sb.append("TO_CHAR(\"" + col.name + "\", 'YYYY-MM-DD HH24:MI:SS.FF6')");
                } else if (!colType.equals("BINARY") && !colType.equals("VARBINARY") && !colType.equals("BLOB") && !colType.equals("LONGBLOB") && !colType.equals("MEDIUMBLOB") && !colType.equals("TINYBLOB")) {
                    if (colType.equals("MONEY")) {
                        // MONEY is converted through numeric to varchar, and COALESCE turns a null
                        // into an empty string.
                        sb.append("COALESCE(" + col.name + "::numeric::varchar, '')");
                    } else if (colType.equals("ENUM")) {
                        // ENUM columns are written as the quoted name followed by +0.
                        sb.append("\"" + col.name);
                        sb.append("\"+0");
                    } else {
                        sb.append("\"" + col.name + "\"");
                    }
                } else {
                    // Binary and blob types become the placeholder ' ', so the select list still
                    // has one item per column.
                    sb.append("' '");
                }
            } else {
                sb.append("CAST(\"");
                sb.append(col.name);
                sb.append("\" AS VARCHAR)");
            }
        }
        // When Log.isSourceDated holds for the table, one extra item with the current server time
        // is appended after all table columns, using the DATE pattern.
        if (Log.isSourceDated(table)) {
            sb.append(",TO_CHAR(NOW(), 'YYYY-MM-DD HH24:MI:SS.FF6')");
        }
        sb.append("\nFROM ");
        // The schema qualifier is optional; both it and the table name go through
        // formatIdentifier.
        if (table.schema != null) {
            sb.append(formatIdentifier(table.schema));
            sb.append(".");
        }
        sb.append(formatIdentifier(table.tableName));
    }

    @Override
    public boolean isNumericColumn(Table table, String colName) {
        Column col = table.findColumn(colName);
        String colType = col.dataType;
        if (colType == null) {
            throw new TaskException(TaskErrorCode.NO_COLUMN_TYPE, "Type for column " + col.name + " is null");
        }
        colType = colType.toUpperCase();
        // The prefix and suffix tests widen the match: INT, INTEGER and INT8 all start with INT,
        // and SERIAL and BIGSERIAL both end with SERIAL.
        if (colType.equals("BIT") || colType.startsWith("INT") || colType.endsWith("SERIAL") || colType.equals("SMALLINT") || colType.equals("TINYINT") || colType.equals("BIGINT") || colType.equals("DECIMAL") || colType.equals("FLOAT") || colType.equals("MONEY") || colType.equals("NUMBER") || colType.equals("NUMERIC") || colType.equals("REAL") || colType.equals("SMALLMONEY")) {
            return true;
        }
        return false;
    }

    @Override
    protected String[] getQualifiedParts(Table table) {
        return new String[]{ null, table.schema, table.tableName };
    }

    @Override
    protected boolean isRawColumn(Table table, String colName) {
        Column col = table.findColumn(colName);
        String colType = col.dataType;
        if (colType == null) {
            throw new TaskException(TaskErrorCode.NO_COLUMN_TYPE, "Type for column " + col.name + " is null");
        }
        // Unlike the other type tests, the type is not upper-cased here, so only the exact
        // spelling RAW matches.
        if (colType.equals("RAW")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isTimestampColumn(Table table, String colName) {
        Column col = table.findColumn(colName);
        String colType = col.dataType;
        if (colType == null) {
            throw new TaskException(TaskErrorCode.NO_COLUMN_TYPE, "Type for column " + col.name + " is null");
        }
        colType = colType.toUpperCase();
        // startsWith covers TIMESTAMP and longer names such as TIMESTAMPTZ; DATE must match
        // exactly.
        if (colType.equals("DATE") || colType.startsWith("TIMESTAMP")) {
            return true;
        }
        return false;
    }

    @Override
    protected String getSubstrFunction() {
        return "SUBSTRING";
    }

    @Override
    protected String getHexExpr(Table table, String colName) {
        Column col = table.findColumn(colName);
        String colType = col.dataType;
        if (colType == null) {
            throw new TaskException(TaskErrorCode.NO_COLUMN_TYPE, "Type for column " + col.name + " is null");
        }
        colType = colType.toUpperCase();
        // The type is upper-cased first, so raw matches as well. Every other type returns the
        // column name unchanged.
        if (colType.equals("RAW")) {
            return "RAWTOHEX(" + colName + ")";
        }
        return colName;
    }

    @Override
    protected String toDateExpr(String col) {
        return "TO_DATE(" + padDateLiteral(col) + ",'YYYY-MM-DD')";
    }

    @Override
    protected String toCharExpr(String col) {
        return "TO_CHAR(" + padDateLiteral(col) + ",'YYYY-MM-DD HH24:MI:SS')";
    }

    @Override
    protected String getPartitionExpr(Table table, String format) {
        // Literal tokens (column index -1) get an empty column name; the other tokens use the name
        // of the column at the token's index.
        FormatParser parser = new FormatParser(format);
        StringBuilder sb = new StringBuilder();
        Iterator iter = parser.getTokens().iterator();
        while (iter.hasNext()) {
            FormatToken token = (FormatToken) iter.next();
            String colName = token.getColumnIndex() == -1 ? "" : table.columns.get(token.getColumnIndex()).name;
            String expr = formatToken(token, colName);
            // For tokens y, literal -, M on column created, the result is
            // TO_CHAR(created,'YYYY')||'-'||TO_CHAR(created,'MM').
            if (sb.length() > 0) {
                sb.append("||");
            }
            sb.append(expr);
        }
        return sb.toString();
    }

    @Override
    public String formatToken(FormatToken token, String colExpr) {
        // The token text is placed between single quotes as it is.
        if (token.getColumnIndex() == -1) {
            return "'" + token.getText() + "'";
        }
        // Element 0 is read as the minimum size and element 1 as the maximum, with -1 meaning
        // unset; only the i token and the string handling after the switch use them.
        int[] bounds = token.getSizes();
        int min = bounds[0];
        int max = bounds[1];
        switch (token.getFormatChar()) {
            case 'Q':
                // Q gives the last month of the quarter. For May, MM is 05; minus 1 gives 4;
                // divided by 3 and truncated gives 1; times 3 plus 3 gives 6; and '09' with LTRIM
                // gives 06. R does the same with half-years, giving 06 or 12.
                return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colExpr + ",'MM')-1)/" + 3 + ")*" + 3 + " + " + 3 + ",'09'))";
            case 'R':
                return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colExpr + ",'MM')-1)/" + 6 + ")*" + 6 + " + " + 6 + ",'09'))";
            case 'd':
                return "TO_CHAR(" + colExpr + ",'DD')";
            case 'H':
                return "TO_CHAR(" + colExpr + ",'HH24')";
            case 'M':
                return "TO_CHAR(" + colExpr + ",'MM')";
            case 'i':
                // With neither size set, the column value is used unchanged.
                if (min == -1 && max == -1) {
                    return colExpr;
                }
                try {
                    String expr = "";
                    if (max != -1) {
                        // A maximum rounds down to a multiple of that power of 10: with max 3,
                        // 12345 becomes TRUNC(12.345)*1000 = 12000.
                        expr = "TRUNC(" + colExpr + "/POWER(10," + max + "))*POWER(10," + max + ")";
                    } else {
                        expr = colExpr;
                    }
                    if (min == -1) {
                        return expr;
                    }
                    // A minimum zero-pads to min digits. With min 6 the pattern is 000000, so
                    // 12000 becomes 012000 once LTRIM drops the sign space TO_CHAR leaves.
                    String ret = "LTRIM(TO_CHAR(" + expr + ",'";
                    for (int i = 0; i < min; ++i) {
                        ret = ret + "0";
                    }
                    ret = ret + "'))";
                    return ret;
                } catch (NumberFormatException ex) {
                    break;
                }
            case 'q':
                // q and r give the first month of the quarter or half-year instead: May gives 04
                // for q and 01 for r.
                return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colExpr + ",'MM')-1)/" + 3 + ")*" + 3 + " + " + 1 + ",'09'))";
            case 'r':
                return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colExpr + ",'MM')-1)/" + 6 + ")*" + 6 + " + " + 1 + ",'09'))";
            case 's':
                // s has no expression of its own and falls through to the string handling after
                // the switch.
                break;
            case 'y':
                return "TO_CHAR(" + colExpr + ",'YYYY')";
            default:
                // Any other format letter yields the SQL literal '?'.
                return "'?'";
        }
        // String tokens (and numeric tokens that could not be formatted) are upper-cased
        if (min != -1) {
            // With a minimum size, strings keep their first min characters, upper-cased: min 3 on
            // berlin gives BER.
            return "UPPER(SUBSTRING(" + colExpr + ",1," + min + "))";
        }
        return "UPPER(" + colExpr + ")";
    }

    public String toCharExpression(Column col) {
        String expr = col.name;
        String colType = col.dataType;
        // The type is neither null-checked nor upper-cased here, so a null data type throws
        // NullPointerException, and only exact upper-case names such as NUMBER and DATE match.
        if (colType.equals("NUMBER")) {
            if (col.colScale == 0) {
                return "COALESCE(" + col.name + ",0)";
            }
            if (col.colScale == -1) {
                // For scale -1, whole numbers of at most 13 digits are printed as plain text,
                // while any other value is printed in scientific notation with six decimals; null
                // becomes '0'.
                return "case when mod(" + col.name + ",1) = 0 and " + col.name + " BETWEEN -9999999999999 AND 9999999999999 then trim(" + col.name + "||'') else COALESCE(ltrim(to_char(" + col.name + ",'0.000000EEEE')),'0') end";
            }
            StringBuffer buf = new StringBuffer();
            // Otherwise a fixed-point pattern is built. Length 8 and scale 2 give five 9s, then
            // 0., then two 0s: 999990.00.
            for (int i = 0; i < col.length - col.colScale - 1; ++i) {
                buf.append("9");
            }
            buf.append("0.");
            for (int i = 0; i < col.colScale; ++i) {
                buf.append("0");
            }
            expr = "COALESCE(ltrim(to_char(" + col.name + ",'" + buf + "')),'0')";
        } else if (colType.equals("FLOAT")) {
            expr = "COALESCE(to_char(" + col.name + "),'0')";
        } else if (colType.equals("DATE")) {
            // A null DATE falls back to 1970-01-01, and a fixed .000000 suffix is appended after
            // the seconds.
            expr = "TO_CHAR(COALESCE(" + col.name + ",to_date('1970-01-01','yyyy-MM-dd')),'YYYY-MM-DD HH24:MI:SS')||'.000000'";
        } else if (colType.startsWith("TIMESTAMP")) {
            expr = "TO_CHAR(COALESCE(" + col.name + ",to_date('1970-01-01','yyyy-MM-dd')),'YYYY-MM-DD HH24:MI:SS.FF')";
        } else if (colType.startsWith("LONG")) {
            // LONG types become the placeholder ' '; for any other type, null is replaced by ' '.
            expr = "' '";
        } else {
            expr = "COALESCE(" + col.name + ",' ')";
        }
        return expr;
    }

    public String getSysdate() {
        return "NOW()";
    }

    public String getSysdateQuery() {
        return "SELECT NOW()";
    }

    public String getConcatOperator() {
        return "||";
    }

    @Override
    protected String buildPreviewQuery(Table table, int rows) {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT \n");
        // 'A' is the first select item that appendTableClause's leading comma needs; with rows 10
        // the query ends in LIMIT 10.
        sb.append("'A'");
        appendTableClause(sb, table);
        sb.append("\nLIMIT " + rows);
        return sb.toString();
    }

    @Override
    public String formatIdentifier(String identifier) {
        // A name such as order_id matches and only goes through quoteIfReserved. A name with a
        // space does not match, so it is decoded with NameUtil.decode and wrapped in double
        // quotes.
        if (Pattern.matches(IDENTIFIER_REGEX, identifier)) {
            return quoteIfReserved(identifier);
        }
        return "\"" + NameUtil.decode(identifier) + "\"";
    }
}
