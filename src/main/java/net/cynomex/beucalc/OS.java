package net.cynomex.beucalc;

/*
 * Enum: OS
 * Values: linux, solaris, windows, macos, unknown
 *
 */
enum OS {
	/**
	 * OSValidator indexes by ordinal, so reordering changes its table.
	 */
	linux, solaris, windows, macos, unknown
}
