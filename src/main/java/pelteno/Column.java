/*
 * Holds one table column's description in public fields. getType renders the declared type, and
 * copy duplicates each field except the property map.
 */
package pelteno;

import java.util.LinkedHashMap;

public class Column
{
    public final static int    NOT_KEY = 0;

    public final static int    KEY_FLAG = 1;

    public String              name;

    public String              dataType;

    public int                 sqlType;

    public int                 length;

    public int                 colScale;

    public int                 keyFlag         = NOT_KEY;

    public boolean             nullable        = false;
    
    public LinkedHashMap       properties      = new LinkedHashMap();

    public Column()
    {
    }

    @Override
    public String toString()
    {
        return name + "," + dataType + "(" + length + "," + colScale + ")" + keyFlag;
    }

    public String getType()
    {
        // Length 0 drops the brackets and scale 0 drops the scale: DECIMAL with 10 and 2 gives
        // DECIMAL(10,2), and with 10 and 0 gives DECIMAL(10).
        return dataType + (length == 0 ? "" : (colScale == 0 ? "(" + length + ")" : "(" + length + "," + colScale + ")"));
    }
    
    public Column copy()
    {
        // The new column keeps its own empty property map, so properties set on this one are not
        // carried over.
        Column col = new Column();
        col.name = this.name;
        col.colScale = this.colScale;
        col.length = this.length;
        col.dataType = this.dataType;
        col.sqlType = this.sqlType;
        col.keyFlag = this.keyFlag;
        col.nullable = this.nullable;
        
        return col;
    }
    
    @Override
    public Object clone() 
    {
        return copy();
    }
}
