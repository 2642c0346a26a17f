/*
 * Fixed-length byte buffer for text, with an image 12 pixels wide per character; getString reads
 * it as unsigned characters up to the first zero byte or the full length.
 */
package net.cynomex.calc.ui;

import java.awt.image.BufferedImage;

import net.cynomex.beucalc.Util;

public class InputBox {
	
	public BufferedImage img;
	public int length;
	public int cursor;
	public byte[] input;
	
	public InputBox(int length) {
		this.length = length;
		this.img = new BufferedImage(length * 12, 16, BufferedImage.TYPE_INT_RGB);
		this.input = new byte[length];
	}
	
	public char getChar(int indx) {
		return (char)getData(indx);
	}
	
	public int getData(int indx) {
		return Util.byteValue(input[indx]);
	}
	
	public String getString() {
		String s = "";
		for(int i = 0; i < length; i++) {
			if(getData(i) == 0) break;
			s += getChar(i);
		}
		return s;
	}
	
	public void render() {
		
	}
	
}
