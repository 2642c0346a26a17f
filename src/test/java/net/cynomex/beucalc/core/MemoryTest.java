/*
 * Maps the data address space of each calculator type by reading and writing through Memory. It
 * checks which segments show ROM, mirror it or hold RAM, which ranges ignore writes, and which
 * special registers read fixed or derived values. start() plants markers at ROM offsets 0x1234,
 * 0x11234 and 0x31234, the last two only when the ROM reaches them. Reading a marker shows which
 * ROM offset an address lands on.
 */
package net.cynomex.beucalc.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.cynomex.beucalc.BeuCalc;
import net.cynomex.beucalc.Rig;

class MemoryTest {

	BeuCalc emu;
	Memory mem;

	/** ROM bytes: 0x11 at 0x1234 and, where the ROM reaches, 0x22 at 0x11234 and 0x33 at 0x31234. */
	void start(String name, String config, int romSize) throws Exception {
		byte[] rom = Rig.rom(romSize, 0xCEFF);
		rom[0x1234] = 0x11;
		if (romSize > 0x11234)
			rom[0x11234] = 0x22;
		if (romSize > 0x31234)
			rom[0x31234] = 0x33;
		emu = Rig.emu(name, config + "kbFile:none.txt\n", rom);
		mem = emu.core.mem;
	}

	int rd(int addr) {
		return mem.readDataByte(addr);
	}

	@Test
	void type3Map() throws Exception {
		// 0x18000 bytes reach 0x11234 but not 0x21234, so segment 2 reads 0.
		start("map3", "type:3\npd:5\n", 0x18000);
		assertEquals(0x11, rd(0x1234));
		assertEquals(0x22, rd(0x11234), "segment 1 is ROM");
		assertEquals(0x11, rd(0x81234), "segment 8 mirrors segment 0");
		assertEquals(0, rd(0x21234));
		mem.writeDataByte(0x1234, 0x99);
		assertEquals(0x11, rd(0x1234), "ROM is not written");
		mem.writeDataByte(0x9000, 0x33);
		assertEquals(0x33, rd(0x9000));
		mem.writeDataByte(0x8FF0, 0x44);
		assertEquals(0, rd(0x8FF0), "0x8E00-0x8FFF blocked");
		mem.writeDataByte(0x8D10, 0x44);
		assertEquals(0x44, rd(0x8D10));
		assertEquals(0, rd(0xF050), "pd reads memory on type 3");
		mem.writeDataByte(0xF000, 0x03);
		assertEquals(3, emu.cpu.reg_dsr);

		// Word access ignores bit 0 of the address: writing at 0x9011 puts 0x34 at 0x9010 and 0x12
		// at 0x9011.
		mem.writeDataWord(0x9011, 0x1234);
		assertEquals(0x34, rd(0x9010));
		assertEquals(0x12, rd(0x9011));
		assertEquals(0x1234, mem.readDataWord(0x9011));
		// XR access spans four bytes with the low word first, so the word at 0x9020 is 0x5678.
		mem.writeDataXR(0x9020, 0x12345678);
		assertEquals(0x5678, mem.readDataWord(0x9020));
		assertEquals(0x12345678, mem.readDataXR(0x9020));

		// 0x1235 reads the word at 0x1234, with low byte 0x11 from 0x1234 and high byte 0 from
		// 0x1235.
		assertEquals(0x0011, mem.readCode(0x1235), "code words are even and little-endian");
		assertFalse(emu.isEmuPaused());
		// Code at 0x1A000 lies beyond the 0x18000-byte ROM, and the read itself sets the paused
		// state.
		assertEquals(0xCEFF, mem.readCode(0x1A000));
		assertTrue(emu.isEmuPaused(), "code past the ROM pauses");
	}

	@Test
	void legacyKoPd() throws Exception {
		start("legacypd", "type:3\nlegacyKO:true\npd:3\n", 0x2000);
		// With legacyKO, pd 3 reads as 0x08 here, whereas the ClassWiz below reads pd 33 as 33.
		assertEquals(0x08, rd(0xF050));
	}

	@Test
	void type4Map() throws Exception {
		start("map4", "type:4\npd:33\n", 0x40000);
		mem.writeDataByte(0xF010, 0x55);
		assertEquals(0x55, rd(0x4F010), "segment 4 shares the RAM");
		mem.writeDataByte(0x4E000, 0x66);
		assertEquals(0x66, rd(0xE000));
		assertEquals(0x11, rd(0x51234), "segment 5 mirrors segment 0");
		// With 0x40000 bytes, 0x71234 minus 0x40000 is 0x31234, the third marker.
		assertEquals(0x33, rd(0x71234), "wraps at 256K");
		assertEquals(33, rd(0xF050), "pd on a ClassWiz");
	}

	@Test
	void type5Map() throws Exception {
		start("map5", "type:5\n", 0x80000);
		// These two registers read fixed values on type 5 without being written.
		assertEquals(0x80, rd(0xF410));
		assertEquals(0xF0, rd(0xF4AB));
		mem.writeDataByte(0x9000, 0x77);
		assertEquals(0x77, rd(0x9000));
		assertEquals(0x11, rd(0x1234));
		// 0xB1234 minus 0x80000 is 0x31234, the third marker.
		assertEquals(0x33, rd(0xB1234), "wraps at 512K");
	}

	@Test
	void type259Map() throws Exception {
		start("map259", "type:259\n", 0x2000);
		mem.writeDataByte(0x41234, 0x12);
		assertEquals(0x12, rd(0x41234), "program RAM in segment 4");
		mem.writeDataByte(0xF046, 0x80);
		// Writing 0x80 reads back 0x84, so bit 2 of this register stays set on type 259.
		assertEquals(0x84, rd(0xF046));
	}

	@Test
	void type513Map() throws Exception {
		start("map513", "type:513\n", 0x10000);
		assertEquals(0x01, rd(0xF00E));
		mem.writeDataByte(0xF901, 0x01);
		assertEquals(0x00, rd(0xF901), "written inverted");
		assertEquals(0x11, rd(0x1234));
		mem.writeDataByte(0xB000, 0x22);
		assertEquals(0x22, rd(0xB000));
	}

	@Test
	void type257Map() throws Exception {
		start("map257", "type:257\n", 0x10000);
		mem.writeDataByte(0xD000, 0x22);
		assertEquals(0, rd(0xD000), "ROM below 0xE000");
		mem.writeDataByte(0xE000, 0x22);
		assertEquals(0x22, rd(0xE000));
	}
}
