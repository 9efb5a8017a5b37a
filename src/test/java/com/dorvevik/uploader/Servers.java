package com.dorvevik.uploader;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Test helper: the agencies' servers, in process, on the ports the program dials. Apache FtpServer
 * on 127.0.0.1:21 speaks plain FTP and, after AUTH TLS, explicit TLS with a key store made here
 * (the folder ftps takes uploads over TLS only);
 * MINA SSHD serves SFTP on 127.0.0.1:22. Both know "user"/"secret" with the home folder root;
 * FTP also knows "slow"/"secret", whose uploads are held to 1 MB/s.
 */
final class Servers {

	static FtpServer ftp(Path root) throws Exception {
		Path keyStore = root.resolveSibling("ftp.p12");
		new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "secret")
				.inheritIO().start().waitFor();
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keyStore.toFile());
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword("secret");
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		listener.setSslConfiguration(ssl.createSslConfiguration());
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setFtplets(new HashMap<>(Collections.singletonMap("tls", new DefaultFtplet() {
			@Override
			public FtpletResult onUploadStart(FtpSession session, FtpRequest request) {
				// the folder ftps takes uploads over TLS only
				return request.getArgument().contains("ftps/") && !session.isSecure() ? FtpletResult.DISCONNECT : FtpletResult.DEFAULT;
			}
		})));
		for (String name : new String[] {"user", "slow"}) {
			BaseUser user = new BaseUser();
			user.setName(name);
			user.setPassword("secret");
			user.setHomeDirectory(root.toString());
			user.setAuthorities(Arrays.asList(new WritePermission(),
					new TransferRatePermission(0, name.equals("slow") ? 1 << 20 : 0)));
			factory.getUserManager().save(user);
		}
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	static SshServer sftp(Path root) throws Exception {
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(22);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolveSibling("host.key")));
		server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(root));
		server.start();
		return server;
	}
}
