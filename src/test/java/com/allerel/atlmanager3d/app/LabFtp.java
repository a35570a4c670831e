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
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Test support: the lab's FTP server (Apache FtpServer) on 127.0.0.1:21, where debug mode sends
 * orders; user AM100001 / luz2024 with its home in root. Keeps every command received.
 */
final class LabFtp implements AutoCloseable {

	/** Commands received, e.g. "STOR /801/801.lac.tmp". */
	final List<String> commands = new ArrayList<>();
	/** Commands held back (the server answers them after a few seconds), e.g. to stop a send meanwhile. */
	volatile Predicate<String> hold = c -> false;
	volatile boolean holding = false;
	private final FtpServer server;

	LabFtp(Path root) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		data.setPassivePorts("31000-31049");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		factory.addListener("default", listener.createListener());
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
