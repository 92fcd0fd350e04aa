/*
 * Static holder for the process-wide logger, error logger, settings, metadata database and data
 * cache. getDatabase and getCache rebuild their driver through DriverRegistry whenever the
 * settings timestamp is newer than the one recorded at the last rebuild, so setSettings must run
 * before either. log sends messages to the logger and copies those starting "Error" to the error
 * logger. It falls back to standard output when no logger is set.
 */
package pelteno;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A logging class.
 *
 * Messages can be logged to a console or a file. Message levels can be used
 * to make a distinction between simple message and warnings, errors and fatal
 * messages.
 */

public class Log {
    /**
     * firstLine cuts longer lines to this many characters.
     */
    private static final int MAX_LINE_LENGTH = 80;
    private static LogSink logger = null;
    private static LogSink errorLogger = null;
    private static ConfigKeys settings = null;
    private static Database database = null;
    private static DataCache cache = null;
    /**
     * Both start at zero, so the first getDatabase or getCache call after settings with a positive
     * timestamp triggers a refresh.
     */
    private static long settingsTimestamp = 0L;
    private static long cacheTimestamp = 0L;
    private static boolean debug = false;
    private static ConfigReader helper = null;

    public static void setLogger(LogSink obj) {
        logger = obj;
    }

    public static void setErrorLogger(LogSink obj) {
        errorLogger = obj;
    }

    public static LogSink getLogger() {
        return logger;
    }

    public static void setSettings(ConfigKeys obj) {
        settings = obj;
    }

    public static ConfigKeys getSettings() {
        return settings;
    }

    public static void setDatabase(Database obj) {
        database = obj;
    }

    public static Database getDatabase() {
        // refresh driver if configuration changed

        if (Log.getSettings().getTimestamp() > settingsTimestamp) {
            // The timestamp is recorded even if the refresh failed, so a failed driver is not
            // tried again until the settings change.
            refreshDatabase();
            settingsTimestamp = Log.getSettings().getTimestamp();
        }

        return database;
    }

    private static void refreshDatabase() {
        Map p = Log.getSettings().getEntry(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.DATABASE_CREDENTIALS);

        if (p != null) {
            Database database = null;

            try {
                // On failure the previous database stays set. Only a newly created driver is
                // configured.
                database = (Database)DriverRegistry.createDriver(DriverRegistry.TYPE_METADATA,
                                        (String)p.get(ConfigKeys.TYPE_KEY));

                Log.setDatabase(database);
            } catch (Exception e) {
                Log.log(0, e.getMessage());
            }

            if (database != null) {
                database.configure(p);
            }
        }
    }

    public static ConfigReader getHelper() {
        // Built once from the settings current at the first call, and not rebuilt after
        // setSettings.
        if (helper == null) {
            helper = new ConfigReader(getSettings());
        }

        return helper;
    }

    public static DataCache getCache() {
        // refresh driver if configuration changed

        if (Log.getSettings().getTimestamp() > cacheTimestamp) {
            refreshCache();
            cacheTimestamp = Log.getSettings().getTimestamp();
        }

        return cache;
    }

    public static void setCache(DataCache obj) {
        cache = obj;
    }

    private static void refreshCache() {
        Map p = Log.getSettings().getEntry(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.CACHE_CREDENTIALS);

        if (p != null) {
            DataCache cache = null;

            try {
                cache = (DataCache)DriverRegistry.createDriver(DriverRegistry.TYPE_COMMS,
                                        (String)p.get(ConfigKeys.TYPE_KEY));

                Log.setCache(cache);
            } catch (Exception e) {
                Log.log(0, e.getMessage());
            }

            if (cache != null) {
                cache.configure(p);
            }
        }
    }

    public static void logRecord(String tableName, LinkedHashMap keys) {
        try {
            // write record to the cache

            if (cache != null) {
                // Without a cache nothing is recorded. Failures are logged, not thrown.
                cache.putRecord(tableName, keys, true);
            }
        } catch (Exception e) {
            Log.log(0, "Error(CEN235): " + e);
        }
    }

    public static void debugLog(String file, String function,
                                String message) {
        if (debug) {
            if (logger != null) {
                logger.log(0,
                    "Debug:" + file + ":" + function + ":" + message);
            } else {
                System.out.println(
                    "Debug:" + file + ":" + function + ":" + message);
            }
        }
    }

    /**
     * Log a message.
     *
     * @param level Type of message log
     * @param message Text of the message
     */

    public static void log(int level, String message) {
        if (logger == null) {
            // Without a logger, only level-0 messages reach the console, after a "No log file"
            // line.
            System.out.println("No log file");

            if (level == 0) {
                System.out.println(message);
            }
        } else {
            logger.log(level, message);

            if (errorLogger != null && message != null && message.startsWith("Error")) {
                errorLogger.log(level, message);
            }
        }
    }

    public static void logToConsole(int level, String message) {
        // Needs a logger, whose level filters the message.
        if (level <= logger.getLevel()) {
            System.out.println(LogSink.format(level, message));
        }
    }

    /**
     * Log an exception.
     *
     * @param e Exception object
     */

    public static void logException(Exception e) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);

        e.printStackTrace(ps);

        if (logger == null) {
            System.out.println(baos.toString());
        } else {
            logger.log(0, baos.toString());
        }
    }

    public static boolean isDebug() {
        return debug;
    }

    /** Returns Log writer */

    public static PrintWriter getWriter() {
        // Works only when the logger is a FileLogger; otherwise the cast throws.
        return((FileLogger)logger).getWriter();
    }

    public static String firstLine(String line) {
        if (line == null) {
            return "";
        }

        int pos = line.indexOf("\n");

        if (pos != -1) {
            line = line.substring(0, pos).trim();
        }

        // For example, a 100-character first line keeps 77 characters plus "...", 80 in total.
        if (line.length() > MAX_LINE_LENGTH) {
            line = line.substring(0, MAX_LINE_LENGTH - 3) + "...";
        }

        return line;
    }

    /**
     * gets the src_date setting in lower case
     */

    public static String getSourceDate() {
        return getSettings().getString(ConfigKeys.SETTINGS_CATEGORY, ConfigKeys.SETTINGS_NAME, "src_date", "").toLowerCase();
    }

    public static boolean isSourceDated(Table table){
        // True only when src_date is set and the table's transfer type is compressed or
        // effective-dated.
        return Log.getSourceDate().length() > 0
               && (ConfigReader.isCompressed(table.transferType)
                       || ConfigReader.isEffectiveDated(table.transferType));
    }

    /**
     * gets a provider for S3 config including keys and region.
     */

    public static ConfigProvider newS3ConfigProvider() {
        return new S3ConfigProvider();
    }
}
