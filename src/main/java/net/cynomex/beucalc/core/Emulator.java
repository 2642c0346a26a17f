package net.cynomex.beucalc.core;

import net.cynomex.beucalc.Config;

//provides a middleman between emulator core and frame, allows core to modify certain things in Frame
public interface Emulator {

	void setPause(boolean paused);
	boolean isEmuPaused();

	Config getEmuCfg();
	/**
	 * Core passes the bytes at 0x8E01 and 0x8E02; true keeps the ROM in its wait state.
	 */
	boolean isEmuACDown(int ki, int ko);

}
