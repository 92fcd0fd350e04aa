/*
 * Starts a one-node Kafka broker and controller in KRaft mode on two free local ports before all
 * tests, loads a two-row spool file through the "ld" loader pointed at that broker's port, then
 * reads the topic back with a consumer and checks each record's key and value. The broker, its
 * port and its temporary log directory are static state: startBroker creates them and stopBroker
 * removes them after every test has run.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.stream.Stream;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.*;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;

/** rds.kafka: the spool file's rows arrive as records on a single-node KRaft broker started here */
class LoadKafkaTest {
	/**
	 * Stays null if startup throws before the server is built, which is why stopBroker checks it.
	 */
	static KafkaRaftServer broker;
	static int port;
	static Path dir;

	@BeforeAll
	static void startBroker() throws Exception {
		port = freePort();
		// The controller listener needs a port of its own, apart from the client port.
		int controller = freePort();
		dir = Files.createTempDirectory("ld-kafka");
		Properties p = new Properties();
		p.put("process.roles", "broker,controller");
		p.put("node.id", "1");
		// The node lists itself as the only voter, so it forms the controller quorum alone.
		p.put("controller.quorum.voters", "1@127.0.0.1:" + controller);
		p.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controller);
		p.put("controller.listener.names", "CONTROLLER");
		p.put("log.dirs", dir.toString());
		// Kafka's default of 3 replicas for the offsets topic cannot be met by one node, and
		// without that topic the consumer group cannot work.
		p.put("offsets.topic.replication.factor", "1");
		// Lets the test's consumer join its group without waiting out the initial rebalance delay.
		p.put("group.initial.rebalance.delay.ms", "0");
		Path file = dir.resolve("server.properties");
		try (FileWriter w = new FileWriter(file.toFile())) {
			p.store(w, null);
		}
		// Formats the log directory with a fresh random cluster id, because a KRaft node will not
		// start on an unformatted directory. An exit code of 0 means the format succeeded.
		assertEquals(0, StorageTool.execute(new String[] { "format", "-t", org.apache.kafka.common.Uuid.randomUuid().toString(), "-c", file.toString() }, System.out));
		broker = new KafkaRaftServer(new KafkaConfig(p), Time.SYSTEM);
		broker.startup();
	}

	@AfterAll
	static void stopBroker() throws Exception {
		if (broker != null) {
			broker.shutdown();
			broker.awaitShutdown();
		}
		try (Stream<Path> files = Files.walk(dir)) {
			// Reverse path order deletes children before their parents, since File.delete does not
			// remove a directory that still has entries.
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}

	static int freePort() throws Exception {
		// Port 0 lets the OS pick a free port, and the socket is closed on return so the broker
		// can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	void spoolRowsArriveAsRecords() throws Exception {
		TestSupport.loadSampleConfig();
		LoadJdbcTest.target("rds.kafka", "port", String.valueOf(port));
		String table = "default:public.ld_kafka";
		// The second row's name is a\|b, the spool's escaped form of a|b.
		String path = LoadJdbcTest.spool(table, "1|one", "2|a\\|b").getFilePath();
		Table schema = new Table(table);
		for (String name : new String[] { "id", "name" }) {
			Column col = new Column();
			col.name = name;
			schema.columns.add(col);
		}
		BaseLoader2 loader = BaseLoader2.createLoader("ld");
		loader.loadBatch(schema, table, null, "id", null, null, 0, path, null, ColumnType.TYPE_CHAR);
		assertEquals(2, loader.getMaxSeq());

		Properties p = new Properties();
		p.put("bootstrap.servers", "127.0.0.1:" + port);
		p.put("group.id", "ld");
		// A new group starts at the beginning of the topic, so records written before subscribing
		// are still read.
		p.put("auto.offset.reset", "earliest");
		Map<String, String> got = new TreeMap<>();
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(p, new StringDeserializer(), new StringDeserializer())) {
			consumer.subscribe(List.of("public.ld_kafka"));
			// Polls until both keys are seen or 60 s pass, so a missing record fails the assert
			// below instead of hanging.
			long end = System.currentTimeMillis() + 60000;
			while (got.size() < 2 && System.currentTimeMillis() < end)
				for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500)))
					got.put(r.key(), r.value());
		}
		// Each value is A, then the row's fields with the escape kept, then the row's position:
		// row 2 becomes A|2|a\|b|2.
		assertEquals(Map.of("1", "A|1|one|1", "2", "A|2|a\\|b|2"), got);
	}
}
