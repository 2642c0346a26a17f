package net.cynomex.beucalc;

/**
 * A clock of ticksPerSecond ticks a second. Each advanceTime() sets ticks to the whole ticks due
 * since the last call; the fraction is carried over to the next call.
 */
public class Timer {
	
	public int ticks;
	
	private double ticksPerSecond;
	private long lastTime;
	private double partialTicks;
	
	public Timer(double ticksPerSecond) {
		this.ticksPerSecond = ticksPerSecond;
		lastTime = System.nanoTime();
	}
	
	public void advanceTime() {
		long now = System.nanoTime();
		partialTicks += (now - lastTime) * ticksPerSecond / 1.0E9;
		lastTime = now;
		ticks = (int) partialTicks;
		partialTicks -= ticks;
	}
	
}
