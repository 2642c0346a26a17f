/*
 * Per-calculator settings read from a key:value config file, plus tables of keyboard labels.
 * loadConfig builds a Config and, when a kcFile key is present, loads key-code names into
 * KeyCodes. loadKBFromRom then reads the ROM key table at offset kc and fills kbLabel and
 * KeyCodes.kcButtons, and initButtonKeys copies those button indexes into BeuCalc.kbchar, so it
 * must run after loadKBFromRom. Labels can also be read from, or saved to, an octal-indexed text
 * file, and static helpers classify calcType values.
 */
package net.cynomex.beucalc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

public class Config {
	
	public static final int TYPE_2S = 2;
	public static final int TYPE_ES = 3;
	public static final int TYPE_CW_X = 4;
	public static final int TYPE_CWII = 5;
	public static final int TYPE_CWFUTURE = 6;
	public static final int TYPE_SOLARII = 257;
	public static final int TYPE_2LINE = 258;
	public static final int TYPE_FX5800P = 259;
	public static final int TYPE_TI_MATHPRINT = 513;
	
	public int calcType;
	public int csrMask, pd, tps;
	public String romfile;
	public String flashfile;
	public String kbFile;
	public boolean emuROM, noCSR;
	/**
	 * Base address in the ROM of the key-code table read by loadKBFromRom, set by the keyOffset
	 * key.
	 */
	public int kc;
	/**
	 * 56 labels indexed by (KO << 3) | KI, the same packing ButtonHandler uses for button ids.
	 */
	public String[] kbLabel;
	
	public boolean legacyKO;
	
	public Config () {
		
	}
	
	public void loadKB() {
		System.out.println("KB: " + kbFile);
		loadKBFromFile(new File(BeuCalc.calcFolder, kbFile));
	}
	
	public void loadKBFromRom(byte[] rom) {
		// 56 slots cover KO up to 6 and KI up to 7, since the highest index is (6<<3)|7 = 55.
		kbLabel = new String[56];
		// Resets every key-code mapping to -1, so codes that this ROM lacks stay unmapped.
		KeyCodes.createButtonArray();
		for(int ki=0; ki<8; ki++) {
			for(int ko=0; ko<7; ko++) {
				// The ROM table is read KI-major with a stride of eight per KI, though only seven
				// KO entries are used, so KI 2, KO 5 reads kc + 21.
				int offset = (ki<<3)|ko;
				int addr = Util.shortValue(kc + offset);
				int id = Util.byteValue(rom[addr]);
				// Code 0 marks an empty slot, which is skipped and leaves its label null.
				if (id != 0) {
					// The stored index swaps the order to (KO << 3) | KI, so KI 2, KO 5 becomes
					// 42.
					int indx = (ko << 3)|ki;
					KeyCodes.kcButtons[id] = indx;
					// Requires loadKC to have filled keycodes first; a code with no loaded name
					// gets its hex value followed by "?".
					if(KeyCodes.keycodes[id] != null) kbLabel[indx] = KeyCodes.keycodes[id];
					else kbLabel[indx] = Util.byteToHex(id) + "?";
				}
			}
		}
	}
		
	/**
	 * Maps typed characters to button indexes through kcButtons. Digits use their ASCII value 0x30
	 * to 0x39 as key code, and a code the ROM lacks copies -1.
	 */
	public void initButtonKeys() {
		for(int i=0; i<10; i++) {
			int val = 0x30|i;
			BeuCalc.kbchar[val] = KeyCodes.kcButtons[val];
		}
		
		// Punctuation uses its ASCII value as key code too, except *, /, ! and ^, whose key codes
		// differ from the characters.
		BeuCalc.kbchar[Util.charToByte('%')] = KeyCodes.kcButtons[0x25]; // %
		BeuCalc.kbchar[Util.charToByte('(')] = KeyCodes.kcButtons[0x28]; // (
		BeuCalc.kbchar[Util.charToByte(')')] = KeyCodes.kcButtons[0x29]; // )
		BeuCalc.kbchar[Util.charToByte('+')] = KeyCodes.kcButtons[0x2b]; // +
		BeuCalc.kbchar[Util.charToByte(',')] = KeyCodes.kcButtons[0x2c]; // ,
		BeuCalc.kbchar[Util.charToByte('-')] = KeyCodes.kcButtons[0x2d]; // -
		BeuCalc.kbchar[Util.charToByte('.')] = KeyCodes.kcButtons[0x2e]; // .
		BeuCalc.kbchar[Util.charToByte(':')] = KeyCodes.kcButtons[0x3a]; // :
		BeuCalc.kbchar[Util.charToByte('=')] = KeyCodes.kcButtons[0x3d]; // =
		BeuCalc.kbchar[Util.charToByte('*')] = KeyCodes.kcButtons[0x4e]; // *
		BeuCalc.kbchar[Util.charToByte('/')] = KeyCodes.kcButtons[0x4f]; // /
		BeuCalc.kbchar[Util.charToByte('!')] = KeyCodes.kcButtons[0x57]; // !
		BeuCalc.kbchar[Util.charToByte('^')] = KeyCodes.kcButtons[0xd2]; // ^
		// Escape, enter and backspace map through the control-character slots 27, 10 and 8.
		BeuCalc.kbchar[27] = KeyCodes.kcButtons[0xe6]; // escape
		BeuCalc.kbchar[10] = KeyCodes.kcButtons[0xf0]; // enter
		BeuCalc.kbchar[8] = KeyCodes.kcButtons[0xfe]; // backspace, delete
	}

	
	/**
	 * Keys absent from the file stay null, and a line whose index does not parse throws and ends
	 * reading the file.
	 */
	public void loadKBFromFile(File file) {
		kbLabel = new String[56];
		try {
			if(file.exists()) {
				try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
				    String line = null;
				    while((line = bufferedReader.readLine()) != null) {
				    	if(line.length() != 0 && !line.startsWith("#")) {
				    		// Three octal digits give the KO digit then the KI digit, so "052" is
				    		// KO 5, KI 2, index 42, and the label starts after one separator
				    		// character.
				    		int indx = Integer.parseInt(line.substring(0, 3), 8);
				    		String label = line.substring(4);
				    		kbLabel[indx] = label;
				    	}
				    }
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Writes one id:label line per non-null label, ordered by KI then KO, with a blank line after
	 * each KI group.
	 */
	public static void saveKB(String[] kb, File configFile) {
		try {
			FileWriter fileWriter = new FileWriter(configFile);
			PrintWriter writer = new PrintWriter(fileWriter);

			for(int ki=0; ki<8; ki++) {
				for(int ko=0; ko<7; ko++) {
					int id = (ko<<3)|ki;
					if (kb[id] != null)
						writer.println(Util.byteToOctal((byte) id) + ":" + kb[id]);
				}
				writer.println();
			}
			
			writer.close();
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Keys match case-insensitively, unknown keys are ignored and later lines overwrite earlier
	 * ones. type, keyOffset and csrMask go through Integer.decode, so a 0x prefix works, while pd
	 * and tps must be decimal. csrMask stays -1 unless the file sets it.
	 */
	public static Config loadConfig(File file) {
		Config cfg = new Config();
		cfg.csrMask = -1;
		cfg.noCSR = false;
		String kcFile = null;
		try {
			if(file.exists()) {
				try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
				    String line = null;
				    while((line = bufferedReader.readLine()) != null) {
				    	if(line.length() != 0 && !line.startsWith("#")) {
							// Only parts[1] is kept, so a value containing ':' is cut at that
							// colon, and a missing value throws and ends reading the file.
							String[] parts = line.split(":");
							if(parts[0].equalsIgnoreCase("type"))			cfg.calcType = Integer.decode(parts[1]);
							if(parts[0].equalsIgnoreCase("romfile"))		cfg.romfile = parts[1];
							if(parts[0].equalsIgnoreCase("flashfile"))		cfg.flashfile = parts[1];
							if(parts[0].equalsIgnoreCase("kbFile"))		cfg.kbFile = parts[1];
							
							if(parts[0].equalsIgnoreCase("kcFile"))		kcFile = parts[1];
							if(parts[0].equalsIgnoreCase("keyOffset"))	cfg.kc = Integer.decode(parts[1]);

							if(parts[0].equalsIgnoreCase("emulator"))		cfg.emuROM = parts[1].equalsIgnoreCase("true");
							if(parts[0].equalsIgnoreCase("noCSR"))			cfg.noCSR = parts[1].equalsIgnoreCase("true");
							if(parts[0].equalsIgnoreCase("legacyKO"))		cfg.legacyKO = parts[1].equalsIgnoreCase("true");
							if(parts[0].equalsIgnoreCase("csrMask"))		cfg.csrMask = Integer.decode(parts[1]);
						
							if (parts[0].equalsIgnoreCase("pd"))			cfg.pd = Integer.parseInt(parts[1]);
							if (parts[0].equalsIgnoreCase("tps"))			cfg.tps = Integer.parseInt(parts[1]);
				    	}
				    }
				}
			}
		} catch (Exception e) { e.printStackTrace(); }

		// Key codes load after the file is closed, replacing the shared static KeyCodes table.
		if (kcFile != null) KeyCodes.loadKC(kcFile);
		
		return cfg;
	}
	
	/**
	 * Unlike loadConfig, this leaves csrMask at 0 rather than -1, and flashfile, kc and the flags
	 * keep their Java defaults.
	 */
	public static Config sampleConfig() {
		Config cfg = new Config();
		
		cfg.calcType = Config.TYPE_ES;
		cfg.romfile = "roms/gy454xe.bin";
        cfg.kbFile = "kb/fx570esp.txt";
        cfg.emuROM = false;
        
        cfg.pd = -1;
        cfg.tps = -1;
        
        return cfg;
	}
	
	/**
	 * Only type, romfile, kbFile, emulator, csrMask, pd and tps are written, so reloading this
	 * file leaves flashfile, kcFile, keyOffset, noCSR and legacyKO at their defaults.
	 */
	public static void saveConfig(Config cfg, File configFile) {
		try {
			FileWriter fileWriter = new FileWriter(configFile);
			PrintWriter writer = new PrintWriter(fileWriter);
			writer.println("type:" + cfg.calcType);
			writer.println("romfile:" + cfg.romfile);
			writer.println("kbFile:" + cfg.kbFile);
			writer.println("emulator:" + cfg.emuROM);
			
			writer.println("csrMask:" + cfg.csrMask);
			
			writer.println("pd:" + cfg.pd);
			writer.println("tps:" + cfg.tps);
			
			writer.close();
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Accepts types 2 to 5 plus SOLARII, FX5800P and TI_MATHPRINT; TYPE_CWFUTURE (6) and
	 * TYPE_2LINE are rejected.
	 */
	public static boolean isTypeValid(int calcType) {
		if(calcType == Config.TYPE_SOLARII)									return true;
		if(calcType == Config.TYPE_FX5800P)									return true;
		if(calcType == Config.TYPE_TI_MATHPRINT)							return true;
		if(calcType >= Config.TYPE_2S && calcType < Config.TYPE_CWFUTURE)	return true;
		return false;
	}
	
	/**
	 * True for 2 through 6, that is TYPE_2S through TYPE_CWFUTURE inclusive.
	 */
	public static boolean isTypeMain(int calcType) {
		if(calcType >= Config.TYPE_2S && calcType < Config.TYPE_CWFUTURE + 1)	return true;
		return false;
	}
	
	/**
	 * 2S and SOLARII give 0x00, ES gives 0x01, and every other type gives 0x0f.
	 */
	public static int getDefaultCSR_MASK(int calcType) {
		if(calcType == Config.TYPE_2S)			return 0x00;
		if(calcType == Config.TYPE_SOLARII)		return 0x00;
		if(calcType == Config.TYPE_ES)			return 0x01;
		
		return 0x0f;
	}
	
	/**
	 * True for 4 through 7, which covers TYPE_CW_X, TYPE_CWII and TYPE_CWFUTURE among the
	 * constants.
	 */
	public static boolean isTypeClasswiz(int calcType) {
		if(calcType > Config.TYPE_ES && calcType < 8)	return true;
		return false;
	}

}
