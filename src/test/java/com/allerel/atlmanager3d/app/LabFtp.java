package com.allerel.atlmanager3d.app;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Test support: the lab's FTP server (Apache FtpServer) on 127.0.0.1:21, where debug mode sends
 * orders; user AM100001 / luz2024 with its home in root. Keeps every command received. With a
 * key store (PKCS12, password "changeit"), port 21 takes AUTH TLS too and 990 is implicit TLS.
 */
final class LabFtp implements AutoCloseable {

	/** Commands received, e.g. "STOR /801/801.lac.tmp". */
	final List<String> commands = new ArrayList<>();
	/** Each login: the port and whether the session was under TLS, e.g. "990 TLS". */
	final List<String> logins = new ArrayList<>();
	/** Commands held back (the server answers them after a few seconds), e.g. to stop a send meanwhile. */
	volatile Predicate<String> hold = c -> false;
	volatile boolean holding = false;
	private final FtpServer server;

	LabFtp(Path root) throws Exception {
		this(root, null);
	}

	LabFtp(Path root, Path keystore) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		SslConfiguration ssl = null;
		if (keystore != null) {
			SslConfigurationFactory sslFactory = new SslConfigurationFactory();
			sslFactory.setKeystoreFile(keystore.toFile());
			sslFactory.setKeystoreType("PKCS12");
			sslFactory.setKeystorePassword("changeit");
			sslFactory.setKeyPassword("changeit");
			ssl = sslFactory.createSslConfiguration();
			factory.addListener("implicit", listener(990, true, ssl, "31050-31099"));
		}
		factory.addListener("default", listener(21, false, ssl, "31000-31049"));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		BaseUser user = new BaseUser();
		user.setName("AM100001");
		user.setPassword("luz2024");
		user.setHomeDirectory(root.toString());
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		factory.getFtplets().put("log", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
				String command = request.getCommand() + (request.hasArgument() ? " " + request.getArgument() : "");
				synchronized (commands) {
					commands.add(command);
					if (request.getCommand().equals("PASS")) logins.add(session.getServerAddress().getPort() + (session.isSecure() ? " TLS" : " plain"));
				}
				if (hold.test(command)) {
					hold = c -> false;
					holding = true;
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				return super.beforeCommand(session, request);
			}
		});
		server = factory.createServer();
		server.start();
	}

	private static Listener listener(int port, boolean implicit, SslConfiguration ssl, String passivePorts) {
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		listener.setImplicitSsl(implicit);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		data.setPassivePorts(passivePorts);
		if (ssl != null) {
			listener.setSslConfiguration(ssl);
			data.setSslConfiguration(ssl);
		}
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		return listener.createListener();
	}

	/** The commands received so far that start with the prefix. */
	List<String> commands(String prefix) {
		List<String> found = new ArrayList<>();
		synchronized (commands) {
			for (String command : commands) {
				if (command.startsWith(prefix)) found.add(command);
			}
		}
		return found;
	}

	@Override
	public void close() {
		server.stop();
	}
}
