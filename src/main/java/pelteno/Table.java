package pelteno;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/** Class that defines a generic table object used by several other programs.
 *
 */
public class Table
{
    // Database name (or omitted if default)
    public String              catalog;

    // Owner/schema name
    public String              schema;

    // Name of table
    public String              tableName;

    // Table id assigned by underlying database system
    public long                tableId;

    // Transfer type, such as FT (full transfer)
    public String              transferType = "FT";

    // List of column objects
    public List<Column>        columns       = new ArrayList<Column>();

    // true if this is a partitioned table
    public boolean             partitioned   = false;

    // Index for efficient column lookup
    protected HashMap          columnIndex   = null;
    
    // Cache used by column handler
    ColumnCache                columnCache   = null;

    // Number of columns indexed
    int                        indexedCount  = 0;

    // Internal label
    String                     label         = null;

    // Optional reference to parent object
    Table                      parent        = null;

    // Public member for general use
    public HashMap             attributes   = new HashMap();

    //
    // Constructors
    //

    // Default
    public Table()
    {
    }

    // Initialize from catalog, schema and table name
    public Table(String catalog, String schema, String tableName)
    {
        this.catalog = catalog;
        this.schema = schema;
        this.tableName = tableName;
    }

    // Constructor guesses transfer type from specification string.
    public Table(String specification)
    {
        // Split spec values
        String[] tokens = NameUtil.splitName(specification);

        // The specification must split into at least three tokens. A "default" or empty catalog
        // and an empty schema become null, while the table name is kept as decoded.
        catalog = NameUtil.decode(tokens[0]);
        if (catalog != null && (catalog.equals("default") || catalog.length() == 0))
            catalog = null;

        schema = NameUtil.decode(tokens[1]);
        if (schema != null && schema.length() == 0)
            schema = null;

        tableName = NameUtil.decode(tokens[2]);

        // Guess the transfer type
        transferType = new ConfigReader(Log.getSettings()).readTransferType(specification);
    }

    /**
     * Return the schema name.
     *
     */
    public String getSchema()
    {
        return schema;
    }

    /**
     * Return the table name.
     *
     */
    public String getTableName()
    {
        return tableName;
    }
    
    /**
     * Only the catalog is sanitized; schema and table are used raw. Catalog "my-db", schema "s"
     * and table "t" give "my_db:s.t", and a null schema gives ".t".
     */
    public String getQualifiedName()
    {
        // Include default catalog name in the name
        return 
            (catalog == null || catalog.length() == 0 ? "" : sanitizeIdentifier(catalog)+":")+                        
            (schema == null ? "" : schema) + "." + tableName;
    }

    /**
     * Return the fully-qualified name of the table for display purposes, excluding any 'default' catalog prefix.
     *
     */
    public String getDisplayName()
    {
        // Suppress default catalog name
        return
            (catalog == null || catalog.length() == 0 || catalog.equals("default") ? "" : catalog+":")+                      
            (schema == null ? "" : schema) + "." + tableName;
    }

    /**
     * Return the fully-qualified name with each part sanitized as an identifier.
     *
     */
    public String getQuotedName()
    {
            // A null schema sanitizes to "", so the name starts with ".".
            return (catalog == null || catalog.length() == 0 ? "" : sanitizeIdentifier(catalog) + ":") + sanitizeIdentifier(schema)
                                + "." + sanitizeIdentifier(tableName);
    }

    /**
     * Match columns in string list with columns in table and return a boolean array.
     *
     */
    public boolean[] matchColumns(String columnList)
    {
        // Save column names into a boolean array with flag set for desired columns
        boolean[] selectedColumns = new boolean[columns.size()];

        // If nothing in col list, just return empty array
        if (columnList == null || columnList.length() == 0)
            return selectedColumns;
        else
        {
            // Break col list into string tokens
            String[] tokens = columnList.split(",");

            // Now scan column list for matches and set boolean when found
            for (int i = 0; i < columns.size(); i++)
            {
                // Match each column against all columns in column list
                selectedColumns[i] = false;
                // Matching is case-insensitive after decoding. Tokens are not trimmed here, unlike
                // in markKeyColumns, so spaces after commas prevent a match.
                for (int j = 0; j < tokens.length; j++)
                {
                    // Decode incoming column name
                    if (columns.get(i).name.toUpperCase().equals(NameUtil.decode(tokens[j]).toUpperCase()))
                    {
                        selectedColumns[i] = true;
                        break;
                    }
                }
            }

            return selectedColumns;
        }
    }

    /**
     * Mark one or more columns as key columns. Names are given as a comma-delimited list.
     *
     */
    public void markKeyColumns(String names)
    {
        // Each token is trimmed and upper-cased before decoding. Flags are only ever set here,
        // never cleared.
        String[] tokens = names.split(",");

        HashSet keyNames = new HashSet();
        for (int j = 0; j < tokens.length; j++)
            keyNames.add(NameUtil.decode(tokens[j].trim().toUpperCase()));

        Iterator i = columns.iterator();
        while (i.hasNext())
        {
            Column col = (Column) i.next();
            if (keyNames.contains(col.name.toUpperCase()))
                col.keyFlag = Column.KEY_FLAG;
        }
    }

    /**
     * Find a column by name and return its object reference. Return null if not found.
     *
     */
    public Column findColumn(String name)
    {
        // Build column index if we need it
        buildColumnIndex();

        // Index for future use
        return (Column) columnIndex.get(name.toUpperCase());
    }
    
    public ColumnCache getColumnCache()
    {
        // Created on first use and reused afterwards.
        if (columnCache == null)
            columnCache = new ColumnCache(this);
        
        return columnCache;
    }
    
    public List getColumnList()
    {
        return getColumnCache().columnList;
    }
    
    // Build column index
    private void buildColumnIndex()
    {
        // The index is built on first use and rebuilt only when the column count changes. Renaming
        // or replacing a column at the same count leaves the old index.
        if (columnIndex != null && columns.size() == indexedCount)
            return;

        columnIndex = new HashMap();
        // Names that differ only in case collide, and the later column wins.
        for (int i = 0; i < columns.size(); i++)
            columnIndex.put(columns.get(i).name.toUpperCase(), columns.get(i));
        indexedCount = columns.size();
    }

    // Translate characters to allowed set (imperfect implementation for efficiency)
    public static String sanitizeIdentifier(String name)
    {
        // Each disallowed character becomes "_", so the length is kept. A leading character that
        // is neither a letter nor "_" gets an "f" prefix: "1a-b" becomes "f1a_b".
        if (name == null)
            return "";

        // Encode each character and build a new string
        for (int i = 0; i < name.length(); i++)
            if (!Character.isLetterOrDigit(name.charAt(i)) && name.charAt(i) != '_' && name.charAt(i) != '#')
                name = name.substring(0, i) + "_" + name.substring(i + 1);

        // First character of a sql identifier cannot a digit
        if (name.length() > 0)
            if (!Character.isLetter(name.charAt(0)) && name.charAt(0) != '_')
                name = "f" + name;

        return name;
    }

    @Override
    public String toString()
    {
        // An unset label prints as "null".
        return tableId + ": " + getQuotedName() + "(" + label + ")" + "-" + transferType;
    }

    /**
     * Dump table details for debugging.
     *
     */
    public String dump()
    {
        StringBuffer sb = new StringBuffer();
        // Columns follow the name with no separator, each followed by a space.
        sb.append(catalog + "." + schema + "." + tableName);
        for (int i = 0; i < columns.size(); i++)
            sb.append(columns.get(i) + " ");
        return sb.toString();
    }
}
