/*
 * Unit checks for Util's number formatting and masking, InputBox.getString and DispSolarII's
 * segment drawing, all on plain objects without a running emulator. Only Util's file helpers touch
 * the disk, writing util.bin into the working folder.
 */
package net.cynomex.beucalc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import net.cynomex.calc.ui.InputBox;

class HelpersTest {

	@Test
	void utilConversions() {
		assertEquals("AB", Util.byteToHex(0x1AB));
		assertEquals("BEEF", Util.shortToHex(0x1BEEF));
		assertEquals("FFFFFFFF", Util.intToHex(-1));
		assertEquals("345678", Util.rgbToHex(0x12345678));
		assertEquals("00000101", Util.byteToBinary((byte) 5));
		assertEquals("377", Util.byteToOctal((byte) 0xFF));
		assertEquals(0x1234, Util.align(0x1235));
		assertEquals(0x7FFFFFFF, Util.altValue(-1));
		assertEquals(0x34, Util.byteValue(0x1234));
		assertEquals(0x5678, Util.shortValue(0x12345678));
		assertTrue(Util.isEmuWait(0x02));
		assertFalse(Util.isEmuWait(0x03));
		assertFalse(Util.isEmuWait(0x10));

		Util.saveBin("util.bin", new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3, 0, 0}, Util.loadBin(new File("util.bin"), 5), "short file: zero tail");
	}

	@Test
	void inputBoxString() {
		InputBox box = new InputBox(4);
		box.input[0] = 'A';
		box.input[1] = 'B';
		// getString stops at the first zero char, so two filled slots of four give AB, and with
		// all four filled it returns every slot.
		assertEquals("AB", box.getString());
		box.input[2] = 'C';
		box.input[3] = 'D';
		assertEquals("ABCD", box.getString());
	}

	@Test
	void solarSegments() {
		DispSolarII disp = new DispSolarII();
		disp.bits[5] = true; // first digit: left upper segment
		disp.bits[5 + 130] = true; // its point
		disp.bits[49 + 128] = true; // the exponent's mark
		disp.renderOutput();
		// Segment 5 lights a vertical line through (2,2) and (2,3) in main while (3,1) stays dark.
		// output holds the image scaled 4x from offset (8,12).
		assertEquals(0xFFFF, disp.main.getRGB(2, 2) & 0xFFFFFF);
		assertEquals(0xFFFF, disp.main.getRGB(2, 3) & 0xFFFFFF);
		assertEquals(0, disp.main.getRGB(3, 1) & 0xFFFFFF);
		assertEquals(0xFFFF, disp.main.getRGB(7, 7) & 0xFFFFFF);
		assertEquals(0xFFFF, disp.exp.getRGB(1, 4) & 0xFFFFFF);
		assertEquals(0xFFFF, disp.output.getRGB(8 + 2 * 4, 12 + 2 * 4) & 0xFFFFFF, "scaled 4x into the output");
	}
}
