/*
 * Static helpers for loading and saving raw binary files, masking ints to byte, word or 31-bit
 * width, and formatting values as fixed-width hex, binary or octal text. Every formatter indexes
 * the one shared digit table with a nibble or three-bit group, so each call gives a string of
 * exactly its digit count. isEmuWait tests bits of an emulator status byte.
 */
package net.cynomex.beucalc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// misc static utility functions
public class Util {

	//save a file
	public static void saveBin(String fName, byte[] data) {
		// Any exception is printed and swallowed, so the caller never learns whether the write
		// succeeded.
		try {
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(fName)));
			dos.write(data);
			dos.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	//load a file
	public static byte[] loadBin(File f, int length) {
		// The buffer is allocated before the file is opened, so on an IOException the caller still
		// gets a length-sized array with zeros wherever nothing was read; a file shorter than
		// length makes readFully fail in this way.
		byte[] data = new byte[length];
		try (DataInputStream dis = new DataInputStream(new FileInputStream(f))) {
			dis.readFully(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

    public static int byteValue(int in) {
        return in & 0xFF;
    }
    public static int shortValue(int in) {
        return (in & 0xFFFF);
    }
    public static int align(int in) { //used for word/longword aligning addresses
        // Clearing bit 0 rounds down to an even address, e.g. 0x8E03 becomes 0x8E02.
        return (in & (~1));
    }
    public static int altValue(int in) {
        return (in & 0x7FFFFFFF);
    }

    public static int charToByte(char c) {
        return Util.byteValue(c);
    }

    public static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    public static String byteToHex(int v) {
        // Masking first keeps the table index in range for negative input, so -1 gives "FF".
        v &= 0xFF;
        char[] hexChars = new char[2];
        hexChars[0] = HEX_ARRAY[v >>> 4];
        hexChars[1] = HEX_ARRAY[v & 0x0F];
        return new String(hexChars);
    }
    public static String shortToHex(int v) {
        v &= 0xFFFF;
        char[] hexChars = new char[4];
        hexChars[0] = HEX_ARRAY[v >>> 12];
        hexChars[1] = HEX_ARRAY[(v >>> 8) & 0x0F];
        hexChars[2] = HEX_ARRAY[(v >>> 4) & 0x0F];
        hexChars[3] = HEX_ARRAY[v & 0x0F];
        return new String(hexChars);
    }
    public static String intToHex(int v) {
        char[] hexChars = new char[8];
        // The unsigned shift keeps the top nibble in 0..15 even for negative values, e.g.
        // 0x80000000 gives "80000000".
        hexChars[0] = HEX_ARRAY[v >>> 28];
        hexChars[1] = HEX_ARRAY[(v >>> 24) & 0x0F];
        hexChars[2] = HEX_ARRAY[(v >>> 20) & 0x0F];
        hexChars[3] = HEX_ARRAY[(v >>> 16) & 0x0F];
        hexChars[4] = HEX_ARRAY[(v >>> 12) & 0x0F];
        hexChars[5] = HEX_ARRAY[(v >>> 8) & 0x0F];
        hexChars[6] = HEX_ARRAY[(v >>> 4) & 0x0F];
        hexChars[7] = HEX_ARRAY[v & 0x0F];
        return new String(hexChars);
    }
    public static String rgbToHex(int v) { //uses the bottom 3 bytes of an int
        v &= 0x00FFFFFF;
        char[] hexChars = new char[6];
        hexChars[0] = HEX_ARRAY[v >>> 20];
        hexChars[1] = HEX_ARRAY[(v >>> 16) & 0x0F];
        hexChars[2] = HEX_ARRAY[(v >>> 12) & 0x0F];
        hexChars[3] = HEX_ARRAY[(v >>> 8) & 0x0F];
        hexChars[4] = HEX_ARRAY[(v >>> 4) & 0x0F];
        hexChars[5] = HEX_ARRAY[v & 0x0F];
        return new String(hexChars);
    }
    public static String byteToBinary(byte bytes) {
        char[] hexChars = new char[8];
        int v = bytes & 0xFF;
        for (int i = 0; i < 8; i++) {
            // 7^i equals 7-i here, so bit 0 lands last; '0'|1 is '1' because '0' is 0x30.
            hexChars[7^i] = (char) ('0' | ((v >>> i) & 1));
        }
        return new String(hexChars);
    }
    public static String byteToOctal(byte bytes) {
        char[] hexChars = new char[3];
        int v = bytes & 0xFF;
        // Octal digits reuse the first eight table entries, and the top digit only holds bits 6
        // and 7, so it is never above 3.
        hexChars[0] = HEX_ARRAY[(v >>> 6) & 7];
        hexChars[1] = HEX_ARRAY[(v >>> 3) & 7];
        hexChars[2] = HEX_ARRAY[v & 7];
        return new String(hexChars);
    }

	//returns true if emu_status has a value that means the emulator is in WAIT mode
	public static boolean isEmuWait(int emu_status) {
		// True when any of bits 1 to 3 is set while bit 0 is clear, e.g. 0x02 gives true and 0x03
		// gives false.
		if ((emu_status & 14) != 0 && (emu_status & 1) == 0) return true;
		return false;
	}
	
}
