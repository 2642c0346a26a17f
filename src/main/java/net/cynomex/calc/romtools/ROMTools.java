package net.cynomex.calc.romtools;

/**
 * Holds only the menu record layout that MenuViewer reads.
 */
public class ROMTools {
	
	/**
	 * Menu Format (16 bytes per menu):
	 * 
	 * 00 .. 01: addr16 (little-endian): location of menu strings.
	 * 02: option flags, bits 7 .. 0 for option1...option8.
	 *        0: the option goes to a menu.
	 * 03: unknown.
	 * 04 .. 11: menu number of option1...option8.
	 * 12, 13: UP, DOWN.
	 * 14: menu to go to when back is pressed, 0xFC and above go to the previous menu.
	 * 15: the KEY#.
	 */	

}
