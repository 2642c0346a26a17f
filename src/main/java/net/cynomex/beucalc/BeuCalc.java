/*
 * Drives a calculator emulator core as either an applet or a standalone AWT window. Startup runs
 * in a fixed order: initOptionData picks the data folder, preInitStuff loads options, config, ROM
 * and key map and then starts the emulation thread, and run() calls initGame before looping on
 * tick() and repaint(). AWT event handlers write raw key and mouse state into usrInptArr. Each
 * tick on the emulation thread turns that state into the 64-entry kb key matrix and writes it into
 * emulated memory around core.tick(). paint() renders display memory and register state into the
 * off-screen bufferedScreen.
 */
package net.cynomex.beucalc;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.imageio.ImageIO;

import net.cynomex.beucalc.core.Core;
import net.cynomex.beucalc.core.Emulator;
import net.cynomex.beucalc.core.Processor;

/**
 * Works as an applet through init/start, or inside a Frame through main/spawn. Runnable hosts the
 * emulation loop, and WindowListener ends that loop when the window closes.
 */
public class BeuCalc extends Applet implements Emulator, Runnable, WindowListener {
	
	public static final String VERSION_STRING = "v0.6b5";
	
	/**
	 * Indices into the 64-entry key matrix, where id = (ko << 3) | ki as built in initButtons. For
	 * example, KB_UP = 23 is column 2, ki 7. These values are only placed into kbact by
	 * initDefaultKeys.
	 */
	public static final int
		KB_SHIFT = 7,
		KB_ALPHA = 15,
		KB_MODE = 39,
		KB_UP = 23,
		KB_RIGHT = 31,
		KB_LEFT = 22,
		KB_DOWN = 30;
	
	/**
	 * Maps ASCII codes 0..127 to key-matrix ids, or -1 when a code is unmapped; checkKeys reads it
	 * every tick.
	 */
	public static int[] kbchar;
	/**
	 * Maps usrInptArr slots 1000..1031 (the AWT 1.0 action-key codes, kbact index = code - 1000)
	 * to key-matrix ids, or -1.
	 */
	public static int[] kbact;
	/**
	 * Indexed by calcType. res is a power of two used by renderVideoOutput (display height unit h
	 * = 1 << res), and rows is the visible line count; -1 marks types 0 and 1, which have no
	 * entry.
	 */
	public static final int[] type_res =  {-1, -1, 4, 5, 6, 6};
	public static final int[] type_rows = {-1, -1, 16, 33, 64, 64};
	
	/**
	 * Static so that repeated applet start() calls never launch a second emulator.
	 */
	public static boolean started = false;
	
	public static boolean appletMode = false;
	/**
	 * Folder that holds options.txt, the config, ROM and flash files, and that receives
	 * screenshots and crash reports.
	 */
	public static File calcFolder;
	public String configfile;
	public Options options;
	public Config config;
	public Core core;
	public Processor cpu;
	public byte[] rom_data;
	/**
	 * One slot per key code masked to 15 bits (0x8000 entries), plus slots 0 and 1 for the mouse
	 * buttons; each holds 1 while pressed and 0 after release. The AWT event thread writes it and
	 * tick() reads and clears some slots on the emulation thread.
	 */
	public int[] usrInptArr = new int[0x8000];
	public Timer timer;
	
	/**
	 * Copy of kb from the previous tick, used by checkButtonsEmu to raise the key interrupt only
	 * on a new press.
	 */
	public boolean[] prev = new boolean[64];
	/**
	 * Current pressed state of the key matrix. Each tick rebuilds it from btkb and then overlays
	 * keyboard input.
	 */
	public boolean[] kb = new boolean[64];
	/**
	 * Pressed state from the on-screen buttons, copied into kb at the start of each input pass by
	 * updateClicked.
	 */
	public boolean[] btkb = new boolean[64];
	/**
	 * When an entry is true, checkKeys leaves that kb entry alone, so keyboard state cannot
	 * overwrite it.
	 */
	public boolean[] button = new boolean[64];
	
	public int screen_res, screen_rows;
	
	/**
	 * Pending command consumed once by nextAction after the core tick: -1 resets, -3 powers on, -6
	 * requests a screenshot, and -0x40 jumps on an fx-5800P. Any other value does nothing.
	 */
	public int action;

	public File appDataDir;
	public CFGBeu appdatacfg;
	
	static {
		kbchar = new int[128];
		for (int i = 0; i < 128; i++)
			kbchar[i] = -1;
		// Example: '5' maps to 9, which is column 1, ki 1 in id = (ko << 3) | ki terms.
		kbchar[Util.byteValue('0')] = 52;
		kbchar[Util.byteValue('1')] = 0;
		kbchar[Util.byteValue('2')] = 8;
		kbchar[Util.byteValue('3')] = 16;
		kbchar[Util.byteValue('4')] = 1;
		kbchar[Util.byteValue('5')] = 9;
		kbchar[Util.byteValue('6')] = 17;
		kbchar[Util.byteValue('7')] = 2;
		kbchar[Util.byteValue('8')] = 10;
		kbchar[Util.byteValue('9')] = 18;
		kbchar[Util.byteValue('+')] = 24;
		kbchar[Util.byteValue('-')] = 32;
		kbchar[Util.byteValue('(')] = 19;
		kbchar[Util.byteValue(')')] = 27;
		kbchar[Util.byteValue('*')] = 25;
		kbchar[Util.byteValue('/')] = 33;
		kbchar[Util.byteValue('.')] = 51;
		// Escape (0x1B), backspace (0x08) and line feed (0x0A, what AWT reports for Enter) map to
		// matrix ids. isEmuACDown also tests id 34.
		kbchar[0x1B] = 34;
		kbchar[0x08] = 26;
		kbchar[0x0A] = 48;
		
		// 32 entries match the usrInptArr range 1000..1031 that checkKeys scans.
		kbact = new int[32];
		for (int i = 0; i < 32; i++)
			kbact[i] = -1;
	}
	
	@Override
	public void init() {
		appletMode = true;
	}
	/**
	 * The browser may call start() again after a stop; the started flag keeps the emulator from
	 * being built twice.
	 */
	@Override
	public void start() {
		appletMode = true;
		if (!started)
			startEmu();
	}
	
	/**
	 * Must run before preInitStuff, because every later file path is resolved against the
	 * calcFolder chosen here. Example: on Linux with home /home/u the folder is /home/u/.beucalc.
	 */
	public void initOptionData() {
		String dirName = "beucalc";
		String userhome = System.getProperty("user.home", ".");
		File dataDir = null;
		String osName = System.getProperty("os.name").toLowerCase();
		// The first matching substring wins. Both "solaris" and "sunos" map to solaris, and both
		// "linux" and "unix" share the dot-folder layout.
		OS os = osName.contains("win") ? OS.windows
				: osName.contains("mac") ? OS.macos
				: osName.contains("solaris") ? OS.solaris
				: osName.contains("sunos") ? OS.solaris
				: osName.contains("linux") ? OS.linux
				: osName.contains("unix") ? OS.linux : OS.unknown;
		switch (os) {
			case linux:
			case solaris:
				dataDir = new File(userhome, '.' + dirName + '/');
				break;
			case windows:
				// Uses the roaming APPDATA folder when the variable is set, and falls back to the
				// home folder otherwise.
				String appData = System.getenv("APPDATA");
				if (appData != null) {
					dataDir = new File(appData, '.' + dirName + '/');
				} else {
					dataDir = new File(userhome, '.' + dirName + '/');
				}
				break;
			case macos:
				dataDir = new File(userhome, "Library/Application Support/" + dirName);
				break;
			default:
				dataDir = new File(userhome, dirName + '/');
				break;
		}

		// A folder that is missing and cannot be created aborts startup with a RuntimeException.
		if (!dataDir.exists() && !dataDir.mkdirs()) {
			throw new RuntimeException("The working directory could not be created: " + dataDir);
		}
		
		appdatacfg = new CFGBeu(this, dataDir);
		appDataDir = dataDir;
		// The appdata flag from CFGBeu decides whether files live in the data folder or in the
		// process working directory.
		if (appdatacfg.appdata)
			calcFolder = appDataDir;
		else
			calcFolder = new File(System.getProperty("user.dir"));
	}
	
	/**
	 * In applet mode this replaces configfile with the page's calc_cfg parameter, which
	 * preInitStuff then loads.
	 */
	public void setAppletConfig() {
		configfile = getParameter("calc_cfg");
	}
	
	public void startEmu() {
		// Set first so that a crash partway through still blocks a second start.
		started = true;
		initOptionData();
		try {
			preInitStuff();
		} catch (Throwable t) {
			handleCrash(t, "Uh Oh! BeuCalc has crashed while pre-init");
			running = false;
		}
	}
	
	/**
	 * Order matters: options and config must be loaded before the ROM (its name comes from
	 * config.romfile) and before the key map. The emulation thread starts before the buttons are
	 * built, and initButtons needs only the loaded config.kbLabel.
	 */
	public void preInitStuff() {
		if (!appletMode)
			this.setSize(1024, 768);
		options = Options.loadOptions(new File(calcFolder, "options.txt"));
		if (appletMode)
			setAppletConfig();
		config = Config.loadConfig(new File(calcFolder, configfile));
		rom_data = loadRom(new File(calcFolder, config.romfile));
		// Only the ES and CW_X types get default arrow and function-key bindings.
		if (config.calcType == Config.TYPE_ES || config.calcType == Config.TYPE_CW_X)
			initDefaultKeys();
		// A key-map file in the config wins; otherwise the map is read from the ROM, but only when
		// KeyCodes.keycodes is non-null.
		if (config.kbFile != null)
			config.loadKB();
		else if (KeyCodes.keycodes != null) {
			config.loadKBFromRom(rom_data);
			if (config.calcType == Config.TYPE_ES)
				config.initButtonKeys();
		}
		new Thread(this).start();

		this.setLayout(null);
		initButtons();	
	}
	
	/**
	 * With AWT 1.0 codes, kbact 4..7 are the arrow keys (1004..1007) and 8..10 are F1..F3
	 * (1008..1010), here bound to shift, alpha and mode.
	 */
	public void initDefaultKeys() {
		kbact[4] = KB_UP;
		kbact[5] = KB_DOWN;
		kbact[6] = KB_LEFT;
		kbact[7] = KB_RIGHT;
		kbact[8] = KB_SHIFT;
		kbact[9] = KB_ALPHA;
		kbact[10] = KB_MODE;
	}
	
	public void initButtons() {
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 7; x++) {
				// ki = 7 ^ y puts ki 7 on the top row and ki 0 on the bottom. Example: x = 2, y =
				// 0 gives id (2 << 3) | 7 = 23 = KB_UP at pixel (128, 256).
				int ki = 7 ^ y;
				int ko = x;
				
				Button btn = new Button();
				
				int bbx = 16+(56*x);
				int bby = 256 + 32*y;
				
				btn.setBounds(bbx, bby, 48, 24);
				
				// Grid ids run 0..55. The handlers below get negative ids for the control buttons,
				// and -1 and -3 match the reset and power-on codes nextAction handles.
				int id = (ko << 3) | ki;
				// Buttons without a configured label stay blank but still report their id.
				if (config.kbLabel[id] != null)
					btn.setLabel(config.kbLabel[id]);
	
				btn.addMouseListener(new ButtonHandler(this, id));
				
				add(btn);
			}
		}
		Button resetBtn = new Button();
		resetBtn.setBounds(44, 192, 48, 24);
		resetBtn.setLabel("Reset");
		resetBtn.addMouseListener(new ButtonHandler(this, -1));
		
		add(resetBtn);
		Button stepBtn = new Button();
		stepBtn.setBounds(100, 192, 48, 24);
		stepBtn.setLabel("Stp/Strt");
		stepBtn.addMouseListener(new ButtonHandler(this, -2));
		
		add(stepBtn);
		Button onBtn = new Button();
		onBtn.setBounds(156, 192, 48, 24);
		onBtn.setLabel("ON");
		onBtn.addMouseListener(new ButtonHandler(this, -3));
		
		add(onBtn);
		Button modeBtn = new Button();
		modeBtn.setBounds(268, 192, 80, 24);
		String modeLabel = "Hold Shift+7";
		if (config.calcType == Config.TYPE_FX5800P)
			modeLabel = "Hold Mode+7";
		modeBtn.setLabel(modeLabel);
		modeBtn.addMouseListener(new ButtonHandler(this, -4));
		
		add(modeBtn);
		
		// the fx-5800P gets an extra AC button
		if (config.calcType == Config.TYPE_FX5800P) {
			Button xtra = new Button();
			int bbx = 68;
			int bby = 256;
			
			// Lands at (408, 480), to the right of the last grid row (row 7 is at y = 480, and
			// column 6 ends at x = 400). Id 56 is ko 7, ki 0.
			bbx += 340;
			bby += 224;
			
			xtra.setBounds(bbx, bby, 48, 24);
			xtra.setLabel("AC");
			xtra.addMouseListener(new ButtonHandler(this, 56));
			
			add(xtra);
		}
	}
	
	public byte[] loadRom(File f) {
		// The array size comes from the file length cast to int. If reading fails, the stack trace
		// is printed and the array is returned with whatever was read, the rest left as zeros.
		int size = (int) f.length();
    	byte[] rom = new byte[size];
    	
    	try (DataInputStream dis = new DataInputStream(new FileInputStream(f))) {
			dis.readFully(rom);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	return rom;
	}
	
	/**
	 * Powers on, resets and clears RAM, then restarts execution at CSR 0 with PC taken from the
	 * code word at address 0x02, the same start sequence run() uses.
	 */
	public void reset() {
		core.on();
		core.reset();
		core.clearRam();
		core.cpu.reg_csr = 0x00;
		core.cpu.reg_pc = core.mem.readCode(0x02);
	}
	
	public void initGame() {
		if (!Config.isTypeValid(config.calcType))
			throw new RuntimeException("Unknown calculator type: " + config.calcType);
		// Main types take geometry from type_res/type_rows. The other types hard-code theirs; for
		// example, fx-5800P uses ES resolution with 33 rows, and Solar II also forces csrMask to 0
		// and creates the shared DispSolarII.
		if (Config.isTypeMain(config.calcType)) {
			screen_res = type_res[config.calcType];
			screen_rows = type_rows[config.calcType];
		} else {
			if (config.calcType == Config.TYPE_SOLARII) {
				config.csrMask = 0;
				screen_res = 4;
				screen_rows = 16;
				DispSolarII.instance = new DispSolarII();
			}
			if (config.calcType == Config.TYPE_FX5800P) {
				screen_res = type_res[Config.TYPE_ES];
				screen_rows = 33;
			}
			if (config.calcType == Config.TYPE_TI_MATHPRINT) {
				screen_res = type_res[Config.TYPE_CW_X];
				screen_rows = 64;
			}
		}
		
		// A tps of -1 or lower leaves timer null, and run() then does exactly one tick per loop
		// pass.
		if (config.tps > -1)
			timer = new Timer(config.tps);
		
		// Core must exist before the CSR default, the Processor and loadCode, which all reach
		// through core.
		core = new Core(this);
		
		// get default CSR_MASK for calc if it is unknown
		if (core.cfg.csrMask == -1) {
			core.cfg.csrMask = Config.getDefaultCSR_MASK(config.calcType);
			System.out.println("cMask: "+core.cfg.csrMask);
		}
		
		cpu = new Processor(core);
		
		loadCode();
		if (config.noCSR) {
			System.out.println("SMALL Memory Model!");
			cpu.hasCSR = false;
		}
		
		if (config.legacyKO)
			System.out.println("ko is 0F044h");
		
		core.reset();
	}
	
	/**
	 * For an fx-5800P with a flash file this builds a 1 MiB code image: the ROM at the bottom and
	 * flash 0x40000..0x7FFFF at 0xC0000..0xFFFFF. For example, flash byte 0x40005 becomes code
	 * byte 0xC0005. The flash must hold at least 0x80000 bytes and the ROM at most 0x100000, or
	 * indexing throws. The whole flash is also copied into core.mem.flash.
	 */
	public void loadCode() {
		byte[] codemem = rom_data;
		if (core.cfg.calcType == Config.TYPE_FX5800P && core.cfg.flashfile != null) {
			System.out.println("Loading fx-5800P Flash!");
			byte[] flash_data = loadRom(new File(calcFolder, config.flashfile));
			for (int i = 0; i < flash_data.length; i++)
				core.mem.flash[i] = flash_data[i];
			codemem = new byte[0x100000];
			for (int i = 0; i < rom_data.length; i++)
				codemem[i] = rom_data[i];
			for (int i = 0; i < 0x40000; i++)
				codemem[0xC0000 | i] = flash_data[0x40000 | i];
		}
		core.setRomData(codemem);
	}
	
	public void setPause(boolean b) { pause = b; }
	public boolean isEmuPaused() { return pause; }
	public Config getEmuCfg() { return config; }
	
	/**
	 * volatile because windowClosing sets it from the AWT thread while the loop thread reads it.
	 */
	volatile boolean running = false;
	@Override
	public void run() {
		System.out.println("BeuCalc " + VERSION_STRING);
		running = true;
		// A failure here clears running, so the loop is skipped and the process exits.
		try {
			initGame();
			// Repeats the start sequence from reset() after initGame's core.reset(), without
			// powering on or clearing RAM.
			core.cpu.reg_csr = 0x00;
			core.cpu.reg_pc = core.mem.readCode(0x02);
			core.run = true;
			this.requestFocus();
			core.tmr.start();
		} catch (Throwable t) {
			handleCrash(t, "Uh Oh! BeuCalc has crashed while initializing");
			running = false;
		}
		
		lastTime = System.currentTimeMillis();
		frames = 0;
		
		try {
			
			while (running) {
				// With a Timer, each pass runs as many ticks as advanceTime reports (timer.ticks);
				// one repaint follows per pass either way.
				if (timer != null) {
					timer.advanceTime();
					for (int i = 0; i < timer.ticks; i++) {
						tick();
					}
				} else
					tick();
				
				repaint();
			}
		} catch (Throwable t) {
			handleCrash(t, "Uh Oh! BeuCalc has crashed :(");
			stopEmu();
		}

		System.out.println("Closing!");
		// Runs after the loop ends for any reason, so closing the window or a crash ends the whole
		// JVM, in applet mode as well.
		System.exit(0);
	}
	
	public void stopEmu() {
		running = false;
	}
		
	/**
	 * Executes each of the 65536 16-bit opcodes once, clearing pause before each. It counts those
	 * that leave pause false, prints the count and exits.
	 */
	public void testCPU() {
		int good = 0;
		for (int i = 0; i < 0x10000; i++) {
			pause = false;
			core.cpu.executeOP(i);
			if (!pause)
				good++;
		}
		System.out.println(good);
		System.exit(0);
	}

	/**
	 * Handles user input and runs one emulation step
	 */
	public void tick() {
		// Snapshots kb before this tick rebuilds it, so checkButtonsEmu can see new presses.
		if (core.cfg.emuROM)
			updatePrev();

		// Slot 32 is the space key. Clearing the slot makes one press event toggle pause only
		// once.
		if (usrInptArr[32] != 0) {
			pause = !pause;
			usrInptArr[32] = 0;
		}
		// AWT 1.0 codes: 1011 is F4 (power on) and 1013 is F6 (screenshot).
		if (usrInptArr[1011] != 0) {
			action = -3;
			usrInptArr[1011] = 0;
		}
		if (usrInptArr[1013] != 0) {
			scrnsht = true;
			usrInptArr[1013] = 0;
		}
		// Each slot holds 0 or 1, so the bitwise AND is non-zero only when F7, F8 and F9
		// (1014..1016) are all held; with C as well this throws a deliberate crash.
		if ((usrInptArr[1014] &
			 usrInptArr[1015] &
			 usrInptArr[1016]) != 0)
			if (isLetterDown('C'))
				manualCrash();
		
		// Order matters: on-screen buttons first, then keyboard overlay. Keys are written to
		// memory both before and after core.tick(), so the core sees fresh state and changes made
		// during the step are overwritten. Actions run last, between steps.
		updateClicked();
		
		checkKeys();
		
		checkButtons();
		
		if (!pause)
			core.tick();
		
		checkButtons();
		
		nextAction();
	}

	public void manualCrash() {
		throw new RuntimeException("Manual Crash");
	}
	
	public void nextAction() {
		if (action == -1)
			reset();
		if (action == -3) {
			core.on();
		}
		if (action == -6) {
			scrnsht = true;
		}
		
		if (action == -0x40 && config.calcType == Config.TYPE_FX5800P) {
			// Forces execution to CSR 1, PC 0x9D24 with a fresh stack pointer, but only on
			// fx-5800P.
			core.cpu.reg_csr = 0x01;
			core.cpu.reg_pc = 0x9D24;
			core.resetSP();
		}
		
		// Cleared so each requested action runs exactly once.
		action = 0;
	}
	
	public void checkKeys() {
		// Scans ASCII 0x08..0x7E and sets each mapped id to pressed or released. Ids with button[]
		// set are skipped, so an on-screen press copied in by updateClicked survives.
		for (int i = 0x08; i < 0x07F; i++)
			if (kbchar[i] > -1 && !button[kbchar[i]])
				kb[kbchar[i]] = usrInptArr[i] > 0;
		// Delete (0x7F) acts as the backspace key when 0x7F itself is unmapped; it can only set
		// the key, never clear it.
		if (kbchar[0x08] > -1 && kbchar[0x7F] == -1 && usrInptArr[0x7F] > 0)
			kb[kbchar[0x08]] = true;
		// i - 1000 turns an action-key code into its kbact index, so 1004 becomes kbact[4].
		for (int i = 1000; i < 1032; i++) {
			int indx = i-1000;
			if (kbact[indx] > -1 && !button[kbact[indx]])
				kb[kbact[indx]] = usrInptArr[i] > 0;
		}
	}
	
	public void updateClicked() {
		for (int i = 0; i < 64; i++)
			kb[i] = btkb[i];
	}
	
	/**
	 * True when key 34 (mapped from Escape) is held, or when bit 2 of emu_ki and bit 4 of emu_ko
	 * are both set. Example: ki 0x04 with ko 0x10 gives true.
	 */
	public boolean isEmuACDown(int emu_ki, int emu_ko) {
		boolean ki = (emu_ki & 0x04) == 0x04;
		boolean ko = (emu_ko & 0x10) == 0x10;
		if (kb[34] || ki && ko)
			return true;
		return false;
	}
	
	/**
	 * Sleeps for t milliseconds and swallows any interruption.
	 */
	public void freeze(long t) {
		try {
			Thread.sleep(t);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Value forced into the 0xF040 byte while holdS7 is set: 0xDB for CWII and Solar II, 0x7B
	 * otherwise.
	 */
	public int diagKI() {
		if (core.cfg.calcType == Config.TYPE_CWII)
			return 0xDB;
		if (core.cfg.calcType == Config.TYPE_SOLARII)
			return 0xDB;
		return 0x7B;
	}
	
	public void updatePrev() {
		for (int i = 0; i < 64; i++)
			prev[i] = kb[i];
	}
	
	/**
	 * The legacy layout reads 0xF044 inverted, so a byte of 0xFE yields mask 0x01. The other
	 * layout reads 0xF046 as is. Bit n enables column n.
	 */
	public int getKO() {
		if (core.cfg.legacyKO)
			return 0xff ^ core.mem.readDataByte(0xF044);
		return core.mem.readDataByte(0xF046);
	}
	
	public void checkButtons() {
		if (core.cfg.emuROM) {
			checkButtonsEmu();
		}
		
		// ki starts with all bits high, and each pressed key in an enabled column clears its ki
		// bit. Example: id 9 (column 1, ki 1) with koMask 0x02 gives ki 0xFD and raises interrupt
		// 5.
		int ki = 0xFF;
		int koMask = getKO();
		
		for (int i = 0; i < 64; i++) {
			int y = i & 7;
			int x = i >>> 3;
			
			int bki = 0xFF ^ (1 << y);
			int bko = 1 << x;
			
			boolean ko = (koMask & bko) != 0;
			if (kb[i] && ko) {
				this.core.raiseInt(5);
				ki &= bki;
			}
			
		}
		
		if (!core.cfg.legacyKO) {
			int pd = core.cfg.pd;
			// Only for the non-legacy layout on non-Classwiz, non-emuROM cores. Any pd bit found
			// in the 0xF046 word shifted right by 7 pulls ki bit 7 low.
			if (pd > -1 && !core.isClasswiz() && !core.cfg.emuROM) {
				int koWord = core.mem.readDataWord(0xF046);
				int pdMask = Util.byteValue(koWord >>> 7);
				if ((pd & pdMask) != 0)
					ki &= 0x7F;
			}
		}
		
		core.mem.writeDataByte(0xF040, ki & 0xFF);
		// Written after the normal value so that, while holdS7 is set, diagKI wins.
		if (holdS7)
			core.mem.writeDataByte(0xF040, diagKI());
	}
	
	public void checkButtonsEmu() {
		int emu_ki = 0;
		int emu_ko = 0;
		
		// Builds active-high row and column masks from the 56 grid keys only (id 56 is excluded).
		// Several held keys OR together. Example: id 23 alone gives emu_ki 0x80 and emu_ko 0x04.
		for (int i = 0; i < 56; i++) {
			int y = i & 7;
			int x = i >>> 3;
			
			int bki = 1 << y;
			int bko = 1 << x;
			
			if (kb[i]) {
				// The interrupt fires only on the tick a key becomes pressed, not while it is
				// held.
				if (!prev[i])
					core.raiseInt(5);
				emu_ki |= bki;
				emu_ko |= bko;
			}
			
		}
		
		if (canUpdateEmu(emu_ki, emu_ko))
			updateEmuKB(emu_ki, emu_ko);
	}
	
	/**
	 * Solar II always accepts. Otherwise, while Util.isEmuWait reports the status byte at
	 * data[0xE00] as waiting, only a non-zero key state is written, so a release does not
	 * overwrite the latched key.
	 */
	public boolean canUpdateEmu(int ki, int ko) {
		
		if (core.cfg.calcType == Config.TYPE_SOLARII)
			return true;
		
		int status = Util.byteValue(core.mem.data[0xE00]);
		
		if (!Util.isEmuWait(status))
			return true;
		
		if (Util.isEmuWait(status)) {
			
			if ((ki|ko) != 0)
				return true;
			
			return false;
			
		}
		
		return true;
	}
	
	public void updateEmuKB(int emu_ki, int emu_ko) {
		if (core.cfg.calcType == Config.TYPE_SOLARII) {
			// Solar II takes the masks at 0xE801/0xE802, and every other type at 0x8E01/0x8E02.
			core.mem.writeDataByte(0xE801, emu_ki & 0xFF);
			core.mem.writeDataByte(0xE802, emu_ko & 0xFF);
		} else {
			core.mem.writeDataByte(0x8e01, emu_ki & 0xFF);
			core.mem.writeDataByte(0x8e02, emu_ko & 0xFF);
		}
	}
	
	/**
	 * Every frame is drawn here off-screen and then copied to the component in one drawImage call.
	 */
	public BufferedImage bufferedScreen = new BufferedImage(768, 768, BufferedImage.TYPE_INT_RGB);
	
	/**
	 * Overrides AWT's default update, which clears the component before painting. Frames are
	 * counted, and each time a full second has passed the count is published; for example, 62
	 * paints in one second show "62 fps". The while loop catches up by whole seconds after a
	 * stall.
	 */
	public void update(Graphics g) {
		paint(g);
		
		frames++;
		while(System.currentTimeMillis() >= lastTime + 1000)
		{
			fpsString = frames+" fps";
			lastTime+=1000;
			frames=0;
		}
	}
	
	public void clearBuffer() {
		// Writes straight into the image's backing int array, setting every pixel to the
		// background colour.
		int[] mData = ((DataBufferInt)bufferedScreen.getRaster().getDataBuffer()).getData();
		for (int i = 0; i < mData.length; i++)
			mData[i] = options.bgClr;
	}
	
	public void paint(Graphics g) {
		if (options != null)
			clearBuffer();
		g.setColor(new Color(0xFFFFFF));
		// cpu is non-null only after initGame, so nothing but the cleared buffer is drawn before
		// then.
		if (cpu != null) {
			renderInfo();
			if (config.calcType == Config.TYPE_SOLARII)
				renderSevenSegment();
			else if (config.calcType == Config.TYPE_TI_MATHPRINT)
				renderTI();
			else if (config.calcType == Config.TYPE_CWII) {
				if (config.emuROM)
					renderCWIIEmu();
				else
					renderCWII();
			} else 
				renderVideoOutput(screen_res, screen_rows);
		}
		// Saved after rendering and before blitting, so the file matches the frame being shown.
		if (scrnsht) {
			saveScreenshot();
			scrnsht = false;
		}
		g.drawImage(bufferedScreen, 0, 0, null);
	}

	/**
	 * Copies the top-left 724x584 region row by row, since the source stride is 768 and the
	 * target's is 724. Example: pixel (10, 2) moves from source index 1546 to target index 1458.
	 */
	public void saveScreenshot() {
		int[] srcData = ((DataBufferInt)bufferedScreen.getRaster().getDataBuffer()).getData();
		BufferedImage out = new BufferedImage(724, 584, BufferedImage.TYPE_INT_RGB);
		int[] dstData = ((DataBufferInt)out.getRaster().getDataBuffer()).getData();
		
		for (int iy = 0; iy < 584; iy++) {
			for (int ix = 0; ix < 724; ix++) {
				int indx0 = iy*768+ix;
				int indx1 = iy*724+ix;
				dstData[indx1] = srcData[indx0];
			}
		}
		
		String outname = "screenshot_"+System.currentTimeMillis()+".png";
		File imgFile = new File(calcFolder, outname);
		try {
			ImageIO.write(out, "png", imgFile);
			System.out.println("Saved screenshot as "+outname);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// information
	public String getPC() {
		return "PC: 0x" + Util.shortToHex(cpu.reg_pc);
	}
	
	public String getCSR() {
		return "CSR: 0x" + Util.byteToHex(cpu.reg_csr);
	}
	
	public String getSP() {
		return "SP: 0x" + Util.shortToHex(cpu.reg_sp);
	}
	
	public String getEA() {
		return "EA: 0x" + Util.shortToHex(cpu.reg_ea);
	}
	
	public String getDSR() {
		return "DSR: 0x" + Util.byteToHex(cpu.adsr);
	}
	
	public String getLR() {
		return "LR: 0x" + Util.shortToHex(cpu.getLR());
	}
	
	public String getLCSR() {
		return "LCSR: 0x" + Util.byteToHex(cpu.getLCSR());
	}
	
	public String getFlags() {
		return "FLAGS: " + Util.byteToBinary(cpu.reg_psw);
	}
	
	public String getR(int b) {
		// b must be 0..15 to index HEX_ARRAY; renderInfo passes exactly that range.
		return "R" + Util.HEX_ARRAY[b]
				+ ": " + "0x" + Util.byteToHex(cpu.getRegister(b));
	}
	
	public String getKIB() {
		return "KI: " + Util.byteToBinary(core.mem.data[0x7040]);
	}
	
	public String fpsString = "";
	/**
	 * Draws the fps text, a register column at x 496, and R0..RF 17 px apart at x 596.
	 */
	public void renderInfo() {
		Graphics g = bufferedScreen.getGraphics();
		g.setColor(new Color(options.fgClr));
		
		g.drawString(fpsString, 6, 13);
		
		int offset0 = 496;
		g.drawString("Current State: ", offset0, 36);
		g.drawString(getFlags(), offset0, 54);
		g.drawString(getCSR(), offset0, 70);
		g.drawString(getPC(), offset0, 82);
		g.drawString(getLCSR(), offset0, 102);
		g.drawString(getLR(), offset0, 120);
		g.drawString(getSP(), offset0, 138);
		g.drawString(getDSR(), offset0, 156);
		g.drawString(getEA(), offset0, 174);
		g.drawString(getKIB(), 270, 180);
		if (pause)
			g.drawString("PAUSED", 99, 180);
		int offset1 = offset0 + 100;
		for (int i = 0; i < 16; i++) {
			g.drawString(getR(i), offset1, 70 + (17 * i));
		}
	}
	
	public void renderSevenSegment() {
		BufferedImage img = new BufferedImage(64, 4, BufferedImage.TYPE_INT_RGB);
		int[] data = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();
		int bitPos = 0;
		DispSolarII disp = DispSolarII.instance;
		// Reads 256 bits (64x4) MSB-first from 0xF800..0xF81F. Each bit becomes a pixel of the raw
		// strip and is also stored in DispSolarII.bits, which renderOutput turns into the image
		// drawn below the strip.
		for (int i = 0; i < data.length; i++) {
			int bIndx = bitPos >>> 3;
			int subIndx = 7 ^ (bitPos & 0x7);
			int mask = 1 << subIndx;
			
			boolean on = (core.mem.readDataByte(0xF800 + bIndx) & mask) != 0;
			data[i] = on ? 0xFFFF : 0x000000;
			
			disp.bits[i] = on;
			
			bitPos++;
		}
		
		Graphics g = bufferedScreen.getGraphics();
		g.drawImage(img, 16, 16, 64*6, 28, null);
		
		disp.renderOutput();
		g.drawImage(disp.output, 16, 16+4*10, 64*6, 64, null);
	}
	
	public void renderCWII() {
		int h = 64;
		int w = h*3;
		int scale = 1;
		BufferedImage img = new BufferedImage(w, 64, BufferedImage.TYPE_INT_RGB);
		int[] data = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();
		int bitPos = 0;
		
		int wrapMask = (h << 2) - 1;
		
		for (int i = 0; i < data.length; i++) {
			if ((bitPos & wrapMask) == w)
				bitPos += h;
			
			int bIndx = bitPos >>> 3;
			int subIndx = 7 ^ (bitPos & 0x7);
			int mask = 1 << subIndx;
			
			boolean lowPlane = (core.disp_cwii.readRawByte(bIndx) & mask) != 0;
			boolean highPlane = (core.disp_cwii.readRawByte(0x800 | bIndx) & mask) != 0;
			
			int clr = (lowPlane ? 1 : 0);
			clr |= (highPlane ? 2 : 0);
			
			// The two planes form a 2-bit level, inverted and then multiplied by 0x555555 to give
			// four greys: both planes off gives 3 (0xFFFFFF, white) and both on gives 0 (black).
			data[i] = 0x555555 * (clr ^ 0x03);
			
			bitPos++;
		}
		
		Graphics g = bufferedScreen.getGraphics();
		g.drawImage(img, 16, 16, w << scale, 64 << scale, null);
	}
	
	/**
	 * Same layout as renderCWII, except the planes come from data memory at 0xF800 and 0x89000.
	 */
	public void renderCWIIEmu() {
		int h = 64;
		int w = h*3;
		int scale = 1;
		BufferedImage img = new BufferedImage(w, 64, BufferedImage.TYPE_INT_RGB);
		int[] data = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();
		int bitPos = 0;
		
		int wrapMask = (h << 2) - 1;
		
		for (int i = 0; i < data.length; i++) {
			if ((bitPos & wrapMask) == w)
				bitPos += h;
			
			int bIndx = bitPos >>> 3;
			int subIndx = 7 ^ (bitPos & 0x7);
			int mask = 1 << subIndx;
			
			boolean lowPlane = (core.mem.readDataByte(0xF800 + bIndx) & mask) != 0;
			boolean highPlane = (core.mem.readDataByte(0x89000 + bIndx) & mask) != 0;
			int clr = (lowPlane ? 1 : 0);
			clr |= (highPlane ? 2 : 0);
			
			data[i] = 0x555555 * (clr ^ 0x03);
			
			bitPos++;
		}
		
		Graphics g = bufferedScreen.getGraphics();
		g.drawImage(img, 16, 16, w << scale, 64 << scale, null);
	}
	
	/**
	 * h = 2^res and lines are 4h bits wide with 3h shown. Scaling by 2^(7-res) keeps the drawn
	 * width at 384. Example: res 5 gives w 96, a 16-byte line stride and 4x scale, so 33 rows draw
	 * as 384x132.
	 */
	public void renderVideoOutput(int res, int rows) {
		
		int h = 1 << res;
		int w = h*3;
		
		int s = 7-res;
		
		BufferedImage img = new BufferedImage(w, rows, BufferedImage.TYPE_INT_RGB);
		int[] data = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();
		
		int bitPos = 0;
		
		int wrapMask = (h << 2) - 1;
		
		for (int i = 0; i < data.length; i++) {
			if ((bitPos & wrapMask) == w)
				bitPos += h;
			
			int bIndx = bitPos >>> 3;
			int subIndx = 7 ^ (bitPos & 0x7);
			int mask = 1 << subIndx;
			
			boolean on = (core.mem.readDataByte(0xF800 + bIndx) & mask) != 0;
			data[i] = on ? options.onClr : options.offClr;
			
			bitPos++;
		}
		
		bufferedScreen.getGraphics().drawImage(img, 16, 16, w << s, rows << s, null);
	}
	
	public void renderTI() {
		
		BufferedImage img = new BufferedImage(192, 64, BufferedImage.TYPE_INT_RGB);
		int[] data = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();
		
		for (int ix = 0; ix < 192; ix++) {
			for (int iy = 0; iy < 64; iy++) {
				// Memory is column-major: column ix occupies 8 bytes from 0xE708 + ix*8, and the
				// low bit is the top pixel. Example: ix 1, iy 9 gives i 73, which is byte 0xE708 +
				// 9, bit 1.
				int i = (ix << 6) | iy;
				
				int bIndx = i >>> 3;
				int subIndx = i & 7;
				int mask = 1 << subIndx;
				
				boolean on = (core.mem.readDataByte(0xE708 + bIndx) & mask) != 0;
				data[iy*192+ix] = on ? 0xFFFF : 0x000000;
			}
		}
		
		bufferedScreen.getGraphics().drawImage(img, 16, 16, 192*2, 128, null);
	}
	
	/**
	 * Echoes the report to stdout and writes it to crash_<millis>.txt in calcFolder. A failure
	 * while writing is caught and printed, so reporting never throws.
	 */
	public void handleCrash(Throwable t, String msg) {
		t.printStackTrace();
		String crashfilename = "crash_"+System.currentTimeMillis()+".txt";
		File crashFile = new File(calcFolder, crashfilename);
		try {
			FileWriter fileWriter = new FileWriter(crashFile);
			PrintWriter writer = new PrintWriter(fileWriter);
			
			System.out.println();
			
			crashPrintln(msg+"\n", writer);
			
			crashPrintln("Exception:", writer);
			crashPrintln(t.toString()+"\n", writer);
			
			crashPrintln("Stack Trace: ", writer);
			t.printStackTrace(System.out);
			t.printStackTrace(writer);
			
			crashPrintln("\nInfo:", writer);
			crashPrintln("BeuCalc Version: "+"BeuCalc " + VERSION_STRING, writer);
			crashPrintln("Java Version: "+System.getProperty("java.version"), writer);
			crashPrintln("JVM: "+System.getProperty("java.vm.name"), writer);
			crashPrintln("OS: "+System.getProperty("os.name")+" ("+System.getProperty("os.arch")+")", writer);
			crashPrintln("Config file: "+configfile, writer);
			if (config != null)
				crashPrintln("CalcType: "+config.calcType, writer);
			
			writer.close();
			
			System.out.println("\nSaved crash report to "+crashfilename);
		} catch (Throwable t2) {
			System.err.println("Couldn't output crash report!!!");
			t2.printStackTrace();
		}
	}
	
	public void crashPrintln(String s, PrintWriter fileout) {
		System.out.println(s);
		fileout.println(s);
	}
	
	public boolean isLetterDown(char k) {
		int key = k;
		boolean down = false;
		// & 0xDF forces upper case and | 0x20 forces lower case, so either shifted or plain
		// presses count. Example: 'C' checks slots 0x43 and 0x63.
		if (usrInptArr[key & 0xDF] > 0 || usrInptArr[key | 0x20] > 0)
			down = true;
		
		return down;
	}
	
	public void clearLetter(char k) {
		int key = k;
		usrInptArr[key | 0x20] = usrInptArr[key & 0xDF] = 0;
	}
	
	public boolean handleEvent(Event event) {
		int p = 0;
		// Press cases set p = 1 and fall through into their release case, so a press stores 1 and
		// a release stores 0. Key codes are masked to 0x7FFF to stay inside usrInptArr.
		switch (event.id) {
		case Event.KEY_PRESS:
			p = 1;
		case Event.KEY_RELEASE:
			usrInptArr[event.key & 0x7FFF] = p;
			break;
		case Event.KEY_ACTION:
			p = 1;
		case Event.KEY_ACTION_RELEASE:
			usrInptArr[event.key & 0x7FFF] = p;
			break;
		case Event.MOUSE_DOWN:
			p = 1;
			mouseX = event.x;
			mouseY = event.y;
		case Event.MOUSE_UP:
			// Buttons carrying META_MASK go to slot 1 and all others to slot 0.
			if ((event.modifiers & Event.META_MASK) > 0)
				usrInptArr[1] = p;
			else
				usrInptArr[0] = p;
			break;
		case Event.MOUSE_MOVE:
		case Event.MOUSE_DRAG:
			mouseX = event.x;
			mouseY = event.y;
			break;
		}
		// Returning true marks every event as handled.
		return true;
	}
	public boolean pause = false;
	/**
	 * While set, checkButtons overrides the 0xF040 byte with diagKI.
	 */
	public boolean holdS7 = false;
	/**
	 * Set by input or actions and consumed by paint on the AWT thread.
	 */
	boolean scrnsht = false;
    private long lastTime;
    private int frames;

    public int mouseX, mouseY;
	/**
	 * configfile must be set before startEmu, since preInitStuff reads it outside applet mode. The
	 * window listener lets closing the frame stop the loop, after which run() exits the process.
	 */
	public static void spawn(String cfg) {
		Frame frame = new Frame();
		frame.setSize(744, 640);
		BeuCalc emu = new BeuCalc();
		frame.add(emu);
		frame.setBackground(Color.BLUE);
		frame.setVisible(true);
		frame.setTitle("BeuCalc "+ VERSION_STRING);
		frame.addWindowListener(emu);
		emu.configfile = cfg;
		emu.startEmu();
	}
	
	public static void main(String[] args) {
		String cfgpath = null;
		try {
			// With no argument the array access throws, and the bundled default config is used
			// instead.
			cfgpath = args[0];
		} catch (Throwable t) {
			System.out.println("Using default config (configs/fx570esplus.txt)");
			cfgpath = "configs/fx570esplus.txt";
		}
		spawn(cfgpath);
	}

	@Override
	public void windowOpened(WindowEvent e) {
		
	}
	/**
	 * Only clears running; the loop thread then finishes its pass and exits the JVM.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		stopEmu();
	}
	@Override
	public void windowClosed(WindowEvent e) {
		
	}
	@Override
	public void windowIconified(WindowEvent e) {
		
	}
	@Override
	public void windowDeiconified(WindowEvent e) {
		
	}
	@Override
	public void windowActivated(WindowEvent e) {
		
	}
	@Override
	public void windowDeactivated(WindowEvent e) {
		
	}
}
