package pelteno;

/** Kind of value a partition format token takes from its column */
public enum FormatType {
	TYPE_DATE,
	TYPE_NUM,
	TYPE_CHAR;
}
