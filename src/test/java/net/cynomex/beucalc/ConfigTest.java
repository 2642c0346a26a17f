/*
 * Exercises the text formats read by Config, Options and KeyCodes. It covers a config saved and
 * reloaded, key labels round-tripped, a missing options file written with defaults, type numbers
 * classified, a malformed line ending the read, and key names taken from the ROM through a keycode
 * file. Files go into the working folder. The last two tests touch static state (calcFolder,
 * KeyCodes.keycodes, BeuCalc.kbchar) and put it back.
 */
package net.cynomex.beucalc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ConfigTest {

	@Test
	void sampleConfigSavedAndLoaded() {
		Config sample = Config.sampleConfig();
		sample.legacyKO = true; // not saved
		File f = new File("sample.txt");
		Config.saveConfig(sample, f);
		Config cfg = Config.loadConfig(f);
		assertEquals(3, cfg.calcType);
		assertEquals("roms/gy454xe.bin", cfg.romfile);
		assertEquals("kb/fx570esp.txt", cfg.kbFile);
		assertFalse(cfg.emuROM);
		assertEquals(0, cfg.csrMask);
		assertEquals(-1, cfg.pd);
		assertEquals(-1, cfg.tps);
		assertFalse(cfg.legacyKO);
	}

	@Test
	void labelsSavedAndLoaded() {
		// There are 56 slots, and the null ones must come back as null for assertArrayEquals to
		// pass.
		String[] labels = new String[56];
		labels[0] = "1";
		labels[21] = "sin";
		labels[55] = "x:y";
		File f = new File("labels.txt");
		Config.saveKB(labels, f);
		Config cfg = new Config();
		cfg.loadKBFromFile(f);
		assertArrayEquals(labels, cfg.kbLabel);
	}

	@Test
	void optionsWrittenWithDefaultsWhenMissing() throws Exception {
		File f = new File("opts.txt");
		f.delete();
		Options.loadOptions(f);
		// The first call creates the file, and its text shows colours saved as six-digit hex.
		assertTrue(Files.readString(f.toPath()).contains("bgClr:0x0000FF"));
		Options op = Options.loadOptions(f);
		assertEquals(0xff, op.bgClr);
		assertEquals(0xffffff, op.fgClr);
		assertEquals(0x0, op.offClr);
		assertEquals(0xffff, op.onClr);
	}

	@Test
	void typeChecks() {
		for (int t : new int[] {2, 3, 4, 5, 257, 259, 513})
			assertTrue(Config.isTypeValid(t), "valid " + t);
		for (int t : new int[] {1, 6, 258})
			assertFalse(Config.isTypeValid(t), "invalid " + t);
		// Type 6 is rejected by isTypeValid yet accepted by isTypeMain, so the two checks are not
		// interchangeable.
		assertTrue(Config.isTypeMain(6));
		assertFalse(Config.isTypeMain(257));
		assertTrue(Config.isTypeClasswiz(4) && Config.isTypeClasswiz(7));
		assertFalse(Config.isTypeClasswiz(3) || Config.isTypeClasswiz(8));
		assertEquals(0x00, Config.getDefaultCSR_MASK(2));
		assertEquals(0x01, Config.getDefaultCSR_MASK(3));
		assertEquals(0x0F, Config.getDefaultCSR_MASK(259));
	}

	@Test
	void badLinesEndTheLoad() throws Exception {
		// The line "romfile", with no colon, is the bad one. The blank and # lines before it are
		// skipped, type 0x101 is read as 257, and kbFile after it stays null.
		Rig.write("bad.txt", "# comment\n\ntype:0x101\nCSRMASK:0x3\nromfile\nkbFile:kb.txt\n");
		Config cfg = Config.loadConfig(new File("bad.txt"));
		assertEquals(257, cfg.calcType);
		assertEquals(3, cfg.csrMask);
		assertNull(cfg.kbFile, "fields after the bad line are not read");

		BeuCalc.calcFolder = new File(".");
		// Keys here are hex codes: 4e is read, the # line is skipped, and zz stops the load, so 31
		// is never set.
		Rig.write("kc_bad.txt", "4e:x\n#30:no\nzz:bad\n31:one\n");
		KeyCodes.loadKC("kc_bad.txt");
		assertEquals("x", KeyCodes.keycodes[0x4e]);
		assertNull(KeyCodes.keycodes[0x30]);
		assertNull(KeyCodes.keycodes[0x31]);
		// A missing file still clears the table, so earlier entries do not survive a failed load.
		KeyCodes.loadKC("missing.txt");
		assertNull(KeyCodes.keycodes[0x4e], "cleared even when missing");
		KeyCodes.keycodes = null;
	}

	@Test
	void keyLabelsFromTheRom() throws Exception {
		// kbchar is static, so it is copied here and restored in finally.
		int[] kbchar = BeuCalc.kbchar.clone();
		try {
			Rig.write("kc.txt", "35:5\nf0:EXE\n");
			byte[] rom = Rig.rom(0x100, 0xCEFF);
			rom[0x80 + (1 << 3 | 1)] = 0x35; // KI 1, KO 1: key 9
			// The table byte sits at keyOffset 0x80 plus KI*8+KO, and in these three cases the
			// label index is KO*8+KI: KI 2, KO 3 gives byte 0x93 and label 26.
			rom[0x80 + (2 << 3 | 3)] = (byte) 0xF0; // KI 2, KO 3: key 26
			rom[0x80 + (0 << 3 | 6)] = 0x77; // KI 0, KO 6: key 48, no name
			BeuCalc emu = Rig.emu("kclabels", "type:3\nkcFile:kc.txt\nkeyOffset:0x80\n", rom);
			assertEquals("5", emu.config.kbLabel[9]);
			assertEquals("EXE", emu.config.kbLabel[26]);
			// A code with no name in kc.txt is shown as its hex followed by ?.
			assertEquals("77?", emu.config.kbLabel[48]);
			assertNull(emu.config.kbLabel[0]);
			// Component 6*7+1 is the grid button for KI 1, KO 1, as KeysTest traces, so it shows
			// key 9's label.
			assertEquals("5", ((java.awt.Button) emu.getComponent(6 * 7 + 1)).getLabel());
			assertEquals(9, BeuCalc.kbchar['5'], "typed characters map to the ROM's keys");
			// Typed characters follow the ROM labels: the newline reaches the EXE key, and '1',
			// which no key is labelled with, maps to -1.
			assertEquals(26, BeuCalc.kbchar['\n']);
			assertEquals(-1, BeuCalc.kbchar['1']);
		} finally {
			System.arraycopy(kbchar, 0, BeuCalc.kbchar, 0, kbchar.length);
			KeyCodes.keycodes = null;
		}
	}
}
