package pelteno;

import java.util.Map;

/**
 * Reads table entries of a configuration document. A transfer type is a code such as "FT" (full
 * transfer) whose letters A, H, C, S, P and E mark audited, historical, compressed, sequenced,
 * partitioned and effective-dated tables.
 */
public class ConfigReader {
	public static final String TRANSFER_KEY = "transfer";

	ConfigKeys config;

	public ConfigReader(ConfigKeys config) {
		this.config = config;
	}

	/** The entry of a table, keyed catalog:schema.table */
	public Map getTableEntry(String qualifiedTable) {
		return config.getEntry(ConfigKeys.TABLE_SECTION, qualifiedTable);
	}

	public String readTransferType(String qualifiedTable) {
		return config.getString(ConfigKeys.TABLE_SECTION, qualifiedTable, TRANSFER_KEY, "FT");
	}

	private static boolean has(String transferType, char option) {
		return transferType != null && transferType.indexOf(option) != -1;
	}

	public static boolean isAudited(String transferType) {
		return has(transferType, 'A');
	}

	public static boolean isHistorical(String transferType) {
		return has(transferType, 'H');
	}

	public static boolean isCompressed(String transferType) {
		return has(transferType, 'C');
	}

	public static boolean isSequenced(String transferType) {
		return has(transferType, 'S');
	}

	public static boolean isPartitioned(String transferType) {
		return has(transferType, 'P');
	}

	public static boolean isEffectiveDated(String transferType) {
		return has(transferType, 'E');
	}
}
