/*
 * Renders a seven-segment display from a 256-entry segment bit array into images. renderOutput
 * fills the output with a background colour, draws the eleven-digit main row and the two exponent
 * digits into small images, and scales both onto the output. On segments are drawn as 0xffff and
 * off segments as 0.
 */
package net.cynomex.beucalc;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class DispSolarII {
	
	public static DispSolarII instance;
	
	public static final int TYPE_NONE = 0;
	public static final int TYPE_POINT = 1;
	public static final int TYPE_EXP = 2;
	
	/**
	 * Segment state read by the renderers; nothing here writes it, so it must be set before
	 * rendering.
	 */
	public boolean[] bits = new boolean[256];

	public BufferedImage main, exp, output;
	
	public DispSolarII() {
		main = new BufferedImage(80, 9, BufferedImage.TYPE_INT_RGB);
		exp = new BufferedImage(15, 9, BufferedImage.TYPE_INT_RGB);
		output = new BufferedImage(384, 64, BufferedImage.TYPE_INT_RGB);
	}
	
	/**
	 * Reads the left, top and right segments at indx..indx+2, the lower-left, middle and
	 * lower-right at indx+64..66, the bottom at indx+129 and the point at indx+130. Each segment
	 * lights two pixels of a 4-by-7 cell at x, y in a buffer w pixels wide.
	 */
	public void renderSevenSegment(int indx, int type, int[] data, int x, int y, int w) {
		int ell = bits[indx] ? 0xffff : 0x0000;
		int elt = bits[indx + 1] ? 0xffff : 0x0000;
		int err = bits[indx + 2] ? 0xffff : 0x0000;

		int elb = bits[indx + 64] ? 0xffff : 0x0000;
		int elm = bits[indx + 65] ? 0xffff : 0x0000;
		int erb = bits[indx + 66] ? 0xffff : 0x0000;

		int eb = bits[indx + 129] ? 0xffff : 0x0000;

		int ep = bits[indx + 130] ? 0xffff : 0x0000;
		
		data[xyToIndx(x, y + 1, w)] = ell;
		data[xyToIndx(x, y + 2, w)] = ell;
		
		data[xyToIndx(x + 1, y, w)] = elt;
		data[xyToIndx(x + 2, y, w)] = elt;
		
		data[xyToIndx(x + 3, y + 1, w)] = err;
		data[xyToIndx(x + 3, y + 2, w)] = err;
		
		data[xyToIndx(x, y + 4, w)] = elb;
		data[xyToIndx(x, y + 5, w)] = elb;
		
		data[xyToIndx(x + 1, y + 3, w)] = elm;
		data[xyToIndx(x + 2, y + 3, w)] = elm;
		
		data[xyToIndx(x + 3, y + 4, w)] = erb;
		data[xyToIndx(x + 3, y + 5, w)] = erb;
		
		data[xyToIndx(x + 1, y + 6, w)] = eb;
		data[xyToIndx(x + 2, y + 6, w)] = eb;
		
		// Point
		if(type == TYPE_POINT) data[xyToIndx(x + 5, y + 6, w)] = ep;
		// Exp
		if(type == TYPE_EXP) {
			// The exponent cell reads indx + 128 instead and draws it two pixels left of the digit
			// on the middle row.
			ep = bits[indx + 128] ? 0xffff : 0x0000;
			data[xyToIndx(x - 2, y + 3, w)] = ep;
		}
	}
	
	public void renderMain() {
		int[] data = ((DataBufferInt) main.getRaster().getDataBuffer()).getData();
		clearScreen(data, 0);
		for(int i=0; i<11; i++) {
			// Digit i starts at bit ((i+1)*4)+1, so digit 0 is at 5 and digit 10 is at 45, and the
			// digits sit 7 pixels apart.
			int idx = ((i + 1) << 2)|1;
			int x = 2 + i*7;
			renderSevenSegment(idx, TYPE_POINT, data, x, 1, 80);
		}
	}
	
	public void renderEXP() {
		int[] data = ((DataBufferInt) exp.getRaster().getDataBuffer()).getData();
		clearScreen(data, 0);
		// Exponent cells start at bits 49 and 53, continuing the 4-bit stride after the main row's
		// last digit at 45.
		renderSevenSegment(49, TYPE_EXP, data, 3, 1, 15);
		renderSevenSegment(53, TYPE_NONE, data, 8, 1, 15);
	}
	
	public void renderOutput() {
		final int[] mData = ((DataBufferInt) output.getRaster().getDataBuffer()).getData();
		clearScreen(mData, 0x4f4f);
		
		Graphics g = output.getGraphics();
		renderMain();
		// Scales the 80x9 main image by 4; the exponent draw below scales the 15x9 image by 3.
		g.drawImage(main, 8, 12, 320, 36, null);
		
		renderEXP();
		g.drawImage(exp, 331, 12, 45, 27, null);
	}
	
	private static void clearScreen(int[] data, int clr) {
		for(int i=0; i<data.length; i++) {
			data[i] = clr;
		}
	}
	
	public static int xyToIndx(int x, int y, int w) {
		return y*w + x;
	}

}
