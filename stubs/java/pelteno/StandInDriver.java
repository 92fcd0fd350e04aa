// STAND-IN support: base of the JDBC driver stand-ins of stubs/ (tests on this machine only; see README "Stand-ins").
package pelteno;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Base of the JDBC driver stand-ins, for tests on this machine only; not part of the product. A
 * stand-in answers the URLs that start with its prefix, which are those of a database that
 * cannot be had here, by opening a database of this machine. install() puts it in place of the
 * real driver (classes under its package), which would try the network, until closed.
 */
public abstract class StandInDriver implements Driver {
	final String prefix, realPackage;

	StandInDriver(String prefix, String realPackage) {
		this.prefix = prefix;
		this.realPackage = realPackage;
	}

	/** Opens the database that answers a URL of this driver's prefix */
	abstract Connection open(String url, Properties info) throws SQLException;

	/** Registers this driver in place of the real one until the result is closed */
	public AutoCloseable install() throws SQLException {
		List<Driver> real = new ArrayList<>();
		for (Driver d : Collections.list(DriverManager.getDrivers()))
			if (d.getClass().getName().startsWith(realPackage))
				real.add(d);
		for (Driver d : real)
			DriverManager.deregisterDriver(d);
		DriverManager.registerDriver(this);
		return () -> {
			DriverManager.deregisterDriver(this);
			for (Driver d : real)
				DriverManager.registerDriver(d);
		};
	}

	public Connection connect(String url, Properties info) throws SQLException {
		return acceptsURL(url) ? open(url, info) : null;
	}

	public boolean acceptsURL(String url) {
		return url.startsWith(prefix);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() {
		return Logger.getGlobal();
	}
}
