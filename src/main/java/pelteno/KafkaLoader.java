/*
 * Turns a spool file into Kafka records: loadBatch reads it line by line, splits each line with
 * BaseLoader.parseLine and sends the line with a key built from the primary key columns that
 * DataFileWriter reports for the table. The topic is buildTargetName of the table's qualified
 * name. Sends are asynchronous, so a failure seen by a send callback is held and raised only after
 * every line has been handed over and the producer flushed. Partitioned loads are refused by both
 * prepare and loadBatch.
 */
package pelteno;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Sends the rows of a spool file to a Kafka topic named after the target table, one record per
 * row. The record key holds the primary key values joined by '|', the value the spool line.
 * Partitioned loads are rejected.
 */
public class KafkaLoader extends BaseLoader2 {

	@Override
	public void countRows(Table table, String tableName, String keyName, String where, String[] en, int index, String filter,
			ColumnType type) {
	}

	/**
	 * Always throws, so a partitioned load cannot get as far as loading.
	 */
	@Override
	public void prepare(Table table, String tableName, String keyName, String partition) {
		throw new TaskException(TaskErrorCode.PARTITIONS_NOT_SUPPORTED, "Partitions not supported in Kafka");
	}

	@Override
	public void loadBatch(Table table, String tableName, String partition, String keyName, String sliceCol, String[] en,
			int index, String fileName, String filter, ColumnType type) {
		// A partition also reaches this method, so it is refused here too.
		if (partition != null)
			throw new TaskException(TaskErrorCode.PARTITIONS_NOT_SUPPORTED, "Partitions not supported in Kafka");
		String topic = buildTargetName(table.getQualifiedName());
		DataFileWriter writer = new DataFileWriter(Log.getSettings(), table.getQualifiedName(), null);
		if (writer.getPrimaryKey() == null)
			throw new TaskException(TaskErrorCode.PRIMARY_KEY_NOT_FOUND, "Primary key not found");
		// Positions of the key columns in a spool line, after the operation code
		List keyFields = new ArrayList();
		// Key names are trimmed and matched without regard to case; a name with no matching column
		// adds no position, and the key positions follow the key's order, not the column order.
		// For key "id, region" and columns [id, name, region], keyFields becomes [1, 3].
		for (String key : writer.getPrimaryKey().split(","))
			for (int i = 0; i < table.columns.size(); i++)
				if (table.columns.get(i).name.equalsIgnoreCase(key.trim()))
					keyFields.add(i + 1);
		Properties props = new Properties();
		// The broker address is the driver's host and port parameters joined by ':'.
		props.put("bootstrap.servers", params.get(HOST_KEY) + ":" + params.get(PORT_KEY));
		props.put("acks", "all");
		// A one-element array lets the callback lambda record a failure from the producer's
		// thread.
		final Exception[] failure = new Exception[1];
		count = 0;
		try (KafkaProducer<String, String> producer = new KafkaProducer<String, String>(props, new StringSerializer(), new StringSerializer());
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "utf-8"))) {
			String line;
			// Cancelling stops reading further lines; records already sent stay in the topic.
			while ((line = in.readLine()) != null && !cancelled) {
				String[] fields = BaseLoader.parseLine(line);
				StringBuilder key = new StringBuilder();
				for (Object pos : keyFields)
					key.append(key.length() == 0 ? "" : "|").append(fields[(Integer) pos]);
				producer.send(new ProducerRecord<String, String>(topic, key.toString(), line), (meta, e) -> {
					if (e != null)
						failure[0] = e;
				});
				count++;
			}
			// Flushing waits for outstanding sends to complete, so their callbacks have run before
			// failure[0] is checked below.
			producer.flush();
		} catch (Exception e) {
			// The message is kept in lastError before the error is raised as a TaskException.
			lastError = e.getMessage();
			throw new TaskException(TaskErrorCode.UNKNOWN_ERROR, "Error sending to Kafka", e);
		}
		if (failure[0] != null)
			throw new TaskException(TaskErrorCode.UNKNOWN_ERROR, "Error sending to Kafka", failure[0]);
		// Both sequence values receive the number of lines sent.
		minSeq = count;
		maxSeq = count;
	}
}
