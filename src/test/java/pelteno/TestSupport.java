/*
 * Gives tests a fresh configuration and plain JDBC access to the local PostgreSQL and MariaDB
 * servers. loadSampleConfig copies the three sample files from config into target/test-config and
 * loads them from there, so settings a test saves land in the copy and not in config. The sql and
 * rows helpers either open a connection for one call from a URL or work on a connection the caller
 * passes in and closes.
 */
package pelteno;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** Test helpers: a copy of the sample configuration, and SQL on the local databases. */
class TestSupport {
	static final String PG_SOURCE = "jdbc:postgresql://127.0.0.1:5432/test";
	static final String PG_TARGET = "jdbc:postgresql://127.0.0.1:5432/postgres";
	static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/test";

	/** Loads a fresh copy of the sample documents (saves go to the copy) and logs to stdout */
	static void loadSampleConfig() throws Exception {
		Path dir = Paths.get("target", "test-config");
		Files.createDirectories(dir);
		// REPLACE_EXISTING makes every call start again from the files in config, dropping
		// whatever earlier tests saved into the copy.
		for (String name : new String[] { "settings.json", "selection.json", "pelteno.properties" })
			Files.copy(Paths.get("config", name), dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		Log.setLogger(new LogSink(1));
		Settings.load(dir + "/settings.json", dir + "/selection.json", dir + "/pelteno.properties");
	}

	static Connection connect(String url) throws Exception {
		// MariaDB URLs log in as root, every other URL as postgres, both with an empty password.
		return DriverManager.getConnection(url, url.contains("mariadb") ? "root" : "postgres", "");
	}

	static void sql(String url, String... statements) throws Exception {
		try (Connection c = connect(url)) {
			sql(c, statements);
		}
	}

	static void sql(Connection c, String... statements) throws Exception {
		try (Statement st = c.createStatement()) {
			// Statements run in order on one Statement; the first that fails throws and the rest
			// are not run.
			for (String s : statements)
				st.execute(s);
		}
	}

	/** Rows of a query, each column as text */
	static List<List<String>> rows(String url, String query) throws Exception {
		try (Connection c = connect(url)) {
			return rows(c, query);
		}
	}

	static List<List<String>> rows(Connection c, String query) throws Exception {
		List<List<String>> rows = new ArrayList<>();
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
			while (rs.next()) {
				List<String> row = new ArrayList<>();
				// Columns are numbered from 1; getString turns a SQL NULL into a null entry in the
				// row.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.add(rs.getString(i));
				rows.add(row);
			}
		}
		return rows;
	}
}
