package standin;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Base of the tests that talk to the clouds: a host home of their own and the cloud stand-in on a free port. */
public abstract class CloudTest {
	protected static final String EMAIL = "ada@example.org";
	protected static final String PASSWORD = "secret";
	protected static File home;
	protected static CloudServer server;

	@BeforeClass
	public static void startCloud() throws Exception {
		home = Files.createTempDirectory("fensaza").toFile();
		System.setProperty("fensaza.home", home.getPath());
		System.setProperty("javax.net.ssl.trustStore", "stubs/cloud/truststore.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		server = CloudServer.start(0, new File(home, "cloud"), EMAIL, PASSWORD, "10.10.0");
		System.setProperty("bdrc.url", "https://127.0.0.1:" + server.getPort() + "/bdrc");
		System.setProperty("fjcloud.url", "https://127.0.0.1:" + server.getPort() + "/fjcloud");
	}

	@AfterClass
	public static void stopCloud() {
		server.stop();
	}
}
