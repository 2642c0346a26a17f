/*
 * Runs a timer on its own thread: for each tick the Timer reports, unless the emulator is paused,
 * it advances the counter word at 0xF022 and raises interrupt 9 once that counter reaches the
 * interval word at 0xF020.
 */
package net.cynomex.beucalc.core;

import net.cynomex.beucalc.Timer;

//simple timer implementation, runs in its own thread to do ticks independent of UI and provide interrupts
public class SFRTimer implements Runnable {

	public Timer timer;
	public Core core;
	
	public SFRTimer(Core c) {
		core = c;
		timer = new Timer(10000.0);
	}
	
	public void start() {
		new Thread(this).start();
	}
	
	public int getInterval() {
		return core.mem.readDataWord(0xF020);
	}
	public int getCounter() {
		return core.mem.readDataWord(0xF022);
	}
	public void setCounter(int val) {
		core.mem.writeDataWord(0xF022, val);
	}
	
	@Override
	public void run() {
		while (true) {
			timer.advanceTime();
			for (int i = 0; i < timer.ticks; i++) {
				if (!core.emu.isEmuPaused()) tick();
			}
		}
	}
	
	public void tick() {
		int interval = getInterval();
		int counter = getCounter();
		// Using >= means a counter already past a lowered interval still fires; after firing, the
		// stored counter restarts at 1.
		if (counter >= interval) {
			counter = 0;
			core.raiseInt(9);
		}
		setCounter(counter + 1);
	}
	
}
