package stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-ins: the operator's web API (127.0.0.1:443, proxy.operator.example), the tunnel
 * gateway (127.0.0.2:443, tunnel-gateway.example) and the set-top box (boxIp:8000). stubs/hosts
 * maps the two names to these addresses. Settings (system properties): standins.dir (stubs),
 * boxIp (127.0.0.1). Port 443 needs root.
 */
public class StandIns {

	public static OperatorServer operator;
	public static TunnelGateway tunnel;
	public static SetTopBox box;
	public static SSLContext tls;

	public static synchronized void start() throws Exception {
		if (operator != null) return;
		Path dir = Path.of(System.getProperty("standins.dir", "stubs"));
		String boxIp = System.getProperty("boxIp", "127.0.0.1");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(dir.resolve("standin.p12").toFile())) {
			keys.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "standin".toCharArray());
		tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		box = new SetTopBox();
		box.start(boxIp, 8000);
		tunnel = new TunnelGateway();
		tunnel.start("127.0.0.2", 443, tls);
		operator = new OperatorServer(dir.resolve("families.txt"), boxIp);
		operator.start("127.0.0.1", 443, tls);
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("[stand-ins] operator https://127.0.0.1:443, tunnel 127.0.0.2:443, box "
				+ System.getProperty("boxIp", "127.0.0.1") + ":8000 (Ctrl-C stops)");
		Thread.currentThread().join();
	}
}
