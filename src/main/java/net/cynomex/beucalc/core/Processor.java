/*
 * Emulates a processor with sixteen 8-bit registers, a 16-bit program counter and segmented code
 * and data addressing. Each tick records the current PC, chooses the data segment for one
 * instruction, fetches a 16-bit opcode through core.mem and hands it to executeOP. executeOP
 * decodes by the top nibble and by bit masks, then calls arithmetic helpers that compute results
 * and update PSW flag bits through PSW_SETBOOL, PSW_SET and PSW_CLEAR. The byte registers are
 * shared by 16-, 32- and 64-bit views, and the low two PSW bits hold the exception level that
 * indexes the saved PC, CSR and PSW arrays used by raise and RETI.
 */
package net.cynomex.beucalc.core;

import net.cynomex.beucalc.Util;

public class Processor {
	public static final boolean PRINT_PC = false;
	public static final boolean PRINT_SP = false;
	public static final boolean PRINT_REG = false;
	
	/**
	 * PSW bit masks: C is bit 7, Z bit 6, S bit 5, OV bit 4, MIE bit 3 and HC bit 2; bits 0-1 hold
	 * the exception level read by getELVL.
	 */
	public static final int
	PSW_C     = 128,
	PSW_Z     = 64,
	PSW_S     = 32,
	PSW_OV    = 16,
	PSW_MIE   = 8,
	PSW_HC    = 4;
	
	public Core core;
	
	/**
	 * When true, PUSHALL and POPALL also save and restore the code segment values alongside ELR
	 * and LR; the constructor sets it to true.
	 */
	public boolean hasCSR;
	
	public int reg_pc; // program counter
	/**
	 * These three arrays have four slots, one per exception level 0-3; slot 0 of reg_elr and
	 * reg_ecsr also serves as LR and LCSR.
	 */
	public short[] reg_elr; // exception level return address
	public byte reg_csr; // code segment register
	public byte[] reg_ecsr; // exception level code segment register
	public byte reg_psw; // program status word
	public byte[] reg_epsw; // exception level program status word
	public short reg_sp; // stack pointer
	public short reg_ea; // effective address
	public byte reg_dsr; // data segment register
	/**
	 * One-shot flag set by dsrPrefix or PDSR and consumed by the next tick, which copies reg_dsr
	 * into adsr and clears it.
	 */
	public boolean dsr;
	
	/**
	 * Segment used by data accesses of the current instruction; it is zero unless the previous
	 * instruction was a segment prefix.
	 */
	public byte adsr; // actual data segment
	
	/**
	 * PC at the start of the current instruction, before fetch advances it.
	 */
	public int prev_pc;
	
	/**
	 * Sixteen byte registers; wider views read consecutive registers little-endian, lowest
	 * register as lowest byte.
	 */
	public byte[] registers;
	
	public Processor(Core core) {
		this.core = core;
		core.cpu = this;
		// Safe before the arrays exist because setELVL only touches reg_psw.
		setELVL(0);
		hasCSR = true;
		
		reg_elr = new short[4];
		reg_ecsr = new byte[4];
		reg_epsw = new byte[4];
		registers = new byte[16];
	}
	
	// reads an 8-bit register as an unsigned value
	public int getRegister(int r) {
		return Util.byteValue(registers[r]);
	}
	
	// LR register
	// has no name, only alias
	public void setLR(int val) {
		// LR shares slot 0 with exception level 0's return address, so writing ELR while at level
		// 0 also changes LR.
		reg_elr[0] = (short)val;
	}
	public int getLR() {
		return Util.shortValue(reg_elr[0]);
	}
	
	// LCSR register
	// has no name, only alias
	public void setLCSR(int val) {
		// Only the low 4 bits are kept, so 0x1F is stored as 0x0F.
		reg_ecsr[0] = (byte)(val&0xf);
	}
	public int getLCSR() {
		return Util.byteValue(reg_ecsr[0]);
	}
	
	// gets the current exception level
	public int getELVL() {
		// Example: a PSW of 0x4A gives level 2.
		return Util.byteValue(reg_psw)&0x3;
	}
	
	// sets the current exception level
	// (controlled by processor status word)
	public void setELVL(int val) {
		// Keeps the upper six flag bits and replaces only the level bits; val is masked, so 5
		// becomes level 1.
		int psw = Util.byteValue(reg_psw)&0xfc;
		int elvl = val&0x3;
		reg_psw = (byte)(psw|elvl);
	}
	
	public void setRegister(int r, int val) {
		// Truncates to the low byte and changes no flags, unlike loadRegister.
		registers[r] = (byte)val;
	}
	
	/**
	 * Sets Z and S from the stored byte; C, OV and HC are left unchanged.
	 */
	public void loadRegister(int r, int val) {
		setRegister(r, val);
		PSW_SETBOOL(PSW_Z,Util.byteValue(val)==0);
		PSW_SETBOOL(PSW_S,(Util.byteValue(val)&0x80)!=0);
	}
	
	public int getERn(int r) {
		// Forcing an even index pairs registers as (0,1), (2,3) and so on. Example: R2=0x34 and
		// R3=0x12 give 0x1234.
		r&=0x1E;
		int a = Util.byteValue(getRegister(r));
		int b = Util.byteValue(getRegister(r+1));
		return Util.shortValue((b<<8)|a);
	}
	
	public int getBP() {
		// BP is the pair R12/R13; FP is R14/R15.
		return getERn(0xC);
	}
	
	public int getSP() {
		return Util.shortValue(reg_sp);
	}
	
	public int getFP() {
		return getERn(0xE);
	}
	
	public int getXRn(int r) {
		// Rounds down to a multiple of four, so r=5 reads R4 (lowest byte) through R7 (highest).
		r&=0x1C;
		int a = Util.byteValue(getRegister(r));
		int b = Util.byteValue(getRegister(r+1))<<8;
		int c = Util.byteValue(getRegister(r+2))<<16;
		int d = Util.byteValue(getRegister(r+3))<<24;
		return d|c|b|a;
	}
	
	public void setERn(int r, int val) {
		r&=0x1E;
		// The value is truncated to 16 bits before being split into low and high bytes.
		val = Util.shortValue(val);
		setRegister(r, val&0xFF);
		setRegister(r+1, (val&0xFF00)>>>8);
	}
	
	public void loadERn(int r, int val) {
		setERn(r, val);
		// Z and S use the 16-bit value, with S taken from bit 15.
		PSW_SETBOOL(PSW_Z,Util.shortValue(val)==0);
		PSW_SETBOOL(PSW_S,(Util.shortValue(val)&0x8000)!=0);
	}
	
	public void setXRn(int r, int val) {
		r&=0x1C;
		// setRegister keeps only the low byte of each shifted value, so each register receives one
		// byte of val.
		setRegister(r, val);
		setRegister(r+1, val>>>8);
		setRegister(r+2, val>>>16);
		setRegister(r+3, val>>>24);
	}
	
	public void loadXRn(int r, int val) {
		setXRn(r, val);
		// Flags cover all 32 bits, with S taken from bit 31.
		PSW_SETBOOL(PSW_Z,val==0);
		PSW_SETBOOL(PSW_S,(val&0x80000000)!=0);
	}
	
	/* Fetch the next 16-bits that the program counter points to */
	public int fetch() {
		reg_pc = Util.shortValue(reg_pc&0xFFFE); // Force odd addresses to be even.
		// The code address is CSR in bits 16-23 combined with the 16-bit PC.
		int opcode = core.mem.readCode((Util.byteValue(reg_csr) << 16) | Util.shortValue(reg_pc));
		// The PC wraps within 16 bits, so stepping past 0xFFFE returns to 0 without changing CSR.
		reg_pc = Util.shortValue(reg_pc+2);
		return opcode;
	}
	
	/* Increments the effective address and truncates to 16 bits. Even increments keep the address even. */
	public void incEA(int b) {
		// The mask keeps bit 0 only for odd increments. Example: EA 0x1001 plus 2 gives 0x1003,
		// masked to 0x1002.
		reg_ea += b;
		int mask = 0xFFFE|(b&1);
		reg_ea = (short)(reg_ea&mask);
	}
	
	/* Fetch byte from the data segment at the effective address. Optionally increments the effective address. */
	public int fetchDataByte(boolean inc) {
		// The address uses adsr rather than reg_dsr, so only instructions directly after a prefix
		// reach a nonzero data segment.
		int dat = core.mem.readDataByte((Util.byteValue(adsr) << 16) | Util.shortValue(reg_ea));
		if (inc) incEA(1);
		return dat;
	}
	
	/* Fetch 16-bits from the data segment at the effective address. Optionally increments the effective address. */
	public int fetchDataShort(boolean inc) {
		int dat = core.mem.readDataWord((Util.byteValue(adsr) << 16) | Util.shortValue(reg_ea));
		if (inc) incEA(2);
		return dat;
	}
	
	/* Fetch 32-bits from the data segment at the effective address. Optionally increments the effective address. */
	public int fetchDataInt(boolean inc) {
		int dat = core.mem.readDataXR((Util.byteValue(adsr) << 16) | Util.shortValue(reg_ea));
		if (inc) incEA(4);
		return dat;
	}
	
	/* Fetch 64-bits from the data segment at the effective address. Optionally increments the effective address. */
	public void fetchDataQR(int r, boolean inc) {
		// Eight bytes go to registers r..r+7, with the lower-addressed word in the lower XR; Z is
		// set only when both words are zero, and S is not touched.
		int addr = (Util.byteValue(adsr) << 16) | Util.shortValue(reg_ea);
		int a = core.mem.readDataXR(addr);
		int b = core.mem.readDataXR(addr+4);
		
		setXRn(r, a);
		setXRn(r+4, b);
		PSW_SETBOOL(PSW_Z,(a | b)==0);
		if (inc) {
			incEA(8);
		}
	}
	
	/* Stores byte val to the data segment at the effective address. */
	public void dropDataByte(int val, boolean inc) {
		int addr = (Util.byteValue(adsr) << 16) | Util.shortValue(reg_ea);
		core.mem.writeDataByte(addr, val);
		if (inc) incEA(1);
	}
	
	/* Stores 16-bit val to the data segment at the effective address. */
	public void dropDataShort(int val, boolean inc) {
		int addr = (Util.byteValue(adsr) << 16) | Util.shortValue(reg_ea);
		core.mem.writeDataWord(addr, val);
		if (inc) incEA(2);
	}
	
	/* Stores 32-bit val to the data segment at the effective address. */
	public void dropDataInt(int val, boolean inc) {
		int addr = (Util.byteValue(adsr) << 16) | Util.shortValue(reg_ea);
		core.mem.writeDataXR(addr, val);
		if (inc) incEA(4);
	}
	
	/* Stores 64-bit val to the data segment at the effective address. */
	public void dropDataQR(int r, boolean inc) {
		// Mirrors fetchDataQR: the lower XR goes to the lower address.
		int addr = (Util.byteValue(adsr) << 16) | Util.shortValue(reg_ea);
		int a = getXRn(r);
		int b = getXRn(r+4);
		
		core.mem.writeDataXR(addr, a);
		core.mem.writeDataXR(addr+4, b);
		if (inc) incEA(8);
	}
	
	/**
	 * Combines the active data segment with the low 16 bits of addr; used by the absolute,
	 * register-indirect and displacement addressing modes.
	 */
	public int seg(int addr) {
		return (Util.byteValue(adsr)<<16)|Util.shortValue(addr);
	}
	
	public void tick() {
		// A prefix instruction sets dsr during its own executeOP, so this tick's check applies it
		// to exactly the following instruction, and the tick after that returns adsr to 0.
		prev_pc = reg_pc;
		
		if (dsr) {
			adsr = reg_dsr;
			dsr = false;
		} else adsr = 0;
		
		executeOP(fetch());
		// Normalizes the PC because branches add to reg_pc directly without truncating.
		reg_pc = Util.shortValue(reg_pc);
	}
	
	public void printRegisters() {
		// Prints R0-R15 in hex on one line.
		System.out.print(Util.byteToHex(registers[0]));
		for (int i=1; i < 16; i++) {
			System.out.print(" " + Util.byteToHex(registers[i]));
		}
		System.out.println();
	}
	
	public void sll(int reg, int val) {
		// Shift counts are taken mod 8. C gets bit 8 of the shifted value, the last bit shifted
		// out: 0x81 shifted by 1 gives 0x102, so C=1 and the result is 0x02.
		val &= 0x7;
		int a = getRegister(reg);
		int result = a << val;
		
		PSW_SETBOOL(PSW_C, (result&0x100)!=0);
		setRegister(reg, Util.byteValue(result));
	}
	
	public void sllc(int reg, int val) {
		val &= 0x7;
		int a = getRegister(reg);
		// Bits shifted out of the next lower register (wrapping R0 to R15) fill the vacated low
		// bits; only reg is written. Example: R1=0x01, R0=0xC0, shift 2 gives 0x04|0x03 = 0x07.
		int b0 = getRegister(reg-1&0xF)<<val;
		int b = b0>>>8;
		int result = a << val;
		
		PSW_SETBOOL(PSW_C, (result&0x100)!=0);
		setRegister(reg, Util.byteValue(result|b));
	}
	
	public void srl(int reg, int val) {
		val &= 0x7;
		// Pre-shifting left by one puts the last bit shifted out into bit 0 for the carry.
		// Example: 0x03 shifted by 1 leaves 0x03 before the final shift, so C=1 and 0x01 is
		// stored.
		int a = getRegister(reg)<<1;
		int result = a >>> val;
		
		PSW_SETBOOL(PSW_C, (result&0x1)!=0);
		setRegister(reg, Util.byteValue(result>>>1));
	}
	
	public void sra(int reg, int val) {
		val &= 0x7;
		int rval = getRegister(reg);
		int a = getRegister(reg)<<1;
		int carry = a >>> val;
		
		PSW_SETBOOL(PSW_C, (carry&0x1)!=0);
		// Shifts the sign-extended byte, so the sign bit is copied in: 0x81 shifted by 1 gives
		// 0xC0 with C=1.
		int result = (byte)rval >> val;
		setRegister(reg, Util.byteValue(result));
	}
	
	public void srlc(int reg, int val) {
		val &= 0x7;
		// Bits from the next higher register (wrapping R15 to R0) enter from the top. Example:
		// R0=0x01, R1=0x03, shift 2 gives 0xC0 with C=0.
		int b0 = getRegister(reg+1&0xF)<<8;
		int b = Util.byteValue(b0>>>val);
		
		int a = getRegister(reg)<<1;
		int result = a >>> val;
		
		PSW_SETBOOL(PSW_C, (result&0x1)!=0);
		setRegister(reg, b|Util.byteValue(result>>>1));
	}
	
	/**
	 * True when the low nibbles carry out of bit 3; hcC adds the current carry as carry-in.
	 */
	public boolean hc(int a, int b) {
		int al = a&0xF;
		int bl = b&0xF;
		if (al+bl > 0xF) return true;
		return false;
	}
	
	public boolean hcC(int a, int b) {
		int al = a&0xF;
		int bl = b&0xF;
		int result = al+bl;
		if (isFlagSet(PSW_C)) result++;
		if (result > 0xF) return true;
		return false;
	}
	
	/**
	 * Detects a carry into bit 7; callers XOR it with the carry out of bit 7 to get signed
	 * overflow.
	 */
	public boolean oc(int a, int b) {
		int al = a&0x7F;
		int bl = b&0x7F;
		if (al+bl > 0x7F) return true;
		return false;
	}
	
	public boolean ocC(int a, int b) {
		int al = a&0x7F;
		int bl = b&0x7F;
		int result = al+bl;
		if (isFlagSet(PSW_C)) result++;
		if (result > 0x7F) return true;
		return false;
	}
	
	public void alu(int t, int reg, int val) {
		// t selects one of eight operations on the byte register reg; only the low 8 bits of val
		// are used.
		val = Util.byteValue(val);
		
		if (t==0) { // mov
			setRegister(reg, val);
			PSW_SETBOOL(PSW_Z,getRegister(reg)==0);
			PSW_SETBOOL(PSW_S,(getRegister(reg)&0x80)!=0);
		} else if (t==1) { // add
			int a = getRegister(reg);
			int result = add8(a, val);
			setRegister(reg, result);
			
			PSW_SETBOOL(PSW_Z,Util.byteValue(result)==0);
			PSW_SETBOOL(PSW_S,(result&0x80)!=0);
		} else if (t==2) { // and
			int a = getRegister(reg);
			int result = Util.byteValue(a&Util.byteValue(val));
			setRegister(reg, result);
			
			PSW_SETBOOL(PSW_Z,result==0);
			PSW_SETBOOL(PSW_S,(result&0x80)!=0);
		} else if (t==3) { // or
			int a = getRegister(reg);
			int result = Util.byteValue(a|Util.byteValue(val));
			setRegister(reg, result);
			
			PSW_SETBOOL(PSW_Z,result==0);
			PSW_SETBOOL(PSW_S,(result&0x80)!=0);
		} else if (t==4) { // xor
			int a = getRegister(reg);
			int result = Util.byteValue(a^Util.byteValue(val));
			setRegister(reg, result);
			
			PSW_SETBOOL(PSW_Z,result==0);
			PSW_SETBOOL(PSW_S,(result&0x80)!=0);
		} else if (t==5) { // cmpc
			int a = getRegister(reg);
			// Subtraction uses the identity a-b = ~(~a+b), and the carry of the complemented add
			// is the borrow. Example: a=3, b=5 gives 0xFC+5 = 0x101, so C=1 and the result is
			// ~0x01 = 0xFE. The register is not written.
			int result = 0xFF^adc8(0xFF^a, val);
			
			boolean prevZ = isFlagSet(PSW_Z);
			// Z stays set only if it was already set and this byte is zero, so a chain of byte
			// compares tests the whole multi-byte value.
			PSW_SETBOOL(PSW_Z,prevZ&&(Util.byteValue(result)==0));
			PSW_SETBOOL(PSW_S,(result&0x80)!=0);
		} else if (t==6) { // adc
			int a = getRegister(reg);
			int result = adc8(a, val);
			setRegister(reg, result);
			
			boolean prevZ = isFlagSet(PSW_Z);
			PSW_SETBOOL(PSW_Z, prevZ && (Util.byteValue(result)==0));
			PSW_SETBOOL(PSW_S, (result&0x80)!=0);
		} else if (t==7) { // cmp
			int a = getRegister(reg);
			// Same complement identity as cmpc but without carry-in; Z is fresh rather than
			// sticky.
			int result = 0xFF^add8(0xFF^a, val);
			
			PSW_SETBOOL(PSW_Z,Util.byteValue(result)==0);
			PSW_SETBOOL(PSW_S,(result&0x80)!=0);
		} else {
			System.err.println("Unimplemented op: " + t);
			while(true);
		}
	}
	
	/**
	 * Sets HC, OV and C only; callers set Z and S. Example: 0x7F+0x01 carries into bit 7 but not
	 * out, so OV=1, while 0xFF+0x01 carries both in and out, so OV=0 and C=1.
	 */
	public int add8(int a0, int b0) {
		int a = Util.byteValue(a0);
		int b = Util.byteValue(b0);
		int result = a+b;
		
		PSW_SETBOOL(PSW_HC, hc(a,b));
		PSW_SETBOOL(PSW_OV, oc(a,b)^result>0xFF);
		PSW_SETBOOL(PSW_C, result>0xFF);
		
		return Util.byteValue(result);
	}
	
	public int adc8(int a0, int b0) {
		int a = Util.byteValue(a0);
		int b = Util.byteValue(b0);
		int result = a+b;
		// The current carry is the carry-in; HC and OV use the carry-aware helpers to match.
		if (isFlagSet(PSW_C)) result++;
		
		PSW_SETBOOL(PSW_HC, hcC(a,b));
		PSW_SETBOOL(PSW_OV, ocC(a,b)^result>0xFF);
		PSW_SETBOOL(PSW_C, result>0xFF);
		
		return Util.byteValue(result);
	}
	
	public void alu_sub8(int reg, int val) {
		int a = getRegister(reg);
		int result = 0xFF^add8(0xFF^a, val);
		setRegister(reg, result);
		
		PSW_SETBOOL(PSW_Z,Util.byteValue(result)==0);
		PSW_SETBOOL(PSW_S,(result&0x80)!=0);
	}
	
	public void alu_sbc8(int reg, int val) {
		int a = getRegister(reg);
		// With carry-in, ~(~a+b+C) equals a-b-C, so the previous borrow propagates, and Z is
		// sticky as in adc.
		int result = 0xFF^adc8(0xFF^a, val);
		setRegister(reg, result);
		
		boolean prevZ = isFlagSet(PSW_Z);
		PSW_SETBOOL(PSW_Z, prevZ && (Util.byteValue(result)==0));
		PSW_SETBOOL(PSW_S, (result&0x80)!=0);
	}
	
	public boolean flagsCond(int code) {
		// Bit 0 is ignored here; branchFlags uses it to choose polarity.
		int sel = code&0xE;
		
		if (sel==0) {
			return isFlagSet(PSW_C);
		} else if (sel==0x2) {
			if (isFlagSet(PSW_Z) || isFlagSet(PSW_C)) {
				return true;
			} else return false;
		} else if (sel==0x4) {
			return isFlagSet(PSW_OV)^isFlagSet(PSW_S);
		} else if (sel==0x6) {
			boolean ovs = isFlagSet(PSW_OV)^isFlagSet(PSW_S);
			if (ovs || isFlagSet(PSW_Z)) {
				return true;
			} else return false;
		} else if (sel==0x8) {
			return isFlagSet(PSW_Z);
		} else if (sel==0xA) {
			return isFlagSet(PSW_OV);
		} else if (sel==0xC) {
			return isFlagSet(PSW_S);
		} else if (sel==0xE) return false;
		else {
			System.err.println("Unimplemented cond: " + sel);
			while(true);
		}
	}
	
	public boolean branchFlags(int code) {
		boolean b = flagsCond(code&0xE);
		
		// The branch is taken when bit 0 equals the condition, so even codes branch when the
		// condition is false and odd codes when it is true; code 0xE always branches and 0xF never
		// does.
		if ((code&0x01) == (b?1:0)) {
			return true;
		} else return false;
	}
	
	/**
	 * The low bytes go through add8 and the high bytes through adc8, which takes the low carry, so
	 * C, OV and HC end up describing the high byte. Example: 0x00FF+0x0001 gives low 0x00 with
	 * C=1, then high 0x01, so 0x0100.
	 */
	public int add16(int a, int b) {
		int al = a&0xFF;
		int bl = b&0xFF;
		int resultL = add8(al,bl);
		
		int ah = Util.byteValue(a>>>8);
		int bh = Util.byteValue(b>>>8);
		int resultH = adc8(ah,bh);
		
		int result = (resultH<<8)|resultL;
		return result;
	}
	
	public void op_add16(int reg, int val) {
		int a = getERn(reg);
		int result = add16(a, val);
		
		PSW_SETBOOL(PSW_Z, Util.shortValue(result)==0);
		PSW_SETBOOL(PSW_S, (result&0x8000)!=0);
		setERn(reg, Util.shortValue(result));
	}
	
	public void cmp16(int reg, int val) {
		int a = getERn(reg);
		// 16-bit compare using the same complement identity; the register pair is not written.
		int result = 0xFFFF^add16(0xFFFF^a, val);
		
		PSW_SETBOOL(PSW_Z, Util.shortValue(result)==0);
		PSW_SETBOOL(PSW_S, (result&0x8000)!=0);
	}
	
	public void mov16(int reg, int val) {
		setERn(reg, val);
		// Z comes from the stored pair and S from bit 15 of val.
		PSW_SETBOOL(PSW_Z, getERn(reg)==0);
		PSW_SETBOOL(PSW_S, (val&0x8000)!=0);
	}
	
	/**
	 * Unsigned 8x8 product; only Z changes. Example: 0xFF*0xFF = 0xFE01.
	 */
	public int mul88(int a, int b) {
		a = Util.byteValue(a);
		b = Util.byteValue(b);
		int result = Util.shortValue(a*b);
		PSW_SETBOOL(PSW_Z, result ==0);
		return result;
	}
	
	public void div(int ern, int rm) {
		int a = getERn(ern);
		int b = getRegister(rm);
		
		// C flags division by zero; in that case the registers and Z are left unchanged.
		PSW_SETBOOL(PSW_C, b==0);
		if (b==0) return;
		
		// Quotient goes to the pair and remainder to Rm. Example: 263 (0x0107) divided by 16 gives
		// 16 and 7.
		int mod= a%b;
		int div = a/b;
		PSW_SETBOOL(PSW_Z, div==0);
		setERn(ern, div);
		setRegister(rm, mod);
	}
	
	/* Takes the low 6 bits as a signed displacement. */
	public int disp6(int val) {
		int imm6 = val & 0x3F;
		// Range is -32..31. Example: 0x3F behaves as -1 once the caller truncates the sum to 16
		// bits.
		if ((imm6 & 0x20) != 0) imm6 |= Util.shortValue(0xFFC0); // sign extend
		return imm6;
	}
	
	/**
	 * Changes HC, OV and C only; op_inc8 adds Z and S.
	 */
	public int inc8(int val) {
		int a = Util.byteValue(val);
		int result = a + 1;
		
		PSW_SETBOOL(PSW_HC, hc(a,1));
		PSW_SETBOOL(PSW_OV, oc(a,1)^result>0xFF);
		PSW_SETBOOL(PSW_C, result>0xFF);
		return Util.byteValue(result);
	}
	
	public int op_inc8(int val) {
		int result = inc8(val);
		PSW_SETBOOL(PSW_Z, result==0);
		PSW_SETBOOL(PSW_S, (result&0x80)!=0);
		return result;
	}
	
	public int dec8(int val) {
		// Uses ~(~v+1) = v-1. Example: 0x00 becomes 0xFF+1 = 0x00 with carry, giving 0xFF with C=1
		// as a borrow.
		int result = 0xFF^inc8(val^0xFF);
		PSW_SETBOOL(PSW_Z,result==0);
		PSW_SETBOOL(PSW_S,(result&0x80)!=0);
		return result;
	}
	
	public int neg8(int val) {
		// ~(0xFF+v) equals -v mod 256. Example: v=1 gives ~0x00 = 0xFF. C is set for every nonzero
		// v and clear for 0.
		int result = 0xFF^add8(0xFF, val);
		PSW_SETBOOL(PSW_Z,Util.byteValue(result)==0);
		PSW_SETBOOL(PSW_S,(result&0x80)!=0);
		return Util.byteValue(result);
	}
	
	/**
	 * Decimal adjust after an add: 6 is added to each digit that exceeds 9 or produced a half or
	 * full carry.
	 */
	public void daa8(int reg) {
		int val = getRegister(reg);
		int l = val&0xF;
		int h = (val&0xF0)>>>4;
		boolean hc = isFlagSet(PSW_HC);
		boolean carry = isFlagSet(PSW_C);
		boolean ov_prev = isFlagSet(PSW_OV);
		
		int offset = 0;
		if (hc || l>9) offset |= 6;
		if (carry || h>9) offset |= 0x60;
		boolean nc = hc==false;
		// A high digit of 9 with a low digit above 9 will carry into the high digit and make it
		// 0xA. Example: 0x9A takes offset 0x66 and becomes 0x00 with carry.
		if (h==9 && l>9 && nc) offset |= 0x60;
		
		alu(1,reg,offset);
		// A carry from the original add is kept even if the adjust add produced none, and OV is
		// restored to its pre-adjust value; Z and S come from the adjust add.
		if (carry) PSW_SET(PSW_C);
		PSW_SETBOOL(PSW_OV,ov_prev);
	}
	
	public void das8(int reg) {
		int val = getRegister(reg);
		int l = val&0xF;
		int h = (val&0xF0)>>>4;
		boolean hc = isFlagSet(PSW_HC);
		boolean carry = isFlagSet(PSW_C);
		boolean ov_prev = isFlagSet(PSW_OV);
		
		int offset = 0;
		if (hc || l>9) offset |= 6;
		if (carry || h>9) offset |= 0x60;
		// Decimal adjust after a subtract using the same offsets without the extra 9/carry case; C
		// and OV are handled as in daa8.
		alu_sub8(reg,offset);
		if (carry) PSW_SET(PSW_C);
		PSW_SETBOOL(PSW_OV,ov_prev);
	}
	
	public void executeOP(int opcode) {
		int op = opcode&0xFFFF;
		int group = (op&0xF000)>>>12;
		int r1 = (op&0x0F00)>>>8;
		int r2 = (op&0x00F0)>>>4;
		int nib = op&0x000F;
		int low8 = op&0xFF;
		
		// Groups 0-7 use the top nibble as the alu operation, r1 as destination and the low byte
		// as immediate, so 0x1205 adds 5 to R2.
		if ((group&0x8)==0) { // ALU ops with 8-bit immediate
			alu(group, r1, low8);
			return;
		}
		if (group==0x8) {
			// Low nibbles 0-7 select the same alu operations with register r2 as the source.
			if ((nib&0x8)==0) { // ALU ops with a register operand
				alu(nib, r1, getRegister(r2));
				return;
			} else if (nib==0x8) { // SUB
				alu_sub8(r1, getRegister(r2));
				return;
			} else if (nib==0x9) {
				alu_sbc8(r1, getRegister(r2));
				return;
			} else if (nib==0xA) { // SLL
				sll(r1, getRegister(r2));
				return;
			} else if (nib==0xB) { // SLLC
				sllc(r1, getRegister(r2));
				return;
			} else if (nib==0xC) { // SRL
				srl(r1, getRegister(r2));
				return;
			} else if (nib==0xD) { // SRLC
				srlc(r1, getRegister(r2));
				return;
			} else if (nib==0xE) { // SRA
				sra(r1, getRegister(r2));
				return;
			} else if ((op&0xF11F)==0x810F) { // SEXT ER,Rb
				// The mask requires an even r2; that register is sign-extended into its pair, so
				// R2=0x80 gives R3=0xFF.
				setERn(r2, Util.shortValue((byte)getRegister(r2)));
				return;
			} else if ((op&0xF0FF)==0x805F) { // NEG Rd
				int val = neg8(getRegister(r1));
				setRegister(r1, val);
				return;
			} else if ((op&0xF0FF)==0x801F) { // DAA Rd
				daa8(r1);
				return;
			} else if ((op&0xF0FF)==0x803F) { // DAS Rd
				das8(r1);
				return;
			}
		}
		if (group==0x9) {
			// In this group r2 is the shift count itself rather than a register index, and the
			// shift helpers take it mod 8.
			if ((op&0xF08F)==0x900A) { // SLL Rd,Ri
				sll(r1, r2);
				return;
			} else if ((op&0xF08F)==0x900B) { // SLLC Rd,Ri
				sllc(r1, r2);
				return;
			} else if ((op&0xF08F)==0x900C) { // SRL Rd,Ri
				srl(r1, r2);
				return;
			} else if ((op&0xF08F)==0x900D) {
				srlc(r1, r2);
				return;
			} else if ((op&0xF08F)==0x900E) {
				sra(r1, r2);
				return;
			} else if ((op&0xFF0F)==0x900F) {
				dsrPrefix(getRegister(r2));
				return;
			} else if ((op&0xF11F)==0x9002) { // MOV ERd,@SEG(ERm)
				int erm = seg(getERn(r2));
				int val = core.mem.readDataWord(erm);
				loadERn(r1, val);
				return;
			} else if ((op&0xF01F)==0x9000) { // MOV Rd,@SEG(ERm)
				int erm = seg(getERn(r2));
				int val = core.mem.readDataByte(erm);
				loadRegister(r1, Util.byteValue(val));
				return;
			} else if ((op&0xF01F)==0x9008) { // MOV Rd,@SEG(ERm+disp16)
				// The 16-bit displacement is the next code word; fetch advances PC past it, and
				// seg keeps only the low 16 bits of the sum.
				int disp16 = fetch();
				int erm = seg(disp16+getERn(r2));
				int val = core.mem.readDataByte(erm);
				loadRegister(r1, Util.byteValue(val));
				return;
			} else if ((op&0xF0FF)==0x9010) { // MOV Rd,@SEG(adr16)
				int addr = seg(fetch());
				loadRegister(r1, core.mem.readDataByte(addr));
				return;
			} else if ((op&0xF1FF)==0x9012) { // MOV ERd,@SEG(adr16)
				int addr = seg(fetch());
				loadERn(r1, core.mem.readDataWord(addr));
				return;
			} else if ((op&0xF0FF)==0x9030) { // MOV Rd,@ea
				int val = fetchDataByte(false);
				loadRegister(r1, val);
				return;
			} else if ((op&0xF0FF)==0x9050) { // MOV Rd,@ea+
				int val = fetchDataByte(true);
				loadRegister(r1, val);
				return;
			} else if ((op&0xF0FF)==0x9031) { // MOV @ea,Rd
				dropDataByte(getRegister(r1), false);
				return;
			} else if ((op&0xF0FF)==0x9051) { // MOV @ea+,Rd
				dropDataByte(getRegister(r1), true);
				return;
			} else if ((op&0xF1FF)==0x9032) { // MOV16 ERd,@ea
				int val = fetchDataShort(false);
				loadERn(r1, val);
				return;
			} else if ((op&0xF1FF)==0x9052) { // MOV16 ERd,@ea+
				int val = fetchDataShort(true);
				loadERn(r1, val);
				return;
			} else if ((op&0xF1FF)==0x9033) { // MOV16 @ea,ERd
				dropDataShort(getERn(r1), false);
				return;
			} else if ((op&0xF1FF)==0x9053) { // MOV16 @ea+,ERd
				dropDataShort(getERn(r1), true);
				return;
			} else if ((op&0xF3FF)==0x9034) { // MOV32 XRd,@ea
				int val = fetchDataInt(false);
				loadXRn(r1, val);
				return;
			} else if ((op&0xF3FF)==0x9054) { // MOV32 XRd,@ea+
				int val = fetchDataInt(true);
				loadXRn(r1, val);
				return;
			} else if ((op&0xF3FF)==0x9035) { // MOV32 @ea,XRd
				dropDataInt(getXRn(r1), false);
				return;
			} else if ((op&0xF3FF)==0x9055) { // MOV32 @ea+,XRd
				dropDataInt(getXRn(r1), true);
				return;
			} else if ((op&0xF7FF)==0x9036) { // MOV64 QRd,@ea
				fetchDataQR(r1, false);
				return;
			} else if ((op&0xF7FF)==0x9056) { // MOV64 QRd,@ea+
				fetchDataQR(r1, true);
				return;
			} else if ((op&0xF7FF)==0x9037) { // MOV64 @ea,QRd
				dropDataQR(r1, false);
				return;
			} else if ((op&0xF7FF)==0x9057) { // MOV64 @ea+,QRd
				dropDataQR(r1, true);
				return;
			} else if ((op&0xF11F)==0x9003) { // MOV @SEG(ERm),ERd
				int erm = seg(getERn(r2));
				core.mem.writeDataWord(erm, getERn(r1));
				return;
			} else if ((op&0xF01F)==0x9001) { // MOV @SEG(ERm),Rd
				int erm = seg(getERn(r2));
				core.mem.writeDataByte(erm, getRegister(r1));
				return;
			} else if ((op&0xF01F)==0x9009) { // MOV @SEG(ERm+disp16),Rd
				int disp16 = fetch();
				int erm = seg(disp16+getERn(r2));
				core.mem.writeDataByte(erm, getRegister(r1));
				return;
			} else if ((op&0xF0FF)==0x9011) { // MOV @SEG(adr16),Rd
				int addr = fetch();
				core.mem.writeDataByte(seg(addr), getRegister(r1));
				return;
			} else if ((op&0xF1FF)==0x9013) { // MOV16 @SEG(adr16),ERd
				int addr = fetch();
				core.mem.writeDataWord(seg(addr), getERn(r1));
				return;
			}
		}
		if (group==0xA) {
			// In all bit operations Z shows the tested bit before any change: Z=1 when it was
			// clear. The bit index is the low 3 bits of r2.
			if ((op&0xF08F)==0xA000) { // BSET Rd,Rn
				int reg = getRegister(r1);
				int mask = 1 << (r2&0x7);
				PSW_SETBOOL(PSW_Z,(reg&mask)==0);
				setRegister(r1, reg|mask);
				return;
			} else if ((op&0xF08F)==0xA001) { // BTST Rd,Rn
				int reg = getRegister(r1);
				int mask = 1 << (r2&0x7);
				PSW_SETBOOL(PSW_Z,(reg&mask)==0);
				return;
			} else if ((op&0xF08F)==0xA002) { // BCLR Rd,Rn
				int reg = getRegister(r1);
				int mask = 1 << (r2&0x7);
				PSW_SETBOOL(PSW_Z,(reg&mask)==0);
				setRegister(r1, reg&(0xFF^mask));
				return;
			} else if ((op&0xFF8F)==0xA081) { // BTST @SEG(adr16),#imm
				// The 16-bit address follows the opcode as the next code word.
				int addr = seg(fetch());
				int reg = core.mem.readDataByte(addr);
				int mask = 1 << (r2&0x7);
				PSW_SETBOOL(PSW_Z,(reg&mask)==0);
				return;
			} else if ((op&0xFF8F)==0xA082) { // BCLR @SEG(adr16),#imm
				int addr = seg(fetch());
				int reg = core.mem.readDataByte(addr);
				int mask = 1 << (r2&0x7);
				PSW_SETBOOL(PSW_Z,(reg&mask)==0);
				core.mem.writeDataByte(addr, reg&(0xFF^mask));
				return;
			} else if ((op&0xFF8F)==0xA080) { // BSET @SEG(adr16),#imm
				int addr = seg(fetch());
				int reg = core.mem.readDataByte(addr);
				int mask = 1 << (r2&0x7);
				PSW_SETBOOL(PSW_Z, (reg&mask)==0);
				core.mem.writeDataByte(addr, reg|mask);
				return;
			} else if ((op&0xF1FF)==0xA01A) { // MOV16 ERd,SP
				setERn(r1, Util.shortValue(reg_sp));
				return;
			} else if ((op&0xFF1F)==0xA10A) { // MOV16 SP,ERm
				reg_sp = (short)getERn(r2);
				return;
			} else if ((op&0xF11F)==0xA008) { // MOV ERd,@SEG(ERm+disp16)
				int disp16 = fetch();
				int erm = seg(disp16+getERn(r2));
				int val = core.mem.readDataWord(erm);
				loadERn(r1, val);
				return;
			} else if ((op&0xF11F)==0xA009) { // MOV @SEG(ERm+disp16),ERd
				int disp16 = fetch();
				int erm = seg(disp16+getERn(r2));
				core.mem.writeDataWord(erm, getERn(r1));
				return;
			} else if ((op&0xF0FF)==0xA003) { // RDPSW Rd
				setRegister(r1, Util.byteValue(reg_psw));
				return;
			} else if ((op&0xF0FF)==0xA004) { // RDEPSW Rd
				// EPSW, ELR and ECSR are read and written in the current level's slot; at level 0
				// the ELR and ECSR slots are LR and LCSR.
				setRegister(r1, Util.byteValue(reg_epsw[getELVL()]));
				return;
			} else if ((op&0xF1FF)==0xA005) { // MOV16 ERd,ELR
				setERn(r1, Util.shortValue(reg_elr[getELVL()]));
				return;
			} else if ((op&0xF0FF)==0xA007) { // MOV Rd,ECSR
				setRegister(r1, Util.byteValue(reg_ecsr[getELVL()]));
				return;
			} else if ((op&0xFF0F)==0xA00B) { // WRPSW Rs
				// Writing the whole PSW also changes the exception level bits.
				reg_psw = (byte)getRegister(r2);
				return;
			} else if ((op&0xFF0F)==0xA00C) { // MOV EPSW,Rs
				reg_epsw[getELVL()] = (byte)getRegister(r2);
				return;
			} else if ((op&0xF1FF)==0xA00D) { // MOV16 ELR,ERs
				reg_elr[getELVL()] = (short)getERn(r1);
				return;
			} else if ((op&0xFF0F)==0xA00F) { // MOV ECSR,Rs
				reg_ecsr[getELVL()] = (byte)getRegister(r2);
				return;
			}
		}
		if (group==0xB) {
			// Bits 7 and 6 of the low byte select direction and base register, and the low 6 bits
			// give a signed displacement; the address wraps within 16 bits before the segment is
			// applied.
			if ((op&0xF1C0)==0xB040) { // MOV16 ERd,@(FP,disp6)
				int fp = getFP();
				int addr = seg(Util.shortValue(fp+disp6(low8)));
				loadERn(r1, core.mem.readDataWord(addr));
				return;
			} else if ((op&0xF1C0)==0xB0C0) { // MOV16 @(FP,disp6),ERm
				int fp = getFP();
				int addr = seg(Util.shortValue(fp+disp6(low8)));
				core.mem.writeDataWord(addr, getERn(r1));
				return;
			} else if ((op&0xF1C0)==0xB000) { // MOV16 ERd,@(BP,disp6)
				int bp = getBP();
				int addr = seg(Util.shortValue(bp+disp6(low8)));
				loadERn(r1, core.mem.readDataWord(addr));
				return;
			} else if ((op&0xF1C0)==0xB080) { // MOV16 @(BP,disp6),ERm
				int bp = getBP();
				int addr = seg(Util.shortValue(bp+disp6(low8)));
				core.mem.writeDataWord(addr, getERn(r1));
				return;
			}
		}
		if (group==0xC) {
			boolean b = branchFlags(r1);
			// r1 is the condition code and low8 a signed word displacement from the PC already
			// past this instruction, so 0xFF (-2 bytes) branches back to the branch itself.
			if (b) reg_pc += (byte)low8 << 1;
			return;
		}
		if (group==0xD) {
			if ((op&0xF0C0)==0xD000) { // MOV Rd,@(BP,disp6)
				int bp = getBP();
				int addr = seg(Util.shortValue(bp+disp6(low8)));
				loadRegister(r1, core.mem.readDataByte(addr));
				return;
			} else if ((op&0xF0C0)==0xD040) { // MOV Rd,@(FP,disp6)
				int fp = getFP();
				int addr = seg(Util.shortValue(fp+disp6(low8)));
				loadRegister(r1, core.mem.readDataByte(addr));
				return;
			} else if ((op&0xF0C0)==0xD080) { // MOV @(BP,disp6),Rd
				int bp = getBP();
				int addr = seg(Util.shortValue(bp+disp6(low8)));
				core.mem.writeDataByte(addr, getRegister(r1));
				return;
			} else if ((op&0xF0C0)==0xD0C0) { // MOV @(FP,disp6),Rd
				int fp = getFP();
				int addr = seg(Util.shortValue(fp+disp6(low8)));
				core.mem.writeDataByte(addr, getRegister(r1));
				return;
			}
		}
		if (group==0xE) {
			if ((op&0xF180)==0xE080) { // ADD16 #imm7
				int imm7 = low8 & 0x7F;
				// The 7-bit immediate is sign-extended, so 0x40 acts as -64; r1&0xE selects the
				// even pair.
				if ((imm7 & 0x40) != 0) imm7 |= Util.shortValue(0xFF80); // sign extend
				op_add16(r1&0xE, imm7);
				return;
			} else if ((op&0xF180)==0xE000) { // MOV16 #imm7
				int imm7 = low8 & 0x7F;
				if ((imm7 & 0x40) != 0) imm7 |= Util.shortValue(0xFF80); // sign extend
				mov16(r1&0xE, imm7);
				return;
			} else if ((op&0xFF00)==0xE100) { // ADD SP,#imm8
				// Adds a signed byte with no flag change; the short field wraps within 16 bits.
				reg_sp+=(byte)low8;
				return;
			} else if ((op&0xFF00)==0xE300) { // DSRPF #imm8
				dsrPrefix(low8);
				return;
			} else if ((op&0xFFC0)==0xE500) { // SCALL #svec
				int snum = low8&0x3F;
				// Enters level 1 with vector index 0x40+snum, so snum 3 reads its handler address
				// from code address 0x86.
				raise(1, snum|0x40);
				return;
			} else if (op==0xED08) { // SEI (Set MIE)
				PSW_SET(PSW_MIE);
				return;
			} else if (op==0xEBF7) { // CLI (Clear MIE)
				PSW_CLEAR(PSW_MIE);
				return;
			} else if (op==0xEB7F) { // CFLG C
				PSW_CLEAR(PSW_C);
				return;
			} else if (op==0xED80) { // SFLG C
				PSW_SET(PSW_C);
				return;
			} else if ((op&0xFF00)==0xE900) { // WRPSW #imm8
				reg_psw=(byte)low8;
				return;
			}
		}
		if (group==0xF) {
			if ((op&0xF11F)==0xF005) { // MOV16 ERd,ERs
				mov16(r1,getERn(r2));
				return;
			} else if ((op&0xF11F)==0xF006) { // ADD16 ERd,ERs
				op_add16(r1, getERn(r2));
				return;
			} else if ((op&0xF11F)==0xF007) { // CMP16 ERd,ERs
				cmp16(r1, getERn(r2));
				return;
			} else if ((op&0xF00F)==0xF004) { // MUL Rd,Rm
				int a = getRegister(r1);
				int b = getRegister(r2);
				setERn(r1, mul88(a, b));
				return;
			} else if ((op&0xF10F)==0xF009) { // DIV ERd,Rm
				div(r1, r2);
				return;
			} else if ((op&0xF0FF)==0xF04E) { // PUSH Rm
				core.mem.pushByteToStack(getRegister(r1));
				return;
			} else if ((op&0xF1FF)==0xF05E) { // PUSH ERn
				core.mem.pushWordToStack(getERn(r1));
				return;
			} else if ((op&0xF3FF)==0xF06E) { // PUSH XRn
				core.mem.pushIntToStack(getXRn(r1));
				return;
			} else if ((op&0xF7FF)==0xF07E) { // PUSH QRn
				// The high half is pushed first and POP QRn pops the low half first, so the two
				// mirror each other.
				core.mem.pushIntToStack(getXRn(r1+4));
				core.mem.pushIntToStack(getXRn(r1));
				return;
			} else if ((op&0xF0FF)==0xF00E) { // POP Rm
				int val = Util.byteValue(core.mem.popByteFromStack());
				setRegister(r1, val);
				return;
			} else if ((op&0xF1FF)==0xF01E) { // POP ERn
				int val = Util.shortValue(core.mem.popWordFromStack());
				setERn(r1, val);
				return;
			} else if ((op&0xF3FF)==0xF02E) { // POP XRn
				int val = core.mem.popIntFromStack();
				setXRn(r1, val);
				return;
			} else if ((op&0xF7FF)==0xF03E) { // POP QRn
				int val = core.mem.popIntFromStack();
				int val2 = core.mem.popIntFromStack();
				setXRn(r1, val);
				setXRn(r1+4, val2);
				return;
			} else if ((op&0xF0FF)==0xF0CE) { // PUSHALL Rs
				// r1 bit 2 selects ELR (plus ECSR), bit 4 EPSW, bit 8 LR (plus LCSR) and bit 1 EA,
				// pushed in that order.
				if ((r1&2)!=0) {
					int elvl = getELVL();
					if (hasCSR) core.mem.pushWordToStack(Util.byteValue(reg_ecsr[elvl]));
					core.mem.pushWordToStack(Util.shortValue(reg_elr[elvl]));
				} if ((r1&4)!=0) {
					core.mem.pushByteToStack(Util.byteValue(reg_epsw[getELVL()]));
				} if ((r1&8)!=0) {
					if (hasCSR) core.mem.pushByteToStack(getLCSR());
					core.mem.pushWordToStack(getLR());
				} if ((r1&1)!=0) {
					core.mem.pushWordToStack(Util.shortValue(reg_ea));
				}
				return;
			} else if ((op&0xF0FF)==0xF08E) { // POPALL Rs
				// Pops in the reverse of PUSHALL's order; the ELR and EPSW values land in PC, CSR
				// and PSW directly, so popping with bit 2 returns to the saved location.
				if ((r1&1)!=0) {
					reg_ea = (short)core.mem.popWordFromStack();
				} if ((r1&8)!=0) {
					setLR(core.mem.popWordFromStack());
					if (hasCSR) setLCSR(core.mem.popByteFromStack());
				} if ((r1&4)!=0) {
					reg_psw = (byte)core.mem.popByteFromStack();
				} if ((r1&2)!=0) {
					reg_pc = Util.shortValue(core.mem.popWordFromStack());
					if (hasCSR) reg_csr = (byte)core.mem.popByteFromStack();
				}
				return;
			} else if (op==0xFE1F) { // RETL
				reg_pc = getLR();
				reg_csr = (byte)getLCSR();
				return;
			} else if (op==0xFE0F) { // RETI
				// Restores from the current level's slot, then forces the level bits to 0
				// regardless of the restored PSW.
				int elvl = getELVL();
				reg_pc = Util.shortValue(reg_elr[elvl]);
				reg_csr = reg_ecsr[elvl];
				reg_psw = reg_epsw[elvl];
				setELVL(0);
				return;
			} else if (op==0xFE2F) { // INC @ea
				int val = fetchDataByte(false);
				dropDataByte(op_inc8(val), false);
				return;
			} else if (op==0xFE3F) { // DEC @ea
				int val = fetchDataByte(false);
				dropDataByte(dec8(val), false);
				return;
			} else if (op==0xFE8F) {
				return; // PWDN
			} else if (op==0xFE9F) {
				// Only sets the flag, so the next instruction reuses whatever segment reg_dsr
				// already holds.
				dsr = true; // PDSR
				return;
			} else if (op==0xFECF) { // CPLC
				PSW_SETBOOL(PSW_C, !isFlagSet(PSW_C));
				return;
			} else if (op==0xFFFF) { // BRK
				// At levels 0 and 1 this raises level 2 with vector 2 (handler address at code
				// address 4); at levels 2 and 3 it resets and takes the reset vector at level 0.
				if ((getELVL()&0xFE)==0) {
					raise(2, 2); // TRAP 2
				} else {
					reset();
					raise(0, Core.INT_RESET);
				}
				return;
			} else if (op==0xF00C) { // MOV16 ea,#imm16
				// None of the EA loads change flags.
				int dadr = fetch();
				reg_ea = (short)dadr;
				return;
			} else if ((op&0xFF1F)==0xF00A) { // MOV16 ea,ERs
				reg_ea = (short)getERn(r2);
				return;
			} else if ((op&0xFF1F)==0xF00B) { // MOV16 ea,ERs+imm16
				int disp16 = fetch();
				int newea = getERn(r2)+disp16;
				reg_ea = (short)newea;
				return;
			} else if ((op&0xFF1E)==0xF002) { // CALL ERm
				int cadr = getERn(r2);
				// An odd low nibble links, saving the return PC and CSR to LR and LCSR; the
				// register form leaves CSR unchanged.
				if((nib&1)==1) {
					setLR(reg_pc);
					setLCSR(reg_csr);
				}
				reg_pc = cadr&0xFFFF;
				return;
			} else if ((op&0xF0FE)==0xF000) { // CALL adrcse
				// Fetching the target word first leaves PC past it, so LR points after the whole
				// two-word call; the new CSR comes from r1.
				int cadr = fetch();
				if((nib&1)==1) {
					setLR(reg_pc);
					setLCSR(reg_csr);
				}
				reg_pc = (cadr)&0xFFFF;
				reg_csr = (byte)r1;
				return;
			}
		}

		// An unmatched opcode prints a trace and pauses through core.emu, with PC already past it.
		try {
			throw new RuntimeException("unimplemented instruction: 0x" + Util.shortToHex(op));
		} catch (Exception e) {
			e.printStackTrace();
			core.emu.setPause(true);
		}
	}
	
	/**
	 * Switches to exception level l, saves the old PSW, return PC and CSR in that level's slots,
	 * clears CSR, and loads PC from the 16-bit word at code address indx*2.
	 */
	public void raise(int l, int indx) {
		// save the current psw, then switch to the new exception level
		int lpsw = Util.byteValue(reg_psw);
		
		// handle INT bit
		if (l==1) {
			// Entering level 1 clears MIE after the old PSW is captured, so RETI restores it.
			PSW_SETBOOL(PSW_MIE, false);
		}
		
		// The old PSW was captured first because setELVL rewrites its low two bits. It is
		// saved in the new level's slot, not the old one's.
		setELVL(l);
		
		// store some registers in exception level specific location array
		reg_epsw[getELVL()] = (byte)lpsw;
		// When called from executeOP, reg_pc already points past the raising instruction, so RETI
		// resumes after it; raising level 0 writes slot 0, which is also LR and LCSR.
		reg_elr[getELVL()] = (short)reg_pc;
		reg_ecsr[getELVL()] = reg_csr;
		
		// clear csr
		reg_csr = 0;
		
		// set pc according to vector table
		reg_pc = core.mem.readCode(indx << 1); // * 2
	}
	
	/* Returns if MIE is set. */
	public boolean mie() {
		return isFlagSet(PSW_MIE);
	}
	
	/* Set the data segment */
	public void dsrPrefix(int val) {
		// Takes effect from the next tick, since the current instruction's adsr was chosen before
		// it ran.
		reg_dsr = (byte)val;
		dsr = true;
	}
	
	public void reset() {
		// The initial stack pointer is the first code word. PC is not set here; the caller raises
		// the reset vector, and general registers are not cleared.
		reg_sp = (short)core.mem.readCode(0x00000);
		setELVL(0);
		reg_dsr = 0;
		reg_psw = 0;
		reg_csr = 0;
	}
	
	public boolean isFlagSet(int x) {
		// True if any bit of the mask is set.
		if ((flags()&Util.byteValue(x))!=0) return true;
		else return false;
	}
	
	public int flags() {
		return Util.byteValue(reg_psw);
	}
	
	/**
	 * Returns the masked bits instead of a boolean.
	 */
	final int PSW_ISSET(int x) {
		return flags()&Util.byteValue(x);
	}
	
	final int PSW_SET(int x) {
		reg_psw = (byte)(flags()|Util.byteValue(x));
		return flags();
	}
	
	final int PSW_SETBOOL(int x, boolean b) {
		if (b) PSW_SET(x);
		else PSW_CLEAR(x);
		return flags();
	}
	
	final int PSW_CLEAR(int x) {
		int p1 = x&0xFF;
		// The mask is inverted over 16 bits and the byte cast drops the extra bits, so clearing C
		// from 0xC4 leaves 0x44.
		reg_psw = (byte)(flags()&(0xFFFF^p1));
		return flags();
	}
	
}
