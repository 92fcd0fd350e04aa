package pelteno;

/** Column data type codes */

public enum ColumnType {
    TYPE_NUM,
    TYPE_TSTAMP,
    TYPE_RAW,
    TYPE_CHAR;

    // enumerate all available options
    public static ColumnType[] getAllValues() {
        return values().clone();
    }

    // find a matching enum
    public static ColumnType fromName(String value) {
        // Needs the exact constant name; unknown names throw IllegalArgumentException.
        return valueOf(ColumnType.class, value);
    }
}
