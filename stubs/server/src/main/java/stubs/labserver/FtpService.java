/*
 * Stand-in of the lab's servers (web service, download hosts, FTP server), written for this
 * project's runs and tests only. It answers what the program's callers parse; it is not the
 * lab's software.
 */
package stubs.labserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The lab's FTP server through Apache FtpServer: port 21 (plain, or AUTH TLS / PBSZ 0 / PROT P)
 * and 990 (implicit TLS), passive data ports on 127.0.0.1. Users are "AM" + the 6-digit code
 * with the web password of users.properties; each is locked in its own writable folder
 * <work>/ftp/AM<code>/. RNTO onto an existing file replaces it. Each command is logged.
 */
final class FtpService {

	/**
	 * Starts an Apache FtpServer with two listeners that share one SSL configuration built from
	 * the PKCS12 keystore: port 21, plain or upgraded with AUTH TLS, and port 990 with implicit
	 * TLS, each with its own passive port range on the bind address. Logins go through FtpUsers,
	 * which accepts a name of "AM" (any case) plus a code, checks the code and password with
	 * Users, and creates that user's home folder before returning it. LogAndReplace deletes an
	 * existing writable RNTO target before the rename runs, and logs every command with its reply
	 * code, showing the PASS argument as ***.
	 */
	private FtpService() {}

	static FtpServer start(Users users, Path ftpRoot, Tls tls) throws Exception {
		Files.createDirectories(ftpRoot);
		SslConfigurationFactory sslFactory = new SslConfigurationFactory();
		sslFactory.setKeystoreFile(tls.keystore.toFile());
		sslFactory.setKeystoreType("PKCS12");
		sslFactory.setKeystorePassword(Tls.PASSWORD);
		sslFactory.setKeyPassword(Tls.PASSWORD);
		sslFactory.setKeyAlias(Tls.ALIAS);
		SslConfiguration ssl = sslFactory.createSslConfiguration();

		FtpServerFactory server = new FtpServerFactory();
		server.addListener("default", listener(21, false, ssl, "30000-30049"));
		server.addListener("implicit", listener(990, true, ssl, "30050-30099"));
		server.setUserManager(new FtpUsers(users, ftpRoot));
		server.setFtplets(Map.of("labserver", new LogAndReplace()));
		FtpServer ftp = server.createServer();
		ftp.start();
		LabServer.log("FTP: users' folders in " + ftpRoot);
		return ftp;
	}

	private static org.apache.ftpserver.listener.Listener listener(int port, boolean implicit, SslConfiguration ssl, String passivePorts) {
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassivePorts(passivePorts);
		data.setPassiveAddress(LabServer.BIND);
		data.setPassiveExternalAddress(LabServer.BIND);
		data.setSslConfiguration(ssl);
		ListenerFactory f = new ListenerFactory();
		f.setServerAddress(LabServer.BIND);
		f.setPort(port);
		f.setSslConfiguration(ssl);
		f.setImplicitSsl(implicit);
		f.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		return f.createListener();
	}

	/** "AM" + code, password of users.properties; home <ftpRoot>/AM<6-digit code>/, made on login. */
	static final class FtpUsers implements UserManager {
		private final Users users;
		private final Path ftpRoot;

		FtpUsers(Users users, Path ftpRoot) {
			this.users = users;
			this.ftpRoot = ftpRoot;
		}

		private static String code(String name) {
			return name != null && name.length() > 2 && name.substring(0, 2).equalsIgnoreCase("AM") ? name.substring(2) : null;
		}

		private User user(Users.User u) {
			BaseUser b = new BaseUser();
			b.setName("AM" + u.code());
			b.setPassword(u.password());
			b.setHomeDirectory(ftpRoot.resolve("AM" + u.code()).toString());
			b.setEnabled(true);
			b.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0)));
			return b;
		}

		@Override
		public User authenticate(Authentication auth) throws AuthenticationFailedException {
			if (auth instanceof UsernamePasswordAuthentication up) {
				String code = code(up.getUsername());
				Users.User u = code == null ? null : users.check(code, up.getPassword());
				if (u != null) {
					try {
						Files.createDirectories(ftpRoot.resolve("AM" + u.code()));
					} catch (IOException e) {
						throw new AuthenticationFailedException("cannot make the user's folder: " + e.getMessage());
					}
					return user(u);
				}
			}
			throw new AuthenticationFailedException("unknown user or wrong password");
		}

		@Override
		public User getUserByName(String name) {
			String code = code(name);
			Users.User u = code == null ? null : users.find(code);
			return u == null ? null : user(u);
		}

		@Override
		public boolean doesExist(String name) {
			return getUserByName(name) != null;
		}

		@Override
		public String[] getAllUserNames() {
			return new String[0];
		}

		@Override
		public void delete(String name) throws FtpException {
			throw new FtpException("read-only user list");
		}

		@Override
		public void save(User user) throws FtpException {
			throw new FtpException("read-only user list");
		}

		@Override
		public String getAdminName() {
			return "admin";
		}

		@Override
		public boolean isAdmin(String name) {
			return false;
		}
	}

	/** Logs every command with its reply; makes RNTO replace an existing target file. */
	static final class LogAndReplace extends DefaultFtplet {
		@Override
		public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
			if (request.getCommand().equalsIgnoreCase("RNTO") && session.getRenameFrom() != null && request.hasArgument()) {
				FtpFile to = session.getFileSystemView().getFile(request.getArgument());
				if (to != null && to.isFile() && to.isWritable() && to.delete()) {
					LabServer.log("FTP " + who(session) + " RNTO replaces existing " + to.getAbsolutePath());
				}
			}
			return FtpletResult.DEFAULT;
		}

		@Override
		public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) {
			String arg = request.getCommand().equalsIgnoreCase("PASS") ? "***" : request.getArgument();
			LabServer.log("FTP" + (session.isSecure() ? "S" : "") + " :" + session.getServerAddress().getPort() + " "
				+ who(session) + " " + request.getCommand() + (arg == null ? "" : " " + arg) + " -> "
				+ (reply == null ? "?" : reply.getCode()));
			return FtpletResult.DEFAULT;
		}

		private static String who(FtpSession session) {
			User u = session.getUser();
			return "user=" + (u == null ? "-" : u.getName());
		}
	}
}
