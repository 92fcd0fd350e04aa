/*
 * Holds a nested map document (section, then entry, then key, then value) that is loaded from and
 * saved to a JSON file. The read helpers return null or a default when any level is absent.
 * Writers are synchronized and move a timestamp that strictly increases, so callers can detect
 * changes by comparing getTimestamp. Many constants are aliases, and each alias group shares one
 * string, so reads and writes through any member of a group reach the same place.
 */
package pelteno;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One configuration document, section then entry then key then value, kept as a JSON file.
 * Constants that name the same section or entry hold the same value.
 */
public class ConfigKeys {
	/** The settings section and its entry */
	public static final String SETTINGS_CATEGORY = "settings";
	/**
	 * Every constant from here to EXTRACT_SECTION is the "settings" section under another name.
	 */
	public static final String SECTION = SETTINGS_CATEGORY;
	public static final String LOADER_SECTION = SETTINGS_CATEGORY;
	public static final String LOAD_SECTION = SETTINGS_CATEGORY;
	public static final String DELETE_SECTION = SETTINGS_CATEGORY;
	public static final String MAIN_GROUP = SETTINGS_CATEGORY;
	public static final String EXTRACT_SECTION = SETTINGS_CATEGORY;
	/**
	 * This and the five constants below all name the "main" entry, which getBoolean reads through
	 * SECTION and SUBSECTION.
	 */
	public static final String SETTINGS_NAME = "main";
	public static final String SUBSECTION = SETTINGS_NAME;
	public static final String SUB_SECTION = SETTINGS_NAME;
	public static final String LOADER_GROUP = SETTINGS_NAME;
	public static final String MAIN_SECTION = SETTINGS_NAME;
	public static final String EXTRACT_GROUP = SETTINGS_NAME;

	/** The connections section and its entries */
	public static final String CREDENTIALS_CATEGORY = "connections";
	/**
	 * TARGET_GROUP and BASE_SETTINGS are aliases of this "target" entry.
	 */
	public static final String TARGET_CREDENTIALS = "target";
	public static final String TARGET_GROUP = TARGET_CREDENTIALS;
	public static final String BASE_SETTINGS = TARGET_CREDENTIALS;
	public static final String SOURCE_CREDENTIALS = "source";
	public static final String DATABASE_CREDENTIALS = "metadata";
	public static final String CACHE_CREDENTIALS = "cache";
	public static final String S3_CREDENTIALS = "s3";
	public static final String ENV_GROUP = "env";
	public static final String OVERRIDE_SETTINGS = "override";
	/** Entry of the settings section holding the delete option */
	public static final String DELETE_KEY = "connections";

	/** The tables section, entries keyed catalog:schema.table */
	public static final String TABLE_SECTION = "tables";
	public static final String TABLE_ITEMS = TABLE_SECTION;

	/** Keys */
	public static final String TYPE_KEY = "type";
	/**
	 * ENGINE is the same "type" key, and CHARSET_KEY below is the same key as CHARSET, while
	 * CODE_PAGE is a separate key.
	 */
	public static final String ENGINE = TYPE_KEY;
	public static final String CHARSET = "charset";
	public static final String CHARSET_KEY = CHARSET;
	public static final String CODE_PAGE = "code_page";
	/**
	 * "compression" and "compress" are distinct keys, not aliases of each other.
	 */
	public static final String COMPRESSION_KEY = "compression";
	public static final String COMPRESS_KEY = "compress";
	public static final String FORMAT_KEY = "format";
	public static final String OUTPUT_FORMAT = "output_format";
	public static final String EXTRA_CHARS_KEY = "extra_chars";
	public static final String STRIP_SLASH_KEY = "strip_slash";
	public static final String NAME_CASE_KEY = "keep_case";
	public static final boolean NAME_CASE_DEFAULT = false;
	public static final String NAME_PREFIX_KEY = "name_prefix";
	public static final String FIXED_SCHEMA_KEY = "fixed_schema";
	public static final String USE_SCHEMA_KEY = "use_schema";
	public static final String KEEP_FILES = "keep_files";
	public static final String NO_DELETE_HISTORY = "no_delete_history";
	public static final String PROXY_HOST_KEY = "proxy_host";
	public static final String PROXY_PORT_KEY = "proxy_port";
	public static final String PROXY_USER_KEY = "proxy_user";
	public static final String PROXY_PASSWORD_KEY = "proxy_password";
	public static final String S3_BUCKET_KEY = "s3_bucket";
	public static final String S3_PREFIX_KEY = "s3_prefix";
	public static final String SOURCE_NAME_KEY = "source_name";
	public static final String THREADS_KEY = "threads";
	public static final String MAX_THREADS = "max_threads";
	public static final String FETCH_SIZE = "fetch_size";
	/** Every loader empties its staging table before a load unless this is false */
	public static final String TRUNCATE_STAGING = "truncate_staging";
	/**
	 * Both of these name the same truncate_staging key.
	 */
	public static final String TRUNCATE_FLAG = TRUNCATE_STAGING;
	public static final String TRUNCATE_TARGET = TRUNCATE_STAGING;

	/**
	 * Readers cast each section and entry to Map, so a non-map value stored at those levels fails
	 * with ClassCastException when read.
	 */
	protected Map document = new LinkedHashMap();

	protected String path;

	/** Set by load and by every change */
	protected long timestamp = 0;

	/**
	 * The document is in memory only and has no path, so save writes nothing for it.
	 */
	public ConfigKeys() {
	}

	/** Loads the document from a JSON file; a missing file gives an empty document */
	public ConfigKeys(String path) {
		this.path = path;
		// A missing file leaves the empty document, but the timestamp is still set below.
		if (new File(path).exists()) {
			Map map = DataUtils.parseMap(DataUtils.readFile(path));
			// If parseMap yields null, the load fails with PeltenoException instead of starting
			// with an empty document.
			if (map == null)
				throw new PeltenoException("Invalid JSON in " + path);
			document = map;
		}
		touch();
	}

	public Map getSection(String section) {
		return (Map) document.get(section);
	}

	public Map getEntry(String section, String entry) {
		Map s = getSection(section);
		return s == null ? null : (Map) s.get(entry);
	}

	public String getStringOrNull(String section, String entry, String key) {
		Map e = getEntry(section, entry);
		Object value = e == null ? null : e.get(key);
		// A non-string value comes back as its toString text.
		return value == null ? null : value.toString();
	}

	public String getString(String section, String entry, String key, String defaultValue) {
		String value = getStringOrNull(section, entry, key);
		// An empty string is returned as it is, and only an absent key, entry or section gives the
		// default.
		return value == null ? defaultValue : value;
	}

	public synchronized void setValue(String section, String entry, String key, String value) {
		Map s = getSection(section);
		// Missing levels are created on demand, so setting ("tables", "a:b.c", "transfer", "FT")
		// on an empty document builds both the section and the entry.
		if (s == null)
			document.put(section, s = new LinkedHashMap());
		Map e = (Map) s.get(entry);
		if (e == null)
			s.put(entry, e = new LinkedHashMap());
		e.put(key, value);
		touch();
	}

	/** Replaces the whole document */
	public synchronized void setDocument(Map document) {
		// The caller's map is kept rather than copied, so later changes made through it bypass
		// touch and leave the timestamp unchanged.
		this.document = document;
		touch();
	}

	public Map getDocument() {
		return document;
	}

	public synchronized void save() {
		// Without a path the document stays in memory, and the top level is copied into a HashMap,
		// which does not keep the insertion order of sections.
		if (path != null)
			DataUtils.writeFile(path, DataUtils.toPrettyJson(new java.util.HashMap(document)));
	}

	public long getTimestamp() {
		return timestamp;
	}

	private void touch() {
		// Two changes within the same millisecond 1000 give timestamps of 1000 and then max(1000,
		// 1001) = 1001, so the value rises even if the clock stalls or steps back.
		timestamp = Math.max(System.currentTimeMillis(), timestamp + 1);
	}

	/** A setting of the main document's settings entry; "Y" and "true" are true */
	public static boolean getBoolean(String key, boolean defaultValue) {
		// The value is read from the main document returned by Log.getSettings, not from this
		// instance.
		String value = Log.getSettings().getStringOrNull(SECTION, SUBSECTION, key);
		if (value == null || value.length() == 0)
			return defaultValue;
		// The match ignores case, and any other non-empty value, such as "N" or "1", gives false
		// rather than the default.
		return value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("true");
	}
}
