package pelteno;

import java.util.List;
import java.util.StringTokenizer;

/**
 * Name util class converts identifiers to database names
 */
public class NameUtil {
    /** Spool directory name */
    public static final String SPOOL_DIR = "./spool";

    /**
     * This routine replaces each '%' in a template with each token of a
     * comma-separated list.  The expanded templates are joined by a conjunction.
     * @param parms    comma-separated string of character values (ex. "a,b,c")
     * @param template string containing '%' metachars (ex. "election_test_%")
     * @param conj     conjunction character string (ex. " AND ")
     * @return         result string (ex. for above "election_test_a AND election_test_b AND ...(etc.)
     */
    public static String expandTokens(String parms, String template, String conj) {
        // Set up string buffer
        StringBuffer sb = new StringBuffer();

        // Tokenize and loop
        StringTokenizer tok = new StringTokenizer(parms, ",");
        // Example: parms "a,b", template "t_%" and conj " AND " give "t_a AND t_b".
        // StringTokenizer skips empty tokens, so "a,,b" yields two clauses and an empty parms
        // string returns "".
        while (tok.hasMoreTokens()) {

            // For each token, loop through string and replace %
            int offset = 0;
            int index;
            String parm = tok.nextToken();
            String filter = template;
            while ((index = filter.indexOf("%", offset)) != -1) {
                filter = filter.substring(0, index) + parm + filter.substring(index + 1);
                // The search resumes after the inserted token, so a '%' inside a token is not
                // replaced again; token "x%" in template "%_%" gives "x%_x%".
                offset = index + parm.length();
            }

            // Save whole clause and continue
            sb.append(filter);
            // The conjunction goes only between clauses, never after the last one.
            if (tok.hasMoreTokens()) sb.append(conj);
        }

        // Return completed string
        return sb.toString();
    }

    /**
     * This routine replaces occurrences of '%' in an unquoted template with
     * elements in a supplied list.  The result is joined by conjunction character strings.
     * @param source   list of values to be substituted
     * @param template string containing '%' metachars
     * @param conj     conjunction character string (ex. ", ")
     * @return         result string
     */
    public static String joinWithTemplate(List source, String template, String conj) {
        // Set up string buffer
        StringBuffer sb = new StringBuffer();
        int size = source.size();

        // Loop through values
        for (int i = 0; i < size; i++) {
            // Loop through string and replace parm
            int index;
            String filter = template;
            // The search restarts at index 0 after each substitution, so list values are expected
            // to contain no '%'.
            while ((index = filter.indexOf("%")) != -1) {
                // Elements must be Strings; any other element type throws ClassCastException here.
                filter = filter.substring(0, index) + (String) source.get(i) + filter.substring(index + 1);
            }

            // Save whole clause and continue
            sb.append(filter);
            // No conjunction follows the last clause, and an empty list returns "".
            if (i < size - 1) sb.append(conj);
        }

        // Return completed string
        return sb.toString();
    }

    /**
     * This routine replaces occurrences of '%1' and '%2' in an unquoted template with
     * elements in two supplied lists.  The result is joined by conjunction character strings.
     * @param source   list of values to be substituted for '%1'
     * @param source2   list of values to be substituted for '%2'
     * @param template string containing '%1' and '%2' metachars
     * @param conj     conjunction character string (ex. ", ")
     * @return         result string
     */
    public static String joinWithTemplatePair(List source, List source2, String template, String conj) {
        // Set up string buffer
        StringBuffer sb = new StringBuffer();
        // The count comes from the first list only, so source2 needs at least as many elements as
        // source.
        int size = source.size();

        // Loop through values
        for (int i = 0; i < size; i++) {
            // Loop through string and replace parm
            int index;
            String filter = template;
            // Every '%1' is replaced before any '%2'; template "t.%1 = s.%2" with lists [a] and
            // [b] gives "t.a = s.b".
            while ((index = filter.indexOf("%1")) != -1) {
                // Skipping to index + 2 removes both characters of the two-character marker.
                filter = filter.substring(0, index) + (String) source.get(i) + filter.substring(index + 2);
            }
            while ((index = filter.indexOf("%2")) != -1) {
                filter = filter.substring(0, index) + (String) source2.get(i) + filter.substring(index + 2);
            }

            // Save whole clause and continue
            sb.append(filter);
            if (i < size - 1) sb.append(conj);
        }

        // Return completed string
        return sb.toString();
    }

    /**
     * Splits a schema qualified table name.  Returns catalog, schema name
     * and unqualified name.  Catalog name may be null.  The name argument
     * should be in the form [catalog:]schema.table.
     * @param name   qualified name
     * @return array consisting of [catalog, schemaname, tablename]
     */
    public static String[] splitName(String name) {
        // Get separator
        String[] tokens = new String[3];
        // Without a ':', a name of exactly three dot-separated parts is taken as
        // catalog.schema.table, so "c.s.t" returns ["c", "s", "t"].
        int index = name.indexOf(":");
        if (index == -1) {
            String[] parts = name.split("\\.");
            if (parts.length == 3) return parts;
            tokens[0] = null;
        }

        // Otherwise, get schema
        else {
            // The catalog is everything before the first ':'; "cat:s.t" gives ["cat", "s", "t"].
            tokens[0] = name.substring(0, index);
            name = name.substring(index + 1);
        }
        // Only the first '.' splits, so later dots stay in the table part; "a.b.c.d" gives [null,
        // "a", "b.c.d"].
        index = name.indexOf(".");
        if (index == -1) {
            // A bare name becomes the table with null catalog and schema; "t" gives [null, null,
            // "t"].
            tokens[1] = null;
            tokens[2] = name;
        }

        // Otherwise, get schema and table name
        else {
            tokens[1] = name.substring(0, index);
            tokens[2] = name.substring(index + 1);
        }

        // Return result array
        return tokens;
    }

    /**
     * Splits a schema qualified table name and decodes it.
     * Returns catalog, schema name and unqualified name.
     * Catalog name may be null. The name argument
     * should be in the form [catalog:]schema.table.
     * @param name   qualified name
     * @return array consisting of [catalog, schemaname, tablename]
     */
    public static String[] splitNameDecoded(String name) {
        // Get separator
        String[] tokens = new String[3];
        int index = name.indexOf(":");
        if (index == -1) {
            String[] parts = name.split("\\.");
            // Three-part names without ':' are taken as catalog.schema.table, each part decoded.
            if (parts.length == 3) {
                for (int i = 0; i < parts.length; i++) parts[i] = decode(parts[i]);
                return parts;
            }
            tokens[0] = null;
        }

        // Otherwise, get schema
        else {
            tokens[0] = decode(name.substring(0, index));
            name = name.substring(index + 1);
        }
        index = name.indexOf(".");
        if (index == -1) {
            tokens[1] = null;
            tokens[2] = decode(name);
        }

        // Otherwise, get schema and table name
        else {
            tokens[1] = decode(name.substring(0, index));
            tokens[2] = decode(name.substring(index + 1));
        }

        // Return result array
        return tokens;
    }

    /**
     * Splits a qualified table name into catalog, schema, object name.
     * Leaves trailing partial qualifiers
     * @param name       qualified table name
     * @return  string array [catalog, schema, objname]
     */
    public static String[] splitNamePrefix(String name) {
        // Get separator
        String[] tokens = new String[3];
        int index = name.indexOf(":");
        if (index == -1) {
            // Without ':', the whole string is the catalog and the rest stay null; "cat" gives
            // ["cat", null, null] and "cat:s" gives ["cat", "s", null].
            tokens[0] = name;
            return tokens;
        }

        // Otherwise get schema and table name
        else {
            tokens[0] = name.substring(0, index);
            name = name.substring(index + 1);
            index = name.indexOf(".");
            if (index == -1) {
                tokens[1] = name;
                return tokens;
            }

            // Otherwise get schema
            else {
                tokens[1] = name.substring(0, index);
                tokens[2] = name.substring(index + 1);
            }
        }

        // Return result array
        return tokens;

    }

    /**
     * Normalizes a table name to upper or lower case to conform to database
     * conventions.  Removes illegal characters.
     * @param name  table name to normalize
     * @return      converted name
     */
    public static String normalizeName(String name) {
        // Clean up name
        name = NameUtil.sanitizeName(NameUtil.decode(name));

        // Return name
        return ConfigKeys.getBoolean(ConfigKeys.NAME_CASE_KEY, ConfigKeys.NAME_CASE_DEFAULT) ? name : name.toUpperCase();
    }

    /**
     * Sanitize name by replacing characters other than letters, digits, underscore
     * and configured extra characters with underscore.  Optionally strips a leading slash.
     * @param name  name to sanitize
     * @return   sanitized name
     */
    public static String sanitizeName(String name) {
        // Null check
        if (name == null) {
            // Null maps to "" rather than null, unlike decode, which passes null through.
            return "";
        }

        // Get list of special characters that should be OK in names
        String extra = Log.getSettings().getString(ConfigKeys.LOADER_SECTION, ConfigKeys.LOADER_GROUP,
                ConfigKeys.EXTRA_CHARS_KEY, "");

        // Strip unnecessary slash
        boolean stripSlash = ConfigKeys.getBoolean(ConfigKeys.STRIP_SLASH_KEY, false);

        // Clean up column name and return
        StringBuffer sb = new StringBuffer(name);
        // The length is re-read on every pass because a deleted slash shortens the buffer.
        for (int i = 0; i < sb.length(); i++) {

            // If stripSlash and first character is slash, replace with nothing
            if (stripSlash && sb.charAt(i) == '/' && i == 0) {
                sb.delete(0, 1);
                // Stepping back makes index 0 get checked again, so every leading slash is
                // removed: "//a" becomes "a". Slashes elsewhere fall through to the underscore
                // rule.
                i--;
            }

            // If character is a control character, replace with underscore
            else if (sb.charAt(i) < ' ') {
                sb.setCharAt(i, '_');
            }

            // Allows letters, digits, underscore and extra characters
            else if (!Character.isLetter(sb.charAt(i)) && !Character.isDigit(sb.charAt(i)) && sb.charAt(i) != '_'
                    && extra.indexOf(sb.charAt(i)) == -1) {
                // Character.isLetter also accepts non-ASCII letters, which are kept. With no extra
                // characters configured, "a-b c" becomes "a_b_c".
                sb.setCharAt(i, '_');
            }
        }
        return sb.toString();
    }

    /**
     * Escape string to keep JSON parsing from failing.
     * Replaces unescaped quote characters (") and backslashes with an escaped version.
     * Replaces control characters with space.
     * @param value   value to be escaped
     * @return   escaped string
     */
    public static String escapeString(String value) {
        // Null check
        if (value == null) {
            return "";
        }

        // Escape characters and return
        StringBuffer sb = new StringBuffer(value);
        for (int i = 0; i < sb.length(); i++) {
            // Replace control characters with space
            if (sb.charAt(i) < ' ') {
                // Control characters, newline included, become spaces rather than escape
                // sequences.
                sb.setCharAt(i, ' ');
            }

            // Escape double quotes and backslash
            else if (sb.charAt(i) == '\\' || sb.charAt(i) == '"') {
                // The backslash goes in front of the current character and i moves past it, so the
                // original character is not seen again; a"b becomes a\"b.
                sb.insert(i++, '\\');
            }
        }
        return sb.toString();
    }

    /**
     * Decodes a string that has percent-notation characters (%XX).
     * @param value   value to be decoded
     * @return decoded value
     */
    public static String decode(String value) {
        if (value == null) return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) != '%') {
                sb.append(value.charAt(i));
            } else {
                // The two characters after '%' are read as a hex code; "a%20b" gives "a b" since
                // 0x20 is 32, a space. Fewer than two characters or non-hex digits after '%'
                // throw.
                sb.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
                // Together with the loop increment this skips all three characters of the escape.
                i = i + 2;
            }
        }
        return sb.toString();
    }

    /**
     * Returns the spool directory
     * @return spool dir path
     */
    public static String getSpoolDir() {
        return SPOOL_DIR;
    }

    /**
     * Builds spool file name for given table
     * @param name  fully qualified table name
     * @param suffix  suffix appended to the flattened name
     * @return flattened name with .dat extension
     */
    public static String spoolFileName(String name, String suffix) {
        // With upper-case naming and no extra characters configured, name "s.t" and suffix "1"
        // give "S_T_1.dat".
        return qualifiedToFlat(name) + "_" + suffix + ".dat";
    }

    /**
     * Converts a qualified table name (A: B.C) to a unique flat identifier (A_B_C).
     * Also change to upper or lower case as required.
     * @param name  qualified name
     * @return flattened name
     */
    public static String qualifiedToFlat(String name) {
        // Separate catalog, schema, table prefix and normalize each
        int ix = name.indexOf(":");
        if (ix != -1) {
            // Both sides are normalized, which also turns any '.' after the catalog into '_', so
            // the dot step below finds none unless '.' is a configured extra character.
            name = normalizeName(name.substring(0, ix)) + "_" + normalizeName(name.substring(ix + 1));
        }
        ix = name.indexOf(".");
        if (ix != -1) {
            name = normalizeName(name.substring(0, ix)) + "_" + normalizeName(name.substring(ix + 1));
        }
        // A name with neither ':' nor '.' is returned unchanged, without normalization.
        return name;
    }

    /**
     * Converts string to list of position-offset character codes.  Used to disguise values.
     * @param value  non-numeric string
     * @return character codes
     */
    public static String toCharCodes(String value) {
        // Null check
        if (value == null) {
            return null;
        }

        // Loop through string
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int i = 0; i < value.length(); i++) {
            // Each character is printed as its code minus its position modulo 40; "AB" gives "[65
            // 65 ]\n" since 'A' is 65 and 'B' is 66 minus 1.
            sb.append(value.charAt(i) - (i % 40));
            sb.append(' ');
            if (i + 1 % 10 == 0)
                sb.append('\n');
        }
        sb.append("]\n");
        return sb.toString();
    }

}
