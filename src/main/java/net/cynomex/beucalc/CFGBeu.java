/*
 * Holds the path of beubeu.txt in the given data directory and reads its appdata flag at
 * construction. Lines are key:value, and blank or # lines are skipped. appletMode forces appdata
 * to true after the file is read, overriding the file.
 */
package net.cynomex.beucalc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class CFGBeu {
	
	public File optionsFile;
	
	public boolean appdata;
	
	public BeuCalc emu;
	
	public CFGBeu(BeuCalc e, File dataDir) {
		emu = e;
		
		optionsFile = new File(dataDir, "beubeu.txt");
		
		appdata = false;

		loadSettings();
		if (BeuCalc.appletMode) appdata = true;
	}
	
	public void loadSettings() {
		File file = optionsFile;
		try {
			if(file.exists()) {
				try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
				    String line = null;
				    while((line = bufferedReader.readLine()) != null) {
				    	if(line.length() != 0 && !line.startsWith("#")) {
							String[] parts = line.split(":");
							// A line with no colon leaves parts with one entry, so parts[1] throws
							// and the catch ends reading the rest of the file.
							if(parts[0].equalsIgnoreCase("appdata"))	appdata = parts[1].equalsIgnoreCase("true");
						}
				    }
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
}
