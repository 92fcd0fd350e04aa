/*
 * Splits one rendered metric line on runs of tabs into five text fields; fewer fields throw
 * ArrayIndexOutOfBoundsException.
 */
package pelteno;

public class MetricRecord {

	public String metricName;

	public String dimensionName;

	public String dimensionValue;

	public String metricValue;

	public String unit;

	public MetricRecord(String message) {
		String[] fields = message.split("\\t+", -1);
		metricName = fields[0];
		dimensionName = fields[1];
		dimensionValue = fields[2];
		metricValue = fields[3];
		unit = fields[4];
	}

}
