package pelteno;

/** Path helper functions */
public class PathUtil {

	/**
	 * Makes a value safe as part of a file or object path: characters other than letters, digits,
	 * '-', '_', '.' and '=' become %XX, which NameUtil.decode reverses. Null gives "".
	 */
	public static String escape(String value) {
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (Character.isLetterOrDigit(c) || "-_.=".indexOf(c) != -1)
				sb.append(c);
			else
				sb.append(String.format("%%%02X", (int) c));
		}
		return sb.toString();
	}
}
