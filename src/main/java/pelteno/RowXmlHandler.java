/*
 * Turns an XML feed into pipe-delimited rows, where each row is an m:properties element with
 * d:-prefixed child elements. startElement resets the per-row state and seeds the operation code:
 * "A" in append mode, "I" otherwise. characters gathers text, and endElement handles each child.
 * It pads missing expected columns with blanks, converts dates and durations, and lets ROCANCEL
 * and ODQ_CHANGEMODE rewrite the operation code. When m:properties closes, endElement adds a load
 * timestamp, writes "table|op|values|" to rowWriter and increases the counters. The constructor
 * reads the primary keys from configuration.
 */
package pelteno;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RowXmlHandler extends DefaultHandler {
    private boolean inProperties = false; // Tracks if inside <m:properties>
    private boolean inLink = false; // Tracks if inside <link>
    private List<String> primaryKeys = new ArrayList<>();
    private List<String> rowValues; // Filtered row values
    private LinkedList<String> columnNames = new LinkedList<>(); // Column names of the current row
	private HashMap<String,String> dateFormats = new HashMap<String,String>();

    private StringBuilder textBuffer = new StringBuilder(); // Reusable buffer
    public String linkHref;
    private String pendingOperation;
    private String rocancelValue = ""; // ROCANCEL of the current row
    boolean appendMode;
    InputStream dataStream;
    LoadStats loadStats;
    Table tableInfo;
    String rowSeparator;
    private LinkedList<String> expectedColumns;
    private LinkedList<String> rowColumns; // Expected columns not yet seen in the current row
    private CsvFileWriter rowWriter;
	public int rowCount;
    SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public HashMap<String,Column> fieldMap = new HashMap<>();
	public static String FIELD_DELIMITER="|";
	protected static final boolean DEBUG_ENABLED = false;
	protected static final String EMPTY_VALUE = "";
	protected static final String NULL_MARKER = "";
	protected static final int DEFAULT_STATE = 0;
	public static final int STATE_INSERT = 0;
	public static final int STATE_UPDATE = 1;
	public static final int STATE_DELETE = 2;
    /**
     * Primary keys come from the table's "pkey" configuration entry, split on commas. The
     * change-tracking fields are removed so they never count as keys. Any failure is only logged,
     * so primaryKeys may stay empty.
     */
    public RowXmlHandler(InputStream dataStream, LoadStats loadStats, Table tableInfo, boolean appendMode, LinkedList<String> expectedColumns, CsvFileWriter rowWriter) {
    	
    	this.dataStream = dataStream;
    	this.loadStats = loadStats;
    	this.tableInfo = tableInfo;
    	this.appendMode = appendMode;
    	this.expectedColumns=expectedColumns;
    	this.rowWriter = rowWriter;
    	try {
    		if(this.primaryKeys.size()<=0) {
    			Map<String, String> tableEntry = new ConfigReader(Log.getSettings()).getTableEntry(tableInfo.getQualifiedName());
    			if (tableEntry != null) {
    				this.primaryKeys = new ArrayList<>(Arrays.asList(tableEntry.get("pkey").split(",")));
    			}
    		}
    		this.primaryKeys.remove("ROCANCEL");
    		this.primaryKeys.remove("ODQ_CHANGEMODE");
    		this.primaryKeys.remove("ODQ_ENTITYCNTR");
    	}catch (Exception ex) {
			Log.log(0,"Error(SO143): Failed to fetch primary key of table : "+tableInfo.tableName);
		}
    } 

    /**
     * This constructor sets no stream, stats, table, expected columns or writer. Parsing a row
     * needs expectedColumns and rowWriter, which only the other constructor sets.
     */
    public RowXmlHandler() {
 	}
    
    
    
	@Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("m:properties")) {
            inProperties = true; // Start tracking operation
            rowValues = new ArrayList<>(); // Reset row values
            textBuffer = new StringBuilder();
            columnNames = new LinkedList<>();
            rowColumns = new LinkedList<>(expectedColumns);
            // The operation pending for a "U" change mode starts as "U" on every row.
            pendingOperation = "U";
            rocancelValue = "";
            if(appendMode) {
            	rowValues.add("A");
            }else {
            	rowValues.add("I");
            }
        } else if (qName.equals("link")) {
            inLink = true; // Start tracking link
            linkHref = attributes.getValue("href");
        } else if (inProperties && !qName.equals("m:properties")) {
            // Any element nested in m:properties counts as a column. Once one has been seen,
            // columnNames is non-empty and endElement treats later elements as data fields.
            columnNames.add(qName.replace("d:", "")); // Remove namespace prefix
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
    	// colNames is this row's copy of expectedColumns, so the removals below use up only the
    	// current row's columns.
    	LinkedList<String> colNames = rowColumns;
        if (inProperties && !qName.equals("m:properties")) {
            String value = textBuffer.toString().trim(); // Get the accumulated text
            // Pad expected columns that are missing before this element
            Iterator<String> iterator = colNames.iterator();
            // Example: with expected columns A, B and C still unseen, a d:C element adds a blank
            // for A and one for B and removes both. It stops at C, which the removal after the
            // loop then consumes.
            while (iterator.hasNext()) {                            
           	  String colName = iterator.next();
           	// The control fields stop the padding, so they never use up expected columns or add
           	// blanks.
           	if(qName.equalsIgnoreCase("d:ROCANCEL")||qName.equalsIgnoreCase("d:ODQ_CHANGEMODE")||qName.equalsIgnoreCase("d:ODQ_ENTITYCNTR")) { break;}
           	  if(!colName.equalsIgnoreCase(qName.replace("d:", ""))) {
           		  rowValues.add(" ");
           		  iterator.remove(); 
           	  }else {
           		  break;
           	  }           	  
          }
          colNames.remove(qName.replace("d:",""));
            if (!columnNames.isEmpty()) { // Check if it's a data field
            	// A key column with empty text gets a blank, and the row's pending operation becomes
            	// "I" for a later ODQ_CHANGEMODE of "U".
            	if (containsIgnoreCase(primaryKeys,qName.replace("d:", "")) && value.length()==0) {
            		rowValues.add(" ");
            		pendingOperation="I";
				} else {
                // formatDateValue returns null for a column with no configured format, so such
                // values fall through to the branches below.
                String formatted=formatDateValue(dateFormats,qName,value);
                if (formatted != null) {
					rowValues.add(formatted);
				}else if (qName.equalsIgnoreCase("d:ROCANCEL")) {
					rocancelValue=value;
				}else if (qName.equalsIgnoreCase("d:ODQ_CHANGEMODE")) {
					// Change mode decides the operation code in the first column
					if (rocancelValue.equalsIgnoreCase("R")&&value.equalsIgnoreCase("D")) {
						rowValues.set(0, "I");
					}else if(value.equalsIgnoreCase("D")) {
						rowValues.set(0, "D");
					}else if(value.equalsIgnoreCase("U")) {
						// pendingOperation is "U" unless an empty key field of this row made it "I".
						rowValues.set(0, pendingOperation);
					}
				} else if(qName.equalsIgnoreCase("d:ODQ_ENTITYCNTR")||qName.equalsIgnoreCase("d:ODQ_ENTITYCNTR")) {
					// Entity counter is not written as a formatted value
				} else {
					if (value != null) {
		                    // A value of exactly 19 characters that parses as
		                    // yyyy-MM-dd'T'HH:mm:ss is written with the "T" replaced by a space.
		                    // Any other 19-character value is sanitized as text.
		                    if (value.trim().length() == 19) {
                                try {
                                    LocalDateTime dateTime = LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US));
                                    rowValues.add(value.replace("T", " "));
                                } catch (Exception e) {
									rowValues.add(this.sanitizeValue(value));
                                }
		                    } else if (value.startsWith("PT") && value.trim().length() == 11) {
                            
                                try {
                                   
                                    // For example, "PT12H30M15S" is 11 characters and gives 45015
                                    // seconds, which is written as "1900-01-01 12:30:15.000".
                                    // Because only HH:mm:ss.SSS is printed, durations of 24 hours
                                    // or more wrap around.
                                    long seconds = parseDuration(value.replace("PT", ""));
									Date startOfDay = new Date(seconds * 1000L);
									SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss.SSS");
									sdfTime.setTimeZone(TimeZone.getTimeZone("GMT"));
									String startOfDayEquivalentDate = "1900-01-01 " + sdfTime.format(startOfDay);
									rowValues.add(startOfDayEquivalentDate);
                                } catch (Exception e) {
									rowValues.add(this.sanitizeValue(value));
	                            }
                            

		                    } else {
		                    	rowValues.add(this.sanitizeValue(value));
		                    }
						} else {
							rowValues.add("null");
						}
				}
				}
			}
        }
        // Example: table T with values I, 1, x and the timestamp ts writes "T|I|1|x|ts|".
        if (qName.equals("m:properties")) {
            inProperties = false; // Stop tracking operation
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date now = new Date();

            rowValues.add(sdf.format(now));
            String row = String.join("|", rowValues);            
            rowWriter.write(tableInfo.getQualifiedName() + "|" + row + "|");
            rowCount++;
            loadStats.rowsLoaded++;
            System.out.println("Row data: " + rowValues); // Print the full row
        } else if (qName.equals("link")) {
            inLink = false;
        }
        // Text between elements is also gathered while inside properties. Clearing it here,
        // together with the trim when values are read, keeps it out of the next value.
        textBuffer.setLength(0); // Clear buffer after processing
    }

    /**
     * Only the list items are trimmed; value is compared as given.
     */
    public static boolean containsIgnoreCase(List<String> list, String value) {
        for (String item : list) {
            if (item.trim().equalsIgnoreCase(value)) {
                return true;               
            }
        }
        return false;
    }
    

    @Override
    public void characters(char[] ch, int start, int length) {
        if (inProperties || inLink) {
            textBuffer.append(ch, start, length);
        }
    }

    @Override
    public void endDocument() {
    }
	/**
	 * Columns named in dateFormats have "0" or "0." mapped to empty. Other values are normalized
	 * through BigDecimal, so a non-numeric value throws NumberFormatException. The result is cut
	 * to the length of the format as rendered now, so "yyyyMMdd" keeps the first 8 digits, and a
	 * shorter value throws. Parse failures are logged and return null.
	 */
	protected String formatDateValue(HashMap dateFormats, String colName, String val) {
		// Only columns with a configured date format are converted
		colName = colName.replace("d:", "").toUpperCase();
		if (dateFormats != null && dateFormats.containsKey(colName)) {
			if (val.equals("0") || val.equals("0.")) {
				return EMPTY_VALUE;
			}
			String dateFormat = (String) dateFormats.get(colName);
			SimpleDateFormat sf = new SimpleDateFormat(dateFormat);
			Date parsedDate = null;
			String loopVal = null;
			try {
				// format colVal as toPlainString if E otherwise throws error parsing scientific number
				val = new BigDecimal(val).toPlainString();
				loopVal = val;
				val=val.substring(0, (sf.format(new Date())).length());
				loopVal = val;
				parsedDate = sf.parse(val);
			} catch (ParseException ex) {
				Log.log(0,
						"Error(CPT0189): Unparseable date <" + loopVal + "> for column " + colName + " (Date format "
								+ dateFormats.get(colName) + ")");
				return null;
			}
			return timestampFormat.format(parsedDate);
		}
		return null;
	}
	
	/** Seconds in a duration written without its "PT" prefix, e.g. "12H30M15S" */
	protected long parseDuration(String val) {
		return java.time.Duration.parse("PT" + val).getSeconds();
	}
     /**
      * Characters below 32 and DEL become spaces. '|' and '\' are replaced by NULL_MARKER when it
      * is non-empty, and by a space otherwise, so no value can add a field to the pipe-delimited
      * row. A null value becomes EMPTY_VALUE.
      */
     public String sanitizeValue(String val) {
 		if (val == null) {
 			return EMPTY_VALUE;
 		}
 		StringBuffer out = new StringBuffer(val);
 		for (int c = 0; c < out.length(); c++) {
 			if (out.charAt(c) >= 32 && out.charAt(c) != 127) {
 				if (out.charAt(c) == '|' || out.charAt(c) == '\\') {
 					if(NULL_MARKER.length()>0 && out.charAt(c)=='\\') { 						
 						
 						out.replace(c, c+1, NULL_MARKER);
 					}else if (NULL_MARKER.length()>0 && out.charAt(c)=='|') {
 						out.replace(c, c+1, NULL_MARKER);
 					}else {
 					out.setCharAt(c, ' ');
 					}
 				}
 			} else {
 				out.setCharAt(c, ' ');
 			}
 		}
 		return out.toString();
 	}
}
