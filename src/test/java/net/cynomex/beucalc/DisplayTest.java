/*
 * Paints the LCD of each calculator type and reads pixels back from bufferedScreen to check how
 * display RAM maps to the screen. start() boots a looping ROM of the given size with no key
 * labels. paintAt() paints once and samples one pixel, and later Rig.rgb samples reuse that paint.
 * The first LCD pixel is drawn at (16,16), lit pixels default to 0x00FFFF and unlit ones to black.
 */
package net.cynomex.beucalc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.cynomex.beucalc.core.Memory;

class DisplayTest {

	BeuCalc emu;
	Memory mem;

	void start(String name, String config, int romSize) throws Exception {
		emu = Rig.emu(name, config + "kbFile:none.txt\n", Rig.rom(romSize, 0xCEFF));
		mem = emu.core.mem;
	}

	int paintAt(int x, int y) {
		emu.paint(emu.getGraphics());
		return Rig.rgb(emu, x, y);
	}

	@Test
	void type2WithOptionColours() throws Exception {
		start("type2", "type:2\n", 0x100);
		// Rig.emu has already loaded default options, so new colours take effect only once
		// emu.options is replaced.
		Rig.write("options.txt", "bgClr:0x112233\nonClr:0xFF0000\noffClr:0x00FF00\n");
		emu.options = Options.loadOptions(new File("options.txt"));
		mem.writeDataByte(0xF800, 0x80);
		mem.writeDataByte(0xF808, 0x40); // 48x16: rows are 8 bytes apart, drawn 8x
		// 0x80 at 0xF800 lights pixel 0 of row 0, covering x and y 16-23. Pixel 1 at x 24 is off
		// in row 0 but on in row 1 at y 24 because of 0x40 at 0xF808. (8,8) lies outside the LCD
		// and shows bgClr.
		assertEquals(0xFF0000, paintAt(16, 16));
		assertEquals(0x00FF00, Rig.rgb(emu, 24, 16));
		assertEquals(0xFF0000, Rig.rgb(emu, 24, 24));
		assertEquals(0x112233, Rig.rgb(emu, 8, 8));
	}

	@Test
	void type4() throws Exception {
		start("type4", "type:4\n", 0x40000);
		mem.writeDataByte(0xF820, 0x80); // 192x64: rows are 32 bytes apart, drawn 2x
		// At scale 2, row 0 spans y 16-17, so (16,16) stays off and (16,18), in row 1, is lit.
		assertEquals(0x000000, paintAt(16, 16));
		assertEquals(0x00FFFF, Rig.rgb(emu, 16, 18));
	}

	@Test
	void type5TwoPlanes() throws Exception {
		start("type5", "type:5\n", 0x80000);
		mem.writeDataByte(0xF800, 0x90); // bank 0: low plane, pixels 0 and 3
		mem.writeDataByte(0xF037, 0x04);
		mem.writeDataByte(0xF800, 0xC0); // bank 1: high plane, pixels 0 and 1
		assertEquals(0xC0, mem.readDataByte(0xF800));
		mem.writeDataByte(0xF037, 0x00);
		assertEquals(0x90, mem.readDataByte(0xF800));
		// Grey combines both planes. Pixel 0, set in both, is black; pixel 1, high only, is
		// 0x555555; pixel 2, in neither, is white; pixel 3, low only, is 0xAAAAAA.
		int[] grey = {0x000000, 0x555555, 0xFFFFFF, 0xAAAAAA};
		emu.paint(emu.getGraphics());
		for (int x = 0; x < 4; x++)
			assertEquals(grey[x], Rig.rgb(emu, 16 + 2 * x, 16), "pixel " + x);
		assertEquals(0xDB, emu.diagKI());
	}

	@Test
	void type5EmulatorRom() throws Exception {
		start("type5emu", "type:5\nemulator:true\n", 0x80000);
		// With emulator:true the second plane is read from 0x89000. Pixel 0, set in both, is
		// black, and pixel 1, set only there, is 0x555555, like the high plane above.
		mem.writeDataByte(0xF800, 0x80);
		mem.writeDataByte(0x89000, 0xC0);
		assertEquals(0x000000, paintAt(16, 16));
		assertEquals(0x555555, Rig.rgb(emu, 18, 16));
	}

	@Test
	void type257SevenSegments() throws Exception {
		start("type257", "type:257\n", 0x100);
		mem.writeDataByte(0xF800, 0x04); // bit 5: left upper segment of the first digit
		assertEquals(0x00FFFF, paintAt(16 + 5 * 6, 16));
		// 0x04 is the sixth bit from the top of its byte, so entry 5 of the decoded bits is
		// counted from the most significant bit.
		assertTrue(DispSolarII.instance.bits[5]);
		assertEquals(0x00FFFF, Rig.rgb(emu, 33, 77));
		assertEquals(0, emu.config.csrMask);
		assertEquals(0xDB, emu.diagKI());
	}

	@Test
	void type259WithFlash() throws Exception {
		byte[] flash = new byte[0x80000];
		flash[0x12345] = 0x77;
		flash[0x40000] = 0x5A;
		// The flash image is split. Its upper half lands in rom_data from 0xC0000, and data
		// segment 9 reads its lower half, so 0x92345 finds the byte at 0x12345.
		Files.write(new File("flash259.bin").toPath(), flash);
		start("type259", "type:259\nflashfile:flash259.bin\n", 0x100);
		assertEquals(0x5A, emu.core.rom_data[0xC0000], "flash from 0x40000 at code 0xC0000");
		assertEquals(0x77, mem.readDataByte(0x92345), "segment 9 reads flash");
		mem.writeDataByte(0xF800, 0x80);
		assertEquals(0x00FFFF, paintAt(16, 16));
	}

	@Test
	void type513ColumnMajor() throws Exception {
		start("type513", "type:513\n", 0x10000);
		mem.writeDataByte(0xE708 + 8, 0x02); // column 1, bit 1: pixel (1, 1), drawn 2x
		// Column 1 starts 8 bytes after 0xE708 and bit 1 is row 1. At scale 2 that pixel is
		// (18,18), while its neighbours (16,18) and (18,16) stay dark.
		assertEquals(0x00FFFF, paintAt(18, 18));
		assertEquals(0x000000, Rig.rgb(emu, 16, 18));
		assertEquals(0x000000, Rig.rgb(emu, 18, 16));
	}
}
