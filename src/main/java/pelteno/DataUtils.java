/*
 * Converts between JSON text and Jackson maps and lists, reads and writes whole text files and
 * classpath resources, and formats dates as UTC ISO strings. All methods are static and keep no
 * state, and each JSON call builds its own ObjectMapper. The JSON methods report failure by
 * returning null and log the cause only when debug logging is on. The file methods rethrow IO
 * errors unchecked through SneakyThrows.
 */
package pelteno;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import lombok.SneakyThrows;

/**
 * 
 * JSON, file and date helper functions
 * 
 */
public class DataUtils {

	public static final String ISO_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	/**
	 * A null input gives an empty map, but malformed JSON or a non-object top level gives null, so
	 * callers must tell the two apart.
	 */
	public static HashMap parseMap(String json) {
		if(json==null)
			return new HashMap();
		try {
			return new ObjectMapper().readValue(json, HashMap.class);
		} catch (Exception e) {
			if (Log.isDebug())
				Log.log(0, "Error(SB108): " + e + " for\n" + json);
			return null;
		}
	}
	
	public static List parseList(String json) {
		if(json==null)
			return new ArrayList();
		try {
			return new ObjectMapper().readValue(json, List.class);
		} catch (Exception e) {
			if (Log.isDebug())
				Log.log(0, "Error(SB108): " + e + " for\n" + json);
			return null;
		}
	}

	public static String toJson(Object data) {
		// The cast is outside the try, so an argument that is not a HashMap throws
		// ClassCastException instead of returning null.
		HashMap h = (HashMap) data;
		try {
			return new ObjectMapper().writeValueAsString(h);
		} catch (Exception e) {
			if (Log.isDebug())
				Log.log(0, "Error(SB135): " + e + " for\n" + h);
			return null;
		}
	}
	
	public static String toPrettyJson(Object data) {
		HashMap h = (HashMap) data;
		try {
			return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(h);
		} catch (Exception e) {
			if (Log.isDebug())
				Log.log(0, "Error(SB135): " + e + " for\n" + h);
			return null;
		}
	}

	/**
	 * Accepts any value as Jackson serializes it, including lists, strings and numbers.
	 */
	public static String toJsonValue(Object data) {
		
		try {
			return new ObjectMapper().writeValueAsString(data);
		} catch (Exception e) {
			if (Log.isDebug())
				Log.log(0, "Error(SB135): " + e + " for\n" + data);
			return null;
		}
	}


	//////////// JSON Functions ///////////////
	
	
	public static String toJsonOrdered(Object data) {
		// Key order in the output follows the map's insertion order.
		LinkedHashMap h = (LinkedHashMap) data;
		try {
			return new ObjectMapper().writeValueAsString(h);
		} catch (Exception e) {
			if (Log.isDebug())
				Log.log(0, "Error(SB135): " + e + " for\n" + h);
			return null;
		}
	}
	
	/**
	 * Null gives an empty map, while a value of another type is caught as a failed cast and gives
	 * null.
	 */
	public static HashMap asMap(Object data) {
		if(data==null)
			return new HashMap();
	    try {
	        return (HashMap)data;
	    } catch (Exception e) {
	      if (Log.isDebug())
	        Log.log(0, "Error(SB108): " + e + " for\n" + data);
	      return null;
	    }
	}

	/**
	 * Both getters return null for a missing key and throw ClassCastException when the value is
	 * not a List.
	 */
	public static List getList(HashMap hm, String name) {
	    return (List)hm.get(name);
	}
	
	public static List getListValue(HashMap hm, String name) {
	    return (List)hm.get(name);
	}
	
	public static HashMap asHashMap(Object o) {
	    return (HashMap)o;
	}
	
	public static String escape(String s) {
	  if (s == null) {
	    return null;
	  }
	  // Backslashes are doubled before quotes are escaped, because the reverse order would double
	  // the backslash just added before each quote. For example, a"b\ becomes a\"b\\.
	  return s.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
	}
	
	public static Long getLong(HashMap hashmap, String name) {
	  Object object = hashmap.get(name);
	  if (object == null) {
	    return null;
	  }
	  else if (object instanceof java.lang.Long) {
	    return (Long) object;
	  }
	  else if (object instanceof java.lang.Integer) {
	    return new Long( (Integer) object);
	  }
	  return null;
	}
	
	//////////// Static File Functions ///////////////

	@SneakyThrows
	public static String readFile(String filename) {
		// Each line gets a '\n', so CRLF endings become LF and non-empty content always ends with
		// a newline.
		StringBuffer text	=	new StringBuffer();
		BufferedReader br = new BufferedReader(new FileReader(filename));
		String line;

		while ((line = br.readLine()) != null) {
			text.append(line);
			text.append('\n');
		}
		br.close();
		return text.toString();
	}
	
	@SneakyThrows
	public static void writeFile(String filename, String text) {
		PrintWriter       r = new PrintWriter(new FileWriter(filename));
		// println adds a line separator, so reading the file back yields the text plus a trailing
		// newline.
		r.println(text);
		r.close();
	}
	
	@SneakyThrows
	public static String readResource(String name) {
		// A missing resource gives a null stream, which makes building the reader below fail.
		StringBuffer text	=	new StringBuffer();
		// The name is resolved through this class, so a name without a leading '/' is taken
		// relative to its package.
		BufferedReader br = new BufferedReader(new InputStreamReader(DataUtils.class.getResourceAsStream(name)));
		String line;

		while ((line = br.readLine()) != null) {
			text.append(line);
			text.append('\n');
		}
		br.close();
		return text.toString();
	}
	
	public static String formatDate(Date date) {
		if(date==null)
			return "null";
		SimpleDateFormat d	=	new SimpleDateFormat(ISO_DATE_TIME_PATTERN);
		d.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The pattern has no zone field, so the literal Z marks the UTC time set above.
        return d.format(date)+"Z";
	}
	
	public static String formatEpochMillis(long t) {
		// Zero counts as absent and gives the string "null", just as a null Date does, so the
		// epoch instant itself cannot be formatted here.
		if(t==0)
			return "null";
		return formatDate(new Date(t));
	}
}
