package pelteno;

import com.amazonaws.services.s3.AmazonS3;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the AWS stand-ins once per JVM (README "Stand-ins"); stubs/aws-regions.xml, set by
 * surefire, points the SDK clients of region us-east-1 at them over HTTPS. s3proxy and
 * moto_server run as child processes that stop at JVM exit; the JDK HTTPS stand-ins of stubs/
 * run in this JVM with the key from keyStore().
 */
class StandIns {
	static final String REGION = "us-east-1";
	static final int S3_PORT = 18443, EMR_PORT = 18444, METRICS_PORT = 18445, MOTO_PORT = 18446, ORACLE_PORT = 18447;
	static final File DIR = new File("target/standins");
	static final String PASSWORD = "standin";
	/** emrid of the target that finds the EMR stand-in's cluster by its tag */
	static final String EMR_TAG = "stand-in=emr";

	static boolean s3, moto, emr, metrics, oracle;

	/** S3 (s3proxy, in-memory store) */
	static synchronized void s3() throws Exception {
		if (s3)
			return;
		File conf = new File(DIR, "s3proxy.conf");
		Files.writeString(conf.toPath(), "s3proxy.secure-endpoint=https://127.0.0.1:" + S3_PORT + "\n"
				+ "s3proxy.keystore-path=" + keyStore().getAbsolutePath() + "\ns3proxy.keystore-password=" + PASSWORD
				+ "\ns3proxy.authorization=none\njclouds.provider=transient\n");
		child("s3proxy", S3_PORT, System.getProperty("java.home") + "/bin/java", "-jar", new File(DIR, "s3proxy.jar").getPath(),
				"--properties", conf.getPath());
		s3 = true;
	}

	/** IAM, SNS and CloudWatch Logs (moto_server, one server for all its services) */
	static synchronized void moto() throws Exception {
		if (!moto)
			child("moto", MOTO_PORT, "moto_server", "-H", "127.0.0.1", "-p", "" + MOTO_PORT, "-s");
		moto = true;
	}

	/** EMR (stubs/java/pelteno/EmrStandIn) with its S3 stand-in */
	static synchronized void emr() throws Exception {
		s3();
		if (!emr)
			EmrStandIn.start(https(EMR_PORT), REGION, EMR_TAG.split("="));
		emr = true;
	}

	/** CloudWatch metrics (stubs/java/pelteno/MetricsStandIn), recording what it receives */
	static synchronized void metrics() throws Exception {
		if (!metrics)
			MetricsStandIn.start(https(METRICS_PORT));
		metrics = true;
	}

	/** Oracle (stubs/java/pelteno/OracleStandIn): H2's TCP server, which makes a database on first use */
	static synchronized void oracle() throws Exception {
		if (!oracle)
			org.h2.tools.Server.createTcpServer("-tcpPort", "" + ORACLE_PORT, "-ifNotExists").start();
		oracle = true;
	}

	/** An HTTPS server on 127.0.0.1:port with the stand-in key, not started */
	static HttpsServer https(int port) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore())) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		return server;
	}

	/** Self-signed key for 127.0.0.1, made once with keytool */
	static synchronized File keyStore() throws Exception {
		File ks = new File(DIR, "standin.p12");
		DIR.mkdirs();
		if (!ks.exists()
				&& new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
						"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12", "-keystore",
						ks.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start().waitFor() != 0)
			throw new IllegalStateException("keytool failed");
		return ks;
	}

	/** Starts a child process stopped at JVM exit, output in DIR/name.log; returns once port answers */
	static void child(String name, int port, String... command) throws Exception {
		File log = new File(DIR, name + ".log");
		DIR.mkdirs();
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		for (int i = 0; i < 600; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (!p.isAlive())
					break;
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException(name + " did not start, see " + log);
	}

	/**
	 * Makes the target connection a file target of the given type on the stand-ins: bucket
	 * (created if missing), upload dir "load", data dir "data", the EMR stand-in's tag, region
	 * and test keys.
	 */
	static void target(String type, String bucket) throws Exception {
		s3();
		String[] values = { "type", type, "bucket", bucket, "dir", "load", "tdir", "data", "emrid", EMR_TAG, "reg", REGION,
				"s3key", "test", "s3skey", "test" };
		for (int i = 0; i < values.length; i += 2)
			Log.getSettings().setValue(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.TARGET_CREDENTIALS, values[i], values[i + 1]);
		AmazonS3 s3 = AwsClients.getS3Client();
		if (!s3.doesBucketExistV2(bucket))
			s3.createBucket(bucket);
	}
}
