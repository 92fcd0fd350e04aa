package pelteno;

/** Parameter that binds SQL NULL of the given java.sql.Types code */
public class SqlType {
	int type;

	public SqlType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
