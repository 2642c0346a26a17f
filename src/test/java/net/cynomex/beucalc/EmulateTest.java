/*
 * Runs a small ROM end to end and checks the result on the LCD and in the CPU state text drawn
 * beside it. infoPixels() counts pixels of one colour in the box x 496-699, y 20-179. That count
 * shows the text colour following fgClr from options.txt.
 */
package net.cynomex.beucalc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

class EmulateTest {

	/** Counts the pixels of one colour in the CPU state text. */
	static int infoPixels(BeuCalc emu, int rgb) {
		int n = 0;
		for (int y = 20; y < 180; y++)
			for (int x = 496; x < 700; x++)
				if (Rig.rgb(emu, x, y) == rgb)
					n++;
		return n;
	}

	@Test
	void romDrawsOnTheLcd() throws Exception {
		// MOV R0,#A5h; ST R0,0F800h; BAL $
		BeuCalc emu = Rig.emu("emulate", Rig.ES + "pd:-1\ntps:-1\n", Rig.rom(0x100, 0x00A5, 0x9011, 0xF800, 0xCEFF));
		assertNull(emu.timer, "tps -1 runs unthrottled");
		Rig.ticks(emu, 10);
		assertEquals(0xA5, emu.core.mem.readDataByte(0xF800));
		// Code starts at 0x10, and the MOV (2 bytes) and the ST (4 bytes) end at 0x16, where the
		// branch to itself sits.
		assertEquals(0x16, emu.cpu.reg_pc, "loops on the branch");
		assertTrue(new File("options.txt").exists(), "default options written");

		emu.paint(emu.getGraphics());
		// 96x33 drawn 4x from (16,16): 0xA5 lights pixel 0, not pixel 1
		assertEquals(0x00FFFF, Rig.rgb(emu, 17, 17));
		assertEquals(0x000000, Rig.rgb(emu, 21, 17));
		assertTrue(infoPixels(emu, 0xFFFFFF) > 100, "info text white by default");

		Rig.write("options.txt", "fgClr:0xFF0000\n");
		// Replacing emu.options is enough: the next paint draws the text in red and leaves no
		// white.
		emu.options = Options.loadOptions(new File("options.txt"));
		emu.paint(emu.getGraphics());
		assertEquals(0, infoPixels(emu, 0xFFFFFF));
		assertTrue(infoPixels(emu, 0xFF0000) > 100, "info text in fgClr");
	}
}
