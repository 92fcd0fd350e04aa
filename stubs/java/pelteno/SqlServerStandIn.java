// STAND-IN for a SQL Server database (tests on this machine only; see the class comment and README "Stand-ins").
package pelteno;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for a SQL Server database, for tests on this machine only; not the real database and
 * not part of the product. A JDBC driver that answers the URLs SqlServerDatabase.getUrl builds,
 * jdbc:sqlserver://host:port;DatabaseName=db, with the PostgreSQL server at host:port:
 * jdbc:postgresql://host:port/db, with the user and password it is given. PostgreSQL runs the
 * SELECT ... INTO of the loader. The bcp stand-in connects through it.
 */
public class SqlServerStandIn extends StandInDriver {
	static final Pattern URL = Pattern.compile("jdbc:sqlserver://([^:;]+)(?::(\\d+))?(?:;DatabaseName=([^;]*))?");

	public SqlServerStandIn() {
		super("jdbc:sqlserver:", "com.microsoft.sqlserver.");
	}

	Connection open(String url, Properties info) throws SQLException {
		Matcher m = URL.matcher(url);
		if (!m.matches())
			throw new SQLException("Not a URL of host, port and database: " + url);
		String port = m.group(2) == null ? "1433" : m.group(2), db = m.group(3) == null ? "" : m.group(3);
		return DriverManager.getConnection("jdbc:postgresql://" + m.group(1) + ":" + port + "/" + db, info);
	}
}
