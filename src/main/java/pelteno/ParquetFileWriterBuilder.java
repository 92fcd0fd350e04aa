/*
 * Configures a ParquetWriter whose records are lists of strings, converted to typed Parquet values
 * by ParquetRowWriteSupport. The builder holds the schema and hands it to a new write support when
 * the writer is built, so withSchema must be called before build.
 */
package pelteno;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.conf.ParquetConfiguration;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.api.WriteSupport;
import org.apache.parquet.io.OutputFile;
import org.apache.parquet.schema.MessageType;

/**
 *  Class to extend the builder for the Parquet data writer
 */
public class ParquetFileWriterBuilder extends ParquetWriter.Builder{

	private MessageType schema	=	null;
	
	private ParquetFileWriterBuilder(Path file, MessageType schema) {
		super(file);
		this.schema	=	schema;
	}

	private ParquetFileWriterBuilder(OutputFile out, MessageType schema) {
		super(out);
		this.schema	=	schema;
	}

	public ParquetFileWriterBuilder withSchema(MessageType schema){
		this.schema	=	schema;
		return this;
	}

	@Override
	protected ParquetFileWriterBuilder self() {
		return this;
	}

	@Override
	protected WriteSupport getWriteSupport(Configuration conf) {
		// Both overloads ignore the configuration and use only the stored schema.
		return new ParquetRowWriteSupport(schema);
	}

	@Override
	protected WriteSupport getWriteSupport(ParquetConfiguration conf) {
		return new ParquetRowWriteSupport(schema);
	}
	
	public ParquetFileWriterBuilder withMetadata(Map metadata){
		// The cast holds because self returns this builder. The map is written as extra key-value
		// metadata in the file footer.
		return (ParquetFileWriterBuilder) super.withExtraMetaData(metadata);
	}

	public ParquetWriter.Builder withMetadataGeneric(Map metadata) {
		return withMetadata(metadata);
	}

	protected ParquetWriter.Builder asBaseBuilder() {
		return self();
	}

}
