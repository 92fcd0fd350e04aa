package pelteno;

import java.util.HashMap;
import java.util.Map;

/**
 * Class used to manage stats for a load.
 *
 */
public class StatsLoader
{
    String tableName;
    String partition;
    Map clientConfig;
    Map env;
    
    HashMap stats;
    
    // Constructor
    public StatsLoader(Map clientConfig, Map env, String tableName, String partition)
    {
        // Stats are loaded from S3 as soon as the object is built.
        this.tableName = tableName;
        this.partition = partition;
        this.env = env;
        this.clientConfig = clientConfig;
        
        // Load stats
        loadStats();
    }
    
    /**
     * Load stats file, or start empty stats on failure.
     *
     */
    public void loadStats()
    {
        try {
            // The key is the table/partition prefix plus ".stats".
            String text = FileUtil.readFile(clientConfig, env, FileUtil.buildPathPrefix(tableName,partition)+".stats");
            stats = DataUtils.parseMap(text);
        }
        catch (Exception e)
        {
            // Any failure, including a missing file, leaves empty stats rather than throwing.
            stats = new HashMap();
        }
    }
    
    /**
     * Get a long stat value. Not supported yet; always returns -1.
     *
     */
    public long getLongStat(String name)
    {
        return -1;
    }

    /**
     * Set a stat. Currently does nothing.
     *
     */
    public void setStat(String name, String value)
    {
    }
    
    /**
     * Get a string stat value. Not supported yet; always returns null.
     *
     */
    public String getStringStat(String name)
    {
        return null;
    }
    
    /**
     * Set a stat value. Currently does nothing.
     *
     */
    public void setStatValue(String name, String value)
    {
        
    }
}
