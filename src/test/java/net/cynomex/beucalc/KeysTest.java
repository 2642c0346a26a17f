package net.cynomex.beucalc;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Event;
import java.awt.event.MouseListener;

import org.junit.jupiter.api.Test;

class KeysTest {

	static void key(BeuCalc emu, int id, int key) {
		emu.handleEvent(new Event(emu, 0, id, 0, 0, key, 0));
	}

	static int ki(BeuCalc emu) {
		return emu.cpu.getRegister(1);
	}

	@Test
	void typedKeyAndGridButtonReachTheRom() throws Exception {
		// MOV R0,#2; ST R0,0F046h (KO 1); loop: L R1,0F040h; BAL loop
		BeuCalc emu = Rig.emu("keys", Rig.ES, Rig.rom(0x100, 0x0002, 0x9011, 0xF046, 0x9110, 0xF040, 0xCEFD));
		Rig.ticks(emu, 4);
		assertEquals(0xFF, ki(emu));
		key(emu, Event.KEY_PRESS, '5'); // key 9: KO 1, KI 1
		Rig.ticks(emu, 3);
		assertEquals(0xFD, ki(emu));
		assertTrue(emu.core.interrupts[5]);
		key(emu, Event.KEY_RELEASE, '5');
		key(emu, Event.KEY_PRESS, '1'); // key 0: its KO line is not selected
		Rig.ticks(emu, 3);
		assertEquals(0xFF, ki(emu));
		assertFalse(emu.core.interrupts[5]);
		key(emu, Event.KEY_RELEASE, '1');

		// the grid button in column KO 1, row 7^KI = 6
		MouseListener button = ((Button) emu.getComponent(6 * 7 + 1)).getMouseListeners()[0];
		button.mousePressed(null);
		Rig.ticks(emu, 3);
		assertEquals(0xFD, ki(emu));
		button.mouseReleased(null);
		Rig.ticks(emu, 3);
		assertEquals(0xFF, ki(emu));
	}

	@Test
	void typedKeysMapToTheirKeys() throws Exception {
		BeuCalc emu = Rig.emu("keymap", Rig.ES, Rig.rom(0x100, 0xCEFF));
		int[][] keys = { // event, key, key index
			{Event.KEY_PRESS, '0', 52}, {Event.KEY_PRESS, '\n', 48}, {Event.KEY_PRESS, 27, 34},
			{Event.KEY_PRESS, 8, 26}, {Event.KEY_PRESS, 127, 26},
			{Event.KEY_ACTION, Event.UP, BeuCalc.KB_UP}, {Event.KEY_ACTION, Event.DOWN, BeuCalc.KB_DOWN},
			{Event.KEY_ACTION, Event.LEFT, BeuCalc.KB_LEFT}, {Event.KEY_ACTION, Event.RIGHT, BeuCalc.KB_RIGHT},
			{Event.KEY_ACTION, Event.F1, BeuCalc.KB_SHIFT}, {Event.KEY_ACTION, Event.F2, BeuCalc.KB_ALPHA},
			{Event.KEY_ACTION, Event.F3, BeuCalc.KB_MODE}};
		for (int[] k : keys) {
			key(emu, k[0], k[1]);
			emu.tick();
			assertTrue(emu.kb[k[2]], "key " + k[1]);
			key(emu, k[0] + 1, k[1]); // the matching release
			emu.tick();
			assertFalse(emu.kb[k[2]], "key " + k[1]);
		}
	}

	@Test
	void legacyKoAndPd() throws Exception {
		// MOV R0,#0FDh; ST R0,0F044h; loop: L R1,0F040h; BAL loop
		BeuCalc emu = Rig.emu("legacyko", Rig.ES + "legacyKO:true\n", Rig.rom(0x100, 0x00FD, 0x9011, 0xF044, 0x9110, 0xF040, 0xCEFD));
		key(emu, Event.KEY_PRESS, '5');
		Rig.ticks(emu, 4);
		assertEquals(0xFD, ki(emu), "0xF044 inverted selects KO 1");

		// MOV ER0,#80h via R0/R1; ST ER0,0F046h; loop: L R1,0F040h; BAL loop
		emu = Rig.emu("pd", Rig.ES + "pd:1\n", Rig.rom(0x100, 0x0080, 0x0100, 0x9013, 0xF046, 0x9110, 0xF040, 0xCEFD));
		Rig.ticks(emu, 5);
		assertEquals(0x7F, ki(emu), "pd overlaps bits 7-14 of the word at 0xF046");
	}

	@Test
	void emulatorRomKeysAndWaitState() throws Exception {
		BeuCalc emu = Rig.emu("emurom", Rig.ES + "emulator:true\n", Rig.rom(0x100, 0xCEFF));
		emu.core.mem.writeDataByte(0x8E00, 0x02); // waiting for a key
		key(emu, Event.KEY_PRESS, '5');
		emu.tick();
		assertEquals(0x02, emu.core.mem.readDataByte(0x8E01));
		assertEquals(0x02, emu.core.mem.readDataByte(0x8E02));
		assertEquals(0x00, emu.core.mem.readDataByte(0x8E00), "key event ends the wait");
		emu.tick(); // held: the interrupt of the press is served, none is raised

		emu.core.mem.writeDataByte(0x8E00, 0x02);
		key(emu, Event.KEY_RELEASE, '5');
		emu.tick();
		assertEquals(0x02, emu.core.mem.readDataByte(0x8E01), "no key in the wait state keeps the last one");
		key(emu, Event.KEY_PRESS, 27);
		emu.tick();
		assertEquals(0x02, emu.core.mem.readDataByte(0x8E00), "AC held stays waiting");
		key(emu, Event.KEY_RELEASE, 27);
		emu.tick();
		assertEquals(0x02, emu.core.mem.readDataByte(0x8E00), "released, the AC bytes stay");

		emu.core.mem.writeDataByte(0x8E01, 0);
		emu.core.mem.writeDataByte(0x8E02, 0);
		emu.core.run = false; // stopped with no key event pending
		emu.tick();
		assertTrue(emu.core.run);
		assertEquals(0x00, emu.core.mem.readDataByte(0x8E00));
	}
}
