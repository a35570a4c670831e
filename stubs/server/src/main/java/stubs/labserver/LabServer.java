/*
 * Stand-in of the lab's servers (web service, download hosts, FTP server), written for this
 * project's runs and tests only. It answers what the program's callers parse; it is not the
 * lab's software.
 */
package stubs.labserver;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executors;

import org.apache.ftpserver.FtpServer;

/**
 * Starts everything on 127.0.0.1: HTTP 80 and HTTPS 443 (web service and downloads), FTP 21
 * (plain and explicit TLS) and 990 (implicit TLS).
 * Arguments: [--work DIR] [--data DIR]; defaults: stubs/server/work and stubs/data.
 */
public final class LabServer {

	static final String BIND = "127.0.0.1";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

	private LabServer() {}

	/** One line per event on stdout, for whoever reads what the server received. */
	static synchronized void log(String line) {
		System.out.println(LocalTime.now().format(TIME) + " " + line);
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
		System.setProperty("java.awt.headless", "true");

		Path base = Path.of(System.getProperty("labserver.base", "stubs/server"));
		Path work = base.resolve("work");
		Path data = base.resolve("../data");
		for (int i = 0; i < args.length; i += 2) {
			if (i + 1 < args.length && args[i].equals("--work")) work = Path.of(args[i + 1]);
			else if (i + 1 < args.length && args[i].equals("--data")) data = Path.of(args[i + 1]);
			else throw new IllegalArgumentException("bad argument " + args[i] + " (use --work DIR, --data DIR)");
		}
		work = work.toAbsolutePath().normalize();
		data = data.toAbsolutePath().normalize();
		Files.createDirectories(work);
		log("data folder " + data);
		log("work folder " + work);

		Tls tls = Tls.prepare(work);
		// hosts file for a JVM run with -Djdk.net.hosts.file=<work>/hosts (instead of /etc/hosts entries)
		Files.writeString(work.resolve("hosts"), BIND + " " + String.join(" ", Tls.HOSTS) + "\n");
		Users users = new Users(data.resolve("users.properties"));
		Orders orders = new Orders(work, users);
		Bills bills = new Bills(data);
		Downloads downloads = new Downloads(data, work, bills);
		downloads.build();
		WebHandler handler = new WebHandler(users, orders, bills, downloads, work);

		HttpServer http = HttpServer.create(new InetSocketAddress(BIND, 80), 50);
		http.createContext("/", handler);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		HttpsServer https = HttpsServer.create(new InetSocketAddress(BIND, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(tls.context()));
		https.createContext("/", handler);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();

		FtpServer ftp = FtpService.start(users, work.resolve("ftp"), tls);

		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			ftp.stop();
			http.stop(0);
			https.stop(0);
		}));
		log("ready: http://" + BIND + ":80, https://" + BIND + ":443, ftp 21 (AUTH TLS too), ftps 990; trust store "
				+ tls.truststore + " (password " + Tls.PASSWORD + "), hosts file " + work.resolve("hosts"));
		Thread.currentThread().join();
	}
}
