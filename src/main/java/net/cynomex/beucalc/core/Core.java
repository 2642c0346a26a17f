package net.cynomex.beucalc.core;

import net.cynomex.beucalc.Config;
import net.cynomex.beucalc.DispCWII;
import net.cynomex.beucalc.Util;

//the Core class handles all of the main emulation stuff and is the general interface between the emulator GUI (Frame) and the graphics stuff, etc.
public class Core {
	
	public SFRTimer tmr;
	public Processor cpu;
	public Memory mem;
	public byte[] rom_data;
	public Emulator emu;
	
	public Config cfg;

	public DispCWII disp_cwii; //handles CWI screen
	
	public boolean run;
	
	public boolean[] interrupts; //used for scheduling interrupts
	
	public static final int INT_RESET = 1;
	
	public Core(Emulator e) {
		emu = e;
		cfg = e.getEmuCfg();
		tmr = new SFRTimer(this);
		// disp_cwii is only created for type 5, and Memory only uses it on type 5 paths.
		if (cfg.calcType == Config.TYPE_CWII) { //if CWI
			disp_cwii = new DispCWII(this); //init cwi screen hardware
		}
		mem = new Memory(this, e.getEmuCfg()); //init memory
		// Slot number is the interrupt index; tickInts treats 0..4 as nonmaskable and scans 5..63
		// as maskable.
		interrupts = new boolean[64];
	}
	
	public void setRomData(byte[] rom) { //takes the ROM data

		rom_data = rom;
		int size = rom.length;
		
		System.out.println("ROM SIZE is "+size);
		// readCode needs rom_data, which is assigned above.
		System.out.println("INITIAL SP is 0x"+Util.shortToHex(mem.readCode(0))); //initial stack pointer is the first word of the ROM
		System.out.println("START ADDR is 0x"+Util.shortToHex(mem.readCode(2))); //start address is the second word of the ROM
		
	}
	
	public void on() {
		run = true; //set run flag
		cpu.raise(0, INT_RESET); //make the CPU see that a reset occurred
		cpu.reg_sp = (short)mem.readCode(0); //load the initial stack pointer from the ROM
	}

	public void resetSP() {
		cpu.reg_sp = (short)mem.readCode(0);
	}
	
	public boolean isClasswiz() { //for 2nd generation classwiz compatibility
		// True only for calcType 4..7.
		return Config.isTypeClasswiz(cfg.calcType);
	}
	
	public void clearRam() { //wipe the RAM
		for (int i = 0; i < mem.data.length; i++) {
			mem.data[i] = 0;
		}
		if (cfg.calcType == Config.TYPE_CWII) {
			for (int i = 0; i < mem.cwiiram.length; i++) {
				mem.cwiiram[i] = 0;
			}
		}

        if (cfg.calcType == Config.TYPE_FX5800P) {
            for (int i = 0; i < mem.pram.length; i++) {
                mem.pram[i] = 0;
            }
        }

	}
	
	public int getCSR_MASK() {
		// Mask applies to the segment number: 0x0F allows 16 x 64K = 1M, and 0x01 allows 2 x 64K =
		// 128K.
		if (isClasswiz()) { //bank size goes up to 1M
			return 0x0F;
		}
		return 0x01; //use 128K banks
	}
	
	public void reset() { //tell the processor to reset
		cpu.reset();
	}
	
	public void tick() { //do one instruction or handle interrupt(s) (one instruction takes one tick)
		tickInts();
		if (run) cpu.tick();
	}	
	
	public void raiseInt(int indx) {
		interrupts[indx] = true;
	}
	
	public int getIMask() {
		return mem.readDataWord(0xF010);
	}
	public void addPending(int indx) {
		// Indices 4..19 map to bits 0..15 of the word at 0xF014, e.g. the timer's 9 -> 0x0020.
		int bit = 1 << (indx - 4);
		int pending = mem.readDataWord(0xF014);
		mem.writeDataWord(0xF014, pending | bit);
	}
	
	public boolean intEnabled(int indx) {
		// Uses the same bit as addPending, read from the mask word at 0xF010.
		if (indx < 5) return true;
		int bit = 1 << (indx - 4);
		if ((getIMask() & bit) != 0) return true;
		return false;
	}
	
	public void emuKBInt() {
		// data is indexed by addr & 0x7FFF, so data[0xE00] is bus address 0x8E00, the same byte
		// written below. 0xE01/0xE02 are 0x8E01/0x8E02.
		int status = Util.byteValue(mem.data[0xE00]);
		if (Util.isEmuWait(status)) { //only do key events if the calculator is waiting for a keypress
			int ki = Util.byteValue(mem.data[0xE01]);
			int ko = Util.byteValue(mem.data[0xE02]);
			// status & 1 clears the wait bits 1-3 and keeps bit 0, e.g. 0x04 -> 0x00. This only
			// runs with emuROM, so canWriteHere never blocks it.
			if (!emu.isEmuACDown(ki, ko)) mem.writeDataByte(0x8E00, status & 1); //leave the wait state unless AC is held
		}
	}
	
	public void emuKBCheck() {
		int status = Util.byteValue(mem.data[0xE00]);
		if (Util.isEmuWait(status)) {
			int ki = Util.byteValue(mem.data[0xE01]);
			int ko = Util.byteValue(mem.data[0xE02]);
			if (!emu.isEmuACDown(ki, ko)) mem.writeDataByte(0x8E00, status & 1);
			// Unlike emuKBInt, this restarts the CPU whenever it is in wait state, even while AC
			// is held.
			run = true;
		}
	}
	
	public void tickInts() { //handles interrupts
		
		boolean check = false;
		for (int i = 0; i < interrupts.length; i++) { //loop though the interrupts array and find out if there are any scheduled interrupts
			if (interrupts[i]) check = true;
		}
		if (check) { //if there are pending interrupts, go through them to check the top one
			int intindx = 0;
			int elvl = 0;
			if (!interrupts[INT_RESET]) {
				// The last set index wins, so the highest-numbered maskable interrupt goes first.
				// Only one is serviced per tick; the others stay set.
				for (int i = 5; i < 64; i++) {
					if (interrupts[i]) {
						intindx = i;
						elvl = 1;
					}
				}
			} else { //reset takes priority
				intindx = INT_RESET;
				elvl = 0;
			}
			// Runs before the enable check so a key event can end the wait state even when the
			// interrupt is masked.
			if (cfg.emuROM && intindx > 4) emuKBInt(); //let the emulator ROM see pending key events
				if (intEnabled(intindx)) { //if the interrupt is enabled or nonmaskable, go for it
					addPending(intindx); //mark interrupt as pending
					if (intindx < 5) cpu.raise(elvl, intindx); //the actual interrupt is only sent to the processor if it's a high priority interrupt (only exceptions and reset)
				}
				// A disabled interrupt is dropped, not held. Either way, run is set, so any raised
				// interrupt ends standby.
				interrupts[intindx] = false; //clear interrupt if it's done or disabled
				run = true; //make sure we run
		} else if (!run && cfg.emuROM) { //in case there are no more pending interrupts and we still have run disabled
			emuKBCheck();
		}
	}
	
}
