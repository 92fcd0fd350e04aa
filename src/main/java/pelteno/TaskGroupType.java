package pelteno;

public enum TaskGroupType {
    /**
     *  Run comparison on the slices of a table not yet OK.
     */
    TG_COMPARE("QC"),

    /**
     *  Run comparison on all slices of a table
     */
    TG_COMPARE_ALL("FC"),

    /**
     *  Run sync on the slices of a table not yet OK
     */
    TG_SYNC("SY"),
    
	/**
	 *  Run sync on all slices of a table
	 */
	TG_SYNC_ALL("FS");

	public static TaskGroupType[] all(){
    	return values().clone();
	}

    public static TaskGroupType parse(String param){
	    // Needs the exact constant name, such as "TG_SYNC", not the code "SY". Unknown names throw
	    // IllegalArgumentException.
	    return Enum.valueOf(TaskGroupType.class, param);
    }

	String code;
	
	private TaskGroupType(String code)
	{
		this.code = code;
	}
	
	public String getCode()
	{
		return code;
	}
	
	/**
	 * Compare kinds build QueueCompleteTask; the others build SyncTask.
	 */
	public boolean isCompare()
	{
		return this == TG_COMPARE || this == TG_COMPARE_ALL;
	}
	
	public boolean isAllTables()
	{
		// True for the kinds that rerun every slice, including those already marked OK.
		return this == TG_COMPARE_ALL || this == TG_SYNC_ALL;
	}
}
