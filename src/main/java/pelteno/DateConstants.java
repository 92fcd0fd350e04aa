/*
 * Holds shared millisecond durations, date format patterns, default date parts and small string
 * tokens.
 */
package pelteno;

/**
 * 
 * Date and time constants
 * 
 */
public class DateConstants {

	public static final long MILLIS_PER_SECOND = 1000;
	
	public static final long MILLIS_PER_MINUTE = 60 * 1000;

	public static final long MILLIS_PER_HOUR = 60 * 60 * 1000;

	public static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

	/**
	 * These products are evaluated in int arithmetic. The largest, a week at 604,800,000, still
	 * fits below Integer.MAX_VALUE.
	 */
	public static final long MILLIS_PER_WEEK = 7 * 24 * 60 * 60 * 1000;

	public static final String ISO_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	public static final String DATE_TIME_MILLIS_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

	public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static final String DATE_PATTERN = "yyyy-MM-dd";

	public static final String DEFAULT_YEAR = "1900";

	public static final String DEFAULT_MONTH = "01";

	public static final String DEFAULT_DAY = "01";
	
	public static final String ZERO = "0";

	public static final String UNDERSCORE = "_";

	/**
	 * Equals the three default parts above joined with dashes.
	 */
	public static final String DEFAULT_DATE = "1900-01-01";

}
