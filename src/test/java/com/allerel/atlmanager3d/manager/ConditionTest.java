/*
 * Checks Condition.evaluate against rule files written into a temporary options folder. Each rule
 * file holds PROPERTY=regex lines, with # marking a comment line. Expressions join rule names with
 * + for and, | for or and ! for not, and may use parentheses.
 */
package com.allerel.atlmanager3d.manager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConditionTest {

	@TempDir
	Path options;

	@BeforeEach
	void writeRules() throws Exception {
		// Every line of a rule must match: mate fails for DORSO=SI with ACABADO=BRILLO, because
		// BRILLO matches neither MATE nor SATINADO.
		Path rules = Files.createDirectories(options.resolve("options/rules"));
		Files.writeString(rules.resolve("dorso_si.txt"), "# texto al dorso\nDORSO=SI\n");
		Files.writeString(rules.resolve("mate.txt"), "ACABADO=MATE|SATINADO\nDORSO=.*\n");
		// DebugOptionsPath is static, so reset clears it after each test to keep it from leaking
		// into other tests.
		ATLmanager.DebugOptionsPath = options.toString();
		System.setProperty("atlmanager.home", options.resolve("home").toString());
	}

	@AfterEach
	void reset() {
		ATLmanager.DebugOptionsPath = null;
	}

	@Test
	void rulesCombineWithAndOrNot() throws Exception {
		Map<String, String> props = Map.of("DORSO", "SI", "ACABADO", "BRILLO");
		assertTrue(Condition.evaluate(props, "dorso_si"));
		assertFalse(Condition.evaluate(props, "mate"));
		assertTrue(Condition.evaluate(props, "dorso_si+!mate"));
		assertFalse(Condition.evaluate(props, "dorso_si+mate"));
		assertTrue(Condition.evaluate(props, "mate|(dorso_si)"));
		assertTrue(Condition.evaluate(Map.of("DORSO", "NO", "ACABADO", "SATINADO"), "mate+!dorso_si"));
		assertTrue(Condition.evaluate(props, null));
	}

	@Test
	void missingPropertyOrRuleIsFalse() throws Exception {
		// A property that the rule names but the map lacks (DORSO here) makes the rule false. An
		// unknown rule is also false, so its negation is true.
		assertFalse(Condition.evaluate(Map.of("ACABADO", "MATE"), "mate"));
		assertFalse(Condition.evaluate(Map.of("DORSO", "SI"), "no_such_rule"));
		assertTrue(Condition.evaluate(Map.of("DORSO", "SI"), "!no_such_rule"));
	}
}
