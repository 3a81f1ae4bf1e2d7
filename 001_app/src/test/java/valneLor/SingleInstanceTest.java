/*
 * Checks that a second start of the program, given a file path while a first copy already runs in
 * this JVM, exits with status 0 and makes the running copy open that file.
 */
package valneLor;

import static org.junit.Assert.*;
import static valneLor.Behind.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import app.codegen.BlockGenerator;

public class SingleInstanceTest {

	/** A second start hands its files over loopback to the running program, which opens them. */
	@Test
	public void secondStartHandsItsFilesToTheRunningOne() throws Exception {
		settings().delete();
		Behind.start();
		File file = new File(System.getProperty("java.io.tmpdir"), "segunda.robix");
		EditorTest.insert(EditorLayout.actionTool, 4);
		EditorLayout.filePath = file.getPath();
		edt(() -> BlockGenerator.saveProgram());
		// Clearing the program means the bytes checked below can only come from reopening the
		// saved file.
		newProgram();

		ProcessBuilder second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
				"valneLor.Principal", file.getPath());
		second.inheritIO();
		Process process = second.start();
		assertTrue(process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		// Polls for up to five seconds (50 × 100 ms) until byte 2 equals the 25 that the assertion
		// expects.
		for (int i = 0; i < 50 && ProgramCanvas.opcodes[ProgramCanvas.currentProgram][2] != 25; i++) {
			Thread.sleep(100);
		}
		assertArrayEquals(new byte[] {82, -3, 25, -2}, Arrays.copyOf(ProgramCanvas.opcodes[ProgramCanvas.currentProgram], 4));
		assertTrue(Principal.instance.frame.getTitle().contains("segunda.robix"));
	}
}
