package com.allerel.atlmanager3d.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.atlmanager3d.app.AtlManagerApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config file the account view and the "don't show again" ticks write, as the next start reads it. */
class ConfigFileTest {

	@TempDir
	Path home;

	@BeforeEach
	void setHome() {
		System.setProperty("atlmanager.home", home.toString());
	}

	Config reload() {
		Config config = new Config();
		assertEquals(Config.LOAD_CORRECT, config.load(ATLmanager.getConfigFile()));
		return config;
	}

	@Test
	void preferencesSurviveARestart() {
		assertEquals(Config.LOAD_FIRST_LOG, new Config().load(ATLmanager.getConfigFile()));

		Config config = new Config();
		config.setUserCode(" 100002 ");
		config.setUserPass("sol2024");
		config.setOrdersFolder(home.resolve("pedidos").toString());
		config.setMaintenanceDays(30);
		config.setDisableSortingAlert(true);
		config.setDisableTintAlert(true);
		config.setFtpMode(Config.FTP_MODE_SECURE_EXPLICIT);
		assertTrue(config.save(ATLmanager.getConfigFile()));

		Config next = reload();
		assertEquals("100002", next.getUserCode());
		assertEquals("sol2024", next.getUserPass());
		assertEquals(home.resolve("pedidos").toString(), next.getOrdersFolder());
		assertEquals(30, next.getMaintenanceDays());
		assertTrue(next.getDisableSortingAlert() && next.getDisableTintAlert());
		assertFalse(next.getDisableRemovingAlert() || next.getDisableFirstOrderAlert());
		assertEquals(Config.FTP_MODE_SECURE_EXPLICIT, next.getFtpMode());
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

	@Test
	void dontShowAgainTicksAreSavedUnderTheirKeys() {
		ATLmanager.setConfig(new Config());
		AtlManagerApp.toogleAlertStatus("DISABLE_FINISH_MESSAGE", true);
		AtlManagerApp.toogleAlertStatus("disable_tint_message", true);
		AtlManagerApp.toogleAlertStatus("NO_SUCH_MESSAGE", true);
		Config next = reload();
		assertTrue(next.getDisableRemovingAlert());
		assertTrue(next.getDisableTintAlert());
		assertFalse(next.getDisableSortingAlert() || next.getDisableFirstOrderAlert());

		AtlManagerApp.toogleAlertStatus("DISABLE_TINT_MESSAGE", false);
		assertFalse(reload().getDisableTintAlert());
	}

	@Test
	void ordersFolderMustBeCreatableAndWritable() throws Exception {
		Config config = new Config();
		assertTrue(config.checkFolder(home.resolve("a/b/pedidos").toString()));
		assertTrue(Files.isDirectory(home.resolve("a/b/pedidos")));
		File file = Files.writeString(home.resolve("fichero"), "x").toFile();
		assertFalse(config.checkFolder(new File(file, "pedidos").getPath()));
		assertFalse(config.checkFolder("/proc/no-such/pedidos"));
	}
}
