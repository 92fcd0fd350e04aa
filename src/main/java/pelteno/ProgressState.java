/*
 * Holds process-wide progress counters, plus status and phase codes with their texts, all in
 * static fields, so every instance and caller sees the same values. The setters are synchronized
 * on the class.
 */
package pelteno;

/**
 * 
 * This class is used to track the progress counts, status and phase.
 * 
 */
public class ProgressState {

	public static long recordCount = 0;

	public static long byteCount = 0;
	
	public static String statusCode = "I";
	
	public static String statusText = "Idle";
	
	public static String phaseCode = "I";
	
	public static String phaseText = "Idle";
	
	public ProgressState() {
    }
	
	public synchronized static void setRecordCount(long r) {
		ProgressState.recordCount = r;
	}

	public synchronized static void setByteCount(long r) {
		ProgressState.byteCount = r;
	}

	/**
	 * A null code or text leaves that part unchanged, so either one can be updated alone.
	 */
	public synchronized static void setStatus(String c, String t) {
		if(c!=null)
			ProgressState.statusCode = c;
		if(t!=null)
			ProgressState.statusText = t;
		
	}

	public synchronized static void setPhase(String c, String t) {
		if(c!=null)
			ProgressState.phaseCode = c;
		if(t!=null)
			ProgressState.phaseText = t;
		
	}



}
