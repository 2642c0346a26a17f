/*
 * Banked 0x1000-byte display buffer for the core. readByte and writeByte fold the address to 11
 * bits and choose one of two banks by bit 2 of data byte 0xf037, while readRawByte indexes the
 * whole buffer.
 */
package net.cynomex.beucalc;

import net.cynomex.beucalc.core.Core;

public class DispCWII {
	
	public Core core;
	
	public byte[] data;
	
	public DispCWII(Core c) {
		core = c;
		
		data = new byte[0x1000];
	}
	
	public int getSelect() {
		return core.mem.readDataByte(0xf037) & 0x04;
	}
	
	public void writeByte(int addr, int val) {
		addr &= 0x07ff;
		val = Util.byteValue(val);
		
		// Bit 2 shifted left nine gives 0x800, so with it set, address 0x12 lands at 0x812.
		int select = getSelect() << 9;
		
		data[select|addr] = (byte)val;
	}
	
	public int readByte(int addr) {
		addr &= 0x07ff;
		
		int select = getSelect() << 9;
		
		return Util.byteValue(data[select|addr]);
	}
	
	/* Reads the buffer directly, without
	 * applying the bank select.
	 */
	public int readRawByte(int addr) {
		return Util.byteValue(data[addr]);
	}

}
