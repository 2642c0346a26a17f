package net.cynomex.beucalc.core;

import net.cynomex.beucalc.Config;
import net.cynomex.beucalc.Util;

//the memory class handles all of the data bus stuff as well as the data containers
public class Memory {

	public Core core; //pointer to the main core class
	public byte[] data; //main data segment (may contain system RAM and SFRs)
	public byte[] cwiiram; //secondary data segment for 2nd gen
	public byte[] pram; //main program RAM for FX-CG Prizm (Core.data is also considered Prizm RAM)
	public byte[] flash; //flash ROM for FX-CG Prizm

	public static boolean allowLog = false; //add verbose info to console
	
	//Constructor: accesses config stuff and allocates the required memory
	public Memory(Core c, Config cfg) {
		core = c;
		// data backs bus 0x8000-0xFFFF; every access uses addr & 0x7FFF, e.g. 0xF010 ->
		// data[0x7010].
		data = new byte[0x008000]; //32 kb
		if (Config.isTypeClasswiz(cfg.calcType)) cwiiram = new byte[0x008000];

        if (cfg.calcType == Config.TYPE_FX5800P) {
            pram = new byte[0x008000]; //32 kb RAM
            flash = new byte[0x080000]; //512 kb ROM
        }

		// Core.clearRam zeroes all of data, these bytes included.
		data[0x0FFC] = (byte)0xCC; //magic stuff here
		data[0x0FFD] = (byte)0xDD;
		data[0x0FFE] = (byte)0xEE;
		data[0x0FFF] = (byte)0xFF;

	}
	
	//functions for reading instruction code (used for getting operands), handles banks, etc.
	public int readCode(int offset) { //note: this only reads from the ROM
		// Example with csrMask 1: offset 0x12345 -> seg 1, addr 0x2344, indx 0x12344; the word is
		// little endian. Past the ROM end, the emulator is paused and 0xCEFF is returned.
		int seg = (offset >>> 16) & Util.byteValue(core.cfg.csrMask);
		int addr = offset & 0xFFFE;
		int indx = (seg << 16) | addr;
		if (indx < core.rom_data.length) { //if indx is within ROM
			return (Util.byteValue(core.rom_data[indx | 1]) << 8) | Util.byteValue(core.rom_data[indx]); //get word
		}
		System.out.println("unknown code segment: 0x"+Util.byteToHex(seg));
		core.emu.setPause(true);
		return 0xCEFF;
	}
	
	//functions for reading data from the different address spaces, this is where the total memory separations occur
	public int readDataByte(int offset) {
		int seg = offset >>> 16;
		int addr = offset & 0x00FFFF;

		// The keyboard port overrides every type when pd > -1. legacyKO gives one bit, e.g. pd 3
		// -> 0x08. Otherwise the read falls through to normal memory.
		if (seg == 0 && addr == 0xF050) {
			int pd = core.cfg.pd; //0xF050 is read for the keyboard
			if (pd > -1) {
				if (core.cfg.legacyKO) {
					return Util.byteValue(1 << (pd & 0xF));
				} else if (core.cfg.emuROM || core.isClasswiz()) {
					return Util.byteValue(pd);
				}
			}
		}

		// Bit 0 of 0xF00E always reads 1. Seg 0 below 0xB000 is ROM, and segments above 3 fall
		// through to the generic code.
		if (core.cfg.calcType == Config.TYPE_TI_MATHPRINT) {
			if (seg == 0) {
				if (addr == 0xF00E) {
					return Util.byteValue(data[addr & 0x7FFF]) | 1;
				} else if (addr >= 0xB000) {
					return Util.byteValue(data[addr & 0x7FFF]);
				} else {
					return Util.byteValue(core.rom_data[addr]);
				}
			} else if (seg == 1) {
				return Util.byteValue(core.rom_data[0x010000 | addr]);
			} else if (seg == 2) {
				return Util.byteValue(core.rom_data[0x020000 | addr]);
			} else if (seg == 3) {
				return Util.byteValue(core.rom_data[0x030000 | addr]);
			}
		}
		if (core.cfg.calcType == Config.TYPE_SOLARII && seg == 0) {
			if (addr >= 0xE000) {
				return Util.byteValue(data[addr & 0x7FFF]);
			} else {
				return Util.byteValue(core.rom_data[addr]);
			}
		}

		if (core.cfg.calcType == Config.TYPE_CWII) { //CWII addresses
			if (seg == 0) {
				// Bit 7 of 0xF410 always reads set, and 0xF4AB is a constant.
				if (addr == 0xF410) {
					return 0x80 | Util.byteValue(data[addr & 0x7FFF]);
				} else if (addr == 0xF4AB) {
					return 0xF0;
				} else if (core.cfg.emuROM || (addr & 0xF800) != 0xF800) {
					if (addr >= 0x9000) {
						return Util.byteValue(data[addr & 0x7FFF]);
					}
				} else {
					return core.disp_cwii.readByte(addr & 0x7FF);
				}
			}
			if (core.cfg.emuROM) { //emulator original ROM read code
				// 0x8000-0x8FFF reads data and 0x9000-0xFFFF reads cwiiram, both at addr & 0x7FFF.
				// So seg 0 and seg 8 above 0x9000 hit different arrays.
				if (seg == 8) {
                    if (addr >= 0x8000) {
                        if (addr < 0x9000) {
                            return Util.byteValue(data[addr & 0x7FFF]);
                        } else {
                            return Util.byteValue(cwiiram[addr & 0x7FFF]);
                        }
                    } else {
                        return Util.byteValue(core.rom_data[addr]); //returns byte
                    }
				} else {
					int part = seg << 16;
					// Wraps to 512K, e.g. seg 0x0A addr 0x1234 -> 0x21234.
					return Util.byteValue(core.rom_data[(part | addr) & 0x07FFFF]); //returns ROM byte
				}
			}
			int part = seg << 16;
            return Util.byteValue(core.rom_data[(part | addr) & 0x07FFFF]); //no separate ROMs/RAMs: treats everything as one 512K block of ROM
		}

		if (core.cfg.calcType == Config.TYPE_CW_X) { //uses 256K ROM
			// Seg 0 from 0xD000 and seg 4 from 0x8000 share data cells, e.g. 0:F010 and 4:F010
			// both hit data[0x7010]. Seg 5 mirrors seg 0 ROM, and everything else wraps at 256K.
			if (seg == 0 && addr >= 0xD000) {
				return Util.byteValue(data[addr & 0x7FFF]);
			} else if (seg == 4 && addr >= 0x8000) {
				return Util.byteValue(data[addr & 0x7FFF]);
			} else if (seg == 5) {
				return Util.byteValue(core.rom_data[addr]);
			}
			int part = seg << 16;
			return Util.byteValue(core.rom_data[(part | addr) & 0x03FFFF]);
		}

		if (core.cfg.calcType == Config.TYPE_FX5800P) {
			// Segments with bit 3 set read flash, e.g. seg 9 -> flash 0x10000 + addr. Bit 2 of
			// 0xF046 always reads 1.
			if ((seg & 8) != 0) {
				int part = ((seg & 7) << 16);
				return Util.byteValue(flash[part | addr]);
			}
			if (seg == 4 && (addr & 0x8000) == 0) {
				return Util.byteValue(pram[addr]);
			}
			if (seg == 0 && addr == 0xF046) {
				return Util.byteValue(data[addr & 0x7FFF]) | 4;
			}
		}

		// Generic map: seg 0 low half is ROM and high half is data; seg 8 mirrors seg 0 ROM;
		// unmapped segments read 0.
		if (seg == 0) {
			if ((addr & 0x8000) == 0) {
				return Util.byteValue(core.rom_data[addr]);
			} else {
				return Util.byteValue(data[addr & 0x7FFF]);
			}
		} else if (seg == 1) {
			return Util.byteValue(core.rom_data[0x10000 | addr]);
		} else if (seg == 8) {
			return Util.byteValue(core.rom_data[addr]);
		} else {
			return 0;
		}
	}
	
	public int readDataWord(int offset) { //reads in little endian order always
		int waddr = Util.align(offset); //align is #define ((o) & (~1u))
		// Low byte is at the even address, e.g. 0x34 at 0xF020 and 0x12 at 0xF021 -> 0x1234. An
		// odd offset reads the word containing it.
		return (Util.byteValue(readDataByte(waddr | 1)) << 8) | Util.byteValue(readDataByte(waddr));
	}
	
	public int readDataXR(int addr) { //used for 32-bit reads
		// Low word is at addr and high word at addr+2; each word is at most 0xFFFF, so the shift
		// cannot collide.
		int hi = readDataWord(addr + 2) << 16;
		int lo = readDataWord(addr);
		return hi | lo;
	}

    public boolean canWriteHere(int addr) { //writes to 0x8E00-0x8FFF are blocked for type 3 without the emulator ROM
        if (core.cfg.calcType == Config.TYPE_ES) {
            if (!core.cfg.emuROM) {
                // Mask 0xFE00 matches 0x8E00-0x8FFF.
                if ((addr & 0xFE00) == 0x8E00) return false;
            }
        }
        return true;
    }

	//functions for writing to memory, basically the same as with reading but it may have to interact with certain devices if present
	public void writeDataByte(int offset, int data) { //mostly same as reading
		int seg = offset >>> 16;
		int addr = offset & 0xFFFF;

		data = Util.byteValue(data);

		if (core.cfg.calcType == Config.TYPE_CWII) {
			// Display writes also reach the seg 0 code below, so data[0x7800..] keeps a copy.
			if (seg == 0 && (addr & 0xF800) == 0xF800) {
				core.disp_cwii.writeByte(addr & 0x7FF, data);
			}
				if (seg == 8 && (addr & 0x8000) != 0) {
                    if (addr < 0x9000) {
                        this.data[addr & 0x7FFF] = (byte) data;
                    } else {
                        cwiiram[addr & 0x7FFF] = (byte) data;
                    }
				}
		}
		if (core.cfg.calcType == Config.TYPE_CW_X) {
			// Lands in the same cells that seg 0 reads from 0xD000.
			if (seg == 4 && addr >= 0x8000) {
				this.data[addr & 0x7FFF] = (byte) data;
			}
		}

		if (core.cfg.calcType == Config.TYPE_FX5800P) {
			if (seg == 4 && (addr & 0x8000) == 0) {
				pram[addr] = (byte) data;
			}
		}

		if (seg == 0) {
			if (addr == 0xF000) core.cpu.reg_dsr = (byte)data;
			// Any of bits 0-1 at 0xF009 stops the CPU; tickInts sets run again.
			if (addr == 0xF009 && (data & 3) != 0) core.run = false; //entering standby stops the CPU until an interrupt
			if ((addr & 0x8000) != 0 && canWriteHere(addr)) this.data[addr & 0x7FFF] = (byte) data;
			if (core.cfg.calcType == Config.TYPE_TI_MATHPRINT) {
				// Must come after the store above: it overwrites that cell with bit 0 flipped,
				// e.g. writing 0x01 reads back 0x00.
				if (addr == 0xF901) this.data[0x7901] = (byte)(data ^ 1);
			}
		}
	}
	public void writeDataWord(int addr, int val) {
		int waddr = Util.align(addr);
		// Low byte goes to the even address first; writeDataByte keeps only 8 bits of each value.
		writeDataByte(waddr, val);
		writeDataByte(waddr | 1, val >>> 8);
	}
	
	public void writeDataXR(int addr, int val) {
		writeDataWord(addr, Util.shortValue(val));
		writeDataWord(addr + 2, Util.shortValue(val >>> 16));
	}
	
	public int popByteFromStack() {
		int value = readDataByte(core.cpu.getSP());
		// SP moves by 2 even for a byte, matching pushByteToStack and keeping SP even.
		core.cpu.reg_sp += 2;
		return value;
	}
	public int popWordFromStack() {
		int value = readDataWord(core.cpu.getSP());
		core.cpu.reg_sp += 2;
		return value;
	}
	public int popIntFromStack() {
		int value = readDataXR(core.cpu.getSP());
		core.cpu.reg_sp += 4;
		return value;
	}
	
	public void pushByteToStack(int val) {
		core.cpu.reg_sp -= 2;
		writeDataByte(core.cpu.getSP(), val);
	}

	public void pushIntToStack(int val) {
		// Push decrements before writing and pop reads before incrementing, so SP always points at
		// the last pushed item.
		core.cpu.reg_sp -= 4;
		writeDataXR(core.cpu.getSP(), val);
	}
	public void pushWordToStack(int val) {
		core.cpu.reg_sp -= 2;
		writeDataWord(core.cpu.getSP(), val);
	}

	public void printRead(int addr) {
		if (allowLog) {
			int seg = (addr >>> 16);
			int offset = (addr & 0xFFFF);

			System.out.println("Read from " + Util.byteToHex(seg) + ":" + Util.shortToHex(offset) + "h");
		}
	}

	public void printWrite(int addr, int val) {
		if (allowLog) {
			int seg = (addr >>> 16);
			int offset = (addr & 0xFFFF);

			int dat = Util.byteValue(val);

			System.out.println("Write 0x" + Util.byteToHex(dat) + "h to " + Util.byteToHex(seg) + ":" + Util.shortToHex(offset) + "h");
		}
	}

}
