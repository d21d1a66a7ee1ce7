/*
 * Checks what Version.main prints to standard output: the component string with no arguments,
 * build properties for the forbuild flag in any letter case, and an exception with no output for
 * unknown or repeated arguments. Before each test System.out is swapped for an in-memory buffer,
 * and it is restored afterwards.
 */
package com.prilavia.nvx.rumi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VersionTest {

	private final ByteArrayOutputStream _out = new ByteArrayOutputStream();
	private PrintStream _stdout;

	@Before
	public void captureOutput() {
		_stdout = System.out;
		System.setOut(new PrintStream(_out, true));
	}

	@After
	public void restoreOutput() {
		System.setOut(_stdout);
	}

	@Test
	public void printsComponentString() {
		Version.main(new String[0]);
		assertEquals("nvx-rumi-client v4.0 (build 460)" + System.lineSeparator(), _out.toString());
	}

	@Test
	public void forBuildInAnyCasePrintsBuildProperties() {
		Version.main(new String[] {"-ForBuild"});
		assertEquals("build.version=4.0.460" + System.lineSeparator() + "build.releaseversion=4.0" + System.lineSeparator(), _out.toString());
	}

	@Test
	public void wrongArgumentsThrowBeforePrinting() {
		assertThrows(RuntimeException.class, () -> Version.main(new String[] {"-x"}));
		assertThrows(RuntimeException.class, () -> Version.main(new String[] {"-forbuild", "-forbuild"}));
		// Both failures must leave the buffer empty, so the arguments are checked before anything
		// is printed.
		assertEquals("", _out.toString());
	}
}
