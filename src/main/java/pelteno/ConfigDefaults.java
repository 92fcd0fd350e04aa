package pelteno;

/** Property names and defaults */
public class ConfigDefaults {
	/** Properties file keys */
	public static final String SRC_TASK_LIMIT_PARAM = "src_task_limit";
	public static final String DST_TASK_LIMIT_PARAM = "dst_task_limit";
	public static final String LAST_RUN_PARAM = "last_run";

	public static final int DEFAULT_TASK_LIMIT = 4;
	public static final int DEFAULT_DST_TASK_LIMIT = 2;

	/** Key of the delete option: "Y" deletes target rows that are missing from the source */
	public static final String SYNC_DELETES = "delete_missing";
	public static final String DELETE_MISSING_ROWS = SYNC_DELETES;
}
