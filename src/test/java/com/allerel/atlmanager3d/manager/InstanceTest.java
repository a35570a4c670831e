package com.allerel.atlmanager3d.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.utils.utils.FileUtils;
import com.allerel.ziputils.ZIPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The instance rules: a second instance is refused (its alert answered, the process ends) unless MULTIPLE_INSTANCES;
 * closing the window ends the process and deletes the temp folders. Each program runs in a child JVM
 * (main below), as closing ends its process.
 */
class InstanceTest {

	@TempDir
	Path home;

	@TempDir
	Path tmp;

	@Test
	void secondInstanceRefusedUnlessMultipleAndCloseEndsTheProcess() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		Files.writeString(home.resolve("config.properties"), "USER_CODE=100001\nUSER_PASS=luz2024\n");
		try (RandomAccessFile lockFile = new RandomAccessFile(home.resolve("instance.lock").toFile(), "rw");
				FileLock firstInstance = lockFile.getChannel().tryLock()) {
			String out = child("refused");
			assertTrue(out.contains("SHOWN") && out.contains("YA ESTÁ EN FUNCIONAMIENTO"), out);
			assertFalse(Files.exists(home.resolve("orders/cart")), "a refused instance does not start");

			Files.writeString(home.resolve("config.properties"), "USER_CODE=100001\nUSER_PASS=luz2024\nMULTIPLE_INSTANCES=true\n");
			out = child("close");
			assertTrue(out.contains("CLOSING") && Files.isDirectory(home.resolve("orders/cart")), out);
			try (var left = Files.list(tmp)) {
				assertEquals(0, left.filter(p -> p.getFileName().toString().startsWith("tempFolder")).count(), "temp folders left behind");
			}
		}
	}

	/** Runs main below in a child JVM; its output, once it has ended with status 0. */
	private String child(String mode) throws Exception {
		Path log = tmp.resolve(mode + ".log");
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + tmp,
				InstanceTest.class.getName(), home.toString(), mode)
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		if (!p.waitFor(90, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("the program did not end: " + Files.readString(log));
		}
		String out = Files.readString(log);
		assertEquals(0, p.exitValue(), out);
		return out;
	}

	/** Child: starts the program; "refused" answers its refusal alert, "close" makes temp folders and closes the window. */
	public static void main(String[] args) throws Exception {
		ProgramRun run = new ProgramRun(Path.of(args[0]));
		if (args[1].equals("refused")) {
			run.launch("--debug=stubs/data");
			javafx.stage.Window alert = ProgramRun.window("ya está en funcionamiento");
			System.out.println("SHOWN " + ProgramRun.onFx(() -> ProgramRun.texts(alert)));
			ProgramRun.answer("ACEPTAR");
		} else {
			run.start("--debug=stubs/data");
			File zipTemp = ZIPUtils.createTempFolder();
			File temp = FileUtils.createTempFolder();
			Files.writeString(new File(temp, "x.jpg").toPath(), "x");
			System.out.println("CLOSING " + zipTemp + " " + temp);
			Platform.runLater(() -> {
				Stage stage = ATLmanager.s_primaryStage;
				stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
			});
		}
		Thread.sleep(60000);
		System.exit(3);
	}
}
