package valneLor;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class CloserTest {

	/** The closer's marker makes the running program close the way closing its window does;
	 * a marker left from before the start does not close it. */
	@Test
	public void closerClosesTheRunningProgram() throws Exception {
		File marker = new File(System.getenv("ProgramData"), "dagabot/RobiSoft/RobiSoft.cer");
		marker.getParentFile().mkdirs();
		marker.createNewFile();
		Behind.settings().delete();
		Behind.start();
		assertTrue(Principal.instance.frame.isShowing());
		assertFalse(marker.exists());

		Behind.trapExit();
		valbeNor.JCerrar.main(new String[0]);
		for (int i = 0; i < 50 && Behind.exits.isEmpty(); i++) {
			Thread.sleep(100);
		}
		System.setSecurityManager(null);
		assertEquals(java.util.Arrays.asList(0), Behind.exits);
		assertFalse(marker.exists());
		assertTrue(Behind.settings().isFile());
	}
}
