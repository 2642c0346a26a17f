/*
 * Holds a whole ROM file in memory and reads unsigned bytes and little-endian 16-bit values from
 * it by absolute address.
 */
package net.cynomex.calc.romtools;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.cynomex.beucalc.Util;

public class ROM {
	
	public static byte[] rom;
	
	public static int getByte(int addr) {
		return Util.byteValue(rom[addr]);
	}
	
	public static int getShort(int addr) {
		int low = Util.byteValue(rom[addr]);
		int high = Util.byteValue(rom[addr + 1]);
		return (high << 8) | low;
	}
	
	public static void loadRom(File f) {
		int size = (int)f.length();
		// The array is sized before reading, so after an IOException it stays in place with unread
		// bytes zero.
		rom = new byte[size];
		try (DataInputStream dis = new DataInputStream(new FileInputStream(f))) {
			dis.readFully(rom);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
}
