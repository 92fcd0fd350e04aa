package pelteno;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every class that DriverRegistry creates by name: holds the configuration parameters,
 * the name the driver was created under and the parameter definitions shown to the user.
 */
public abstract class RecordParser {
	/** Configuration parameters of the driver, e.g. host, port, uid and pwd */
	protected Map params = new HashMap();

	String driverName;

	public void configure(Map params) {
		this.params = params;
	}

	public void setDriverName(String name) {
		driverName = name;
	}

	public String getDriverName() {
		return driverName;
	}

	/**
	 * Rows of {key, input type, label, required flag}; null when the driver takes no parameters.
	 */
	public String[][] getParameterDefs() {
		return null;
	}
}
