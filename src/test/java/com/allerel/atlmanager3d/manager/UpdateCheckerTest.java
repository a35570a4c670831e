package com.allerel.atlmanager3d.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The update rule: which published version counts as newer (the installer download itself: NormalStartTest). */
class UpdateCheckerTest {

	@Test
	void versionsCompareNumerically() {
		assertTrue(UpdateChecker.compareVersions("3.0.0", "10.0") < 0, "a level that differs decides, as a number");
		assertEquals(0, UpdateChecker.compareVersions("3.0.0", "3.0"), "a missing level counts as 0");
		assertTrue(UpdateChecker.compareVersions("3.0.0", "pronto") > 0, "a non-number counts as 0");
	}
}
