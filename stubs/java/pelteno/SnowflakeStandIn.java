// STAND-IN for Snowflake (tests on this machine only; see the class comment and README "Stand-ins").
package pelteno;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.h2.tools.SimpleResultSet;

/**
 * STAND-IN for Snowflake, for tests on this machine only; not the real service and not part of the
 * product. A JDBC driver that answers jdbc:snowflake:// URLs with the in-memory H2 database named
 * by the "db" property, opened with the user and password given; H2 upper-cases unquoted names as
 * Snowflake does, and plain SQL goes on to it. The stand-in itself runs the three Snowflake
 * statements that SnowflakeLoader2.copyIntoTable sends through executeQuery, with its clauses:
 * <ul>
 * <li>CREATE [OR REPLACE] FILE FORMAT name options: keeps the options (NAME = value);</li>
 * <li>CREATE [OR REPLACE] STAGE name URL = 's3://bucket[/path]' CREDENTIALS = (AWS_KEY_ID = 'k'
 * AWS_SECRET_KEY = 's'): keeps the URL and the keys. Each CREATE answers one row, "status";</li>
 * <li>COPY INTO table FROM '@stage/path' FILE_FORMAT = "format" copy options: reads the object at
 * the stage's URL and the path from S3 (SDK client of region us-east-1 with the stage's keys,
 * which the tests' region file points at the S3 stand-in), parses it by the format (COMPRESSION
 * AUTO/GZIP, RECORD_DELIMITER, FIELD_DELIMITER, SKIP_HEADER, ESCAPE_UNENCLOSED_FIELD, TRIM_SPACE,
 * EMPTY_FIELD_AS_NULL, ERROR_ON_COLUMN_COUNT_MISMATCH) and inserts the records into the table
 * in one transaction, so that an error loads nothing (ON_ERROR = 'ABORT_STATEMENT'; the object is
 * kept and loaded whatever was loaded before, as PURGE = false and force = true ask). It answers
 * one row: file, status, rows_parsed, rows_loaded.</li>
 * </ul>
 * Names resolve as in Snowflake: unquoted parts upper-cased, missing leading parts taken from the
 * session's database (the "db" property) and schema PUBLIC; the format name of COPY is read as
 * the dotted name inside its double quotes. A missing stage, format or object is an error.
 */
public class SnowflakeStandIn extends StandInDriver {
	static final Map<List<String>, Map<String, String>> FORMATS = new ConcurrentHashMap<>(), STAGES = new ConcurrentHashMap<>();
	static final Pattern CREATE = Pattern.compile("(?is)\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?(FILE\\s+FORMAT|STAGE)\\s+(\\S+)(.*)");
	static final Pattern OPTION = Pattern.compile("(\\w+)\\s*=\\s*('(?:[^'\\\\]|\\\\.)*'|[^\\s()]+)");
	static final Pattern COPY = Pattern.compile("(?is)\\s*COPY\\s+INTO\\s+(\\S+)\\s+FROM\\s+'@([^/']+)/([^']*)'\\s+FILE_FORMAT\\s*=\\s*\"([^\"]+)\".*");

	public SnowflakeStandIn() {
		super("jdbc:snowflake://", "net.snowflake.");
	}

	Connection open(String url, Properties info) throws SQLException {
		String database = info.getProperty("db").toUpperCase();
		Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1", info.getProperty("user"),
				info.getProperty("password"));
		return (Connection) proxy(Connection.class, h2, (method, args) -> {
			Object result = method.invoke(h2, args);
			return method.getName().equals("createStatement") ? proxy(Statement.class, result, (m, a) -> {
				ResultSet own = m.getName().equals("executeQuery") ? run((String) a[0], h2, database) : null;
				return own != null ? own : m.invoke(result, a);
			}) : result;
		});
	}

	interface Call {
		Object call(java.lang.reflect.Method method, Object[] args) throws Exception;
	}

	/** An object of the interface that answers each call by call, its invocation errors unwrapped */
	static Object proxy(Class<?> type, Object target, Call call) {
		return Proxy.newProxyInstance(SnowflakeStandIn.class.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
			try {
				return call.call(method, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	/** Runs one of the three statements of the stand-in; null for any other SQL */
	static ResultSet run(String sql, Connection h2, String database) throws Exception {
		Matcher m = CREATE.matcher(sql);
		if (m.matches()) {
			boolean stage = m.group(1).equalsIgnoreCase("STAGE");
			Map<String, String> options = new HashMap<>();
			for (Matcher o = OPTION.matcher(m.group(3)); o.find();)
				options.put(o.group(1).toUpperCase(), value(o.group(2)));
			List<String> name = resolve(m.group(2), database);
			(stage ? STAGES : FORMATS).put(name, options);
			return result(new String[] { "status" }, (stage ? "Stage area " : "File format ") + name.get(2) + " successfully created.");
		}
		m = COPY.matcher(sql);
		if (!m.matches())
			return null;
		Map<String, String> stage = STAGES.get(resolve(m.group(2), database)), format = FORMATS.get(resolve(m.group(4), database));
		if (stage == null || format == null)
			throw new SQLException((stage == null ? "Stage '" + m.group(2) : "File format '" + m.group(4)) + "' does not exist or not authorized.");
		String[] location = stage.get("URL").substring("s3://".length()).split("/", 2);
		String key = location.length == 1 || location[1].isEmpty() ? m.group(3) : location[1].replaceAll("/$", "") + "/" + m.group(3);
		byte[] data;
		try (InputStream in = AmazonS3ClientBuilder.standard().withRegion("us-east-1")
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(stage.get("AWS_KEY_ID"), stage.get("AWS_SECRET_KEY"))))
				.build().getObject(location[0], key).getObjectContent()) {
			data = in.readAllBytes();
		} catch (Exception e) {
			throw new SQLException("Remote file 's3://" + location[0] + "/" + key + "' was not found: " + e.getMessage(), e);
		}
		String compression = format.getOrDefault("COMPRESSION", "AUTO").toUpperCase();
		if (compression.equals("GZIP") || compression.equals("AUTO") && data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b)
			data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
		List<String> records = new ArrayList<>(Arrays.asList(new String(data, StandardCharsets.UTF_8).split(Pattern.quote(format.getOrDefault("RECORD_DELIMITER", "\n")), -1)));
		if (records.get(records.size() - 1).isEmpty())
			records.remove(records.size() - 1);
		records = records.subList(Math.min(records.size(), Integer.parseInt(format.getOrDefault("SKIP_HEADER", "0"))), records.size());
		int columns;
		try (Statement st = h2.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + m.group(1) + " WHERE 1 = 0")) {
			columns = rs.getMetaData().getColumnCount();
		}
		h2.setAutoCommit(false);
		try (PreparedStatement ps = h2.prepareStatement("INSERT INTO " + m.group(1) + " VALUES (" + "?,".repeat(columns - 1) + "?)")) {
			for (String record : records) {
				List<String> fields = fields(record, format);
				if (fields.size() != columns && !format.getOrDefault("ERROR_ON_COLUMN_COUNT_MISMATCH", "TRUE").equalsIgnoreCase("FALSE"))
					throw new SQLException("Number of columns in file (" + fields.size() + ") does not match that of the corresponding table (" + columns + ")");
				for (int i = 0; i < columns; i++)
					ps.setString(i + 1, i < fields.size() ? fields.get(i) : null);
				ps.addBatch();
			}
			ps.executeBatch();
			h2.commit();
		} catch (SQLException e) {
			h2.rollback();
			throw e;
		} finally {
			h2.setAutoCommit(true);
		}
		return result(new String[] { "file", "status", "rows_parsed", "rows_loaded" }, "s3://" + location[0] + "/" + key, "LOADED", records.size(),
				records.size());
	}

	/** The fields of a record by the format */
	static List<String> fields(String record, Map<String, String> format) {
		String delimiter = format.getOrDefault("FIELD_DELIMITER", ","), escape = format.getOrDefault("ESCAPE_UNENCLOSED_FIELD", "\\");
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		for (int i = 0; i <= record.length(); i++) {
			if (i == record.length() || record.startsWith(delimiter, i)) {
				String value = format.getOrDefault("TRIM_SPACE", "FALSE").equalsIgnoreCase("TRUE") ? field.toString().trim() : field.toString();
				fields.add(value.isEmpty() && !format.getOrDefault("EMPTY_FIELD_AS_NULL", "TRUE").equalsIgnoreCase("FALSE") ? null : value);
				field.setLength(0);
				i += delimiter.length() - 1;
			} else if (!escape.equalsIgnoreCase("NONE") && record.startsWith(escape, i) && i + 1 < record.length())
				field.append(record.charAt(++i));
			else
				field.append(record.charAt(i));
		}
		return fields;
	}

	/** An option's value: a quoted one less its quotes, with \n, \t, \r and octal escapes read */
	static String value(String text) {
		if (!text.startsWith("'"))
			return text;
		StringBuilder b = new StringBuilder();
		for (int i = 1; i < text.length() - 1; i++) {
			char c = text.charAt(i);
			if (c != '\\')
				b.append(c);
			else if (Character.isDigit(text.charAt(++i))) {
				int end = i;
				while (end < Math.min(i + 3, text.length() - 1) && Character.isDigit(text.charAt(end)))
					end++;
				b.append((char) Integer.parseInt(text.substring(i, end), 8));
				i = end - 1;
			} else
				b.append("ntr".indexOf(text.charAt(i)) >= 0 ? "\n\t\r".charAt("ntr".indexOf(text.charAt(i))) : text.charAt(i));
		}
		return b.toString();
	}

	/** Database, schema and name of an object name, as Snowflake resolves it */
	static List<String> resolve(String name, String database) {
		List<String> parts = new ArrayList<>();
		for (String part : name.split("\\."))
			parts.add(part.startsWith("\"") ? part.substring(1, part.length() - 1) : part.toUpperCase());
		if (parts.size() == 1)
			parts.add(0, "PUBLIC");
		if (parts.size() == 2)
			parts.add(0, database);
		return parts;
	}

	/** A one-row result */
	static ResultSet result(String[] names, Object... values) {
		SimpleResultSet rs = new SimpleResultSet();
		for (int i = 0; i < names.length; i++)
			rs.addColumn(names[i], values[i] instanceof Integer ? Types.INTEGER : Types.VARCHAR, 0, 0);
		rs.addRow(values);
		return rs;
	}
}
