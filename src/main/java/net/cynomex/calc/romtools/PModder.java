/*
 * Patches a flash image: each word 0xF8CE at even addresses from 0x040000 is replaced by the words
 * 0xFF00 and 0x4000, and the result is saved to a new file.
 */
package net.cynomex.calc.romtools;

import java.io.File;

import net.cynomex.beucalc.Util;

public class PModder {
	
	public static byte[] dat;
	
	public static int readByte(int addr) {
		return Util.byteValue(dat[addr]);
	}
	
	public static int readWord(int addr) {
		// Clearing bit 0 aligns to the even byte; words are little-endian, so bytes CE F8 read as
		// 0xF8CE.
		int waddr = addr & 0xFFFFFE;
		int low = readByte(waddr);
		int high = readByte(waddr | 1);
		return high << 8 | low;
	}
	
	public static void writeByte(int addr, int val) {
		dat[addr] = (byte)val;
	}
	
	public static void writeWord(int addr, int val) {
		int waddr = addr & 0xFFFFFE;
		int low = val & 0xFF;
		int high = val >>> 8 & 0xFF;
		writeByte(waddr, low);
		writeByte(waddr | 1, high);
	}
	
	public static void main(String[] args) {
		dat = Util.loadBin(new File("roms/gy344flash.bin"), 0x080000);
		for(int i = 0; i < 100352; i++) {
			int indx = 0x040000 + (i << 1);
			if(readWord(indx) == 0xF8CE) {
				writeWord(indx, 0xFF00);
				writeWord(indx + 2, 0x4000);
			}
			System.out.println(Util.rgbToHex(indx));
		}
		Util.saveBin("roms/gy344mod.bin", dat);
	}
	
}
