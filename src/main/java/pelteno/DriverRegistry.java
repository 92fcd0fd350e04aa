/*
 * Maps driver type codes and names to implementation classes and creates driver instances by
 * reflection. Each category is a table whose rows hold a name, a display label and a class name. A
 * type code selects the table and the name selects the row. createDriver instantiates that row's
 * class as a RecordParser and records the requested name on it. getDriverOptions builds a driver
 * only to read its parameter definitions.
 */
package pelteno;

public class DriverRegistry {
	
	/**
	 * Type codes run from 1 to 7 and are used as a one-based index into driverCategories, so their
	 * order must match that array.
	 */
	public static final int TYPE_DATABASE = 1;
	public static final int TYPE_STORAGE_SOURCE = 2;
	public static final int TYPE_STORAGE_TARGET = 3;
	public static final int TYPE_WAREHOUSE = 4;
	public static final int TYPE_EMAIL = 5;
	public static final int TYPE_METADATA = 6;
	public static final int TYPE_COMMS = 7;
	
	/**
	 * Two names can share one class, as the SQL Server 2008+ and RDS rows do; setDriverName is
	 * what lets the instance tell them apart.
	 */
	private static String[][] databaseDrivers = {
		{ "rds.oracle11", "Oracle 11g", "eo"}, 
		{"rds.oracle11rds", "Oracle 11g RDS", "eol"},
		{"rds.oracle11lm", "Oracle 11g LogMiner", "eol"},
		{"rds.oracle12lm", "Oracle 12c LogMiner", "eol"},
		{"rds.oracle11lmr", "Oracle Remote LogMiner", "eor"},
		{"rds.oracle11lmrm", "Oracle Fast Remote LogMiner", "eom"},
		{"rds.oracle11lmc", "Oracle Continuous LogMiner", "eoc"},
		{"rds.oracle11rac", "Oracle 11g RAC", "erc"},
        {"rds.oraclefe", "Oracle full extracts", "ef"},
        {"rds.oraclets", "Oracle with timestamps", "et"},
		{"rds.ms2005", "Microsoft SQL Server 2005", "em5"},
        { "rds.ms2008", "Microsoft SQL Server 2008+", "em"},
        { "rds.msrds", "Microsoft SQL Server RDS", "em"},
        { "rds.msadbct", "Microsoft SQL Server (Change Tracking)", "emc"},
        { "rds.msadbtr", "Microsoft SQL Server (Triggers)", "emt"},
        
    };
	
	private static String[][] warehouseDrivers = {
		{"rds.emrfs", "EMR/S3", "le3"},
      
		{ "rds.redemr", "AWS Redshift (EMR)", "lr3"},
		{ "rds.redshift", "AWS Redshift", "lr"},
		{ "rds.redmulti", "AWS Redshift Multiload", "lrm"},
		{ "rds.redmultifast", "AWS Redshift Fast Multiload", "lrf"},
		
		{"rds.s3repo", "S3 Repository", "ls"},
		
		{"rds.postgres", "Postgres", "lp"},
		{"rds.vertica", "Vertica", "lv"},
	};

	private static String[][] storageDrivers = {
		{ "dir", "Directory", "a" },
		{ "ftp", "Ftp Transfer", "b" },
		{ "s3", "AWS S3", "s" },
		{ "s3iam", "AWS S3 (Access using IAM)", "si" },
		{ "s3kms", "AWS S3 (Access using KMS)", "sk" },
		{ "s3kmsiam", "AWS S3 (Access using IAM+KMS)", "ski" },
		{ "s3full", "AWS S3 with full data", "sf" },
	};

	private static String[][] metadataDrivers = {
		{"none", "No metadata database", "pelteno.mn"},
		{"dest.redshift", "Use destination database (Redshift)", "pelteno.mr"},
		{"rds.aurora", "AWS Aurora", "pelteno.MariaDbDatabase"}
	};

	private static String[][] emailDrivers = {
		{"tls", "SMTP using TLS", "mm"},
	};
	
	private static String[][] commsDrivers = {
		{"none", "No Comms Driver", "none"},
		{"comms.sns", "Use Simple Notification Service (SNS)", "snscomms"},
	};
	
	// Indexed by driver type - 1; source and target storage share the same list
	private static String[][][] driverCategories = {databaseDrivers, storageDrivers, storageDrivers, warehouseDrivers, emailDrivers, metadataDrivers, commsDrivers};


	/**
	 * A code outside 1 to 7 throws ArrayIndexOutOfBoundsException, and the returned table is the
	 * shared array itself.
	 */
	public static String[][] getDrivers(int type){
		return driverCategories[type-1];
	}
	
	/**
	 * Returns null when the driver cannot be created, which includes an unknown name, or when
	 * getParameterDefs throws.
	 */
	public static String[][] getDriverOptions(int type, String name){
		try{
			RecordParser driver = createDriver(type, name);
			return driver.getParameterDefs();
		}catch(Exception e){}
		return null;
	}
	
	public static RecordParser createDriver(int type, String name){
		try{
			// This is a linear search, so if a name appears twice the first row wins.
			for(int i=0;i<driverCategories[type-1].length;i++){
				if(driverCategories[type-1][i][0].equals(name)){
					// The class needs a public no-argument constructor and must implement
					// RecordParser; otherwise the exception is caught below and null is returned.
					RecordParser rp = (RecordParser)Class.forName(driverCategories[type-1][i][2]).newInstance();
					rp.setDriverName(name);
					return rp;
				}
			}
		}catch(Exception e){
			if(Log.isDebug()){
				e.printStackTrace();
			}
		}
		return null;
	}
	
}
