/*
 * Creates completed-order folders and a plain file with backdated modification times, then starts
 * the program with a 30-day maintenance setting. It waits until the old folders are gone and the
 * removal dialog has closed. Folders aged 40 and 100 days must be deleted whether or not their
 * names are all digits, while a 29-day folder and a 40-day plain file stay.
 */
package com.allerel.atlmanager3d.manager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With MAINTENANCE_DAYS=30 only completed/ folders older than 30 days go, and the removal dialog closes itself. */
class MaintenanceTest {

	@TempDir
	Path home;

	@Test
	void oldCompletedFoldersRemoved() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		Path completed = Files.createDirectories(home.resolve("orders/completed"));
		Path old = aged(Files.createDirectories(completed.resolve("100231")), 40);
		Path older = aged(Files.createDirectories(completed.resolve("svr-100100")), 100);
		Path recent = aged(Files.createDirectories(completed.resolve("100233")), 29);
		Path oldFile = aged(Files.writeString(completed.resolve("nota.txt"), "x"), 40);
		try (ProgramRun run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\nORDERS_FOLDER=" + home.resolve("orders") + "\nMAINTENANCE_DAYS=30\n")) {
			run.start("--debug=stubs/data");
			// Waiting on both conditions avoids asserting while the dialog is still open or before
			// the deletion has run.
			ProgramRun.waitFor(() -> !Files.exists(old) && !removalShown());
			assertFalse(Files.exists(old) || Files.exists(older), "old folders removed");
			assertTrue(Files.isDirectory(recent) && Files.isRegularFile(oldFile), "newer folders and plain files kept");
			assertFalse(removalShown(), "the removal dialog closes when done");
		}
	}

	private static boolean removalShown() throws Exception {
		// Reads the window list on the FX thread through onFx, and skips windows without a scene
		// before reading their texts.
		return ProgramRun.onFx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene() != null
				&& ProgramRun.texts(w).contains("BORRANDO PEDIDOS ANTIGUOS")));
	}

	private static Path aged(Path path, int days) throws Exception {
		// Times are relative to now, so 29 days stays inside the 30-day limit and 40 days falls
		// outside it.
		Files.setLastModifiedTime(path, FileTime.from(Instant.now().minus(days, ChronoUnit.DAYS)));
		return path;
	}
}
