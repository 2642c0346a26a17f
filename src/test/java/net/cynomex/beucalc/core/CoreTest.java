/*
 * Checks Core's interrupt handling and standby on booted type 3 emulators. raiseInt marks an
 * interrupt pending, and tickInts serves the highest enabled one, recording it in 0xF014, or drops
 * it if the enable word at 0xF010 masks it. A write to 0xF009 stops the core until an interrupt
 * wakes it. The SFR timer counts in 0xF022 against the limit at 0xF020 and raises interrupt 9.
 */
package net.cynomex.beucalc.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.cynomex.beucalc.BeuCalc;
import net.cynomex.beucalc.Rig;

class CoreTest {

	@Test
	void interruptPriorityAndMask() throws Exception {
		Core core = Rig.emu("ints", Rig.ES, Rig.rom(0x100, 0xCEFF)).core;
		// Bit 1 stands for interrupt 5 and bit 5 for interrupt 9, and 0xF014 uses the same bits,
		// so 0x20 after one tickInts means 9 was served first.
		core.mem.writeDataWord(0xF010, 0x22); // enables 5 and 9
		core.raiseInt(5);
		core.raiseInt(9);
		core.tickInts();
		assertFalse(core.interrupts[9], "the highest goes first");
		assertTrue(core.interrupts[5]);
		assertEquals(0x20, core.mem.readDataWord(0xF014));
		core.tickInts();
		assertEquals(0x22, core.mem.readDataWord(0xF014));

		core.mem.writeDataWord(0xF010, 0x02);
		core.mem.writeDataWord(0xF014, 0);
		core.raiseInt(9);
		core.tickInts();
		assertFalse(core.interrupts[9], "a masked interrupt is dropped");
		assertEquals(0, core.mem.readDataWord(0xF014));
	}

	@Test
	void standbyAndWakeUp() throws Exception {
		// MOV R1,#1; ST R1,0F009h; loop: ADD R0,#1; BAL loop
		BeuCalc emu = Rig.emu("standby", Rig.ES, Rig.rom(0x100, 0x0101, 0x9111, 0xF009, 0x1001, 0xCEFE));
		Core core = emu.core;
		core.tick();
		core.tick();
		assertFalse(core.run);
		// The ST to 0xF009 cleared run. Four more ticks leave PC at 0x16, the ADD, so R0 has not
		// counted yet.
		for (int i = 0; i < 4; i++)
			core.tick();
		assertEquals(0x16, emu.cpu.reg_pc, "stopped");
		core.raiseInt(9); // masked, but it still wakes the CPU
		core.tick();
		assertTrue(core.run);
		assertEquals(1, emu.cpu.getRegister(0));
	}

	@Test
	void sfrTimerRaisesInterrupt9() throws Exception {
		Core core = Rig.emu("sfrtimer", Rig.ES, Rig.rom(0x100, 0xCEFF)).core;
		core.mem.writeDataWord(0xF020, 3);
		core.mem.writeDataWord(0xF010, 0x20);
		// Each tmr.tick adds one to 0xF022 while the count is within the limit 3. The fourth
		// raises 9 and starts the count again at 1.
		for (int i = 1; i <= 3; i++) {
			core.tmr.tick();
			assertEquals(i, core.mem.readDataWord(0xF022));
			assertFalse(core.interrupts[9]);
		}
		core.tmr.tick();
		assertTrue(core.interrupts[9]);
		assertEquals(1, core.mem.readDataWord(0xF022));
		// A full core.tick serves the pending 9 and marks bit 5 in 0xF014.
		core.tick();
		assertEquals(0x20, core.mem.readDataWord(0xF014));
	}
}
