/*
 * Writes config files into a temporary home and loads them through Config, as a program start
 * does. It checks that older lowercase key names are read, that an unknown FTP mode falls back to
 * the unsecure one, that a missing orders folder takes the default, and that a non-numeric
 * maintenance-days value fails the load.
 */
package com.allerel.atlmanager3d.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config file as a start reads it: older key names, an unknown FTP mode, a missing or unreadable value. */
class ConfigFileTest {

	@TempDir
	Path home;

	@BeforeEach
	void setHome() {
		// Set before each test so that ATLmanager.getConfigFile resolves inside this test's own
		// home.
		System.setProperty("atlmanager.home", home.toString());
	}

	Config reload() {
		Config config = new Config();
		// Every reload that goes through here must load correctly; the failing case calls load
		// directly instead.
		assertEquals(Config.LOAD_CORRECT, config.load(ATLmanager.getConfigFile()));
		return config;
	}

	@Test
	void olderKeysAndUnknownFtpModesAreRead() throws Exception {
		Files.writeString(ATLmanager.getConfigFile().toPath(), "code=100001\npass=luz2024\norders_folder=/tmp/viejos\nFTP_MODE=7\n");
		Config config = reload();
		assertEquals("100001", config.getUserCode());
		assertEquals("luz2024", config.getUserPass());
		assertEquals("/tmp/viejos", config.getOrdersFolder());
		assertEquals(Config.FTP_MODE_UNSECURE, config.getFtpMode());

		Files.writeString(ATLmanager.getConfigFile().toPath(), "USER_CODE=100001\n");
		assertEquals(ATLmanager.getDefaultOrdersFolder().getAbsolutePath(), reload().getOrdersFolder());

		Files.writeString(ATLmanager.getConfigFile().toPath(), "MAINTENANCE_DAYS=treinta\n");
		assertEquals(Config.LOAD_FAIL, new Config().load(ATLmanager.getConfigFile()));
	}
}
