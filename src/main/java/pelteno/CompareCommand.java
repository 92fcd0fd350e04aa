/*
 * Configures a compare run on top of the shared transfer argument builder: create sets filter,
 * format and result path and turns quiet on, then the override below trims the inherited buildArgs
 * output.
 */
package pelteno;

import java.util.List;

/**
 * Class used to build compare command arguments.
 *
 */
public class CompareCommand extends TransferCommand
{
    List leadingArgs;
    List trailingArgs;
    
    public CompareCommand(ConfigKeys settings)
    { 
        this.settings = settings;
    }
    
    public static CompareCommand create(ConfigKeys settings, Table table, String tableName, String filterColumn, String filterValue, String format, String resultPath)
    {
        CompareCommand cc = new CompareCommand(settings);
        
        cc.init(table, tableName, null);
        cc.setFilterColumn(filterColumn);
        cc.setFilterValue(filterValue);
        cc.setFormat(format);
        cc.setResultPath(resultPath);
        cc.setQuiet(true);

        return cc;
    }
    
    /**
     * Compare commands omit the summary and thread-count switches.
     */
    @Override
    protected void appendFormatArgs(List argList)
    {
        super.appendFormatArgs(argList);
        
        // Remove unwanted args
        argList.remove("-s");
        // The thread switch is followed by its value, so removing at the same index twice drops
        // both "-n" and the count.
        int i = argList.indexOf("-n");
        if (i != -1)
        {   argList.remove(i);
            argList.remove(i);
        }
    }
}
