/*
 * Writes one table's change records to a spool file. The file's compression and charset come from
 * settings when it is opened. Each incoming '|' record is either copied almost as is, rebuilt with
 * the FIELD_SEPARATOR marker between values, or rebuilt as '|' delimited text with \N for empty
 * values. open must run before any write, and close releases the writer. Per-operation counters, a
 * line counter and a character total grow as records are written. Column structures read through
 * IngestLoader sit in a static cache keyed by base name, and checkStructure compares each record's
 * field count against them.
 */
package pelteno;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/** Delimited File transfer target */

public class DataFileWriter extends FileTarget {
    /**
     * Backslash-escaped text of FIELD_SEPARATOR, for places that read the escapes back.
     */
    public static final String FIELD_SEPARATOR_ESCAPED = "#\\0~";
    public static final String FIELD_SEPARATOR = "#\0~";
    /**
     * Shared by every instance. Maps a base name from getBaseName to its parsed structure list, so
     * a table's structure file is read once until clearStructure removes the entry.
     */
    static Map structureCache = new HashMap();
    static Map partitionCache = new HashMap();
    static Map entryCache = new HashMap();
    protected String qualifiedTable;
    protected String partitionName;
    protected String sourceOverride;
    protected Table tableSpec;
    protected String primaryKey;
    protected String tableOptions;
    protected boolean written = false;
    protected boolean isAppend = false;
    protected boolean structureValid = true;
    protected boolean rawMode = false;
    /**
     * Closing date written on effective-dated insert and update rows. The constructor replaces it
     * with the end_date setting when one exists.
     */
    protected String endDate = "9999-12-31 00:00:00";
    protected List structure;
    protected Table tableDef;
    protected String tag;
    String fileName;
    String baseDir;
    /**
     * Next line number to write. open sets it to 1, and each written row takes the current value
     * before it is incremented.
     */
    protected int lineNumber;
    public String comment = null;
    PrintWriter writer = null;
    /**
     * Sum of the lengths of incoming records in characters, not the bytes written after
     * reformatting or compression.
     */
    protected long size = 0;
    public long insertCount = 0;
    public long updateCount = 0;
    public long deleteCount = 0;
    public long skipCount = 0;
    public long errorCount = 0;
    public long rowCount = 0;

    /** Create a writer for the given table and partition */

    public DataFileWriter(ConfigKeys cf, String table, String partitionName) {
        this(cf, table, partitionName, null);
    }

    /** Create a writer; qualifiedOverride replaces the table name used for the target names */

    public DataFileWriter(ConfigKeys cf, String table, String partitionName, String qualifiedOverride) {
        // Read once at construction, so a later change to end_date does not reach an existing
        // writer.
        endDate = Log.getSettings().getString(ConfigKeys.SETTINGS_CATEGORY, ConfigKeys.SETTINGS_NAME, "end_date", endDate);
        baseDir = NameUtil.getSpoolDir();
        this.partitionName = partitionName;
        tableSpec = new Table(table);

        // splitName yields server, database and table in slots 0 to 2. A missing server becomes
        // "default", so "db.t" is stored as "default:db.t".
        String qualified[] = NameUtil.splitName(table);

        if (qualified[0] == null) {
            qualified[0] = "default";
        }

        qualifiedTable = qualified[0]
            + ":" + qualified[1] + "." + qualified[2];
        this.sourceOverride = qualifiedOverride;

        ConfigReader reader = new ConfigReader(cf);

        // This options string is what the isX methods, writeRaw and writeDelimited consult to
        // choose a layout.
        tableOptions = reader.readTransferType(qualifiedTable);

        Map parameters = reader.getTableEntry(qualifiedTable);

        // A missing entry is only logged. The writer is still built, with primaryKey left null,
        // which getPrimaryKeyIndex later rejects.
        if (parameters == null) {
            Log.log(0, "Error(STF70): Entry for table "
                    + qualifiedTable + " not found");
        }

        if (parameters != null && parameters.get("pkey") != null) {
            primaryKey = (String)parameters.get("pkey");
        }
    }

    public boolean isOpen() {
        return writer != null;
    }

    /**
     * Open with default naming
     */

    public void open(String extension) {
        // The partition name is appended with no separator, as in getBaseName.
        fileName =
            NameUtil.spoolFileName(
                qualifiedTable + ((partitionName == null) ? "" : (partitionName)),
                extension);

        String compression = "";

        // A non-empty format setting overrides the older compress flag. Values other than the
        // three listed leave the file uncompressed.
        String formatOption = Log.getSettings().getString(ConfigKeys.SETTINGS_CATEGORY, ConfigKeys.SETTINGS_NAME, ConfigKeys.FORMAT_KEY, "");

        if (formatOption.length() == 0) {
            // The compress flag defaults to "y", so output is gzip when neither setting is
            // present.
            String oldCompression = Log.getSettings().getString(ConfigKeys.SETTINGS_CATEGORY, ConfigKeys.SETTINGS_NAME, ConfigKeys.COMPRESS_KEY, "y");

            if (oldCompression != null && oldCompression.equalsIgnoreCase("y")) {
                compression = "GZIP";
            }
        } else {
            if (formatOption.equalsIgnoreCase("csv.none")) {
                compression = "";
            }

            if (formatOption.equalsIgnoreCase("csv.gzip")) {
                compression = "GZIP";
            }

            if (formatOption.equalsIgnoreCase("csv.bzip2")) {
                compression = "BZIP2";
            }
        }

        String charsetEncoding = Log.getSettings().getString(ConfigKeys.SETTINGS_CATEGORY, ConfigKeys.SETTINGS_NAME, ConfigKeys.CHARSET_KEY, "utf-8").toLowerCase();

        try {
            // Both compressed paths always encode UTF-8 and ignore the charset setting. Their
            // extension is added to fileName before getFilePath builds the path.
            if (compression.equals("GZIP")) {
                fileName = fileName + ".gz";
                writer =
                    new PrintWriter(
                        new OutputStreamWriter(
                            new GZIPOutputStream(new FileOutputStream(getFilePath())),
                            "utf-8"));
            } else if (compression.equals("BZIP2")) {
                fileName = fileName + ".bz2";
                writer =
                    new PrintWriter(
                        new OutputStreamWriter(
                            new BZip2CompressorOutputStream(new FileOutputStream(getFilePath())),
                            "utf-8"));
            } else if (charsetEncoding.equals("utf-16")) {
                // handle little endian
                writer = new PrintWriter(
                        new OutputStreamWriter(new FileOutputStream(getFilePath()), "utf-16le"));

                // take care of BOM

                writer.print('\ufeff');
            } else {
                // The stream is kept in a local so it can be closed if the writer cannot be built
                // around it.
                FileOutputStream out = new FileOutputStream(getFilePath());
                try {
                    writer = new PrintWriter(new OutputStreamWriter(out, charsetEncoding));
                } catch (UnsupportedEncodingException e) {
                    // An unknown charset name leaves no stream open.
                    out.close();
                    throw e;
                }
            }

            // Reopening resets the written flag and the line counter. The insert, update, delete
            // and size totals carry on from earlier files.
            written = false;
            lineNumber = 1;
        } catch (Throwable e) {
            // Checked I/O failures are rethrown unchanged, even though open declares none.
            throw sneakyThrow(e);
        }
    }

    /**
     * Write a change record to the file
     */

    public void write(String line) {
        // Read on every call. The target credentials entry must hold a type key, or this line
        // throws.
        String targetType = ((String)Log.getSettings().getEntry(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.TARGET_CREDENTIALS).get(ConfigKeys.TYPE_KEY));

        // Targets whose type starts with rds.sstore always get the '|' layout, whatever rawMode
        // says.
        if (targetType.startsWith("rds.sstore")) {
            writeDelimited(line);

            return;
        }

        if (rawMode) {
            writeRaw(line);

            return;
        }

        String firstFields[] = line.split("\\|", -1);
        int delimitPos = line.indexOf("|");

        isAppend = firstFields[1].equals("A");
        writer.println(line.substring(delimitPos + 1) + lineNumber++);
        writer.flush();
        size += line.length();

        switch (firstFields[1].charAt(0)) {
        case 'I':

        case 'A':
            insertCount++;

            break;

        case 'u':

        case 'i':
            updateCount++;

            break;

        case 'D':
            deleteCount++;

            break;
        }
    }

    /** Close file */

    public void close() {
        // Nulling the writer makes a second close, or a close before open, do nothing.
        if (writer != null) {
            writer.close();
        }

        writer = null;
    }

    public boolean isAudited() {
        return ConfigReader.isAudited(tableOptions);
    }

    public boolean isHistorical() {
        return ConfigReader.isHistorical(tableOptions);
    }

    /** Return true if in compressed format */

    @Override
    public boolean isCompressed() {
        return ConfigReader.isCompressed(tableOptions);
    }

    /** Return true if data is sequenced */

    public boolean isSequenced() {
        return ConfigReader.isSequenced(tableOptions);
    }

    /** Return true if data is partitioned */

    public boolean isPartitioned() {
        return ConfigReader.isPartitioned(tableOptions);
    }

    @Override
    public void deleteFile() {
        new File(getFilePath()).delete();
    }

    public int getLineCount() {
        // lineNumber starts at 1 after open, so three written rows give 3.
        return lineNumber - 1;
    }

    public long getBytes() {
        return size;
    }

    /**
     * Returns the base name for this file
     *
     * <p> Name does not include the directory or file extension.
     */

    public String getBaseName() {
        // Flat table name plus the raw partition name. This is the key used for structureCache.
        return NameUtil.qualifiedToFlat(qualifiedTable)
            + ((partitionName == null) ? "" : (partitionName));
    }

    public String getBaseNameWithPartition() {
        // Same as getBaseName, but with ':' before the partition.
        return NameUtil.qualifiedToFlat(qualifiedTable)
            + ((partitionName == null) ? "" : (":" + partitionName));
    }

    public String getBaseNameEscaped() {
        return NameUtil.qualifiedToFlat(qualifiedTable)
            + ((partitionName == null) ? "" : (PathUtil.escape(partitionName)));
    }

    @Override
    public String getFilePath() {
        return baseDir + "/" + fileName;
    }

    public void resetFile(String extension) {
        baseDir = NameUtil.getSpoolDir();
        // Picks a fresh spool name without opening a file. The compression extension that open
        // adds is not applied here.
        fileName = NameUtil.spoolFileName(qualifiedTable + ((partitionName == null) ? "" : (partitionName)), extension);
    }

    @Override
    public void setFileName(String name) {
        fileName = name;
    }

    /** Get the file name, not including the path */

    @Override
    public String getFileName() {
        return fileName;
    }

    /** Get the spool directory of the file */

    @Override
    public String getBaseDir() {
        return baseDir;
    }

    /** Get source table name */

    @Override
    public String getSourceTable() {
        return qualifiedTable;
    }

    /** Return data file base name (no directory) with .dat suffix */

    public String getDataFileName() {
        return getBaseName() + ".dat";
    }

    /** Return the table name qualified by the database, with the escaped partition suffix. */

    @Override
    public String getQualifiedName() {
        // Uses sourceOverride for the database and table when it is set. For example, override
        // "s:db2.t2" with partition p gives "db2.t2" followed by the escaped p.
        return
            getDatabaseName()
            + "." + getTableName()
            + ((partitionName == null)
                    ? ""
                    : PathUtil.escape(partitionName));
    }

    /** Return the table name */

    @Override
    public String getTableName() {
        String[] names = (sourceOverride == null) ? NameUtil.splitName(qualifiedTable) : NameUtil.splitName(sourceOverride);
        return names[2];
    }

    /** Return the database name */

    public String getDatabaseName() {
        String[] names = (sourceOverride == null) ? NameUtil.splitName(qualifiedTable) : NameUtil.splitName(sourceOverride);
        return names[1];
    }

    /** Return the server name */

    public String getServer() {
        String[] names = (sourceOverride == null) ? NameUtil.splitName(qualifiedTable) : NameUtil.splitName(sourceOverride);
        return names[0];
    }

    public void setTableDef(Table t) {
        tableDef = t;
    }

    @Override
    public Table getTableDef() {
        return tableDef;
    }

    /**
     * On a cache miss the structure file is read and parsed. If that fails, only a warning is
     * logged and structure stays null, so the next call tries the file again.
     */
    protected void loadStructure() {
        String baseName = getBaseName();
        structure = (List)structureCache.get(baseName);

        if (structure == null) {
            try {
                structure = IngestLoader.parseStructure(IngestLoader.readStructFile(this));
                Log.log(3, "Info(SPF275): Get structure for "
                        + baseName);
                structureCache.put(baseName, structure);
            }
            catch (Exception ignored) {
                Log.log(0, "Warning(SPF276): Structure file for "
                        + baseName + " not found");
            }
        }
    }

    public boolean checkStructure(String[] fields) {
        loadStructure();

        // delta maps a record's field count to the structure size: −1 by default, +2 when
        // compressed, and +1 when compressed with src_date set. For example, a compressed table
        // without src_date matches a 9-field record to an 11-column structure.
        int delta = -1;

        if (isCompressed()) {
            delta += 3;
        }

        if (isHistorical()) {
        }

        if ((Log.getSourceDate().length() > 0) && isCompressed()) {
            delta -= 1;
        }

        // With no structure available, every record is accepted.
        if (structure == null) {
            structureValid = true;
        } else {
            structureValid = (fields.length + delta) == structure.size();
        }

        if (!structureValid) {
            // Only the cache entry is removed. The structure field keeps the old list until the
            // next loadStructure rereads the file.
            clearStructure();
            Log.log(0,"Info(SPF278): Discard structure for "
                + getBaseName());
        }


        return structureValid;
    }

    public void clearStructure() {
        String baseName = getBaseName();
        structureCache.remove(baseName);
    }

    /**
     * Builds "position:code" pairs joined by commas, with 1-based positions in tableDef column
     * order. For example, pkey "id,name" with columns (name, id) gives "2:" plus the code of id,
     * then ",1:" plus the code of name. setTableDef must be called first.
     */
    public String getPrimaryKeyIndex() {
        try {
            if (primaryKey == null) {
                throw new RuntimeException("Error(SPF380): Primary key is null");
            }

            String pkeyCols[] = primaryKey.split(",");

            Map columnNames = new HashMap();
            Map columnOrder = new HashMap();
            int seq = 1;

            // A later column with a duplicate name overwrites the earlier one in both maps.
            Iterator iter = tableDef.columns.iterator();

            while (iter.hasNext()) {
                Column col = (Column)iter.next();

                columnNames.put(col.name, col);
                columnOrder.put(col.name, seq++);
            }

            StringBuffer indexes = new StringBuffer();

            for (int x = 0; x < pkeyCols.length; x++) {
                Column col = (Column)columnNames.get(pkeyCols[x]);

                if (col == null ) {
                    // Only names containing '%' get a second try through NameUtil.decode. The
                    // decoded name then replaces the entry, so the position lookup below uses it.
                    if (pkeyCols[x].indexOf('%') == -1) {
                        throw new Exception("Error(EFL435): Cannot find primary key column <"
                                + pkeyCols[x] + "> in "
                                + getSourceTable());

                    }

                    Log.log(0, "Info(EFL437): Try using "
                            + NameUtil.decode(pkeyCols[x])
                            + " instead of " + pkeyCols[x]);
                    pkeyCols[x] = NameUtil.decode(pkeyCols[x]);
                    col = (Column)columnNames.get(pkeyCols[x]);

                    if (col == null) {
                        throw new Exception("Error(EFL436): Cannot find column "
                                + pkeyCols[x] +  " in "
                                + getSourceTable());
                    }
                }

                if (indexes.length() > 0) {
                    indexes.append(",");
                }

                indexes.append(columnOrder.get(pkeyCols[x]));
                indexes.append(":");
                indexes.append(IngestLoader.getColumnCode(col));
            }

            return indexes.toString();
        }
        catch (Throwable e) {
            // Every failure, including the checked exceptions built above, leaves unchanged
            // through sneakyThrow.
            throw sneakyThrow(e);
        }
    }

    public String getPartitionSuffix() {
        return PathUtil.escape(partitionName);
    }

    public void setRawMode(boolean rawMode) {
        this.rawMode = rawMode;
    }

    public String getTag() {
        return tag;
    }

    public String getPartitionName() {
        return partitionName;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    /**
     * Deletes each backslash and then steps past the character after it, so that character is
     * kept. For example, a\b becomes ab, and a doubled backslash leaves one backslash. Null gives
     * "".
     */
    public static String unescape(String s) {
        if (s == null) {
            return "";
        }

        if (s.indexOf('\\') == -1) {
            return s;
        }

        StringBuffer sb = new StringBuffer(s);

        for (int x = 0; x < sb.length(); x++) {
            if (sb.charAt(x) == '\\') {
                sb.deleteCharAt(x);
            }
        }

        return sb.toString();
    }

    public void writeRaw(String line) {
        // Slot 1 of the parsed record is the operation code. The last slot is dropped, and for
        // historical tables so is the one before it.
        String parts[] = BaseLoader.parse(line);

        StringBuffer sb = new StringBuffer();

        boolean trans = ConfigReader.isHistorical(tableOptions);

        // For example, six parts on a non-historical table copy parts 2 to 4, joined by
        // FIELD_SEPARATOR with none after the last.
        for (int x = 2; x < parts.length - 1 - (trans ? 1 : 0); x++) {
            sb.append(unescape(parts[x]));

            if (x < parts.length - 2 - (trans ? 1 : 0)) {
                sb.append(FIELD_SEPARATOR);
            }
        }

        // Effective-dated rows get an end date: endDate for I, A, i and U, and the record's
        // second-last part for D. Any other code writes nothing but still uses up a line number.
        if (ConfigReader.isEffectiveDated(tableOptions)) {
            switch (parts[1].charAt(0)) {
            case 'I':

            case 'A':

            case 'i':

            case 'U':
                writer.println(sb.toString() + FIELD_SEPARATOR + endDate);
                break;

            case 'D':
                writer.println(sb.toString() + FIELD_SEPARATOR
                    + parts[parts.length - 2]);

                break;
            }

            lineNumber++;
        } else if (parts[1].equals("A") && !ConfigReader.isCompressed(tableOptions)
                       && !ConfigReader.isPartitioned(tableOptions)) {
            // Plain appends to tables that are neither compressed nor partitioned leave out the
            // operation code. Sequenced tables end such rows with "I" and the line number instead.
            if (ConfigReader.isSequenced(tableOptions)) {
                writer.println(sb.toString() + FIELD_SEPARATOR
                    + "I" + FIELD_SEPARATOR + (lineNumber++));
            } else {
                writer.println(sb.toString());
                lineNumber++;
            }
        } else {
            // Every other case starts with the operation code and ends with the line number.
            writer.println(parts[1] + FIELD_SEPARATOR + sb.toString()
                + FIELD_SEPARATOR + (lineNumber++));
        }

        writer.flush();
        // The counters use the same codes as write.
        size += line.length();

        switch (parts[1].charAt(0)) {
        case 'I':

        case 'A':
            insertCount++;

            break;

        case 'u':

        case 'i':
            updateCount++;

            break;

        case 'D':
            deleteCount++;

            break;
        }
    }

    /**
     * Same layout rules as writeRaw, but with '|' between fields. Values keep their backslash
     * escapes, which LOAD DATA reads back.
     */
    public void writeDelimited(String line) {
        String parts[] = BaseLoader.parse(line);
        isAppend = parts[1].equals("A");

        StringBuffer sb = new StringBuffer();

        boolean trans = ConfigReader.isHistorical(tableOptions);
        // last excludes the final part, and for historical tables also the one before it.
        int last = parts.length - 1 - (trans ? 1 : 0);

        for (int x = 2; x < last; x++) {
            String value = parts[x];

            // Empty values become \N, which LOAD DATA reads as NULL.
            sb.append((value.length() == 0) ? "\\N" : value);

            if (x < last - 1) {
                sb.append("|");
            }
        }

        if (ConfigReader.isEffectiveDated(tableOptions)) {
            // written is set only for effective-dated rows and plain appends, not for rows written
            // by the final branch.
            written = true;

            switch (parts[1].charAt(0)) {
            case 'I':

            case 'A':

            case 'i':

            case 'U':
                writer.println(sb.toString() + "|" + endDate);
                break;

            case 'D':
                writer.println(sb.toString() + "|" + parts[parts.length - 2]);

                break;
            }

            lineNumber++;
        } else if (parts[1].equals("A") && !ConfigReader.isCompressed(tableOptions)
                       && !ConfigReader.isPartitioned(tableOptions)) {
            if (ConfigReader.isSequenced(tableOptions)) {
                writer.println(sb.toString() + "|I|" + (lineNumber++));
            } else {
                writer.println(sb.toString());
                lineNumber++;
            }

            written = true;
        } else {
            writer.println(parts[1] + "|" + sb.toString() + "|" + (lineNumber++));
        }

        writer.flush();
        size += line.length();

        // Unlike write and writeRaw, uppercase U also counts as an update here.
        switch (parts[1].charAt(0)) {
        case 'I':

        case 'A':
            insertCount++;

            break;

        case 'U':

        case 'u':

        case 'i':
            updateCount++;

            break;

        case 'D':
            deleteCount++;

            break;
        }
    }

    /** Rethrows any exception unchanged without declaring it */

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates. The RuntimeException
        // return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
