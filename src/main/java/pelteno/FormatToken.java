package pelteno;

/**
 * One part of a partition format: literal text, or a column formatted by a code. Codes: y (year,
 * 4 digits), M (month), d (day), H (hour), q/Q (first/last month of the quarter), r/R (first/last
 * month of the half-year), i (integer) and s (string). The two sizes are -1 when not given: for i
 * the zero-padded width and the number of low digits dropped, for s the number of leading
 * characters kept.
 */
public class FormatToken {
	int columnIndex = -1;

	char formatChar;

	int[] sizes = { -1, -1 };

	String text;

	String value;

	/** Literal text */
	public FormatToken(String text) {
		this.text = text;
	}

	/** Column token; columnIndex counts from 0 */
	public FormatToken(String text, int columnIndex, char formatChar, int[] sizes) {
		this.text = text;
		this.columnIndex = columnIndex;
		this.formatChar = formatChar;
		this.sizes = sizes;
	}

	/** Index of the column in the table's column list, -1 for literal text */
	public int getColumnIndex() {
		return columnIndex;
	}

	public char getFormatChar() {
		return formatChar;
	}

	public int[] getSizes() {
		return sizes;
	}

	public String getText() {
		return text;
	}

	/** The part of a value matched by parseValue */
	public String getValue() {
		return value;
	}

	public FormatType getFormatType() {
		if (formatChar == 'i')
			return FormatType.TYPE_NUM;
		if (formatChar == 's')
			return FormatType.TYPE_CHAR;
		return FormatType.TYPE_DATE;
	}
}
