/*
 * Drives the control buttons and function keys of a running BeuCalc and checks their effect on the
 * CPU, memory and files. control() fetches the listener of a button placed after the 56 grid
 * buttons. newFile and clear find screenshot and crash files by prefix in calcFolder. Events go in
 * through KeysTest.key, and a tick follows each so the emulator acts on it.
 */
package net.cynomex.beucalc;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Event;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ControlsTest {

	/** The control buttons follow the 56 grid buttons: Reset, Stp/Strt, ON, Hold, then AC (type 259). */
	static MouseListener control(BeuCalc emu, int i) {
		return ((Button) emu.getComponent(56 + i)).getMouseListeners()[0];
	}

	/** The one file named prefix*. */
	static File newFile(String prefix) {
		File[] files = BeuCalc.calcFolder.listFiles((d, n) -> n.startsWith(prefix));
		// Exactly one match is required, so a leftover file from an earlier run would fail;
		// callers clear the prefix first.
		assertEquals(1, files.length, prefix);
		return files[0];
	}

	static void clear(String prefix) {
		for (File f : BeuCalc.calcFolder.listFiles((d, n) -> n.startsWith(prefix)))
			f.delete();
	}

	@Test
	void resetOnPauseAndHold() throws Exception {
		// loop: ADD R0,#1; BAL loop
		BeuCalc emu = Rig.emu("controls", Rig.ES, Rig.rom(0x100, 0x1001, 0xCEFE));
		Rig.ticks(emu, 6);
		// A marker in RAM shows whether the reset clears it.
		emu.core.mem.writeDataByte(0x9000, 0x77);
		control(emu, 0).mouseClicked(null);
		emu.tick();
		assertEquals(0x10, emu.cpu.reg_pc, "Reset starts at the start vector");
		assertEquals(0, emu.core.mem.readDataByte(0x9000), "Reset clears RAM");

		// The core is stopped by hand so that F4, and then the ON button, can each be seen to
		// start it again.
		emu.core.run = false;
		KeysTest.key(emu, Event.KEY_ACTION, Event.F4);
		emu.tick();
		assertTrue(emu.core.run, "F4 is ON");
		KeysTest.key(emu, Event.KEY_ACTION_RELEASE, Event.F4);
		emu.core.run = false;
		control(emu, 2).mouseClicked(null);
		emu.tick();
		assertTrue(emu.core.run, "ON button");

		control(emu, 1).mouseClicked(null);
		// R0 grows under the ADD loop, so an unchanged value over four ticks shows the pause.
		int r0 = emu.cpu.getRegister(0);
		Rig.ticks(emu, 4);
		assertEquals(r0, emu.cpu.getRegister(0), "paused");
		KeysTest.key(emu, Event.KEY_PRESS, ' ');
		Rig.ticks(emu, 4);
		assertNotEquals(r0, emu.cpu.getRegister(0), "Space resumes");
		assertFalse(emu.pause);

		// Hold toggles: the first click makes 0xF040 read the type 3 diagnostic KI 0x7B, and the
		// second gives 0xFF back.
		control(emu, 3).mouseClicked(null);
		emu.tick();
		assertEquals(0x7B, emu.core.mem.readDataByte(0xF040), "diagnostic KI of type 3");
		control(emu, 3).mouseClicked(null);
		emu.tick();
		assertEquals(0xFF, emu.core.mem.readDataByte(0xF040));

		// windowClosing clears running, the flag that run()'s loop checks.
		emu.running = true;
		emu.windowClosing(null);
		assertFalse(emu.running, "closing the window ends the loop of run()");
	}

	@Test
	void fx5800pAcButton() throws Exception {
		// MOV R0,#80h; ST R0,0F046h (KO 7); BAL $
		BeuCalc emu = Rig.emu("acbutton", "type:259\nkbFile:none.txt\n", Rig.rom(0x100, 0x0080, 0x9011, 0xF046, 0xCEFF));
		// For type 259 the button at 56+3 is labelled Hold Mode+7, and a fifth control, AC,
		// follows it.
		assertEquals("Hold Mode+7", ((Button) emu.getComponent(59)).getLabel());
		// AC is pressed and left down through the ticks. With KO 7 selected by the ROM, its KI 0
		// bit reads cleared, giving 0xFE.
		control(emu, 4).mousePressed(null);
		Rig.ticks(emu, 3);
		assertEquals(0xFE, emu.core.mem.readDataByte(0xF040), "AC is KO 7, KI 0");
	}

	@Test
	void screenshotAndCrashReports() throws Exception {
		BeuCalc emu = Rig.emu("crash", Rig.ES, Rig.rom(0x100, 0xCEFF));
		clear("screenshot_");
		KeysTest.key(emu, Event.KEY_ACTION, Event.F6);
		emu.tick();
		// The screenshot is looked for only after the tick and a paint.
		emu.paint(emu.getGraphics());
		assertEquals(724, ImageIO.read(newFile("screenshot_")).getWidth());

		clear("crash_");
		for (int k : new int[] {Event.F7, Event.F8, Event.F9})
			KeysTest.key(emu, Event.KEY_ACTION, k);
		KeysTest.key(emu, Event.KEY_PRESS, 'c');
		// tick() lets the manual crash from F7, F8, F9 and 'c' escape, so the test calls
		// handleCrash itself to get the crash_ report.
		Throwable t = assertThrows(RuntimeException.class, emu::tick);
		emu.handleCrash(t, "crashed"); // as run() does
		String report = Files.readString(newFile("crash_").toPath());
		assertTrue(report.contains("Manual Crash") && report.contains("Config file: crash.txt") && report.contains("CalcType: 3"), report);

		clear("crash_");
		// Type 6 gets through loading, but initGame throws, so the report comes from
		// initialization and still names the type.
		Rig.files(new File("."), "badtype", "type:6\nkbFile:none.txt\n", Rig.rom(0x100));
		emu = new BeuCalc();
		emu.configfile = "badtype.txt";
		// Only load runs here, because Rig.run would call initGame outside assertThrows.
		Rig.load(emu);
		t = assertThrows(RuntimeException.class, emu::initGame);
		emu.handleCrash(t, "crashed while initializing");
		report = Files.readString(newFile("crash_").toPath());
		assertTrue(report.contains("Unknown calculator type: 6") && report.contains("CalcType: 6"), report);
	}
}
