// STAND-IN for Oracle SQL*Loader, run by stubs/sqlldr (tests on this machine only; see the class comment and README "Stand-ins").
package pelteno;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for Oracle SQL*Loader (sqlldr), for tests on this machine only; not the real program and
 * not part of the product. stubs/sqlldr runs it with the command line that
 * OracleLoader.copyWithSqlldr builds, split on spaces: "parfile=F.par control=F.ctl log=F.log
 * bad=F.bad", where the parameter file holds "userid=uid/pwd@host:port/db" (or a connect
 * descriptor with HOST, PORT and SID after the "@"); a parameter on the command line wins over
 * the file's. It reads what that control file uses: INFILE, INTO TABLE, FIELDS
 * TERMINATED BY, OPTIONALLY ENCLOSED BY, TRAILING NULLCOLS, and the column list, where a column
 * may have TIMESTAMP "mask" (yyyy, mm, dd, hh24, mi, ss, ffN; the value may stop early) or CHAR(n)
 * (a plain field is at most 255 bytes). Records are read as SQL*Loader reads them, with no
 * backslash escapes: a field that starts with the enclosure runs to the enclosure before the
 * terminator (a doubled enclosure inside stands for one), an empty field is NULL, missing trailing
 * fields are NULL only with TRAILING NULLCOLS, and fields past the column list are ignored. The
 * rows go into the named table in one transaction, over the connection the userid names
 * (OracleStandIn). Exit 0 when all are loaded; else 1, the error printed and in the log file, and
 * nothing loaded. The bad file is not written.
 */
public class SqlldrStandIn {
	static final Pattern LOAD = Pattern.compile("(?is).*\\bINFILE\\s+'([^']*)'.*\\bINTO\\s+TABLE\\s+(\\S+)\\s+FIELDS\\s+TERMINATED\\s+BY\\s+'([^']+)'"
			+ "(?:\\s+OPTIONALLY\\s+ENCLOSED\\s+BY\\s+'([^']+)')?(\\s+TRAILING\\s+NULLCOLS)?\\s*\\((.*)\\)\\s*");
	static final Pattern COLUMN = Pattern.compile("(?is)\\s*(\\S+)(?:\\s+TIMESTAMP\\s+\"([^\"]*)\"|\\s+CHAR\\s*\\((\\d+)\\))?\\s*");
	static final String[] DATE_PARTS = { "YYYY", "MM", "DD", "HH24", "MI", "SS", "FF" };

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<>();
		for (String arg : args) {
			arg = arg.endsWith(",") ? arg.substring(0, arg.length() - 1) : arg;
			int eq = arg.indexOf('=');
			options.put(eq > 0 ? arg.substring(0, eq).toLowerCase() : "userid", arg.substring(eq + 1));
		}
		if (options.containsKey("parfile"))
			for (String line : Files.readAllLines(Paths.get(options.get("parfile")), UTF_8))
				if (line.indexOf('=') > 0)
					options.putIfAbsent(line.substring(0, line.indexOf('=')).trim().toLowerCase(), line.substring(line.indexOf('=') + 1).trim());
		String message;
		int exit = 0;
		try {
			message = load(options.get("userid"), Files.readString(Paths.get(options.get("control")), UTF_8)) + " Rows successfully loaded.";
			System.out.println(message);
		} catch (Exception e) {
			message = "SQL*Loader stand-in: " + e;
			System.err.println(message);
			exit = 1;
		}
		if (options.containsKey("log"))
			Files.writeString(Paths.get(options.get("log")), message + "\n");
		System.exit(exit);
	}

	/** Loads the records of the control file's INFILE; returns their number */
	static int load(String userid, String control) throws Exception {
		Matcher m = LOAD.matcher(control);
		if (!m.matches())
			throw new IllegalArgumentException("control file not understood: " + control);
		List<String> names = new ArrayList<>(), masks = new ArrayList<>();
		List<Integer> maxBytes = new ArrayList<>();
		for (String spec : m.group(6).split(",")) {
			Matcher c = COLUMN.matcher(spec);
			if (!c.matches())
				throw new IllegalArgumentException("column not understood: " + spec);
			names.add(c.group(1));
			masks.add(c.group(2));
			maxBytes.add(c.group(3) == null ? 255 : Integer.parseInt(c.group(3)));
		}
		String sql = "INSERT INTO " + m.group(2) + " (" + String.join(",", names) + ") VALUES (" + "?,".repeat(names.size() - 1) + "?)";
		int records = 0;
		try (Connection c = new OracleStandIn().open("jdbc:oracle:thin:" + userid, new Properties());
				BufferedReader in = Files.newBufferedReader(Paths.get(m.group(1)), UTF_8)) {
			c.setAutoCommit(false);
			PreparedStatement ps = c.prepareStatement(sql);
			for (String line; (line = in.readLine()) != null;) {
				records++;
				List<String> fields = fields(line, m.group(3), m.group(4));
				if (fields.size() < names.size() && m.group(5) == null)
					throw new SQLException("Record " + records + ": column not found before end of logical record");
				for (int i = 0; i < names.size(); i++) {
					String value = i < fields.size() ? fields.get(i) : null;
					if (value != null && value.getBytes(UTF_8).length > maxBytes.get(i))
						throw new SQLException("Record " + records + ": field " + names.get(i) + " exceeds maximum length");
					ps.setObject(i + 1, value != null && masks.get(i) != null ? timestamp(value, masks.get(i)) : value);
				}
				ps.addBatch();
			}
			ps.executeBatch();
			c.commit();
		}
		return records;
	}

	/** The fields of a record; an empty one is null */
	static List<String> fields(String line, String terminator, String enclosure) {
		List<String> fields = new ArrayList<>();
		int pos = 0;
		while (true) {
			String value;
			if (enclosure != null && line.startsWith(enclosure, pos)) {
				StringBuilder b = new StringBuilder();
				int from = pos + enclosure.length(), close;
				while (true) {
					close = line.indexOf(enclosure, from);
					if (close < 0)
						throw new IllegalArgumentException("no terminating enclosure in: " + line);
					b.append(line, from, close);
					if (!line.startsWith(enclosure, close + enclosure.length()))
						break;
					b.append(enclosure);
					from = close + 2 * enclosure.length();
				}
				pos = close + enclosure.length();
				if (pos < line.length() && !line.startsWith(terminator, pos))
					throw new IllegalArgumentException("no terminator after the enclosed field in: " + line);
				value = b.toString();
			} else {
				int end = line.indexOf(terminator, pos);
				end = end < 0 ? line.length() : end;
				value = line.substring(pos, end);
				pos = end;
			}
			fields.add(value.isEmpty() ? null : value);
			if (pos >= line.length())
				return fields;
			pos += terminator.length();
		}
	}

	/** A value read with an Oracle datetime mask; the parts the value stops before stay at their start */
	static LocalDateTime timestamp(String value, String mask) {
		int[] part = { 1, 1, 1, 0, 0, 0, 0 };
		String upper = mask.toUpperCase();
		int p = 0, i = 0;
		while (i < upper.length() && p < value.length()) {
			int t = 0;
			while (t < DATE_PARTS.length && !upper.startsWith(DATE_PARTS[t], i))
				t++;
			if (t == DATE_PARTS.length) {
				if (value.charAt(p++) != upper.charAt(i++))
					throw new IllegalArgumentException("literal does not match format string: " + value);
				continue;
			}
			i += DATE_PARTS[t].length();
			int width = t == 0 ? 4 : 2;
			if (t == 6)
				width = i < upper.length() && Character.isDigit(upper.charAt(i)) ? upper.charAt(i++) - '0' : 9;
			int start = p;
			while (p < value.length() && p - start < width && Character.isDigit(value.charAt(p)))
				p++;
			if (p == start)
				throw new IllegalArgumentException("a non-numeric character was found where a numeric was expected: " + value);
			part[t] = Integer.parseInt(value.substring(start, p)) * (t == 6 ? (int) Math.pow(10, 9 - (p - start)) : 1);
		}
		if (p < value.length())
			throw new IllegalArgumentException("date format picture ends before converting entire input string: " + value);
		return LocalDateTime.of(part[0], part[1], part[2], part[3], part[4], part[5], part[6]);
	}
}
