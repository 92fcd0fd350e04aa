package pelteno;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class used to maintain a partition summary. This is a list of partitions along with metadata.
 *
 *
 * Minor group: PSF
 */
public class PartitionSummaryUpdater
{
    /**
     * Update a partition summary for part of a data transfer.
     *
     */
    public static void updatePartitionSummary(AmazonS3 amazonS3, Map clientConfig, Map env, String dataDir, DataFileWriter transfer)
    {
        // Reads the "bucket" and "tdir" client settings; the summary key is
        // tdir/manifest/<table>.psum.
        String bucket = (String) clientConfig.get("bucket");
        String prefix = (String) clientConfig.get("tdir");
        
        // Determine table name and partition key from base name
        String tableName = transfer.getBaseName();               
        String partitionKey = "";
        
        // Parse table name and key from base name (if base name has partition)
        int slashIndex = tableName.indexOf("/");
        // Only the first slash splits: "orders/p=1/x" gives table "orders" and key "p=1/x".
        if (slashIndex != -1)
        {
            partitionKey = tableName.substring(slashIndex+1);
            tableName = tableName.substring(0,slashIndex);
        }
        
        // Build a key to save partition summary
        String psKey = prefix+"/manifest/"+tableName+".psum";
        
        // Declare partition summary
        HashMap partitionSummary = null;
        
        // Check if we have a partition summary already
        try {
            S3Object object = amazonS3.getObject(new GetObjectRequest(bucket, psKey));            
            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(object.getObjectContent()));
            StringBuffer sb = new StringBuffer();
            // Lines are concatenated without separators, which is harmless for JSON whitespace.
            while ((line=reader.readLine()) != null)
                sb.append(line);
            reader.close();
            
            // Parse manifest
            partitionSummary = DataUtils.parseMap(sb.toString());
            if (partitionSummary == null)
                throw new RuntimeException("Invalid JSON in s3://"+bucket+"/"+psKey);
        }
        
        // No file will be found if this file is missing, in which case we start a new summary
        catch (Exception e)
        {
            // Only a missing object starts a new summary. Any other failure, such as a network
            // error or content that does not parse, stops the update, so the summary in S3 is not
            // replaced by one that lacks its earlier parts.
            if (!(e instanceof AmazonS3Exception) || !"NoSuchKey".equals(((AmazonS3Exception) e).getErrorCode()))
                throw new RuntimeException("Error(PSF023): Unable to read partition summary s3://"+bucket+"/"+psKey+" - "+e, e);
            Log.log(3,"Info(PSF022): No existing partition summary found");
        }
        
        // If no partition exists, start a new one
        if (partitionSummary == null)
        {
            partitionSummary = new HashMap();
            partitionSummary.put("srcTable",transfer.getSourceTable());
            partitionSummary.put("baseTable",tableName);
            partitionSummary.put("structure",IngestLoader.buildStructList(transfer.getTableDef(),transfer));
            
            // Store format and compression
            String formatSetting = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUBSECTION, ConfigKeys.COMPRESSION_KEY, "bzip2");
            // Split on dots: "orc" gives orc.zlib, "parquet" gives parquet.none, "parquet.snappy"
            // gives parquet.snappy, and "none" gives csv.None.
            String[] tokens = formatSetting.split("\\.");
            
            String compress;
            String format;
            if (formatSetting.equals("none"))
            {
                format = "csv";
                compress = "None";
            }
            else if (formatSetting.equals("gzip"))
            {
                format = "csv";
                compress = formatSetting;
            }
            else if (formatSetting.equals("bzip2"))
            {
                format = "csv";
                compress = formatSetting;
            }
            else if (tokens[0].equals("orc"))
            {
                format = "orc";
                if (tokens.length == 1)
                    compress = "zlib";
                else
                    compress = tokens[1];
            }
            else if (tokens[0].equals("parquet"))
            {
                format = "parquet";
                if (tokens.length == 1)
                    compress = "none";
                else
                    compress = tokens[1];
            }
            else
            {
                format = "Unknown";
                compress = "Unknown";
            }
            
            partitionSummary.put("format",format);
            partitionSummary.put("compress",compress);
            partitionSummary.put("outputFormat",format+"."+compress);
            partitionSummary.put("partitionList",new ArrayList());
        }
        
        // Check if we have a partition record for this piece
        List list = DataUtils.getList(partitionSummary,"partitionList");
        boolean missing = true;
        for (Object next : list)
        {
            String key = (String) DataUtils.asHashMap(next).get("partitionKey");
            // The match uses the key parsed from the base name, while new records store
            // getPartitionName(). The two must agree, or the same part is appended again.
            if (key != null && key.equals(partitionKey))
            {
                missing = false;
                break;
            }
        }

        // If this is a new part, add to the list
        if (missing)
        {
            HashMap partitionRecord = new HashMap();
            partitionRecord.put("baseTable",transfer.getBaseName());
            partitionRecord.put("partitionKey",transfer.getPartitionName());
            partitionRecord.put("dstCleanFile",transfer.getBaseNameEscaped());
            // The summary is written only when a part is added; otherwise S3 is left untouched.
            list.add(partitionRecord);
            
            // Write locally and upload to S3. Ignore failure of file deletion.
            String psExportFile = dataDir+"/"+tableName+".psum";
            try {
                DataUtils.writeFile(psExportFile, DataUtils.toPrettyJson(partitionSummary));
            }
            catch (Exception e) {
                Log.log(0,"Error(PSF122): Unable to write partition summary file locally - "+e);
            }
            
            // Write summary to S3 and delete local copy
            try {
                // The upload is attempted even if the local write failed. The local copy is
                // deleted only after the upload returns normally.
                FileUtil.uploadFile(clientConfig, env, psKey, psExportFile);
                new File(psExportFile).delete();
            }
            catch (Exception e) {
                Log.log(0,"Error(PSF133): Unable to write partition summary file to S3 - "+e);
            }            
        }
    }
}
