package net.cynomex.beucalc;

final class OSValidator {
	// Numeric id for each OS value, indexed by ordinal
	public static int[] osValues = new int[OS.values().length];
	
	static {
		try {
			// unknown keeps the default 0.
			osValues[OS.linux.ordinal()] = 1;
			osValues[OS.solaris.ordinal()] = 2;
			osValues[OS.windows.ordinal()] = 3;
			osValues[OS.macos.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
	}
}
