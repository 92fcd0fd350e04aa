/*
 * Writes one Parquet record per list of strings, converting each string to its column's primitive
 * type. The writer calls init to get the schema, then prepareForWrite to supply the record
 * consumer, then write for every record; writeRecord relies on that consumer already being set.
 * Position i in the list maps to column i of the schema, and each field is named by the first
 * element of its column path.
 */
package pelteno;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.hadoop.api.WriteSupport;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.RecordConsumer;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;

public class ParquetRowWriteSupport extends WriteSupport {

	MessageType	schema	=	null;
	RecordConsumer	recordConsumer	=	null;
	List	columns	=	null;
	
	ParquetRowWriteSupport(MessageType schema){
		this.schema		=	schema;
		// getColumns lists the leaf columns in schema order, which is the order record values must
		// follow.
		this.columns	=	schema.getColumns();
	}
	
	@Override
	public WriteSupport.WriteContext init(Configuration config) {
		// No extra footer metadata is added here.
		return new WriteSupport.WriteContext(schema, new HashMap());
	}

	
	@Override
	public void prepareForWrite(RecordConsumer consumer) {
		this.recordConsumer	=	consumer;
	}


	public void writeRecord(List<String> record) {
        
        // A mismatch aborts before startMessage, so nothing of the record is written.
        if(record.size()!=columns.size()){
        	throw new RuntimeException("Invalid input data. Expecting "+columns.size()+" columns. Input had " + record.size()+" columns ("+columns+") : "+record);
        }
        
        recordConsumer.startMessage();
        
        for(int i=0;i<columns.size();i++){
        	// A null element throws NullPointerException at the length check below.
        	String s	=	record.get(i);
        	PrimitiveType.PrimitiveTypeName p = ((ColumnDescriptor)columns.get(i)).getPrimitiveType().getPrimitiveTypeName();
        	// Empty values, and a single blank in numeric columns, leave the field unset
        	if(s.length()>0 && (!(s.equals(" ") && (p==PrimitiveType.PrimitiveTypeName.FLOAT||p==PrimitiveType.PrimitiveTypeName.DOUBLE||
                    p==PrimitiveType.PrimitiveTypeName.INT32||p==PrimitiveType.PrimitiveTypeName.INT64)))
                ){
    	    	// A skipped value leaves the field absent from the record, and Parquet reads an
    	    	// absent field back as null.
    	    	recordConsumer.startField(((ColumnDescriptor)columns.get(i)).getPath()[0], i);
    	    	switch (p) {
    	    	    case BOOLEAN:
    	    	        // Only "true", ignoring case, gives true; any other text gives false.
    	    	        recordConsumer.addBoolean(Boolean.parseBoolean(s));
    	    	        break;
    	    	    case FLOAT:
    	    	        // Unparseable text in FLOAT, DOUBLE and INT32 columns throws
    	    	        // NumberFormatException out of writeRecord.
    	    	        recordConsumer.addFloat(Float.parseFloat(s));
    	    	        break;
    	    	    case DOUBLE:
    	    	        recordConsumer.addDouble(Double.parseDouble(s));
    	    	        break;
    	    	    case INT32:
    	    	        recordConsumer.addInteger(Integer.parseInt(s));
    	    	        break;
    	    	    case INT64:
    	    	    	try{
        	    	    	recordConsumer.addLong(Long.parseLong(s));
    	    	    	}catch(NumberFormatException e){
    	    	    		// Not a number: read it as a UTC date, in epoch milliseconds
    	    	    		if(s.length()<=10){
    	    	    			// A value of at most 10 characters is taken as a date without a
    	    	    			// time and gets midnight appended, so yyyy-MM-dd becomes
    	    	    			// yyyy-MM-dd 00:00:00.
    	    	    			s	+=	" 00:00:00";
    	    	    		}
    	    	    		SimpleDateFormat dateFormat	=	new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	    	    		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    	    	    		try{
    	    	    			long d	=	dateFormat.parse(s).getTime();
            	    	        recordConsumer.addLong(d);
    	    	    		}catch(ParseException pe){
    	    	    			// An unparseable value is stored as 0 with a warning rather than
    	    	    			// failing the record.
    	    	    			recordConsumer.addLong(0);
    	    	    			Log.log(0, "Warning(A2W087): Unable to parse date "+s);
    	    	    		}    	    	    		
    	    	    	}
    	    	        break;
    	    	    case BINARY:
    	    	        // The string is stored as its UTF-8 bytes.
    	    	        recordConsumer.addBinary(toBinary(s));
    	    	        break;
    	    	    default:
    	    	        // Other primitive types, such as INT96 or FIXED_LEN_BYTE_ARRAY, are
    	    	        // rejected.
    	    	        throw new RuntimeException("Unsupported column type: " + p);
    	    	}
    	    	recordConsumer.endField(((ColumnDescriptor)columns.get(i)).getPath()[0], i);
        	}
        	
        }
        
        recordConsumer.endMessage();
        
        
	}
	
	private Binary toBinary(Object value) {
	    return Binary.fromString(value.toString());
	}


	public void write(Object o){
		// The writer passes each record here, and it must be a List of strings.
		writeRecord( (List) o );
	}

}
