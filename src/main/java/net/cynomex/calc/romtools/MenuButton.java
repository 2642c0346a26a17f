package net.cynomex.calc.romtools;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class MenuButton implements MouseListener {

	public int bid;
	public MenuViewer game;
	
	public MenuButton(MenuViewer game, int id) {
		this.bid = id;
		this.game = game;
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {

	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Ids 0..7 are the option buttons; negative ids pick the navigation actions below.
		if(bid > -1) game.optionButton(bid);
		if(bid == -1) game.leftButton();
		if(bid == -2) game.upButton();
		if(bid == -3) game.downButton();
		// INC MENU steps to the following menu number and wraps within 0..63, so menu 63 goes to
		// 0.
		if(bid == -4) game.next = (game.menu + 1) & 0x3F;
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
