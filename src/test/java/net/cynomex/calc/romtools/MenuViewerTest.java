/*
 * Drives MenuViewer against small menu tables written straight into ROM.rom. The first test sets
 * the viewer's fields by hand, simulates button presses and steps the viewer with tick() after
 * each one, checking which menu is shown. The second test writes the table to roms/cy-864a_emu.bin
 * and starts the viewer through main in its own frame.
 */
package net.cynomex.calc.romtools;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class MenuViewerTest {

	/** A 16-byte menu record at 0x21b4 + menu * 16 and its four text lines at text. */
	static void menu(int menu, int text, int flags, int opt1, int opt2, int up, int down, int back, String lines) {
		// Menu 2's record lands at 0x21b4 + 0x20 = 0x21d4, and its text address 0x2300 is stored
		// little-endian as 0x00 then 0x23.
		int rec = 0x21b4 + (menu << 4);
		byte[] r = ROM.rom;
		r[rec] = (byte) text;
		r[rec + 1] = (byte) (text >>> 8);
		r[rec + 2] = (byte) flags;
		r[rec + 4] = (byte) opt1;
		r[rec + 5] = (byte) opt2;
		r[rec + 12] = (byte) up;
		r[rec + 13] = (byte) down;
		r[rec + 14] = (byte) back;
		// Each '|' becomes a 0 byte that ends a line, so "MAIN|second|third|fourth|" yields four
		// strings.
		for (int i = 0; i < lines.length(); i++)
			r[text + i] = (byte) (lines.charAt(i) == '|' ? 0 : lines.charAt(i));
	}

	/**
	 * In these tests ids 0 and 1 pick an option, -1 is BACK, -2 UP, -3 DOWN and -4 INC MENU, and
	 * tick() then applies the move the press requested.
	 */
	static void press(MenuViewer v, int id) {
		new MenuButton(v, id).mousePressed(null);
		v.tick();
	}

	@Test
	void buttonsMoveThroughTheMenus() {
		ROM.rom = new byte[0x2400];
		// option 2 of menu 2 has its flag bit (0x40) set: it leads nowhere
		menu(2, 0x2300, 0x40, 3, 4, 5, 0, 0xFC, "MAIN|second|third|fourth|");
		menu(3, 0x2320, 0x00, 4, 0, 0, 0, 2, "THREE||x|0123456789abcdefXYZ|");
		menu(5, 0x2340, 0x00, 0, 0, 0, 0, 0xFC, "FIVE|a|b|c|");
		MenuViewer v = new MenuViewer();
		// as run() sets up before its loop
		v.output = new BufferedImage(96, 33, BufferedImage.TYPE_INT_RGB);
		v.menuLines = new int[4];
		v.menu = -1;
		v.next = 2;
		v.tick();
		assertEquals(2, v.menu);
		assertArrayEquals(new String[] {"MAIN", "second", "third", "fourth"}, v.stringData);

		press(v, 1);
		assertEquals(2, v.menu, "flagged option");
		press(v, -3);
		assertEquals(2, v.menu, "DOWN 0: no destination");
		press(v, 0);
		assertEquals(3, v.menu);
		assertEquals(2, v.prev);
		// An empty line reads as null, and the 19-character line is cut to its first 16.
		assertArrayEquals(new String[] {"THREE", null, "x", "0123456789abcdef"}, v.stringData);
		press(v, -1);
		assertEquals(2, v.menu, "BACK by number");
		press(v, -2);
		assertEquals(5, v.menu);
		press(v, -1);
		assertEquals(2, v.menu, "BACK 0xFC: previous menu");
		assertEquals(5, v.prev);
		press(v, -4);
		assertEquals(3, v.menu, "INC MENU");
	}

	@Test
	void mainStartsTheView() throws Exception {
		ROM.rom = new byte[0x2400];
		menu(2, 0x2300, 0, 0, 0, 0, 0, 0, "MAIN|||");
		new File("roms").mkdirs();
		Files.write(new File("roms/cy-864a_emu.bin").toPath(), ROM.rom);
		MenuViewer.main(new String[0]);
		Frame frame = null;
		for (Frame f : Frame.getFrames())
			if ("MenuViewer".equals(f.getTitle()))
				frame = f;
		MenuViewer v = (MenuViewer) frame.getComponent(0);
		assertEquals(12, v.getComponentCount(), "the buttons");
		// Polls for up to 500 × 20 ms, about ten seconds, while the view's thread loads its first
		// menu.
		for (int i = 0; i < 500 && v.menu != 2; i++)
			Thread.sleep(20);
		assertEquals(2, v.menu, "the view's thread loads menu 2");
		// run() never returns: a failing tick ends its thread.
		v.menuLines = null;
		v.next = 3;
		frame.dispose();
	}
}
