package net.cynomex.beucalc;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Brings up a real BeuCalc the way preInitStuff and run do, but without the emulation thread:
 * run() ends in System.exit. Files go into the working folder, which the build puts under target/.
 */
public final class Rig {

	/** Type 3 with an empty label file, so that no key table from another test is used. */
	public static final String ES = "type:3\nkbFile:none.txt\n";

	/** A ROM of size bytes: SP 0x8C00 at word 0, start 0x10 at word 2, code from 0x10. */
	public static byte[] rom(int size, int... code) {
		byte[] rom = new byte[size];
		put(rom, 0, 0x8C00, 0x0010);
		put(rom, 0x10, code);
		return rom;
	}

	public static void put(byte[] rom, int addr, int... words) {
		for (int w : words) {
			rom[addr++] = (byte) w;
			rom[addr++] = (byte) (w >>> 8);
		}
	}

	public static void write(String name, String text) throws IOException {
		Files.writeString(new File(name).toPath(), text);
	}

	/** Writes dir/name.bin and the config dir/name.txt that names it. */
	public static void files(File dir, String name, String config, byte[] rom) throws IOException {
		dir.mkdirs();
		Files.write(new File(dir, name + ".bin").toPath(), rom);
		Files.writeString(new File(dir, name + ".txt").toPath(), "romfile:" + name + ".bin\n" + config);
	}

	/** A BeuCalc started on name.txt in the working folder, ready to tick. */
	public static BeuCalc emu(String name, String config, byte[] rom) throws IOException {
		files(new File("."), name, config, rom);
		BeuCalc.appletMode = false;
		BeuCalc emu = new BeuCalc();
		emu.configfile = name + ".txt";
		return run(load(emu));
	}

	/** startEmu and preInitStuff, up to the thread that runs run(). */
	public static BeuCalc load(BeuCalc emu) {
		emu.initOptionData();
		new File(BeuCalc.calcFolder, "options.txt").delete();
		emu.options = Options.loadOptions(new File(BeuCalc.calcFolder, "options.txt"));
		if (BeuCalc.appletMode)
			emu.setAppletConfig();
		emu.config = Config.loadConfig(new File(BeuCalc.calcFolder, emu.configfile));
		emu.rom_data = emu.loadRom(new File(BeuCalc.calcFolder, emu.config.romfile));
		if (emu.config.calcType == 3 || emu.config.calcType == 4)
			emu.initDefaultKeys();
		if (emu.config.kbFile != null)
			emu.config.loadKB();
		else if (KeyCodes.keycodes != null) {
			emu.config.loadKBFromRom(emu.rom_data);
			if (emu.config.calcType == 3)
				emu.config.initButtonKeys();
		}
		emu.setLayout(null);
		emu.initButtons();
		return emu;
	}

	/** run(), up to its loop. */
	public static BeuCalc run(BeuCalc emu) {
		emu.initGame();
		emu.core.cpu.reg_csr = 0x00;
		emu.core.cpu.reg_pc = emu.core.mem.readCode(0x02);
		emu.core.run = true;
		// The tests paint through getGraphics(), which needs a peer.
		Frame frame = new Frame();
		frame.add(emu);
		frame.addNotify();
		return emu;
	}

	public static void ticks(BeuCalc emu, int n) {
		for (int i = 0; i < n; i++)
			emu.tick();
	}

	public static int rgb(BeuCalc emu, int x, int y) {
		return emu.bufferedScreen.getRGB(x, y) & 0xFFFFFF;
	}
}
