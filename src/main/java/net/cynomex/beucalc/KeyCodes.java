/*
 * Static tables shared by the emulator. keycodes maps a ROM key code to its name, loaded from a
 * text file in the calculator folder, and kcButtons maps a key code to a button index, or -1 when
 * no button has it.
 */
package net.cynomex.beucalc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class KeyCodes {
	
	public static String[] keycodes;
	
	public static int[] kcButtons;
	
	public static void createButtonArray() {
		kcButtons = new int[256];
		for(int i=0; i<256; i++) {
			kcButtons[i] = -1;
		}
	}
	
	public static void loadKC(String filename) {
		keycodes = new String[256];
		System.out.println("load keycodes: " + filename);
		
		File file = new File(BeuCalc.calcFolder, filename);
		
		try {
			if(file.exists()) {
				try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
				    String line = null;
				    while((line = bufferedReader.readLine()) != null) {
				    	if(line.length() != 0 && !line.startsWith("#")) {
				    		// Two hex digits, then one separator character and the name, so "4e:*"
				    		// names code 0x4e; the table is replaced even when the file is
				    		// missing.
				    		int indx = Integer.parseInt(line.substring(0, 2), 16);
				    		String label = line.substring(3);
				    		keycodes[indx] = label;
				    	}
				    }
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
}
