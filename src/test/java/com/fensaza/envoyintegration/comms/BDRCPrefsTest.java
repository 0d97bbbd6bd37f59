/*
 * Writes a Prefs.xml holding only a BDRC maxNumRetries attribute into a new home directory named
 * by the fensaza.home property, then checks that two BDRCPrefs classes in different packages both
 * read that value and keep their defaults for the settings the file leaves out.
 */
package com.fensaza.envoyintegration.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class BDRCPrefsTest {

	@BeforeClass
	public static void writePrefs() throws Exception {
		File home = Files.createTempDirectory("fensaza").toFile();
		// Set before either BDRCPrefs instance is asked for, since the test expects them to read
		// this file.
		System.setProperty("fensaza.home", home.getPath());
		new File(home, "prefs").mkdirs();
		Files.writeString(new File(home, "prefs/Prefs.xml").toPath(), "<Prefs><BDRC maxNumRetries=\"5\"/></Prefs>");
	}

	@Test
	public void valuesComeFromTheBDRCElementAndMissingOnesKeepTheDefaults() {
		assertEquals(5, BDRCPrefs.getInstance().getMaxNumRetries());
		assertEquals(10000, BDRCPrefs.getInstance().getConnectionTimeout());
		assertFalse(BDRCPrefs.getInstance().showAllFiles());
		assertEquals(5, com.fensaza.bdrc.BDRCPrefs.getInstance().getMaxNumRetries());
		assertEquals(10000, com.fensaza.bdrc.BDRCPrefs.getInstance().getConnectionTimeout());
	}
}
