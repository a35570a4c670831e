package com.allerel.atlmanager3d.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.atlmanager3d.ProgramRun;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sign-in (checkuser) answers, as VALIDAR and the start read them, against the fake web service of debug mode. */
class CheckAuthTest {

	@TempDir
	Path home;

	@Test
	void answersOfTheWebService() throws Exception {
		try (ProgramRun run = new ProgramRun(home)) {
			run.answers.put("checkuser.php", p -> switch (p.get("u")) {
				case "100002" -> "Fotografía Sol y Sombra//Ruta 2//1//0";
				case "100003" -> "Sin ruta";
				default -> "0";
			});
			Config config = new Config();
			config.setDebugMode(true);

			assertTrue(config.checkAuth(" 100002", "sol2024 "));
			assertTrue(run.calls.contains("checkuser.php {p=sol2024, u=100002}"), run.calls.toString());

			assertFalse(config.checkAuth("100001", "nope"));
			assertFalse(config.checkAuth("100003", "x"));
			assertFalse(config.checkAuth(null, "x"));

			// without the debug flag the internet servers are asked, not this one
			Config internet = new Config();
			assertFalse(internet.checkAuth("100002", "sol2024"));
			assertEquals(3, run.calls.size());
		}
	}
}
