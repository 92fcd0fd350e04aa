package pelteno;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class used to build transfer command arguments.
 *
 */
public class TransferCommand
{
    protected Table                        table;
    protected String                       tableName;
    protected String                       partitionValue;
    protected String                       outputPath;
    protected String                       dataFile;
    protected String                       filterColumn = null;
    protected String                       columnList   = null;

    protected Date sinceDate;
    protected String                       keyColumns;
    protected String                       filterValue;
    protected String                       resultPath;
    protected String                       format;
    protected boolean                       quiet;
    protected String                       transferType = null;
    protected boolean                       summaryEnabled = true;
    protected boolean                       aborted = false;
    protected ConfigKeys                    settings;
    protected DataFileWriter                    transfer;
    protected String                       inputPath;

    public TransferCommand()
    { 
    }
    
    /**
     * settings is not set here; subclass constructors assign it. transfer may be null, as
     * CompareCommand passes it.
     */
    public void init(Table table, String tableName, DataFileWriter transfer)
    {
        this.table = table;
        this.tableName = tableName;
        this.transfer = transfer;
    }
    
    public void setPartitionValue(String partitionValue)
    {
        this.partitionValue = partitionValue;
    }
    
    public void resolvePaths() 
    {
        // Determine the output folder
        if (tableName == null)
            throw new RuntimeException("Error(ERQ052): Output file cannot be determined without table details");
        
        // Get previous data path (if any)
        inputPath = IngestLoader.findPreviousDataPath(tableName, partitionValue);
        
        // If there is a previous data path leave the highest named folder blank. Otherwise, put data in its own folder.
        if (inputPath == null)
        {   
            // Build output path
            outputPath = IngestLoader.buildOutputPath(tableName, partitionValue);
        }
        // Build a new output folder beneath same parent as previous data path
        else
        {
            // Strip off the last folder name from the input path
            int index = inputPath.lastIndexOf("/",inputPath.length()-2);
            
            // Generate a new folder name
            SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
            // Searching from length-2 skips a trailing slash. For "a/b/c/", the index is 3 and the
            // prefix is "a/b/". A new sibling folder named by the yyyyMMddHHmmss timestamp is
            // added, so two runs in the same second get the same folder. With no earlier slash,
            // the index is -1 and the prefix is empty.
            outputPath = inputPath.substring(0,index+1)+sf.format(new Date())+"/";
        }       
    }
    
    public String getOutputPath() { return outputPath; }
    public String getInputPath() { return inputPath; }
    
    public void setDataFile(String dataFile) { this.dataFile = dataFile; }
    public void setKeyColumns(String columns) { this.keyColumns = columns; }
    public void setFilterColumn(String column) { this.filterColumn = column; }
    public void setColumnList(String column) { this.columnList = column; }
    public void setFilterValue(String value) { this.filterValue = value; }
    public void setSince(Date date) { this.sinceDate = date; }
    public void setQuiet(boolean isQuiet) { this.quiet = isQuiet; }
    public void setFormat(String format) { this.format = format; }
    public void setResultPath(String resultPath) { this.resultPath = resultPath; }
    
    /**
     * From parameters, set the necessary command switch to define the data transfer type.
     *
     */
    public void setTransferType(DataFileWriter transfer)
    {
        // Historical wins over compressed. Compressed and audited gives -h, compressed alone gives
        // -F, and anything else throws.
        if (transfer.isHistorical())
            transferType = "-p";
        else if (transfer.isCompressed())
            if (transfer.isAudited())
                transferType = "-h";
            else
                transferType = "-F";
        else
            throw new RuntimeException("Transfer type for table "+transfer.getSourceTable()+" is neither delta primary key or delta primary key with history");
    }
    
    /**
     * Decide whether we want the summary switch enabled.
     *
     */
    public void setSummaryEnabled(boolean flag)
    {
        summaryEnabled = flag;
    }
    
    /**
     * Mark the command as aborted.
     *
     */
    public void markAborted()
    {
        this.aborted = true;
    }

    public ConfigKeys getSettings() { return settings; }
    
    /**
     * Return a string of arguments that can be used to execute the transfer command.
     *
     */
    public List buildArgs()
    {
        // The thread count defaults to "1" when unset and is passed unchanged after -n.
        String simThreads = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUBSECTION, ConfigKeys.THREADS_KEY, "1");
        
        List argList = new ArrayList();
        
        // Find previous data path (if any)
        inputPath = IngestLoader.findPreviousDataPath(tableName, partitionValue);
        // This lookup overwrites the inputPath set by resolvePaths, so the -i value reflects the
        // state at build time.
        if (inputPath != null)
        {
            argList.add("-i");
            argList.add(inputPath);
        }
        
        // Add column list
        if (columnList != null)
        {
            // Each name becomes "position:code" with a 1-based position. For example, "b,a", where
            // b is the third column and a the first, gives "3:…,1:…". An unknown name throws.
            String[] tokens = columnList.split(",");
            StringBuffer converted = new StringBuffer();
            for (int i=0; i < tokens.length; i++)
            {
                if (i > 0) converted.append(",");
                converted.append(resolveColumnIndex(table,tokens[i]));
            }
            argList.add("-b");
            argList.add(converted.toString());
        }
        
        // Output file
        if (outputPath != null)
        {
            argList.add("-o");
            argList.add(outputPath);
        }
        
        // Data file
        if (dataFile != null)
        {
            argList.add("-d");
            argList.add(dataFile);
        }

        // Since (optional)
        if (sinceDate != null)
        {                   
            SimpleDateFormat sd = new SimpleDateFormat(TemplateLoader.DATE_FORMAT);                        
            argList.add("-l");
            argList.add(sd.format(sinceDate));
        }

        // Filter (optional)
        if (filterValue != null)
        {
            argList.add("-g");
            // Emitted whenever filterValue is set, so filterColumn must then name a real column.
            // The value is appended after the comma as is.
            argList.add(resolveColumnIndex(table,filterColumn)+","+filterValue);
        }
        
        if (keyColumns != null)
        {
            argList.add("-k");
            argList.add(keyColumns);
        }
        
        // Store transfer type
        if (transferType != null)
            argList.add(transferType);
        
        // This option can be enabled/disabled by the caller
        if (summaryEnabled)
            argList.add("-s");
        
        // Add thread count
        argList.add("-n");
        argList.add(simThreads);
        
        // Add format if set
        if (format != null)
        {
            argList.add("-c");
            argList.add(format);
        }
        
        // Add result path if set
        if (resultPath != null)
        {
            argList.add("-m");
            argList.add(resultPath);
        }
        
        // Add quiet option
        if (quiet)
            argList.add("-q");
        
        // Format arguments go last. Subclasses override this hook to post-process the whole list,
        // so it must stay the final step.
        appendFormatArgs(argList);
                
        return argList;
    }
    
    // Resolve a column name into a column index and mapper code
    private static String resolveColumnIndex(Table table, String columnName)
    {
        try
        {
            // Lookup runs over getColumnList, is case-sensitive unlike Table.findColumn, and the
            // first match wins.
            if (table == null)
                throw new Exception("Error(CRR104): No table defined for compare request");
            
            if (table.columns == null)
                throw new Exception("Error(CRR105): No columns defined for "+table.getQualifiedName());
            
            List list = table.getColumnList();
            for (int i=0; i<list.size(); i++)
            {
                Column column = (Column) list.get(i);
                if (column.name.equals(columnName))
                    return ""+(i+1)+":"+IngestLoader.getColumnCode(column);
            }
            
            throw new Exception("Error(CRR106): Column "+columnName+" not found in table "+table.getQualifiedName());
        }
        catch (Throwable t)
        {
            // The original throwable propagates unwrapped, including the checked Exceptions raised
            // above.
            throw rethrow(t);
        }
    }
    
    protected void appendFormatArgs(List argList)
    {
        // Only formats prefixed "parquet." or "orc." add a -t schema; bare "parquet" or "orc" add
        // nothing.
        if (format == null)
            return;
        
        // Append Parquet schema
        if (format.startsWith("parquet."))
        {
            argList.add("-t"); 
            argList.add(IngestLoader.buildParquetSchema(getSettings(), table, transfer));
        }
        
        // Append Orc schema
        else if (format.startsWith("orc."))
        {
            argList.add("-t"); 
            argList.add(IngestLoader.buildHiveStruct(getSettings(), table, transfer));
        }
    }
    
    // Rethrow a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast is unchecked, so this rethrows any throwable without a throws clause. The
        // RuntimeException return type lets callers write "throw rethrow(t)".
        throw (T) thrown;
    }
    
}
