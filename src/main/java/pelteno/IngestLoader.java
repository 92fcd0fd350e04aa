/*
 * Drives table loads through an EMR cluster and S3. runEmrStep resolves the cluster from a literal
 * id or a tag, submits one jar step whose arguments are gzipped and base64-encoded, and polls
 * until the step ends. The S3 helpers pick a timestamped output folder and find the previous data
 * folder from the table's manifest. After a load, writeManifests lists the reducer output, writes
 * and uploads a manifest and a struct file, and removes the previous data. loadStructure reads
 * that struct file back into structMap, or rebuilds it from the load job when it is absent, while
 * the four structure builders append the same extra hash and history columns in the same order.
 */
package pelteno;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduce;
import com.amazonaws.services.elasticmapreduce.model.ActionOnFailure;
import com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsRequest;
import com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsResult;
import com.amazonaws.services.elasticmapreduce.model.ClusterSummary;
import com.amazonaws.services.elasticmapreduce.model.DescribeClusterRequest;
import com.amazonaws.services.elasticmapreduce.model.DescribeStepRequest;
import com.amazonaws.services.elasticmapreduce.model.HadoopJarStepConfig;
import com.amazonaws.services.elasticmapreduce.model.StepConfig;
import com.amazonaws.services.elasticmapreduce.model.Tag;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.iterable.S3Objects;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.DatatypeConverter;

/**
 * Runs EMR steps and maintains the manifest and structure files of loaded tables.
 */
public class IngestLoader {

	/**
	 * Jar object name, resolved under the configured bucket and dir when a step is built; it is
	 * also handed to FileUtil.initConfig.
	 */
	static String runJarName = "Run190ee296fd45b001.dat";
	/**
	 * Classpath resource passed to FileUtil.initConfig on the first construction.
	 */
	static String configResourcePath = "/META-INF/resources/WEB-INF/config.dat";
	/**
	 * Shared by every instance in the process: the first constructor call sets it to true even in
	 * debug mode, where initConfig is skipped, so later instances never run the setup.
	 */
	static boolean configLoaded=false;
	static AmazonElasticMapReduce emrClient = null;

	/**
	 * Settings map from the caller; runEmrStep reads bucket, dir and emrid from it and
	 * deleteOutput reads bucket. The static helpers read the base settings from Log instead.
	 */
	Map config;
	Map options;

	/**
	 * Table description from the struct file or from buildManifestMap; it stays null until
	 * loadStructure runs, and getOutputFormat then returns null.
	 */
	HashMap structMap = null;
	/**
	 * Stays true unless loadStructure gets NoSuchKey for the struct file.
	 */
	boolean structFound = true;

	// Defaults for EMR tag
	static final String DEFAULT_TAG_KEY = "BryteflowIngest";
	/**
	 * Number of tag lookups resolveClusterId makes before giving up.
	 */
	static final int MAX_CLUSTER_LOOKUPS = 10;
	/**
	 * Pause between tag lookups, in seconds.
	 */
	static final long CLUSTER_WAIT_SECONDS = 60L;

	/**
	 * The one-time setup below uses the maps of whichever instance is built first; later instances
	 * only keep their own maps for the instance methods.
	 */
	public IngestLoader( Map config, Map options ) {
		this.config = config;
		this.options = options;

		// The configuration is prepared once per process, and not at all in debug mode.
		if( !configLoaded ) {
			if( !Log.isDebug() ) {
				FileUtil.initConfig( this.config, this.options, configResourcePath, runJarName );
			}
			configLoaded = true;
		}
	}

	/**
	 * Run an EMR step to load a table
	 *
	 * @param stepName the name of the step
	 * @param mainClass the main class to run
	 * @param jarArgs arguments to be passed to the main class
	 * @return null on success, otherwise an error message
	 */
	public String runEmrStep( String stepName, String mainClass, List jarArgs ) {

		// Every failure, including the Client error rethrown below and an interrupt during the
		// resubmit backoff, leaves through the outer catch and reaches the caller unchanged via
		// rethrow. Only a step that ends without COMPLETED is reported as a returned string.
		try {
			// The client comes from AwsClients on each call; this local hides the static emrClient
			// field.
			AmazonElasticMapReduce emrClient = AwsClients.getEmrClient();
			String bucket = (String)config.get( "bucket" );
			String s3Folder = (String)config.get( "dir" );
			String emrId = (String)config.get( "emrid" );

			// EMR step to run the processor
			HadoopJarStepConfig jarConfig = new HadoopJarStepConfig()
											.withJar( "s3://" + bucket + "/" + s3Folder + "/" + runJarName )
											.withMainClass( mainClass )
											.withArgs( encodeStepArgs( jarArgs ) );
			// The step carries a single argument, the base64 text from encodeStepArgs, rather than
			// the separate jarArgs.
			StepConfig processorStep = new StepConfig(stepName, jarConfig);

			// Let the cluster carry on if the step fails
			processorStep.setActionOnFailure(ActionOnFailure.CONTINUE );

			// Delay in milliseconds before resubmitting after a service error. It grows only on
			// throttling, by half each time: 30000, 45000, 67500, 101250. It is never reset, so a
			// later non-throttle retry waits the grown delay.
			long time_to_wait = 30000;

			// May block for several minutes while waiting for a tagged cluster to appear.
			String jobFlowId = resolveClusterId( emrClient, emrId );

			// Keep submitting the step until the cluster accepts it
			while( true ) {

				AddJobFlowStepsResult result;
				try {
					// An attempt that throws is followed by a sleep and a loop back here, so the
					// same StepConfig is resubmitted until one call returns a result.
					result = emrClient.addJobFlowSteps( new AddJobFlowStepsRequest().withJobFlowId( jobFlowId ).withSteps( processorStep ) );
				}
				catch( AmazonServiceException serviceEx ) {
					// Retry if EMR is being throttled. Increase the delay each time in this case
					if( serviceEx.getMessage().contains( "ThrottlingException" ) ) {
						// Integer arithmetic, e.g. 45000*3/2 = 67500; the delay has no upper bound
						// while throttling continues.
						time_to_wait = (time_to_wait*3)/2;
						Log.log( 3, "Info(EFL248): Backoff due to throttle error" );
					}
					// Any other error in the request itself, such as a terminated or invalid
					// cluster, lasts, so it ends the submission
					else if( serviceEx.getErrorType() == AmazonServiceException.ErrorType.Client ) {
						throw serviceEx;
					}
					// Other errors just retry as-is
					else {
						Log.log( 3, "Info(EFL248): "+"Retry after error " + serviceEx );
					}
					// Wait a bit before trying again
					Thread.sleep( time_to_wait );
					// An InterruptedException from the sleep above is not caught in this loop and
					// ends the call through the outer catch.
					continue;
				}
				List<String> stepIds = result.getStepIds();
				Log.debugLog( "LDR", "EFL333", "step-id="+stepIds.get(0) );

				// Wait for the EMR step(s) to complete.
				long step_start_time = System.currentTimeMillis();
				// stepSuccess ends up holding the outcome of the last listed step that is no
				// longer PENDING or RUNNING; with the one step submitted here, that is its own
				// outcome.
				boolean stepSuccess = false;
				while( true ) {
					int stepRemaining = 0;
					// Each poll makes one describeStep call per step id.
					for( String stepId : result.getStepIds() ) {
						String state = emrClient.describeStep(new DescribeStepRequest().withClusterId( jobFlowId ).withStepId( stepId) ).getStep().getStatus().getState();
						Log.log( 3, "Info(EFL405): "+"Status for step "+stepId+" is "+state );
						// Any other state counts as finished, and only COMPLETED counts as
						// success, so FAILED, CANCELLED or INTERRUPTED give the error string.
						if( state.equals( "PENDING" ) || state.equals( "RUNNING" ) ) {
							stepRemaining++;
						}
						else {
							stepSuccess = state.equals( "COMPLETED" );
						}
					}

					if( stepRemaining == 0 ) {
						long elapsed_time = System.currentTimeMillis() - step_start_time;
						// Elapsed seconds are rounded to the nearest second: 1499 ms gives
						// (1499+500)/1000 = 1, and 1500 ms gives 2.
						Log.log( 3, "Info(EFL338): Step "+stepIds+" completed "+(stepSuccess ? "success" : "failed")+" in "+((elapsed_time+500)/1000)+" seconds" );

						if( !stepSuccess ) {
							return "EMR process failed. Check log for step " + stepIds;
						}
						// Success! Return null to indicate no error to report.
						return null;
					}

					// Interrupts during polling are swallowed, so polling goes on until the step
					// finishes; there is no overall time limit.
					try {
						// Sleep for 30 seconds
						Thread.sleep( 30000 );
					}
					catch( InterruptedException ex ) {
						// Keep polling
					}
				}
			}
		}
		catch( Throwable t ) {
			throw rethrow( t );
		}
	}

	/**
	 * Delete any files in the given output location.
	 */
	public void deleteOutput( String outLocation ) {
		// A null location deletes nothing. The bucket comes from config and only the key part of
		// outLocation is used, so any bucket named in outLocation is ignored.
		if( outLocation == null ) 
			return;
		AmazonS3 s3Client = AwsClients.getS3Client();
		String bucket = (String)config.get( "bucket" );

		// Every object whose key starts with the prefix is deleted, so a prefix without a trailing
		// slash also matches sibling keys, e.g. out/t1 also matches out/t10/x.
		for( S3ObjectSummary sum : S3Objects.withPrefix( s3Client, bucket, FileUtil.splitS3Path( outLocation )[1] ) ) {
			s3Client.deleteObject( new DeleteObjectRequest( bucket, sum.getKey() ) );
		}
	}


	/**
	 * Turns the emrid setting into a cluster id. A value starting with j- is returned with no
	 * lookup. Any other value is split at the first '=' into tag key and value: env=prod gives key
	 * env and value prod, and a=b=c gives key a and value b=c. Without '=', the whole text is the
	 * value and DEFAULT_TAG_KEY is the key. A null emrid throws NullPointerException.
	 */
	public static String resolveClusterId( AmazonElasticMapReduce emr, String emrid ){
		String tagKey = DEFAULT_TAG_KEY;
		String tagValue = null;

		// If it starts with j- then it is a literal cluster ID
		if( emrid.startsWith( "j-" ) )
			return emrid;


		// Check if it is tag_key=tag_value
		int eq = emrid.indexOf( "=" );
		if( eq!=-1 ){
			tagKey = emrid.substring( 0, eq );
			tagValue = emrid.substring( eq+1 );
		}
		else tagValue = emrid;

		// Repeated lookups give a cluster that is still STARTING time to become eligible, since
		// findClusterByTag passes over such clusters.
		for( int i=1; i<=MAX_CLUSTER_LOOKUPS; i++ ){
			String clusterId = findClusterByTag( emr, tagKey, tagValue );
			if( clusterId != null ) return clusterId;

			try{
				// CLUSTER_WAIT_SECONDS is multiplied here to milliseconds. The sleep also runs after
				// the last failed lookup, so giving up takes 10 × 60 = 600 seconds, the figure in
				// the error message.
				Thread.sleep( CLUSTER_WAIT_SECONDS * 1000);
			}
			catch( InterruptedException e ) {
			}
		}

		throw new RuntimeException( "Could not find the cluster with Tag "+tagKey+" set to "+tagValue+" after "+(MAX_CLUSTER_LOOKUPS*CLUSTER_WAIT_SECONDS)+" seconds" );
	}

	/**
	 * Returns the id of the first listed cluster carrying exactly this key and value
	 * (case-sensitive), or null. Clusters whose state starts with TERMINATED, which includes
	 * TERMINATED_WITH_ERRORS, and STARTING clusters are passed over. Other states such as
	 * BOOTSTRAPPING, RUNNING, WAITING or TERMINATING are checked, at the cost of one
	 * describeCluster call each to fetch their tags.
	 */
	public static String findClusterByTag( AmazonElasticMapReduce emr, String tagKey, String tagValue ) {
		List<ClusterSummary> clusters = emr.listClusters().getClusters();
		for( ClusterSummary cluster : clusters ){
			if( cluster.getStatus().getState().startsWith("TERMINATED") ) continue;
			if( cluster.getStatus().getState().equals("STARTING") ) continue;
			DescribeClusterRequest dcr = new DescribeClusterRequest();
			dcr.setClusterId( cluster.getId() );
			List<Tag> tags = emr.describeCluster( dcr ).getCluster().getTags();
			for( Tag tag : tags ){
				if( tag.getKey().equals( tagKey ) && tag.getValue().equals( tagValue ) )
					return cluster.getId();
			}
		}

		return null;
	}

	/**
	 * Join the jar arguments with spaces, gzip them and encode the result as base64.
	 */
	private static String encodeStepArgs( List jarArgs ) {
		// Each argument is followed by one space, so ["-t", "orders"] becomes "-t orders " with a
		// trailing space before compression, and an empty list gives gzip of no bytes. An element
		// that is not a String throws ClassCastException in the loop.
		try {
			StringBuffer argLine = new StringBuffer();
			for( String x : (List<String>)jarArgs ) {
				argLine.append( x );
				argLine.append( ' ' );
			}

			ByteArrayOutputStream bstream = new ByteArrayOutputStream();
			GZIPOutputStream gstream = new GZIPOutputStream( bstream );
			// getBytes() uses the platform default charset, so non-ASCII arguments depend on the
			// JVM's encoding.
			gstream.write( argLine.toString().getBytes() );
			// Closing the gzip stream writes its trailer; reading bstream before this would give
			// an incomplete stream.
			gstream.close();

			return DatatypeConverter.printBase64Binary( bstream.toByteArray() );
		}
		catch( Throwable t ) {
			throw rethrow( t );
		}
	}

	/**
	 * Return a string describing the column.
	 */
	public static String getColumnCode( Column cdf ) {
		// The code is derived from getSqlType, so key columns always give V. FLOAT adds length and
		// scale: NUMBER with length 10 and scale 2 maps to FLOAT and yields F10.2.
		String type = getSqlType( cdf );

		if( type.startsWith( "INTEGER" ) || type.startsWith( "LONG" ) ) {
			return "I";
		}
		else if( type.startsWith( "TIMESTAMP" ) ) {
			return "D";
		}
		else if( type.startsWith( "DATE" ) ) {
			return "D";
		}
		else if( type.startsWith( "FLOAT" ) ) {
			return "F"+cdf.length+"."+cdf.colScale;
		}
		else {
			return "V";
		}
	}

	/**
	 * Map the source column type to a loader type name
	 */
	public static String getSqlType( Column cdf ) {
		// Matching is by case-insensitive prefix and the first matching branch wins, so INTEGER
		// matches INT and DATETIME falls into DATE. The key flag is tested before the type, so key
		// columns are VARCHAR whatever their type. A null dataType throws NullPointerException.
		String dataType = cdf.dataType.toUpperCase();

		// Key columns are kept as VARCHAR
		if( cdf.keyFlag == 1 )
			return "VARCHAR";
		else if( dataType.startsWith( "DECIMAL" ) ||
					dataType.startsWith( "NUMBER" ) ||
					dataType.startsWith( "NUMERIC" ) ) {
			// Whole-number decimals are chosen by length: NUMBER(9,0) gives INTEGER and
			// NUMBER(10,0) gives LONG; any nonzero scale gives FLOAT.
			if( cdf.colScale == 0 ) {
				if( cdf.length > 9 )
					return "LONG";
				else
					return "INTEGER";
			}
			else
				return "FLOAT";

		}
		else if( dataType.startsWith( "BIGINT" ) ) {
			return "LONG";
		}
		else if( dataType.startsWith( "INT" ) ||
					dataType.startsWith( "BIT" ) ||
					dataType.startsWith( "YEAR" ) ||
					dataType.startsWith( "MEDIUMINT" ) ||
					dataType.startsWith( "SMALLINT" ) ||
					dataType.startsWith( "TINYINT" ) ||
					dataType.startsWith( "YEAR" ) 
		) {
			return "INTEGER";
		}
		else if( dataType.startsWith( "REAL" ) ||
					dataType.startsWith( "DOUBLE" ) ||
					dataType.startsWith( "FLOAT" ) ||
					dataType.startsWith( "MONEY" ) ||
					dataType.startsWith( "SMALLMONEY" ) ) {
			return "FLOAT";
		}
		else if( dataType.startsWith( "TIMESTAMP" ) ||
					dataType.startsWith( "SMALLDATETIME" ) ||
					dataType.startsWith( "TIME" ) ) {
			// SMALLDATETIME lands here, while DATETIME, which does not start with TIME, is caught
			// by the DATE test below.
			return "TIMESTAMP";
		}
		else if( dataType.startsWith( "DATE" ) ) {
			return "DATE";
		}
		else if( dataType.startsWith( "NVARCHAR" ) ||
					dataType.startsWith( "NCHAR" ) ||
					dataType.startsWith( "CHAR" ) ||
					dataType.startsWith( "VARCHAR" ) ||
					dataType.startsWith( "VARBINARY" ) ||
					dataType.startsWith( "BINARY" ) ||
					dataType.startsWith( "TINYTEXT" ) ||
					dataType.startsWith( "MEDIUMTEXT" ) ||
					dataType.startsWith( "LONGTEXT" ) ||
					dataType.startsWith( "TEXT" ) ||
					dataType.startsWith( "NTEXT" ) ||
					dataType.startsWith( "IMAGE" ) ) {
			return "VARCHAR";
		}
		else {
			// Anything unmatched, such as BOOLEAN, is logged at level 0 and still mapped to
			// VARCHAR.
			Log.log( 0, "Warning(EMH466): "+"Unknown type "+dataType+" converted to VARCHAR" );
			return "VARCHAR";
		}
	}

	public static String buildOutputPath( String tableName, String partitionDef ){
		Map config = loadBaseSettings();
		String bucket = (String)config.get( "bucket" );
		String dir = (String)config.get( "tdir" );
		String tableSubdir = null;

		tableSubdir = NameUtil.qualifiedToFlat( tableName )
			+(partitionDef==null ? "" : partitionDef);

		// The timestamp has second resolution in the JVM's default time zone, so two calls for the
		// same table within one second return the same folder.
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMddHHmmss" );
		dir += "/"+tableSubdir+"/" + sdf.format( new Date() ) + "/";
		String location = "s3://" + bucket + "/" + dir;

		return location;
	}

	public static String findPreviousDataPath( String tableName, String partitionDef ){
		Map config = loadBaseSettings();
		String bucket = (String)config.get( "bucket" );
		String tdir = (String)config.get( "tdir" );
		String previousPath = null;

		String manPath = tdir+"/manifest/"+FileUtil.manifestName( tableName, partitionDef )+".manifest";

		AmazonS3 s3Client = AwsClients.getS3Client();
		StringBuffer sb = new StringBuffer();

		try {
			S3Object obj = s3Client.getObject( new GetObjectRequest( bucket, manPath ) );

			BufferedReader reader = new BufferedReader( new InputStreamReader( obj.getObjectContent() ) );
			String line = null;
			while( (line = reader.readLine())!=null ){
				sb.append( line );
			}
			reader.close();

			// Take the first S3 path in the manifest and strip the file name from it.
			int s3Pos = sb.indexOf( "s3://" );
			previousPath = sb.substring( s3Pos, sb.indexOf( "\"", s3Pos ) );
			previousPath = previousPath.substring( 0, previousPath.lastIndexOf( "/" )+1 );

		}
		catch( Exception e ) {
			// Any exception, including an S3 error other than a missing key, is treated as having
			// no previous data; any text already read is logged to help diagnosis.
			Log.log( 3, "Info(EMH209): No previous data file found" );
			if( sb.length()>0 )
				Log.log( 0, "File contents are:\n"+sb );
		}

		return previousPath;
	}

	/**
	 * Read the structFile into a hash map, look in the manifest folder for it.
	 * If missing, build the map from the load job instead.
	 */
	public void loadStructure( DataFileWriter loadJob ) {
		// rethrow in readStructFile keeps the AmazonS3Exception type, which lets the catch below
		// see NoSuchKey. Other S3 errors and non-S3 failures propagate to the caller with
		// structMap left unchanged.
		try {
			structMap = readStructFile( loadJob );
		}
		catch( AmazonS3Exception e ) {
			if( e.getErrorCode().equals( "NoSuchKey" ) ) {
				structFound = false;
				try {
					structMap = buildManifestMap( loadJob );
				}
				catch( Exception ex ) {
					// A failure while building the fallback is not reported: structMap becomes an
					// empty map, so getOutputFormat then returns null.
					structMap = new HashMap();
				}
			}
			else {
				throw e;
			}
		}
	}

	/**
	 * Shared settings used by the structure builders for the output format and the history column
	 * names.
	 */
	public static ConfigKeys getConfig() {
		return Log.getSettings();
	}

	/**
	 * Reads tdir/manifest/<escaped base name>.struct from the base-settings bucket, the same key
	 * writeManifests uploads. Each line is trimmed and the lines are concatenated with no
	 * separator before DataUtils.parseMap. Any failure, including a missing object, is rethrown
	 * unchanged.
	 */
	public static HashMap readStructFile( DataFileWriter loadJob ) {
		try {
			Map config = loadBaseSettings();
			String bucket = (String)config.get( "bucket" );
			String dir = (String)config.get( "tdir" );

			String structPath = dir+"/manifest/"+loadJob.getBaseNameEscaped()+".struct";

			AmazonS3 s3Client = AwsClients.getS3Client();
			S3Object obj = s3Client.getObject( new GetObjectRequest( bucket, structPath ) );

			BufferedReader reader = new BufferedReader( new InputStreamReader( obj.getObjectContent() ) );
			StringBuffer sb = new StringBuffer();
			String line = null;
			while( (line = reader.readLine())!=null ){
				sb.append( line.trim() );
			}
			reader.close();
			return DataUtils.parseMap( sb.toString() );

		}
		catch( Throwable t ) {
			throw rethrow( t );
		}
	}

	/**
	 * False only after loadStructure has fallen back to buildManifestMap.
	 */
	public boolean isStructFound(){
		return structFound;
	}

	/**
	 * Builds the keys writeManifests puts in the struct file, minus manifest and srcTable, from
	 * the load job and settings. outputFormat defaults to csv.bzip2 and is stored as read, without
	 * the csv. prefix writeManifests adds to dotless formats. partitionName appears only when the
	 * job has one.
	 */
	public static HashMap buildManifestMap( DataFileWriter loadJob ) {
		// Build a map similar to the one read from the struct file.
		String outputFormat = getConfig().getString( ConfigKeys.MAIN_GROUP, ConfigKeys.MAIN_SECTION, ConfigKeys.OUTPUT_FORMAT, "csv.bzip2" );
		String baseName = loadJob.getBaseNameEscaped();

		HashMap map = new HashMap();
		map.put( "dstFile", loadJob.getBaseName() );
		map.put( "dstCleanFile", baseName );
		map.put( "outputFormat", outputFormat );
		String partitionName = loadJob.getPartitionName();
		if( partitionName!=null )
			map.put( "partitionName", partitionName );



		// structure holds name/type maps from buildStructList, in the same order
		// buildJsonStructure writes them.
		map.put( "structure", buildStructList( loadJob.getTableDef(), loadJob ) );

		return map;
	}

	/**
	 * Parse the structure from the manifest JSON entry and return a corresponding
	 * list of ColumnDefs
	 */
	public static List parseStructure( HashMap manifest ) {
		// A null manifest gives null, not an empty list. Only name and type are copied into each
		// Column.
		if( null != manifest ) {
			List fileColumns = new ArrayList();
			// Each structure entry becomes a Column whose name and dataType come from its name and
			// type keys; keyFlag, length and colScale are not set, and the type is a loader type
			// such as VARCHAR rather than the source type.
			for( Object cdfObj : DataUtils.getList( manifest, "structure" ) ) {
				Map cdfmap = DataUtils.asHashMap( cdfObj );
				Column cdf = new Column();
				cdf.name = (String)cdfmap.get( "name" );
				cdf.dataType = (String)cdfmap.get( "type" );

				fileColumns.add( cdf );
			}

			return fileColumns;
		}
		else {

			return null;
		}
	}


	/**
	 * Null before loadStructure runs, and also when the map has no outputFormat key.
	 */
	public String getOutputFormat() {
		if( structMap == null ) {
			return null;
		}
		return (String)structMap.get( "outputFormat" );
	}

	/**
	 * Write a manifest file to S3 to describe the data files, and a struct file
	 * describing their structure.
	 */
	public void writeManifests( AmazonS3 s3Client, Map config, Map options, String outputPath, Table srcTdf, DataFileWriter loadJob, String previousPath, String outputFormat ) {
		PrintWriter writer = null;
		PrintWriter structWriter = null;
		try {

			// Only the key part of outputPath is used; the listing runs in the configured bucket.
			String bucketKey = FileUtil.splitS3Path( outputPath )[1];
			String baseName = loadJob.getBaseNameEscaped();

			String bucket = (String)config.get( "bucket" );
			String dir = (String)config.get( "tdir" );

			String manPath = dir+"/manifest/"+baseName+".manifest";
			String structPath = dir+"/manifest/"+baseName+".struct";
			String localMan = NameUtil.getSpoolDir()+"/"+baseName+".manifest";
			String localStruct = NameUtil.getSpoolDir() + "/" + baseName + ".struct";

			// Every page of the listing is read, so a folder of more than 1000 objects is listed whole.
			List<S3ObjectSummary> olist = new ArrayList<S3ObjectSummary>();
			S3Objects.withPrefix( s3Client, bucket, bucketKey ).forEach( olist::add );
			// An empty folder stops the write before any local file is created.
			if( olist.size()==0 )
				throw new RuntimeException( "Error (EFL616): No files found in s3://" + bucket + "/" + bucketKey );

			writer = new PrintWriter( localMan );
			structWriter = new PrintWriter( localStruct );

			writer.println( "{\n\t\"entries\": [" );
			Iterator<S3ObjectSummary> iter = olist.iterator();
			String separator = "";
			while( iter.hasNext() ) {
				S3ObjectSummary osum = iter.next();
				// Only reducer output files ("/part-r-") are listed in the manifest. Other objects
				// under the prefix, such as markers or logs, are left out. Each entry after the
				// first written one is preceded by a comma.
				if( osum.getKey().indexOf( "/part-r-" ) != -1 ) {
					writer.print( separator + "\t\t{\"url\":\"s3://" + osum.getBucketName() + "/" + osum.getKey() + "\", \"mandatory\":true}" );
					separator = ",\n";
				}
			}
			// If no part-r- file was found, the entries list is empty, but the manifest is still
			// written and uploaded.
			writer.println();
			writer.println( "\t]" );
			writer.println( "}" );
			writer.close();

			// println of a text ending in a newline leaves a blank line after the brace, which
			// readStructFile's trimming drops.
			structWriter.println( "{\n" );
			structWriter.println( "\t\"manifest\":\"s3://" + bucket + "/" + manPath + "\"," );
			structWriter.println( "\t\"srcTable\":\"" + loadJob.getSourceTable() + "\"," );
			structWriter.println( "\t\"dstFile\":\"" + loadJob.getBaseName() + "\"," );
			structWriter.println( "\t\"dstCleanFile\":\"" + baseName + "\"," );
			// Prefix csv when the format has no dot in it
			if( outputFormat.indexOf( "." )==-1 )
				outputFormat = "csv."+outputFormat;
			// Example: gzip is written as csv.gzip, while csv.bzip2 or parquet.snappy pass through
			// unchanged.
			structWriter.println( "\t\"outputFormat\":\"" + outputFormat + "\"," );
			String partitionName = loadJob.getPartitionName();
			if( partitionName!=null ){
				structWriter.println( "\t\"partitionName\":\""+partitionName+"\"," );
				// The partition summary is updated while the struct file is still open and before
				// either file is uploaded.
				PartitionSummaryUpdater.updatePartitionSummary( s3Client, config, options, NameUtil.getSpoolDir(), loadJob );
			}
			// The text from buildJsonStructure ends with a newline after its closing bracket, so
			// the closing brace lands on its own line.
			structWriter.print( "\t\"structure\":"+buildJsonStructure( srcTdf, loadJob ) );
			structWriter.println( "}" );
			structWriter.close();

			Log.debugLog( "LDR", "EFL362", "Local man file is "+localMan );
			Log.debugLog( "LDR", "EFL362", "Local struct file is "+localStruct );

			// The manifest is uploaded before the struct file that names it.
			FileUtil.uploadFile( config, options, manPath, localMan );
			FileUtil.uploadFile( config, options, structPath, localStruct );

			// The local copies are removed only after both uploads succeed; on failure they stay
			// in the spool folder.
			new File( localMan ).delete();
			new File( localStruct ).delete();

			// This setting can be set true to prevent us clearing the history out.
			boolean noDeleteHistory = ConfigKeys.getBoolean( ConfigKeys.NO_DELETE_HISTORY, false );

			if( previousPath != null && !noDeleteHistory ){
				for( S3ObjectSummary osum : S3Objects.withPrefix( s3Client, bucket, previousPath.substring( previousPath.indexOf( "/", 5 )+1 ) ) ){
					s3Client.deleteObject( new DeleteObjectRequest( bucket, osum.getKey() ) );
					Log.debugLog( "LDR", "EFL362",  "Deleted " + osum.getKey() );
				}
			}
		}
		catch( Throwable t ) {
			throw rethrow( t );
		}
		finally {
			// Both local files are closed on failure as well; close does nothing the second time
			if( writer!=null )
				writer.close();
			if( structWriter!=null )
				structWriter.close();
		}
	}


	/*
	 * Build a JSON structure with the columns required by the loader.
	 */
	public String buildJsonStructure( Table tableDef, DataFileWriter loadJob ) {

		// Produces a JSON array of {name, type} objects, one per cached column in order with
		// getSqlType types, followed by the extra columns, separated by CRLF. Compressed jobs add
		// pkey_hash, rec_hash, curr_flag and two TIMESTAMP columns; historical jobs that are not
		// compressed add only the two hashes. The other three builders append the same columns in
		// the same order, so any change here must be matched in all four.
		StringBuffer jsonStruct = new StringBuffer();
		jsonStruct.append( "[" );
		List colDefs = tableDef.getColumnCache().columnList;
		for( int i = 0; i < colDefs.size(); i++ ) {
			Column cdf = (Column)colDefs.get( i );
			jsonStruct.append( (i>0 ? ",\r\n" : "\r\n")+
								"\t\t{\r\n"+
								"\t\t\t\"name\" : \""+cdf.name+"\",\r\n"+
								"\t\t\t\"type\" : \""+IngestLoader.getSqlType( cdf )+"\"\r\n"+
								"\t\t}"
							);
		}
		ConfigKeys config = getConfig();

		// Add fields required for compressed files
		if( loadJob.isCompressed() ){
			// The three names are read from the main settings with empty defaults and lowercased.
			String src_date = config.getString( ConfigKeys.MAIN_GROUP, ConfigKeys.MAIN_SECTION, "src_date", "" ).toLowerCase();
			String hist_start = config.getString( ConfigKeys.MAIN_GROUP, ConfigKeys.MAIN_SECTION, "hist_start", "" ).toLowerCase();
			String hist_end  = config.getString( ConfigKeys.MAIN_GROUP, ConfigKeys.MAIN_SECTION, "hist_end", "" ).toLowerCase();

			jsonStruct.append( ",\r\n"+
								"\t\t{\r\n"+
								"\t\t\t\"name\" : \"pkey_hash"+"\",\r\n"+
								"\t\t\t\"type\" : \""+"VARCHAR"+"\"\r\n"+
								"\t\t}" );
			jsonStruct.append( ",\r\n"+
								"\t\t{\r\n"+
								"\t\t\t\"name\" : \"rec_hash"+"\",\r\n"+
								"\t\t\t\"type\" : \""+"VARCHAR"+"\"\r\n"+
								"\t\t}" );
			jsonStruct.append( ",\r\n"+
								"\t\t{\r\n"+
								"\t\t\t\"name\" : \"curr_flag"+"\",\r\n"+
								"\t\t\t\"type\" : \""+"VARCHAR"+"\"\r\n"+
								"\t\t}" );
			// The start column takes src_date when it is set, otherwise hist_start: with src_date
			// unset and hist_start set to Valid_From, the column is named valid_from. If both are
			// empty, the name is an empty string.
			jsonStruct.append( ",\r\n"+
								"\t\t{\r\n"+
								"\t\t\t\"name\" : \""+( src_date.length()==0 ? hist_start : src_date ) +"\",\r\n"+
								"\t\t\t\"type\" : \""+"TIMESTAMP"+"\"\r\n"+
								"\t\t}" );
			jsonStruct.append( ",\r\n"+
								"\t\t{\r\n"+
								"\t\t\t\"name\" : \""+hist_end+"\",\r\n"+
								"\t\t\t\"type\" : \""+"TIMESTAMP"+"\"\r\n"+
								"\t\t}" );

		}
		// Add fields required for historical data
		else if( loadJob.isHistorical() ){
			jsonStruct.append( ",\r\n"+
								"\t\t{\r\n"+
								"\t\t\t\"name\" : \"pkey_hash"+"\",\r\n"+
								"\t\t\t\"type\" : \""+"VARCHAR"+"\"\r\n"+
								"\t\t}" );
			jsonStruct.append( ",\r\n"+
								"\t\t{\r\n"+
								"\t\t\t\"name\" : \"rec_hash"+"\",\r\n"+
								"\t\t\t\"type\" : \""+"VARCHAR"+"\"\r\n"+
								"\t\t}" );
		}

		jsonStruct.append( "\r\n\t]\r\n" );

		return jsonStruct.toString();
	}

	/*
	 * Build a List structure with the columns required by the loader.
	 */
	public static List buildStructList( Table tableDef, DataFileWriter loadJob ) {
		// Gives the same columns and order as buildJsonStructure, but as a list of name/type
		// HashMaps, the form parseStructure reads back from the structure key.
		ConfigKeys config = getConfig();

		List structList = new ArrayList();
		List colDefs = tableDef.getColumnCache().columnList;
		for( int i = 0; i < colDefs.size(); i++ ) {
			Column cdf = (Column)colDefs.get( i );
			HashMap map = new HashMap();
			map.put( "name", cdf.name );
			map.put( "type", IngestLoader.getSqlType( cdf ) );
			structList.add( map );
		}

		// Add fields required for compressed files
		if( loadJob.isCompressed() ){
			String src_date = config.getString( ConfigKeys.MAIN_GROUP, ConfigKeys.MAIN_SECTION, "src_date", "" ).toLowerCase();
			String hist_start = config.getString( ConfigKeys.MAIN_GROUP, ConfigKeys.MAIN_SECTION, "hist_start", "" ).toLowerCase();
			String hist_end  = config.getString( ConfigKeys.MAIN_GROUP, ConfigKeys.MAIN_SECTION, "hist_end", "" ).toLowerCase();

			HashMap map = new HashMap();
			map.put( "name", "pkey_hash" );
			map.put( "type", "VARCHAR" );
			structList.add( map );

			map = new HashMap();
			map.put( "name", "rec_hash" );
			map.put( "type", "VARCHAR" );
			structList.add( map );

			map = new HashMap();
			map.put( "name", "curr_flag" );
			map.put( "type", "VARCHAR" );
			structList.add( map );

			map = new HashMap();
			map.put( "name", src_date.length()==0 ? hist_start : src_date );
			map.put( "type", "TIMESTAMP" );
			structList.add( map );

			map = new HashMap();
			map.put( "name", hist_end );
			map.put( "type", "TIMESTAMP" );
			structList.add( map );
		}
		// Add fields required for historical data
		else if( loadJob.isHistorical() ){
			HashMap map = new HashMap();
			map.put( "name", "pkey_hash" );
			map.put( "type", "VARCHAR" );
			structList.add( map );

			map = new HashMap();
			map.put( "name", "rec_hash" );
			map.put( "type", "VARCHAR" );
			structList.add( map );
		}

		return structList;
	}

	/*
	 * Build a hive struct with the columns required by the loader.
	 */
	public static String buildHiveStruct( ConfigKeys config, Table tableDef, DataFileWriter loadJob ) {

		// Produces a Hive struct type using getHiveType, e.g. columns id INT and name VARCHAR give
		// struct<id:int,name:string>. The extra columns use string for the hashes and flag, and
		// timestamp for the two history columns. Here the settings are passed in by the caller
		// rather than read from getConfig.
		StringBuffer hiveStruct = new StringBuffer();
		hiveStruct.append( "struct<" );

		List colDefs = tableDef.getColumnCache().columnList;
		for( int i = 0; i < colDefs.size(); i++ ) {
			Column cdf = (Column)colDefs.get( i );
			hiveStruct.append( (i>0 ? "," : "")+ cdf.name+":"+getHiveType( cdf ) );
		}

		// Add fields required for compressed files
		if( loadJob.isCompressed() ){
			String src_date = config.getString( ConfigKeys.MAIN_GROUP, ConfigKeys.MAIN_SECTION, "src_date", "" ).toLowerCase();
			String hist_start = config.getString( ConfigKeys.MAIN_GROUP, ConfigKeys.MAIN_SECTION, "hist_start", "" ).toLowerCase();
			String hist_end  = config.getString( ConfigKeys.MAIN_GROUP, ConfigKeys.MAIN_SECTION, "hist_end", "" ).toLowerCase();

			hiveStruct.append( ",pkey_hash"+":string" );
			hiveStruct.append( ",rec_hash"+":string" );
			hiveStruct.append( ",curr_flag"+":string" );
			hiveStruct.append( ","+(src_date.length()==0 ? hist_start : src_date)+":timestamp" );
			hiveStruct.append( ","+hist_end+":timestamp" );
		}
		// Add fields required for historical data
		else if( loadJob.isHistorical() ){
			hiveStruct.append( ",pkey_hash"+":string" );
			hiveStruct.append( ",rec_hash"+":string" );
		}

		hiveStruct.append( ">" );

		return hiveStruct.toString();
	}

	/*
	 * Build a Parquet schema string with the columns required by the loader.
	 */
	public static String buildParquetSchema( ConfigKeys config, Table tableDef, DataFileWriter loadJob ) {

		// Each column becomes optional:type:name:annotation; inside message:<table name>{...}. A
		// column with no annotation ends in a bare colon: id INT gives optional:int32:id:; and
		// name VARCHAR gives optional:binary:name:(UTF8);. The extra columns are required, and
		// only the timestamp ones carry an annotation.
		StringBuffer pqSchema = new StringBuffer();
		pqSchema.append( "message:"+loadJob.getTableName()+"{" );

		List colDefs = tableDef.getColumnCache().columnList;
		for( int i = 0; i < colDefs.size(); i++ ) {
			Column cdf = (Column)colDefs.get( i );
			pqSchema.append( "optional:" + getParquetType( cdf ) + ":" + cdf.name + ":" + getParquetAnnotation( cdf ) + ";" );
		}

		// Add fields required for compressed files
		if( loadJob.isCompressed() ){
			String src_date = config.getString( ConfigKeys.MAIN_GROUP, ConfigKeys.MAIN_SECTION, "src_date", "" ).toLowerCase();
			String hist_start = config.getString( ConfigKeys.MAIN_GROUP, ConfigKeys.MAIN_SECTION, "hist_start", "" ).toLowerCase();
			String hist_end  = config.getString( ConfigKeys.MAIN_GROUP, ConfigKeys.MAIN_SECTION, "hist_end", "" ).toLowerCase();

			pqSchema.append( "required:binary:pkey_hash;" );
			pqSchema.append( "required:binary:rec_hash;" );
			pqSchema.append( "required:binary:curr_flag;" );
			pqSchema.append( "required:int64:"+( src_date.length() == 0 ? hist_start : src_date ) + ":(TIMESTAMP_MILLIS);" );
			pqSchema.append( "required:int64:"+hist_end+":(TIMESTAMP_MILLIS);" );
		}
		// Add fields required for historical data
		else if( loadJob.isHistorical() ){
			pqSchema.append( "required:binary:pkey_hash;" );
			pqSchema.append( "required:binary:rec_hash;" );
		}

		pqSchema.append( "}" );

		return pqSchema.toString();
	}

	/**
	 * Returns the override settings entry when one exists, otherwise the base entry. The path,
	 * manifest and struct helpers call loadBaseSettings instead, so overrides do not change where
	 * tables are stored.
	 */
	public static Map loadSettings(){
		Map settings = Log.getSettings().getEntry( ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.OVERRIDE_SETTINGS );
		if( settings==null ){
			settings = Log.getSettings().getEntry( ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.BASE_SETTINGS );
		}
		return settings;
	}

	/**
	 * Always the base entry, ignoring any override.
	 */
	public static Map loadBaseSettings(){
		return Log.getSettings().getEntry( ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.BASE_SETTINGS );
	}

	/**
	 * Uses the same prefix order as getSqlType but with Hive names. Scale-0 decimals of length 10
	 * to 19 give bigint, shorter ones int and longer ones float, and DATE becomes timestamp.
	 * BINARY is not in the text list, so it reaches the warning branch and still returns string.
	 */
	public static String getHiveType( Column cdf ) {
		String dataType = cdf.dataType.toUpperCase();

		// Key columns are kept as strings
		if( cdf.keyFlag == 1 )
			return "string";
		else if( dataType.startsWith( "DECIMAL" ) ||
					dataType.startsWith( "NUMBER" ) ||
					dataType.startsWith( "NUMERIC" ) ) {
			if( cdf.colScale == 0 ) {
				// NUMBER(19,0) gives bigint, while NUMBER(20,0) gives float.
				if( cdf.length >= 10 && cdf.length <= 19 )
					return "bigint";
				else if( cdf.length < 10 )
					return "int";
				else
					return "float";
			}
			else
				return "float";

		}
		else if( dataType.startsWith( "BIGINT" ) ) {
			return "bigint";
		}
		else if( dataType.startsWith( "INT" ) ||
					dataType.startsWith( "BIT" ) ||
					dataType.startsWith( "MEDIUMINT" ) ||
					dataType.startsWith( "SMALLINT" ) ||
					dataType.startsWith( "TINYINT" ) ||
					dataType.startsWith( "YEAR" ) 
					) {
			return "int";
		}
		else if( dataType.startsWith( "REAL" ) ||
					dataType.startsWith( "DOUBLE" ) ||
					dataType.startsWith( "FLOAT" ) ||
					dataType.startsWith( "MONEY" ) ||
					dataType.startsWith( "SMALLMONEY" ) ) {
			return "float";
		}
		else if( dataType.startsWith( "TIMESTAMP" ) ||
					dataType.startsWith( "SMALLDATETIME" ) ||
					dataType.startsWith( "TIME" ) ) {
			return "timestamp";
		}
		else if( dataType.startsWith( "DATE" ) ) {
			return "timestamp";
		}
		else if( dataType.startsWith( "NVARCHAR" ) ||
					dataType.startsWith( "NCHAR" ) ||
					dataType.startsWith( "CHAR" ) ||
					dataType.startsWith( "VARCHAR" ) ||
					dataType.startsWith( "VARBINARY" ) ||
					dataType.startsWith( "TINYTEXT" ) ||
					dataType.startsWith( "MEDIUMTEXT" ) ||
					dataType.startsWith( "LONGTEXT" ) ||
					dataType.startsWith( "TEXT" ) ||
					dataType.startsWith( "NTEXT" ) ||
					dataType.startsWith( "IMAGE" ) ) {
			return "string";
		}
		else {
			Log.log( 0, "Warning(EMH467): "+"Unknown type "+dataType+" converted to VARCHAR" );
			return "string";
		}
	}

	/**
	 * Physical Parquet type per column, kept in step with getParquetAnnotation: times and dates
	 * are int64 with TIMESTAMP_MILLIS, and text and key columns are binary with UTF8. Scale-0
	 * decimals use the same length ranges as getHiveType, giving int32, int64 or double. Decimals
	 * with a scale give double, while REAL, DOUBLE, FLOAT and the money types give float.
	 */
	public static String getParquetType( Column cdf ) {
		String dataType = cdf.dataType.toUpperCase();

		// Key columns are kept as binary strings
		if( cdf.keyFlag == 1 )
			return "binary";
		else if( dataType.startsWith( "DECIMAL" ) ||
					dataType.startsWith( "NUMBER" ) ||
					dataType.startsWith( "NUMERIC" ) ) {
			if( cdf.colScale == 0 ) {
				if( cdf.length >= 10 && cdf.length <= 19 )
					return "int64";
				else if( cdf.length < 10 )
					return "int32";
				else
					return "double";
			}
			else
				return "double";

		}
		else if( dataType.startsWith( "BIGINT" ) ) {
			return "int64";
		}
		else if( dataType.startsWith( "INT" ) ||
					dataType.startsWith( "BIT" ) ||
					dataType.startsWith( "MEDIUMINT" ) ||
					dataType.startsWith( "SMALLINT" ) ||
					dataType.startsWith( "TINYINT" ) ||
					dataType.startsWith( "YEAR" ) 
					) {
			return "int32";
		}
		else if( dataType.startsWith( "REAL" ) ||
					dataType.startsWith( "DOUBLE" ) ||
					dataType.startsWith( "FLOAT" ) ||
					dataType.startsWith( "MONEY" ) ||
					dataType.startsWith( "SMALLMONEY" ) ) {
			return "float";
		}
		else if( dataType.startsWith( "TIMESTAMP" ) ||
					dataType.startsWith( "SMALLDATETIME" ) ||
					dataType.startsWith( "TIME" ) ) {
			return "int64";
		}
		else if( dataType.startsWith( "DATE" ) ) {
			return "int64";
		}
		else if( dataType.startsWith( "NVARCHAR" ) ||
					dataType.startsWith( "NCHAR" ) ||
					dataType.startsWith( "CHAR" ) ||
					dataType.startsWith( "VARCHAR" ) ||
					dataType.startsWith( "VARBINARY" ) ||
					dataType.startsWith( "TINYTEXT" ) ||
					dataType.startsWith( "MEDIUMTEXT" ) ||
					dataType.startsWith( "LONGTEXT" ) ||
					dataType.startsWith( "TEXT" ) ||
					dataType.startsWith( "NTEXT" ) ||
					dataType.startsWith( "IMAGE" ) ) {
			return "binary";
		}
		else {
			Log.log( 0, "Warning(EMH468): "+"Unknown type "+dataType+" converted to VARCHAR" );
			return "binary";
		}
	}

	/**
	 * Returns the bracketed logical type for buildParquetSchema, or an empty string for numbers.
	 * Key columns get UTF8 whatever their type, to match their binary physical type. VARBINARY is
	 * annotated UTF8, while IMAGE and unknown types, though binary, get no annotation.
	 */
	public static String getParquetAnnotation( Column cdf ) {
		String dataType = cdf.dataType.toUpperCase();

		// Key columns are kept as UTF8 strings
		if( cdf.keyFlag == 1 )
			return "(UTF8)";
		else if( dataType.startsWith( "TIMESTAMP" ) ||
					dataType.startsWith( "SMALLDATETIME" ) ||
					dataType.startsWith( "TIME" ) ) {
			return "(TIMESTAMP_MILLIS)";
		}
		else if( dataType.startsWith( "DATE" ) ) {
			return "(TIMESTAMP_MILLIS)";
		}
		else if( dataType.startsWith( "NVARCHAR" ) ||
					dataType.startsWith( "NCHAR" ) ||
					dataType.startsWith( "CHAR" ) ||
					dataType.startsWith( "VARCHAR" ) ||
					dataType.startsWith( "VARBINARY" ) ||
					dataType.startsWith( "TINYTEXT" ) ||
					dataType.startsWith( "MEDIUMTEXT" ) ||
					dataType.startsWith( "LONGTEXT" ) ||
					dataType.startsWith( "TEXT" ) ||
					dataType.startsWith( "NTEXT" ) ) {
			return "(UTF8)";
		}
		else return "";
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
		// The cast to T is unchecked and erased, so the original object is thrown unwrapped.
		// Callers write throw rethrow(t) only so the compiler sees the call end the method; the
		// method never actually returns.
		throw (T)thrown;
	}

}
