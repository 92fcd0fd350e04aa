// STAND-IN for an Oracle database (tests on this machine only; see the class comment and README "Stand-ins").
package pelteno;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for an Oracle database, for tests on this machine only; not the real database and not
 * part of the product. A JDBC driver that answers the thin URLs OracleLoader.getUrl builds,
 * jdbc:oracle:thin:uid/pwd@host:port/db (or host:port:db), and a connect descriptor after the "@"
 * that names HOST, PORT and SID (as sqlldr is given for a SID), with H2 in Oracle mode served by
 * H2's TCP server at host:port: jdbc:h2:tcp://host:port/db;MODE=Oracle, with that user and
 * password (db "mem:name" is an in-memory database of the server). The sqlldr stand-in connects
 * through it.
 */
public class OracleStandIn extends StandInDriver {
	static final Pattern URL = Pattern.compile("jdbc:oracle:thin:([^/@]*)/([^@]*)@([^:/]+):(\\d+)[/:](.*)");
	static final Pattern DESCRIPTOR = Pattern.compile("jdbc:oracle:thin:([^/@]*)/([^@]*)@\\(DESCRIPTION=.*\\(HOST=([^)]+)\\)\\(PORT=(\\d+)\\).*\\(SID=([^)]+)\\).*");

	public OracleStandIn() {
		super("jdbc:oracle:thin:", "oracle.");
	}

	Connection open(String url, Properties info) throws SQLException {
		Matcher m = URL.matcher(url);
		if (!m.matches())
			m = DESCRIPTOR.matcher(url);
		if (!m.matches())
			throw new SQLException("Not a thin URL with user, password, host and port: " + url);
		return DriverManager.getConnection("jdbc:h2:tcp://" + m.group(3) + ":" + m.group(4) + "/" + m.group(5) + ";MODE=Oracle", m.group(1),
				m.group(2));
	}
}
