/*
 * Runs EMR steps to count and load one table's exported data. prepare and countRows run a "Comp"
 * step and read a "Count_N" value into count. loadBatch uploads the exported file to the
 * configured bucket and dir, runs a "Sync" step, and reads OutputRecsV and DeltaRecs into maxSeq
 * and minSeq. All three methods pass the step its result path, bucket/dir/<tableName>.proc, then
 * read that file back and delete it, so one table's steps share a single result file.
 */
package pelteno;

import java.io.File;
import java.util.HashMap;

import lombok.SneakyThrows;

public class EmrTask extends BaseLoader2 {
	public EmrTask() {}

	/**
	 * Loads data using the AWS EMR cluster.
	 * 
	 * @param tbd the table definition
	 * @param inputPathName full path of the exported file
	 * @param columnType type of the range column
	 */
	@Override
	public void loadBatch(Table tbd, String qualifiedName, String partition,
			String primaryKey, String sliceColumn, String[] sliceValues, int sliceIndex, String inputPathName, String query, ColumnType columnType) {
		
		try {
			String tempOutputTableName = buildTargetName(tbd.getQualifiedName());
			DataFileWriter dfWriter = new DataFileWriter(Log.getSettings(), tbd.getQualifiedName(), partition, tempOutputTableName);
			
			// Keeps only the last path segment, e.g. "/tmp/exp/orders_1.csv" becomes
			// "orders_1.csv"; with no "/", lastIndexOf gives -1 and the whole string is kept.
			String outputFileName = inputPathName.substring(inputPathName.lastIndexOf("/")+1);
			dfWriter.setFileName(outputFileName);
			// The local copy is deleted only after the upload, using the path that dfWriter
			// reports.
			FileUtil.uploadFile(getSettings(), getEnvMap(), dfWriter);
			(new File(dfWriter.getFilePath())).delete();
			
			dfWriter.setTableDef(tbd);
		    TransferCommand loadCmd = new LoadCommand(Log.getSettings());
		    loadCmd.init(tbd, qualifiedName, dfWriter);
		    loadCmd.setPartitionValue(partition);
		    
		    loadCmd.resolvePaths();
		    
		    loadCmd.setKeyColumns(dfWriter.getPrimaryKeyIndex());
		    
		    loadCmd.setTransferType(dfWriter);
		    
		    loadCmd.setSummaryEnabled(dfWriter.isCompressed());
		    
	    	// markAborted runs before the data file and result path are set, so buildArgs at the
	    	// step launch sees them all.
	    	loadCmd.markAborted();
		    
		    String loadFileName;
		    String bucket = this.getSetting("bucket");
		    String dir = this.getSetting("dir");
		    loadFileName = "s3://" + bucket + "/" + dir + "/" + outputFileName;
	   		loadCmd.setDataFile(loadFileName);
	   		loadCmd.setQuiet(false);
	   		String resultFileName = FileUtil.buildPath(bucket, dir, this.tableName + ".proc");
	   		loadCmd.setResultPath(resultFileName);
	   		
			IngestLoader loader = new IngestLoader(this.getSettings(), this.getEnvMap());
			loader.loadStructure(dfWriter);
			String fileFormat = loader.getOutputFormat();
			loadCmd.setFormat(fileFormat);
		    // A null jobName means success; the uploaded file is deleted before that check, so it
		    // is removed on failure as well.
		    String jobName = loader.runEmrStep("Sync", "Run", loadCmd.buildArgs());
		    // delete the uploaded file
		    try {
		      FileUtil.deleteFile(this.getSettings(), this.getEnvMap(), dir + "/" + outputFileName);
		    } catch (Exception e) {
		      // ignore
		    }
		    if (jobName != null)
		      throw new Exception("Error(EDT028): EMRjob failed with " + jobName);
		    
		    // Same object as resultFileName, addressed as an s3 URI for reading.
		    String inputPath = "s3://" + bucket + "/" + dir + "/" + this.tableName + ".proc";
		    String response = FileUtil.readFile(getSettings(), getEnvMap(), inputPath);
		    // delete
		    try {
		      FileUtil.deleteFile(this.getSettings(), this.getEnvMap(), resultFileName);
		    } catch (Exception e) {
		      // ignore
		    }
		    
		    // the counts are only updated when no filter values are given
		    if(sliceValues == null || sliceValues.length <= 1) {
		      // Each value is cast to int, so a count above Integer.MAX_VALUE does not keep its
		      // value; a missing key leaves maxSeq or minSeq unchanged.
		      HashMap<String,Object> map = DataUtils.parseMap(response);
		      Long max = DataUtils.getLong(map, "OutputRecsV");
		      if (null != max)
		        maxSeq = (int)max.longValue();
		      Long deltaRecs = DataUtils.getLong(map, "DeltaRecs");
		      if (null != deltaRecs)
		        minSeq = (int)deltaRecs.longValue();
		    }

		    // Write out manifest file if needed and delete output if needed
		    loader.writeManifests(AwsClients.getS3Client(), this.getSettings(), this.getEnvMap(), loadCmd.getOutputPath(), dfWriter.getTableDef(), dfWriter, inputPathName, fileFormat);
		    // Manifests are written from the step's output path first, and only then is its input
		    // path removed.
		    loader.deleteOutput(loadCmd.getInputPath());
		}
		catch (Exception e) {
			// Every exception, including the job failure above, is rethrown as a TaskException
			// with EMR_PROCESS_ERROR.
			throw new TaskException(TaskErrorCode.EMR_PROCESS_ERROR, "Error running EMR process - " + e, e);
		}
	}

	
	@Override
	@SneakyThrows
	public void prepare(Table tbd, String qualifiedName, String primaryKey, String partition) {
		CompareCommand cmd = new CompareCommand(Log.getSettings());
		// Unlike in loadBatch, this writer is built without a target table name.
		DataFileWriter dfWriter = new DataFileWriter(Log.getSettings(), tbd.getQualifiedName(), partition);
		cmd.init(tbd, qualifiedName, dfWriter);
		cmd.setPartitionValue(partition);
		cmd.setQuiet(true);
		String bucket = this.getSetting("bucket");
		String dir = this.getSetting("dir");
		String outputPathName = FileUtil.buildPath(bucket, dir, tableName + ".proc");
		cmd.setResultPath(outputPathName);
		cmd.setTransferType(dfWriter);
		IngestLoader loader = new IngestLoader(this.getSettings(), this.getEnvMap());
		loader.loadStructure(dfWriter);
		// Run comparison only if files are compressed.
		if (!loader.isStructFound()) {
			// With no structure found, no step runs and count is set to 0.
			count = 0;
			return;
		}
		cmd.setFormat(loader.getOutputFormat());
		String jobName = loader.runEmrStep("Comp", "Comp", cmd.buildArgs());
		if (jobName != null)
			throw new Exception("Error(EDT028): EMRjob failed with " + jobName);
		
		String response = FileUtil.readFile(this.getSettings(), this.getEnvMap(), outputPathName);
		// delete
		try {
			FileUtil.deleteFile(this.getSettings(), this.getEnvMap(), outputPathName);
		}
		catch (Exception e) {
			// ignore
		}
		
		HashMap<String,Object> map = DataUtils.parseMap(response);
		// Only a Long or Integer is taken; any other value leaves count as it was, since prepare
		// does not reset it first.
		Object obj = map.get("Count_0");
		if (obj instanceof Long)
			this.count = (Long)obj;
		else if (obj instanceof Integer)
			this.count = ((Integer)obj).longValue();
	}

	/**
	 * count is reset to 0 first, so a missing or non-numeric "Count_<sliceIndex>" result leaves 0.
	 */
	@Override
	@SneakyThrows
	public void countRows(Table tbd, String qualifiedName, String primaryKey, String sliceColumn, String[] columnValues, int sliceIndex, String query, ColumnType columnType) {
		this.count = 0;
		CompareCommand cmd = new CompareCommand(Log.getSettings());
		// A null partition is passed, so the count is not limited to one partition.
		DataFileWriter dfWriter = new DataFileWriter(Log.getSettings(), tbd.getQualifiedName(), null);
		cmd.init(tbd, qualifiedName, dfWriter);
		// A filter is set only for two or more values, e.g. {"A","B","C"} gives "A,B,C"; a single
		// value or null counts the whole table.
		if(columnValues != null && columnValues.length > 1) {
			cmd.setFilterColumn(sliceColumn);
			String valueString = "";
			for(int idx = 0; idx < columnValues.length; idx++) {
				if(idx > 0)
					valueString += ",";
				valueString += columnValues[idx];
			}
			cmd.setFilterValue(valueString);
		}
		cmd.setQuiet(true);
		String bucket = this.getSetting("bucket");
		String dir = this.getSetting("dir");
		String outputPathName = FileUtil.buildPath(bucket, dir, tableName + ".proc");
		cmd.setResultPath(outputPathName);
		cmd.setTransferType(dfWriter);
		// This first buildArgs only resolves the input path for the check below; the args are
		// built again after the format is known.
		cmd.buildArgs();
		// nothing to count without an input path
		if (cmd.getInputPath() == null) {
			count = 0;
			return;
		}
		
		IngestLoader loader = new IngestLoader(this.getSettings(), this.getEnvMap());
		loader.loadStructure(dfWriter);
		cmd.setFormat(loader.getOutputFormat());
		// A non-null jobName is thrown as an Exception, which @SneakyThrows lets through without a
		// throws clause.
		String jobName = loader.runEmrStep("Comp", "Comp", cmd.buildArgs());
		if (jobName != null)
			throw new Exception("Error(EDT028): EMRjob failed with " + jobName);
		
		String response = FileUtil.readFile(this.getSettings(), this.getEnvMap(), outputPathName);
		try {
			FileUtil.deleteFile(this.getSettings(), this.getEnvMap(), outputPathName);
		}
		catch (Exception e) {
			// ignore
		}
		HashMap<String,Object> map = DataUtils.parseMap(response);
		// The result is keyed by slice index, e.g. sliceIndex 3 reads "Count_3".
		Object obj = map.get("Count_" + sliceIndex);
		if (obj instanceof Long)
			this.count = (Long)obj;
		else if (obj instanceof Integer)
			this.count = ((Integer)obj).longValue();
	}

}
