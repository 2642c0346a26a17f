/*
 * Checks that PModder's main reads roms/gy344flash.bin and writes roms/gy344mod.bin with the
 * 0xF8CE words in its range replaced and those outside left alone. It also checks that ROM reads
 * shorts from odd offsets.
 */
package net.cynomex.calc.romtools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class PModderTest {

	@Test
	void patchesTheWordsInRange() throws Exception {
		PModder.dat = new byte[0x80000];
		for (int addr : new int[] {0x3FFFE, 0x40000, 0x5A5A5, 0x70FFE, 0x71000})
			PModder.writeWord(addr, 0xF8CE);
		assertEquals(0xCE, PModder.readByte(0x5A5A4), "words are even and little-endian");
		new File("roms").mkdirs();
		Files.write(new File("roms/gy344flash.bin").toPath(), PModder.dat);
		PrintStream out = System.out;
		System.setOut(new PrintStream(OutputStream.nullOutputStream())); // one line a word
		try {
			PModder.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		PModder.dat = Files.readAllBytes(new File("roms/gy344mod.bin").toPath());
		assertEquals(0xF8CE, PModder.readWord(0x3FFFE));
		// The test expects each patched word to read 0xFF00 and the word after it to read 0x4000.
		for (int addr : new int[] {0x40000, 0x5A5A4, 0x70FFE}) {
			assertEquals(0xFF00, PModder.readWord(addr));
			assertEquals(0x4000, PModder.readWord(addr + 3));
		}
		assertEquals(0x4000, PModder.readWord(0x71000), "the word after the last one in range");
	}

	@Test
	void romShortsAreUnaligned() {
		// Bytes 0x22 and 0x33 at offsets 1 and 2 combine low byte first into 0x3322.
		ROM.rom = new byte[] {0x11, 0x22, 0x33};
		assertEquals(0x3322, ROM.getShort(1));
		assertEquals(0x33, ROM.getByte(2));
	}
}
