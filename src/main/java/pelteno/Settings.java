package pelteno;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import lombok.SneakyThrows;

/**
 * The configuration the program runs with: the main document (Log.getSettings()), the selection
 * ("XL") document with the per-table select, where, sliceCol, slices and recCount, the properties
 * file (task limits, last_run, prod_id, expiry) and the task store.
 */
public class Settings {
	static ConfigKeys xlConfig = new ConfigKeys();

	static Properties properties = new Properties();

	static TaskStore taskStore = new TaskStore();

	/**
	 * Loads the three files. A missing main document leaves IngestService in its place, so the
	 * scheduler runs no task.
	 */
	@SneakyThrows
	public static void load(String mainPath, String xlPath, String propertiesPath) {
		Log.setSettings(new File(mainPath).exists() ? new ConfigKeys(mainPath) : new IngestService());
		xlConfig = new ConfigKeys(xlPath);
		properties = new Properties();
		if (new File(propertiesPath).exists()) {
			FileReader reader = new FileReader(propertiesPath);
			properties.load(reader);
			reader.close();
		}
	}

	public static ConfigKeys getXlConfig() {
		return xlConfig;
	}

	public static Properties getProperties() {
		return properties;
	}

	public static TaskStore getTaskStore() {
		return taskStore;
	}
}
