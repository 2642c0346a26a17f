/*
 * Stand-in ROM images, not real calculator dumps. Real dumps are the user's and can't be had
 * here; replace these files with your own. Run from the repository root:
 *
 *   java stubs/StandinRoms.java
 *
 * It writes into roms/, leaving any file that is already there (the user's own dumps):
 * - gy454xe.bin: a key-test firmware for type 3 in nX-U8 machine code. It selects each KO line
 *   at 0xF046, reads KI at 0xF040 and draws the pressed bits into the LCD memory from 0xF800, so a
 *   held key lights its own pixels (column 8*KO + 7 - KI, rows 0-7). The image is 0x20000 bytes,
 *   the code space of type 3 (segments 0 and 1): the firmware at its start, the rest zero.
 * - cy-864a_emu.bin: a menu table at 0x21b4 for MenuViewer (menus 2 to 5).
 * - gy344flash.bin: a 512K flash image with 0xF8CE words for PModder, in and out of its range.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StandinRoms {

	static void word(byte[] b, int addr, int val) {
		b[addr] = (byte) val;
		b[addr + 1] = (byte) (val >>> 8);
	}

	/** Bcond at addr to target: the offset counts words from the address after the branch. */
	static int branch(int cond, int addr, int target) {
		return 0xC000 | (cond << 8) | (((target - addr - 2) >> 1) & 0xFF);
	}

	static byte[] keyTest() {
		byte[] rom = new byte[0x20000];
		word(rom, 0, 0x8C00); // initial SP, in RAM below the blocked 0x8E00-0x8FFF
		word(rom, 2, 0x0010); // start address
		int[] code = {
			0x0400,         // 0x10 MOV R4,#0x00   ER4 = 0xF800, the LCD memory
			0x05F8,         // 0x12 MOV R5,#0xF8
			0x0001,         // 0x14 MOV R0,#1      KO mask
			0x9011, 0xF046, // 0x16 ST R0,0F046h   select the KO line
			0x9110, 0xF040, // 0x1A L R1,0F040h    read KI: a pressed key pulls its bit low
			0x41FF,         // 0x1E XOR R1,#0FFh   pressed bits
		};
		int pc = 0x10;
		for (int op : code) {
			word(rom, pc, op);
			pc += 2;
		}
		for (int row = 0; row < 8; row++) { // ST R1,row*16[ER4]
			word(rom, pc, 0x9149);
			word(rom, pc + 2, row * 16);
			pc += 4;
		}
		word(rom, pc, 0x1401); // ADD R4,#1      next LCD byte
		word(rom, pc + 2, 0x901A); // SLL R0,#1      next KO line
		word(rom, pc + 4, 0x7080); // CMP R0,#80h    past the seventh line?
		word(rom, pc + 6, branch(0x8, pc + 6, 0x16)); // BNE loop
		word(rom, pc + 8, branch(0xE, pc + 8, 0x10)); // BAL start
		return rom;
	}

	static int text = 0x2800;

	/** One 16-byte record of the layout in ROMTools, with its four text lines. */
	static void menu(byte[] rom, int menu, int flags, int[] options, int up, int down, int back, String... lines) {
		int rec = 0x21b4 + (menu << 4);
		word(rom, rec, text);
		rom[rec + 2] = (byte) flags;
		for (int i = 0; i < options.length; i++)
			rom[rec + 4 + i] = (byte) options[i];
		rom[rec + 12] = (byte) up;
		rom[rec + 13] = (byte) down;
		rom[rec + 14] = (byte) back;
		rom[rec + 15] = (byte) menu;
		for (String line : lines) {
			for (char c : line.toCharArray())
				rom[text++] = (byte) c;
			rom[text++] = 0;
		}
	}

	static byte[] menus() {
		byte[] rom = new byte[0x3000];
		// Option 3 of menu 2 has its flag bit set (0x20), so it leads nowhere.
		menu(rom, 2, 0x20, new int[] {3, 4, 5}, 0, 3, 0xFC, "MAIN MENU", "1:COMP  2:STAT", "3:(no menu)", "stand-in ROM");
		menu(rom, 3, 0x00, new int[] {4, 5}, 2, 4, 0xFC, "COMP", "1:STAT  2:TABLE", "UP:MAIN DN:STAT", "BACK:previous");
		menu(rom, 4, 0x00, new int[] {5, 2}, 3, 5, 2, "STAT", "1:TABLE 2:MAIN", "UP:COMP DN:TABLE", "BACK:MAIN");
		menu(rom, 5, 0x00, new int[] {2}, 4, 0, 0xFF, "TABLE", "1:MAIN", "UP:STAT", "BACK:previous");
		return rom;
	}

	static byte[] flash() {
		byte[] rom = new byte[0x80000];
		// In PModder's range 0x40000-0x70FFE; 0x3FFFE and 0x72000 lie outside and must stay.
		for (int addr : new int[] {0x3FFFE, 0x40000, 0x5A5A4, 0x70FFE, 0x72000})
			word(rom, addr, 0xF8CE);
		return rom;
	}

	static void save(String name, byte[] data) throws IOException {
		File f = new File("roms", name);
		if (f.exists()) {
			System.out.println("kept " + f);
			return;
		}
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		System.out.println("wrote " + f + " (" + data.length + " bytes)");
	}

	public static void main(String[] args) throws IOException {
		new File("roms").mkdirs();
		save("gy454xe.bin", keyTest());
		save("cy-864a_emu.bin", menus());
		save("gy344flash.bin", flash());
	}
}
