/*
 * Supplies MariaDB connection details to the JDBC connector: the connection parameter definitions,
 * the driver class, and a URL built from the host, port and db parameters plus an options string
 * read from the settings. setProperty probes a table with a select and runs the given DDL only
 * when the server reports that table missing.
 */
package pelteno;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * MariaDB connection using the JDBC interface.
 */
public class MariaDbDatabase extends JdbcConnector {
	/** Column specification for data base connection parameters */
	String[][] columnSpecs = {
			{ "host", "text40", "Host name", "N" },
			{ "port", "text5", "Port", "N" },
			{ "db", "text10", "Database Name", "Y" },
			{ "uid", "text20", "User Id", "Y" },
			{ "pwd", "pass20", "Password", "Y" },
			{ "schema", "text20", "Schema", "Y" }
	};

	@Override
	public String[][] getParameterDefs() {
		return columnSpecs;
	}

	/*********************************************************************************
	 * Get the JDBC driver class for the target database.
	 ********************************************************************************/
	@Override
	public String getDriverClass() {
		return "org.mariadb.jdbc.Driver";
	}

	/*********************************************************************************
	 * Get the JDBC connection URL for the target database.
	 ********************************************************************************/
	@Override
	public String getUrl() {
		String hostParam = (String) params.get("host");
		String portParam = (String) params.get("port");
		String dbParam = (String) params.get("db");

		// Template:
		// jdbc:mariadb://host[:port][/database]?useUnicode=true&characterEncoding=UTF-8[&options]
		String options = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUBSECTION, getDriverName() + ".options", "");
		return "jdbc:mariadb://" + hostParam + ((portParam == null || portParam.length() == 0) ? "" : ":" + portParam)
				+ ((dbParam == null || dbParam.length() == 0) ? "" : "/" + dbParam)
				+ "?useUnicode=true&characterEncoding=UTF-8" + (options.length() == 0 ? "" : "&" + options);
	}

	/**
	 * Synchronized, so on one instance only one thread at a time probes and creates.
	 */
	@Override
	public synchronized void setProperty(String table, String ddl) {
		try {
			// The lowercased name is used both in the probe and in the endsWith match, which
			// compares case sensitively.
			table = table.toLowerCase();
			Statement st = getConnection().createStatement();

			String schema = (String)params.get("schema");
			try {
				// With a null schema the table name goes unqualified.
				ResultSet rs = st.executeQuery("select 1 from " + (schema == null?"":schema + ".") + table);
				rs.close();
			} catch (SQLException e) {
				String error = e.toString();
				// Only a missing-table message leads to creation; any other SQL error is rethrown.
				if (error.endsWith(table + "' doesn't exist")) {
					st.execute(replaceSchema(schema, ddl));
					Log.log(1, table + " created");
					return;
				} else {
					throw e;
				}
			} finally {
				// Runs on every path, including the early return after creation.
				st.close();
			}
		} catch (Throwable t) {
			// Checked exceptions pass on unwrapped.
			throw sneakyThrow(t);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable propagates; the return
		// type only lets callers write throw.
		throw (T) thrown;
	}
}
