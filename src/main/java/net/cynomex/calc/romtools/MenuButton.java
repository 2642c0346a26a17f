/*
 * Mouse listener that turns a press into a MenuViewer action by id: 0 and up pick an option, -1 to
 * -3 are back, up and down, and -4 steps to the next menu number.
 */
package net.cynomex.calc.romtools;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class MenuButton implements MouseListener {

	public int bid;
	public MenuViewer viewer;
	
	public MenuButton(MenuViewer viewer, int id) {
		this.bid = id;
		this.viewer = viewer;
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {

	}

	@Override
	public void mousePressed(MouseEvent e) {
		if(bid > -1) viewer.optionButton(bid);
		if(bid == -1) viewer.backButton();
		if(bid == -2) viewer.upButton();
		if(bid == -3) viewer.downButton();
		// Masking with 0x3F keeps the number in 0..63, so from menu 0x3F this steps to 0.
		if(bid == -4) viewer.next = (viewer.menu + 1) & 0x3F;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		
	}

	@Override
	public void mouseExited(MouseEvent e) {
		
	}

}
