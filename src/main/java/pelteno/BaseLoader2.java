package pelteno;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.GetRoleRequest;
import com.amazonaws.services.identitymanagement.model.GetRoleResult;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;

import java.util.Map;

/**
 * Common base class for datastore loaders.  Holds configuration keys, the loader
 * factory and the target naming rules.
 */
public abstract class BaseLoader2 extends RecordParser {
    /** Configuration keys */
    public static final String HOST_KEY    = "host";
    public static final String PORT_KEY    = "port";
    public static final String ACC_KEY     = "acc";
    public static final String WH_KEY      = "wh";
    public static final String DB_KEY      = "db";
    public static final String UID_KEY     = "uid";
    public static final String PWD_KEY     = "pwd";
    public static final String IAM_ROLE_KEY= "iam_role";
    public static final String BUCKET_KEY  = "bucket";
    public static final String DIR_KEY     = "dir";
    public static final String TDIR_KEY    = "tdir";
    public static final String EMRID_KEY   = "emrid";
    public static final String REG_KEY     = "reg";
    public static final String S3KEY_KEY   = "s3key";
    public static final String S3SKEY_KEY  = "s3skey";
    public static final String KMS_KEY     = "kms";

    /** Change type and Sequence no. column names */
    public static final String CHG_TYPE_COL = "chg_type_";
    public static final String SEQ_NO_COL = "seq_no_";
    public static final String SEQ_NO2_COL = "seq_no2_";

    /** Ready flag */
    protected boolean ready = false;

    /** Pkey hash, record hash and current flag columns */
    public static final String PKEY_HASH_COL = "pkey_hash";
    public static final String REC_HASH_COL = "rec_hash";
    public static final String CURR_FLAG_COL = "curr_flag";

    /** Members set after upload */
    protected long count;
    protected long total;
    protected long minSeq = -1L;
    protected long maxSeq = -1L;
    protected String lastError;

    /** Name of the table being loaded */
    protected String tableName;

    /** Set to true when cancelled */
    protected boolean cancelled = false;

    /** Name rule code used by the last target name */
    String nameRuleCode;

    /**
     * Factory method creates datastore loader based on target type.
     * @param tableName  name of table
     * @return datastore loader instance
     */
    public static BaseLoader2 createLoader(String tableName) {
        // Get driver class and create instance using this name
        Map map = Log.getSettings().getEntry(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.TARGET_GROUP);
        // The target section must define the type, since the comparisons below call equals on it.
        String type = (String) map.get(ConfigKeys.TYPE_KEY);
        BaseLoader2 loader = null;

        // Types match exactly, except the SingleStore branch, which takes any type starting with
        // "rds.sstore". An unlisted type throws TaskException with NO_DRIVER.
        if (type.equals("rds.emrfs") || type.equals("rds.emrath")) {
            loader = new EmrTask();
        } else if (type.equals("rds.redshift") || type.equals("rds.redmulti") || type.equals("rds.redemrmulti")) {
            // Redshift
            loader = new JdbcTableLoader();
        } else if (type.equals("rds.s3repo")) {
            loader = new RedshiftLoader();
        } else if (type.equals("rds.snows3")) {
            loader = new SnowflakeLoader2();
        } else if (type.equals("rds.oracle")) {
            loader = new OracleLoader();
        } else if (type.equals("rds.oraclejdbc")) {
            // JDBC Oracle
            loader = new CsvLoadCommand();
        } else if (type.equals("rds.pgres")) {
            // PostgreSQL
            loader = new JdbcTableLoader();
        } else if (type.equals("rds.mssql")) {
            // SQL Server
            loader = new SqlServerDatabase();
        } else if (type.equals("rds.kafka")) {
            // Kafka
            loader = new KafkaLoader();
        } else if (type.startsWith("rds.sstore")) {
            // SingleStore
            loader = new MariaDbDialect2();
        } else if (type.equals("rds.snowflake") || type.equals("rds.mssflake") || type.equals("rds.mssflakem")) {
            // Snowflake
            loader = new SnowflakeLoader2();
        }
        else {
            // If we get here, there is no valid driver
            throw new TaskException(TaskErrorCode.NO_DRIVER, "No driver for " + type);
        }

        // Set properties
        if (loader != null) {
            // The loader's config becomes the target section map; BaseLoader.openConnection reads
            // the user and password from it.
            loader.params = map;
        }

        // Set table name and return
        loader.tableName = tableName;
        return loader;
    }

    /**
     * Tells whether the target uses EMRFS.
     * @return 1 for EMRFS targets, else 0
     */
    public static int usesEmrFs() {
        Map props = Log.getSettings().getEntry(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.TARGET_GROUP);
        String s = (String) props.get(ConfigKeys.TYPE_KEY);
        // Only "rds.emrfs" returns 1; "rds.emrath" also builds an EmrTask in createLoader but
        // returns 0 here.
        if (s.equals("rds.emrfs")) {
            return 1;
        } else if (s.equals("rds.redshift") || s.equals("rds.redmulti") || s.equals("rds.redemrmulti")) {
            return 0;
        } else if (s.equals("rds.snowflake") || s.equals("rds.mssflake")) {
            return 0;
        } else if (s.equals("rds.mssql")) {
            return 0;
        } else {
            return 0;
        }
    }

    // - - - - Getters - - - -

    /** Returns count of rows loaded */
    public long getCount() {
        return count;
    }

    /** Returns total count of rows */
    public long getTotal() {
        return total;
    }

    /** Returns minimum sequence number */
    public long getMinSeq() {
        return minSeq;
    }

    /** Returns max sequence number */
    public long getMaxSeq() {
        return maxSeq;
    }

    /**
     * Returns the separator character used for creating final target names
     */
    protected String getSeparator() {
        // Used between prefix and schema in rules 0, 2 and 5; rules 6 and 7 join with a literal
        // "_" whatever this returns.
        return "_";
    }

    /**
     * Returns the default schema used for names without a catalog qualifier.
     * An empty value means no default.
     */
    protected String getSchemaPrefix() {
        // buildTargetName puts a non-empty value in the catalog slot, which sends names without a
        // catalog to rules 3 to 7.
        return "";
    }

    /**
     * Maps a qualified table name [catalog:]schema.table to a target table name.
     * The configured name prefix, fixed schema and use-schema option select one of
     * several naming rules; the code of the rule used is kept in nameRuleCode.
     * @param qualifiedName  name of table to change
     * @return target name converted to upper or lower case
     */
    public String buildTargetName(String qualifiedName) {
        // Get options
        String prefix = Log.getSettings().getString(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.TARGET_GROUP, ConfigKeys.NAME_PREFIX_KEY, "");
        String sep = this.getSeparator();
        String fixedSchema = Log.getSettings().getString(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.TARGET_GROUP, ConfigKeys.FIXED_SCHEMA_KEY, "");
        String dbaLoad = Log.getSettings().getString(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.TARGET_GROUP, ConfigKeys.USE_SCHEMA_KEY, "N");
        // When the case flag is false these options are lower-cased; the use-schema test below
        // accepts "Y" or "y" either way. The prefix in rule 0 and the fixed schema in rules 0 and
        // 3 are used as they stand here, without normalizing or quoting.
        if (!ConfigKeys.getBoolean(ConfigKeys.NAME_CASE_KEY, ConfigKeys.NAME_CASE_DEFAULT)) {
            prefix = prefix.toLowerCase();
            fixedSchema = fixedSchema.toLowerCase();
            dbaLoad = dbaLoad.toLowerCase();
        }
        String defaultSchema = getSchemaPrefix();

        // Check for catalog, schema and table in qualified table name
        String[] names = NameUtil.splitName(qualifiedName);

        // If name has no catalog, qualify with default schema if exists
        if (names[0] == null && defaultSchema.length() > 0)
            names[0] = defaultSchema;

        // Handles name with no catalog
        String targetName;
        // Rules 0 to 2 cover names with no catalog and no default schema.
        if (names[0] == null) {
            // If fixed schema, use it along with prefix
            if (fixedSchema.length() > 0) {
                // nameRuleCode records which rule built the last name, from "0" to "7".
                this.nameRuleCode = "0";
                targetName = (prefix.length() == 0) ? "" : prefix + sep;
                // Rule 0 joins prefix and separator, the fixed schema, and the quoted table; with
                // prefix "p" and fixed schema "fs" the schema part is "p_fs".
                targetName += fixedSchema + "." + quoteIdentifier(NameUtil.normalizeName(names[2]));
            }

            // Else use schema.table
            else if (prefix.length() == 0) {
                this.nameRuleCode = "1";
                // Rule 1 keeps the source schema; for a name without '.' the null schema
                // normalizes to "".
                targetName = quoteIdentifier(NameUtil.normalizeName(names[1])) + "." + quoteIdentifier(NameUtil.normalizeName(names[2]));
            }

            // Otherwise, create schema like prefix_schema
            else {
                this.nameRuleCode = "2";
                // Rule 2 quotes prefix, separator and schema as one identifier; prefix "p" and
                // schema "s" give the identifier "P_S" with upper-case naming.
                String targetSchema = quoteIdentifier(NameUtil.normalizeName(prefix) + sep + NameUtil.normalizeName(names[1]));
                targetName = targetSchema + "." + quoteIdentifier(NameUtil.normalizeName(names[2]));
            }
        }

        // Otherwise, handle catalog qualified table name
        else {

            // If fixed schema exists, use it with table name.  Prefix not used
            if (fixedSchema.length() > 0) {
                this.nameRuleCode = "3";
                // Rule 3 drops both the catalog and the prefix.
                targetName = fixedSchema + "." + quoteIdentifier(NameUtil.normalizeName(names[2]));
            }

            // If schema use requested, keep original schema without catalog
            else if (dbaLoad.equalsIgnoreCase("y")) {
                if (prefix.length() == 0) {
                    this.nameRuleCode = "4";
                    // Rule 4 keeps the source schema and drops the catalog.
                    targetName = quoteIdentifier(NameUtil.normalizeName(names[1])) + "." + quoteIdentifier(NameUtil.normalizeName(names[2]));
                }
                // If prefix is supplied, add to schema
                else {
                    this.nameRuleCode = "5";
                    // Rule 5 quotes prefix and schema separately and joins the two quoted parts
                    // with the separator, unlike rule 2.
                    targetName = quoteIdentifier(NameUtil.normalizeName(prefix)) + sep + quoteIdentifier(NameUtil.normalizeName(names[1]))
                            + "." + quoteIdentifier(NameUtil.normalizeName(names[2]));
                }
            }

            // Otherwise, if no prefix, use catalog_schema.table
            else if (prefix.length() == 0) {
                this.nameRuleCode = "6";
                // Rule 6 builds the schema from the quoted catalog and the quoted schema joined by
                // "_".
                targetName = quoteIdentifier(NameUtil.normalizeName(names[0])) + "_" + quoteIdentifier(NameUtil.normalizeName(names[1])) + "."
                        + quoteIdentifier(NameUtil.normalizeName(names[2]));
            }

            // If prefix is supplied, add to schema name
            else {
                this.nameRuleCode = "7";
                // Rule 7 normalizes prefix and catalog as one string, so prefix "p" and catalog
                // "c" give "P_C" with upper-case naming, followed by "_" and the quoted schema.
                targetName = quoteIdentifier(NameUtil.normalizeName(prefix + "_" + names[0])) + "_" + quoteIdentifier(NameUtil.normalizeName(names[1])) + "."
                        + quoteIdentifier(NameUtil.normalizeName(names[2]));
            }
        }

        // Return target name
        return targetName;
    }

    // - - - - Accessors for configuration hash map - - - -

    /**
     * Returns map of environment settings for the target.
     * @return map of environment variables
     */
    protected Map getEnvMap() {
        return Log.getSettings().getEntry(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.ENV_GROUP);
    }

    /**
     * Returns map of configuration parameters for driver
     * @return configuration map
     */
    protected Map getSettings() {
        return Log.getSettings().getEntry(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.TARGET_GROUP);
    }

    /**
     * Returns single configuration setting
     * @return value configuration value
     */
    protected String getSetting(String key) {
        return (String) getSettings().get(key);
    }

    /**
     * Returns single environment value
     * @return environment value
     */
    protected String getEnvValue(String key) {
        return (String) getEnvMap().get(key);
    }

    /**
     * Resolves a role name to the full ARN
     * @param roleEx  role name or ARN
     * @return ARN
     */
    protected String resolveRoleArn(String roleEx) {
        // No match
        if (roleEx == null || roleEx.length() == 0)
            return null;

        // ARN present
        if (roleEx.startsWith("arn:"))
            return roleEx;

        // Look up role name using IAM service
        AmazonIdentityManagement iam;
        try {
            // A failure to create the IAM client is reported as the role not being found.
            iam = AwsClients.getIamClient();
        } catch (AwsClientException c) {
            throw new RuntimeException("Role " + roleEx + " not found", c);
        }
        GetRoleRequest req = new GetRoleRequest();
        req.setRoleName(roleEx);
        try {
            GetRoleResult res = iam.getRole(req);
            // getRole returns the role's full ARN.
            return res.getRole().getArn();
        } catch (NoSuchEntityException nsee) {
            // Only a missing role is wrapped here; other IAM errors propagate as thrown.
            throw new RuntimeException("Role " + roleEx + " does not exist", nsee);
        }
    }

    /**
     * Returns a quoted list of names suitable for a column list based on
     * the supplied list of unquoted names.
     * @param colString   comma-separated string of names
     * @return quoted string of names
     */
    public String quoteNames(String colString) {
        // Null passes through; an empty string is handled as one empty name.
        if (colString == null) {
            return colString;
        }
        String[] cols = colString.split(",");
        String out = "";
        for (int i = 0; i < cols.length; i++) {
            if (i > 0) {
                out += ",";
            }
            // Each name is normalized, so spaces after commas become underscores: "a, b" gives
            // names built from "A" and "_B" with upper-case naming.
            out += quoteIdentifier(NameUtil.normalizeName(cols[i]));
        }
        return out;
    }

    /**
     * Quotes a name for the target, in double quotes, unless it is a plain identifier.
     * @param name   name to quote
     * @return name as used in SQL
     */
    public String quoteIdentifier(String name) {
        return name.matches("[A-Za-z_][A-Za-z_0-9]*") ? name : "\"" + name + "\"";
    }

    /** Returns true if COPY or LOAD is supported */
    public boolean supportsCopy() {
        return true;
    }

    /**
     * Cancels current loading task
     */
    public void cancelTask() {
        // connectWithRetry checks this flag after each sleep while waiting to reconnect, and then
        // throws ConnectionException.
        cancelled = true;
    }

    /**
     * Specifies how the loader cleans data in the table.
     * @return clean mode
     */
    public DataSourceType getCleanMode() {
        return DataSourceType.DAT_CLEAN;
    }

    /*-- Methods implemented by specialized subclasses --*/

    /**
     * Counts the rows in the table.
     * @param def         table definition
     * @param tableName   qualified table name (configuration table key)
     * @param keyName     key columns
     * @param sliceCol    range column
     * @param sliceValues optional segment enumeration
     * @param sliceIndex  optional segment enumeration index
     * @param filter      filter string appended to where clause
     * @param sliceType   type of the range column
     */
    public abstract void countRows(Table def, String tableName, String keyName, String sliceCol, String[] sliceValues, int sliceIndex, String filter,
            ColumnType sliceType);

    /**
     * Prepares the target before loading.
     */
    public abstract void prepare(Table def, String tableName, String keyName, String partition);

    /**
     * Loads a batch into the datastore.
     * @param def         table definition
     * @param tableName   qualified table name (configuration table key)
     * @param partition   partition name, or null
     * @param keyName     key columns
     * @param sliceCol    range column
     * @param sliceValues optional segment enumerator
     * @param sliceIndex  optional segment enumeration index
     * @param filePath    path of the data file
     * @param filter      filter string appended to where clause
     * @param sliceType   type of the range column
     */
    public abstract void loadBatch(Table def, String tableName, String partition, String keyName, String sliceCol, String[] sliceValues, int sliceIndex, String filePath,
            String filter, ColumnType sliceType);

}
