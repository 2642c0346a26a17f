/*
 * Mouse listener for one on-screen button. Pressing or releasing sets the emulator's button and
 * btkb entries for its id when the id is not negative. Each click on ids -2, -4 or -5 toggles
 * pause, toggles holdS7 or raises interrupt 9, and every click stores the id in emu.action.
 */
package net.cynomex.beucalc;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class ButtonHandler implements MouseListener {
	
	public int bid;
	public BeuCalc emu;
	
	public ButtonHandler (BeuCalc emulator, int buttonId) {
		bid = buttonId;
		emu = emulator;
	}
	
	public void setPressed(boolean pressed) {
		
		if(bid > -1) {
			if(pressed) {
				// The id packs KI in its low three bits and KO above them, so id 19 gives KI 3 and
				// KO 2.
				int ki = bid & 7;
				int ko = bid >>> 3;
				System.out.println("KI: " + ki + ", KO: " + ko);
			}
			emu.button[bid] = pressed;
			emu.btkb[bid] = pressed;
		}
		
	}
	
	public void mouseClicked(MouseEvent e) {
		if(bid == -2) emu.pause = !emu.pause;
		if(bid == -4) emu.holdS7 = !emu.holdS7;
		if(bid == -5) emu.core.raiseInt(9);
		
		emu.action = bid;
	}
	
	public void mousePressed(MouseEvent e) {
		setPressed(true);
	}
	
	public void mouseReleased(MouseEvent e) {
		emu.requestFocus();
		setPressed(false);
	}
	
	public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
	
}
