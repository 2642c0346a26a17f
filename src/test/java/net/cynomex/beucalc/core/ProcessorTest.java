package net.cynomex.beucalc.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.cynomex.beucalc.BeuCalc;
import net.cynomex.beucalc.Rig;

class ProcessorTest {

	static final int C = 0x80, Z = 0x40, S = 0x20, OV = 0x10, MIE = 0x08, HC = 0x04;

	BeuCalc emu;
	Processor cpu;

	@BeforeEach
	void up() throws Exception {
		emu = Rig.emu("cpu", "type:3\nkbFile:none.txt\n", Rig.rom(0x20000));
		cpu = emu.cpu;
	}

	/** Places the code at 0x100 and runs it until PC leaves it. */
	void run(int... code) {
		Rig.put(emu.core.rom_data, 0x100, code);
		cpu.reg_pc = 0x100;
		while (cpu.reg_pc >= 0x100 && cpu.reg_pc < 0x100 + 2 * code.length)
			cpu.tick();
	}

	void regs(int... vals) {
		for (int i = 0; i < vals.length; i++)
			cpu.setRegister(i, vals[i]);
	}

	int r(int i) {
		return cpu.getRegister(i);
	}

	int flags(int mask) {
		return cpu.flags() & mask;
	}

	@Test
	void aluFlags() {
		regs(0x7F);
		run(0x1001); // ADD R0,#1
		assertEquals(0x80, r(0));
		assertEquals(S | OV | HC, flags(C | Z | S | OV | HC));
		regs(0xFF);
		run(0x1001);
		assertEquals(C | Z | HC, flags(C | Z | S | OV | HC));
		regs(3, 5);
		run(0x8018); // SUB R0,R1
		assertEquals(0xFE, r(0));
		assertEquals(C | S, flags(C | Z | S), "borrow");
		regs(5);
		run(0x7005); // CMP R0,#5
		assertEquals(5, r(0));
		assertEquals(Z, flags(C | Z));

		regs(0xFF, 0x00, 0x01, 0x00);
		run(0x8021, 0x8136); // ADD R0,R2; ADC R1,R3: 0x00FF + 0x0001
		assertEquals(0x0100, cpu.getERn(0));
		regs(0x00, 0x01, 0x01, 0x00);
		run(0x8028, 0x8139); // SUB R0,R2; SBC R1,R3: 0x0100 - 0x0001
		assertEquals(0x00FF, cpu.getERn(0));
		assertEquals(0, flags(C | Z));
		regs(0x00, 0x00, 0x00, 0x00);
		run(0x8018, 0x1100, 0x8136); // SUB R0,R1 (Z); ADD R1,#0 (Z); ADC R1,R3
		assertEquals(Z, flags(Z), "ADC keeps Z over a zero value");

		int[][] compares = {{0x1234, 0x1234, Z}, {0x1234, 0x1334, 0}, {0x1235, 0x1234, 0}};
		for (int[] c : compares) {
			cpu.setERn(0, c[0]);
			cpu.setERn(2, c[1]);
			run(0x8027, 0x8135); // CMP R0,R2; CMPC R1,R3
			assertEquals(c[2], flags(Z), Integer.toHexString(c[0]) + " vs " + Integer.toHexString(c[1]));
			assertEquals(c[0], cpu.getERn(0));
		}

		cpu.setERn(0, 0xFFFF);
		cpu.setERn(2, 0x0001);
		run(0xF026); // ADD ER0,ER2
		assertEquals(0, cpu.getERn(0));
		assertEquals(C | Z, flags(C | Z));
		run(0xE07F); // MOV ER0,#-1
		assertEquals(0xFFFF, cpu.getERn(0));
		assertEquals(S, flags(Z | S));
		run(0xE082); // ADD ER0,#2
		assertEquals(1, cpu.getERn(0));
		run(0xF027); // CMP ER0,ER2
		assertEquals(Z, flags(Z));
	}

	@Test
	void shiftsWithCarry() {
		int[][] shifts = { // op, R0, R1, R0 after, carry
			{0x901A, 0x81, 0, 0x02, C}, // SLL R0,#1
			{0x901C, 0x03, 0, 0x01, C}, // SRL R0,#1
			{0x901E, 0x81, 0, 0xC0, C}, // SRA R0,#1
			{0x901D, 0x02, 0x01, 0x81, 0}, // SRLC R0,#1: R1 fills the top
			{0x801A, 0x41, 2, 0x04, C}, // SLL R0,R1
		};
		for (int[] s : shifts) {
			regs(s[1], s[2]);
			run(s[0]);
			assertEquals(s[3], r(0), Integer.toHexString(s[0]));
			assertEquals(s[4], flags(C), Integer.toHexString(s[0]));
		}
		regs(0x80, 0x01);
		run(0x911B); // SLLC R1,#1: R0 fills the bottom
		assertEquals(0x03, r(1));
	}

	@Test
	void decimalAdjust() {
		regs(0x9A);
		run(0x801F); // DAA R0
		assertEquals(0x00, r(0));
		assertEquals(C, flags(C));
		regs(0x15, 0x27);
		run(0x8011, 0x801F); // ADD R0,R1; DAA R0
		assertEquals(0x42, r(0));
		regs(0x42, 0x15);
		run(0x8018, 0x803F); // SUB R0,R1; DAS R0
		assertEquals(0x27, r(0));
	}

	@Test
	void multiplyAndDivide() {
		regs(0xFF, 0, 0xFF);
		run(0xF024); // MUL ER0,R2
		assertEquals(0xFE01, cpu.getERn(0));
		cpu.setERn(0, 0x1234);
		regs(0x34, 0x12, 0x10);
		run(0xF029); // DIV ER0,R2
		assertEquals(0x0123, cpu.getERn(0));
		assertEquals(4, r(2));
		assertEquals(0, flags(C));
		regs(0x34, 0x12, 0);
		run(0xF029);
		assertEquals(0x1234, cpu.getERn(0), "divide by zero leaves ER0");
		assertEquals(C, flags(C));
	}

	@Test
	void branchConditions() {
		int[][] table = { // cond, flags, taken
			{0x0, 0, 1}, {0x0, C, 0}, {0x1, C, 1}, {0x2, 0, 1}, {0x2, Z, 0}, {0x3, Z, 1}, {0x3, 0, 0},
			{0x4, OV | S, 1}, {0x5, S, 1}, {0x5, OV | S, 0}, {0x6, Z, 0}, {0x7, Z, 1}, {0x8, 0, 1},
			{0x9, Z, 1}, {0x9, 0, 0}, {0xA, OV, 0}, {0xB, OV, 1}, {0xC, S, 0}, {0xD, S, 1},
			{0xE, 0, 1}, {0xF, C | Z | S | OV, 0}};
		for (int[] t : table) {
			cpu.reg_psw = (byte) t[1];
			cpu.reg_pc = 0x200;
			cpu.executeOP(0xC002 | t[0] << 8);
			assertEquals(t[2] == 1 ? 0x204 : 0x200, cpu.reg_pc, "cond " + t[0] + " flags " + t[1]);
		}
		cpu.executeOP(0xCEFF);
		assertEquals(0x1FE, cpu.reg_pc, "backwards");
	}

	@Test
	void pushAndPop() {
		int sp = cpu.getSP();
		regs(0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88);
		// PUSH R0/ER0/XR0/QR0 and POP into R8..: SP step, bytes
		int[][] pairs = {{0xF04E, 0xF80E, 2, 1}, {0xF05E, 0xF81E, 2, 2}, {0xF06E, 0xF82E, 4, 4}, {0xF07E, 0xF83E, 8, 8}};
		for (int[] p : pairs) {
			for (int i = 8; i < 16; i++)
				cpu.setRegister(i, 0);
			cpu.executeOP(p[0]);
			assertEquals(sp - p[2], cpu.getSP());
			assertEquals(0x11, emu.core.mem.readDataByte(cpu.getSP()), "low byte on top");
			cpu.executeOP(p[1]);
			assertEquals(sp, cpu.getSP());
			for (int i = 0; i < p[3]; i++)
				assertEquals(r(i), r(8 + i), Integer.toHexString(p[1]) + " R" + (8 + i));
		}

		cpu.setELVL(1);
		cpu.reg_elr[1] = 0x0300;
		cpu.reg_ecsr[1] = 1;
		cpu.reg_epsw[1] = (byte) (Z | 1);
		cpu.reg_ea = 0x1234;
		cpu.setLR(0x0456);
		cpu.setLCSR(1);
		cpu.executeOP(0xFFCE); // PUSH EA, ELR, EPSW, LR
		assertEquals(sp - 12, cpu.getSP());
		cpu.reg_ea = 0;
		cpu.setLR(0);
		cpu.setLCSR(0);
		cpu.reg_psw = 0;
		cpu.executeOP(0xFF8E); // POP EA, PC, PSW, LR
		assertEquals(sp, cpu.getSP());
		assertEquals(0x1234, cpu.reg_ea);
		assertEquals(0x0456, cpu.getLR());
		assertEquals(1, cpu.getLCSR());
		assertEquals(Z | 1, cpu.flags());
		assertEquals(0x0300, cpu.reg_pc);
		assertEquals(1, cpu.reg_csr);
	}

	@Test
	void noCsrPushesNoSegments() throws Exception {
		emu = Rig.emu("nocsr", "type:3\nkbFile:none.txt\nnoCSR:true\n", Rig.rom(0x100));
		cpu = emu.cpu;
		assertFalse(cpu.hasCSR);
		int sp = cpu.getSP();
		cpu.setLR(0x0456);
		cpu.executeOP(0xF8CE); // PUSH LR
		assertEquals(sp - 2, cpu.getSP());
		cpu.setLR(0);
		cpu.executeOP(0xF88E); // POP LR
		assertEquals(0x0456, cpu.getLR());
	}

	@Test
	void callAndReturn() {
		Rig.put(emu.core.rom_data, 0x10300, 0xFE1F); // RETL
		run(0xF101, 0x0300); // BL 1:0300h
		assertEquals(0x0300, cpu.reg_pc);
		assertEquals(1, cpu.reg_csr);
		assertEquals(0x0104, cpu.getLR());
		assertEquals(0, cpu.getLCSR());
		cpu.tick();
		assertEquals(0x0104, cpu.reg_pc);
		assertEquals(0, cpu.reg_csr);

		cpu.setLR(0);
		run(0xF000, 0x0300); // B 0:0300h
		assertEquals(0x0300, cpu.reg_pc);
		assertEquals(0, cpu.getLR());
		cpu.setERn(2, 0x0400);
		run(0xF023); // BL ER2
		assertEquals(0x0400, cpu.reg_pc);
		assertEquals(0x0102, cpu.getLR());
	}

	@Test
	void softwareInterruptsBreakAndReturn() {
		Rig.put(emu.core.rom_data, 0x86, 0x0500); // vector of SWI 3
		Rig.put(emu.core.rom_data, 0x04, 0x0600); // vector of BRK
		Rig.put(emu.core.rom_data, 0x500, 0xFE0F); // RETI
		cpu.reg_psw = (byte) (C | MIE);
		run(0xE503); // SWI 3
		assertEquals(0x0500, cpu.reg_pc);
		assertEquals(1, cpu.getELVL());
		assertEquals(0, flags(MIE));
		assertEquals(C | MIE, cpu.reg_epsw[1] & 0xFF, "MIE is saved before it is cleared");
		assertEquals(0x0102, cpu.reg_elr[1]);
		cpu.tick();
		assertEquals(0x0102, cpu.reg_pc);
		assertEquals(C | MIE, cpu.flags(), "RETI enables interrupts again");

		cpu.executeOP(0xFFFF);
		assertEquals(2, cpu.getELVL());
		assertEquals(0x0600, cpu.reg_pc);
		cpu.reg_sp = 0x1000;
		cpu.executeOP(0xFFFF); // at level 2: reset
		assertEquals(0, cpu.getELVL());
		assertEquals(0x0010, cpu.reg_pc);
		assertEquals(0x8C00, cpu.getSP());
	}

	@Test
	void dsrPrefixAndEa() {
		emu.core.rom_data[0x11234] = 0x5A;
		emu.core.rom_data[0x01234] = (byte) 0xA5;
		// DSR #1; L R0,1234h; L R1,1234h; DSR (again); L R2,1234h
		run(0xE301, 0x9010, 0x1234, 0x9110, 0x1234, 0xFE9F, 0x9210, 0x1234);
		assertEquals(0x5A, r(0));
		assertEquals(0xA5, r(1), "the prefix holds for one instruction");
		assertEquals(0x5A, r(2));

		regs(0x11, 0x22);
		run(0xF00C, 0x9000, 0x9051, 0x9151); // MOV EA,#9000h; ST R0,[EA+]; ST R1,[EA+]
		assertEquals(0x2211, emu.core.mem.readDataWord(0x9000));
		assertEquals(0x9002, cpu.reg_ea & 0xFFFF);
		cpu.reg_ea = (short) 0x9001;
		run(0x9252); // L ER2,[EA+]: the word at 9000h, EA kept even
		assertEquals(0x2211, cpu.getERn(2));
		assertEquals(0x9002, cpu.reg_ea & 0xFFFF);
	}
}
