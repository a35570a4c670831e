/*
 * Stand-in of the lab's servers (web service, download hosts, FTP server), written for this
 * project's runs and tests only. It answers what the program's callers parse; it is not the
 * lab's software.
 */
package stubs.labserver;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Self-signed certificate for every host name the program reaches over https (and the others,
 * and localhost), made once with keytool and kept in the work folder:
 * tls/keystore.p12 (server key), tls/server.pem (certificate, for curl --cacert) and
 * truststore.jks (for the program: -Djavax.net.ssl.trustStore=... -Djavax.net.ssl.trustStorePassword=changeit).
 */
final class Tls {

	static final String PASSWORD = "changeit";
	static final String ALIAS = "labserver";
	static final String[] HOSTS = {
		"www.updates.example", "downloads.example", "www.vendor.example", "www.shop.example",
		"server.vendor.example", "server2.vendor.example", "server3.vendor.example",
		"www.assets.example", "www.photo-lab.example", "www.catalogue-server.example",
		"fonts.example", "www.fotolab.example", "localhost"
	};

	final Path keystore;
	final Path truststore;

	private Tls(Path keystore, Path truststore) {
		this.keystore = keystore;
		this.truststore = truststore;
	}

	static Tls prepare(Path work) throws Exception {
		Path dir = work.resolve("tls");
		Tls tls = new Tls(dir.resolve("keystore.p12"), work.resolve("truststore.jks"));
		if (Files.isRegularFile(tls.keystore) && Files.isRegularFile(tls.truststore)) {
			LabServer.log("TLS: reusing " + tls.keystore);
			return tls;
		}
		Files.createDirectories(dir);
		Files.deleteIfExists(tls.keystore);
		Files.deleteIfExists(tls.truststore);
		Path pem = dir.resolve("server.pem");
		Files.deleteIfExists(pem);

		StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
		for (String host : HOSTS) san.append(",dns:").append(host);
		keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=localhost, OU=stand-in, O=stubs", "-ext", san.toString(), "-ext", "BC=ca:true",
				"-keystore", tls.keystore.toString(), "-storetype", "PKCS12",
				"-storepass", PASSWORD, "-keypass", PASSWORD);
		keytool("-exportcert", "-rfc", "-alias", ALIAS, "-keystore", tls.keystore.toString(),
				"-storetype", "PKCS12", "-storepass", PASSWORD, "-file", pem.toString());
		keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", pem.toString(),
				"-keystore", tls.truststore.toString(), "-storetype", "JKS", "-storepass", PASSWORD);
		LabServer.log("TLS: new self-signed certificate in " + tls.keystore + ", trust store " + tls.truststore);
		return tls;
	}

	private static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IllegalStateException("keytool " + args[0] + " failed: " + out);
	}

	SSLContext context() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}
}
