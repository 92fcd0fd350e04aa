package pelteno;

import java.util.HashMap;
import java.util.Map;

/**
 * Class used to load a manifest for a load.
 *
 */
public class ManifestLoader
{
    String tableName;
    String rootPath;
    String partitionPath;
    Map clientConfig;
    Map env;
    
    HashMap manifest;   // Parsed manifest
    
    // Constructor
    public ManifestLoader(Map clientConfig, Map env, String tableName, String rootPath, String partitionPath)
    {
        this.tableName = tableName;
        // rootPath is resolved on its own, while partitionPath is resolved against the raw
        // rootPath argument.
        this.rootPath = FileUtil.resolvePath(rootPath,null);
        this.partitionPath = FileUtil.resolvePath(rootPath,partitionPath);
        this.clientConfig = clientConfig;
        this.env = env;
        
        // Load manifest
        loadManifest();
    }
    
    /**
     * Load manifest file, or start an empty manifest on failure.
     *
     */
    public void loadManifest()
    {
        try {
            // Any read or parse failure leaves an empty manifest, so construction never fails on a
            // missing file.
            String text = FileUtil.readFile(clientConfig, env, FileUtil.buildPathPrefix(tableName,partitionPath)+".manifest");
            manifest = DataUtils.parseMap(text);
        }
        catch (Exception e)
        {
            manifest = new HashMap();
        }
    }
}
