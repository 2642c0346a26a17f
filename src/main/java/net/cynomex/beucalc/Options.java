/*
 * Display colours read from a key:value options file. When the file is missing, loadOptions writes
 * the defaults there and returns them. Keys absent from the file keep the constructor defaults.
 */
package net.cynomex.beucalc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

public class Options {
	
	public int bgClr, fgClr, offClr, onClr;
	
	public Options() {
		bgClr = 0xff;
		fgClr = 0xffffff;
		offClr = 0x0;
		onClr = 0xffff;
	}
	
	/**
	 * Unknown keys are ignored, and a malformed value throws, so the catch returns the colours
	 * read so far with the rest at their defaults.
	 */
	public static Options loadOptions(File file) {
		Options op = new Options();
		
		try {
			if(file.exists()) {
				try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
				    String line = null;
				    while((line = bufferedReader.readLine()) != null) {
				    	if(line.length() != 0 && !line.startsWith("#")) {
							String[] parts = line.split(":");
							// Integer.decode accepts the 0x form written by saveOptions as well as
							// plain decimal.
							if(parts[0].equalsIgnoreCase("bgClr"))	op.bgClr = Integer.decode(parts[1]);
							if(parts[0].equalsIgnoreCase("fgClr"))	op.fgClr = Integer.decode(parts[1]);
							if(parts[0].equalsIgnoreCase("offClr"))	op.offClr = Integer.decode(parts[1]);
							if(parts[0].equalsIgnoreCase("onClr"))	op.onClr = Integer.decode(parts[1]);
				    	}
				    }
				}
			} else {
				System.out.println("saving default options");
				saveOptions(op, file);
			}
		} catch (Exception e) { e.printStackTrace(); }
		
		return op;
	}
	
	public static void saveOptions(Options opt, File file) {
		try {
			FileWriter fileWriter = new FileWriter(file);
			PrintWriter writer = new PrintWriter(fileWriter);
			
			// The 0x prefix makes Integer.decode in loadOptions parse the value as hexadecimal.
			writer.println("bgClr:0x" + Util.rgbToHex(opt.bgClr));
			writer.println("fgClr:0x" + Util.rgbToHex(opt.fgClr));
			
			writer.println("offClr:0x" + Util.rgbToHex(opt.offClr));
			writer.println("onClr:0x" + Util.rgbToHex(opt.onClr));
			
			writer.close();
		} catch (Exception e) { e.printStackTrace(); }
	}

}
