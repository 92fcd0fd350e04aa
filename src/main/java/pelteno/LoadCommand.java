/*
 * Configures a load run on the shared transfer argument builder. Unlike the compare command,
 * create hands the DataFileWriter to init, which appendFormatArgs passes on when building a
 * Parquet or ORC schema, and leaves quiet unset.
 */
package pelteno;

import java.util.List;

/**
 * Class used to build load command arguments.
 *
 */
public class LoadCommand extends TransferCommand
{
    List leadingArgs;
    List trailingArgs;
    
    public LoadCommand(ConfigKeys settings)
    { 
        this.settings = settings;
    }
    
    public static LoadCommand create(ConfigKeys settings, Table table, DataFileWriter transfer, String tableName, String filterColumn, String filterValue, String format, String resultPath)
    {
        LoadCommand lc = new LoadCommand(settings);
        
        lc.init(table, tableName, transfer);
        lc.setFilterColumn(filterColumn);
        lc.setFilterValue(filterValue);
        lc.setFormat(format);
        lc.setResultPath(resultPath);

        return lc;
    }
}
