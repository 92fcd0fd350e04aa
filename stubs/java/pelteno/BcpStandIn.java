// STAND-IN for the SQL Server bcp utility, run by stubs/bcp (tests on this machine only; see the class comment and README "Stand-ins").
package pelteno;

import java.io.BufferedReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * STAND-IN for the SQL Server bcp utility, for tests on this machine only; not the real program
 * and not part of the product. stubs/bcp runs it with the command line that
 * SqlServerDatabase.loadBatch builds, split on spaces: "table in file -e errfile -S host,port -d
 * db -U uid -c -C 65001 (or -w, or -c [-C page]) -P "{pwd}" -t"sep" -q -m 1 -b n". The password
 * and the separator are taken less the quoting around them, with \0 in the separator as NUL.
 * Each line of the data file (-C 65001: UTF-8, -w: UTF-16LE, else the platform's charset) is
 * split on the separator and inserted into the table, field by field in column order, an empty
 * field as NULL, over the connection to host, port and database (SqlServerStandIn); every -b rows
 * are committed. The first row that fails ends the copy (-m 1): the error goes to standard error
 * and the -e file, and the exit code is 1; else it prints the row count and exits 0.
 */
public class BcpStandIn {

	public static void main(String[] args) throws Exception {
		String table = args[0], file = args[2];
		Map<String, String> options = new HashMap<>();
		for (int i = 3; i < args.length; i++) {
			String arg = args[i];
			if (arg.startsWith("-t"))
				options.put("-t", unquote(arg.substring(2)).replace("\\0", "\0"));
			else if (arg.equals("-c") || arg.equals("-w") || arg.equals("-q"))
				options.put(arg, "");
			else
				options.put(arg, args[++i]);
		}
		String[] server = options.get("-S").split(",");
		Properties info = new Properties();
		info.put("user", options.get("-U"));
		info.put("password", unquote(options.get("-P")).replaceAll("^\\{(.*)\\}$", "$1"));
		// values are sent untyped, and the server converts each to its column's type
		info.put("stringtype", "unspecified");
		Charset charset = options.containsKey("-w") ? StandardCharsets.UTF_16LE
				: "65001".equals(options.get("-C")) ? StandardCharsets.UTF_8 : Charset.defaultCharset();
		int batch = Integer.parseInt(options.getOrDefault("-b", "1000")), rows = 0;
		String url = "jdbc:sqlserver://" + server[0] + ":" + (server.length > 1 ? server[1] : "1433") + ";DatabaseName=" + options.get("-d");
		try (Connection c = new SqlServerStandIn().open(url, info); BufferedReader in = Files.newBufferedReader(Paths.get(file), charset)) {
			c.setAutoCommit(false);
			PreparedStatement ps = null;
			for (String line; (line = in.readLine()) != null;) {
				String[] fields = line.split(Pattern.quote(options.get("-t")), -1);
				if (ps == null)
					ps = c.prepareStatement("INSERT INTO " + table + " VALUES (" + "?,".repeat(fields.length - 1) + "?)");
				for (int i = 0; i < fields.length; i++)
					ps.setString(i + 1, fields[i].isEmpty() ? null : fields[i]);
				ps.executeUpdate();
				if (++rows % batch == 0)
					c.commit();
			}
			c.commit();
		} catch (Exception e) {
			String message = "bcp stand-in: row " + (rows + 1) + ": " + e;
			System.err.println(message);
			Files.writeString(Paths.get(options.get("-e")), message + "\n");
			System.exit(1);
		}
		System.out.println(rows + " rows copied.");
	}

	/** A value less the double quotes around it */
	static String unquote(String value) {
		return value.length() > 1 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
	}
}
