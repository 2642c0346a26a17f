/*
 * Shows 16-byte menu records read from ROM at menu_start plus menu times 16: the menu's text lines
 * go into a 96 by 33 image drawn four times larger, beside a dump of the record's fields. start
 * adds the buttons and launches a thread that loops over tick and repaint. Buttons only set next,
 * which is written on the AWT event thread and read by that loop. tick reloads when next differs
 * from menu, calling nextMenu, updateStrings and updateOutput in that order.
 */
package net.cynomex.calc.romtools;

import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;

import net.cynomex.beucalc.Util;

public class MenuViewer extends Panel implements Runnable {
	
	/**
	 * Base ROM address of menu record 0; while it is 0 the loop only repaints.
	 */
	public static int menu_start = 0x21b4;
	
	public BufferedImage bufferedScreen = new BufferedImage(560, 440, BufferedImage.TYPE_INT_RGB);
	
	public BufferedImage output;
	public int next, prev, menu;
	/**
	 * Byte offsets from the menu's text address to the start of each of its four lines.
	 */
	public int[] menuLines;
	
	public String[] stringData;
	
	public void start() {
		this.setSize(1024, 768);
		new Thread(this).start();
		this.setLayout(null);
		initButtons();
	}

	public void initButtons() {
		Button button = new Button();
		button.setBounds(112 + 32, 160 + 16, 48, 32);
		button.setLabel("BACK");
		button.addMouseListener(new MenuButton(this, -1));
		add(button);
		
		Button button2 = new Button();
		button2.setBounds(168 + 32, 160 + -2, 48, 32);
		button2.setLabel("UP");
		button2.addMouseListener(new MenuButton(this, -2));
		add(button2);
		
		Button button3 = new Button();
		button3.setBounds(168 + 32, 160 + 34, 48, 32);
		button3.setLabel("DOWN");
		button3.addMouseListener(new MenuButton(this, -3));
		add(button3);
		
		Button button4 = new Button();
		button4.setBounds(288 + 32, 160 + -2, 64, 24);
		button4.setLabel("INC MENU");
		button4.addMouseListener(new MenuButton(this, -4));
		add(button4);
		
		// With no layout manager, these absolute bounds form a keypad grid 36 pixels apart: 7 and
		// 8 on top, 4 to 6 in the middle, 1 to 3 at the bottom.
		addOptionButton(0, 104 + 32, 160 + 160);
		addOptionButton(1, 140 + 32, 160 + 160);
		addOptionButton(2, 176 + 32, 160 + 160);
		addOptionButton(3, 104 + 32, 160 + 124);
		addOptionButton(4, 140 + 32, 160 + 124);
		addOptionButton(5, 176 + 32, 160 + 124);
		addOptionButton(6, 104 + 32, 160 +  88);
		addOptionButton(7, 140 + 32, 160 +  88);
	}
	
	public void addOptionButton(int id, int x, int y) {
		Button button = new Button();
		button.setBounds(x, y, 32, 32);
		button.setLabel((id + 1)+"");
		button.addMouseListener(new MenuButton(this, id));
		add(button);
	}

	@Override
	public void run() {
		output = new BufferedImage(96, 33, BufferedImage.TYPE_INT_RGB);
		menuLines = new int[4];
		// menu -1 differs from next 2, so the first tick loads menu 2.
		menu = -1;
		next = 2;
		
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] names = env.getAvailableFontFamilyNames();
        for(int i = 0; i < names.length; i++) {
        	System.out.println(names[i]);
        }
		while(true) {
			if(menu_start != 0) tick();
			repaint();
		}
	}
	
	public void tick() {
		if(next != menu) {
			
			nextMenu();
			updateStrings();
			updateOutput();
			
		}
	}
	
	public void nextMenu() {
		// prev keeps the menu being left, for backButton.
		prev = menu;
		menu = next;
		menuLines[0] = 0;
		int line = 0;
		int addr = getMenuShort(0);
		int indx = 0;
		// Counts zero terminators from the text address; after three, menuLines holds four line
		// starts, e.g. bytes A B 0 C 0 0 give 0, 3, 5, 6.
		while(line < 3) {
			int chr = ROM.getByte(addr + indx);
			indx++;
			if(chr == 0) {
				line++;
				menuLines[line] = indx;
			}
		}
	}
	
	public void updateStrings() {
		stringData = new String[4];
		int addr = getMenuShort(0);
		for(int i = 0; i < 4; i++) {
			int indx = menuLines[i];
			if(ROM.getByte(addr + indx) == 0) continue;
			int strAddr = addr + indx;
			int strI = 0;
			stringData[i] = "";
			while(strI < 16 && ROM.getByte(strAddr + strI) != 0) {
				stringData[i] += (char)ROM.getByte(strAddr + strI);
				strI++;
			}
		}
	}
	
	public void updateOutput() {
		clearScreen();
		
		Graphics g2 = output.getGraphics();
		g2.setFont(new Font("ESPScreen Small", Font.PLAIN, 8));
		g2.setColor(new Color(0x222266));
		for(int i = 0; i < stringData.length; i++) {
			String str = stringData[i];
			if(str != null) {
				// Baselines 8, 16, 24 and 32 keep all four lines inside the 33-pixel-high image.
				g2.drawString(str, 0, 8 + 8 * i);
			}
		}
	}
	
	public void clearScreen() {
		int[] mData = ((DataBufferInt)output.getRaster().getDataBuffer()).getData();
		for(int i = 0; i < mData.length; i++) mData[i] = 0xBBEECC;
		// i << 2 blackens every fourth top-row pixel (0, 4 … 92); pixels 96 to 3071, rows 1 to 31,
		// then get a darker fill, leaving the last row in the first color.
		for(int i = 0; i < 24; i++) mData[i << 2] = 0;
		for(int i = 96; i < 3072; i++) mData[i] = 0x99CCCC;
	}
	
	public int getMenuAddr() {
		// With the default base, menu 2 starts at 0x21d4.
		return menu_start + (menu << 4);
	}
	
	public int getMenuByte(int i) {
		return ROM.getByte(getMenuAddr() + i);
	}
	
	public int getMenuShort(int i) {
		return ROM.getShort(getMenuAddr() + i);
	}
	
	public void gotoMenu(int id) {
		// A target of 0 means no link, so a zero field leaves the current menu.
		if(id != 0) next = id;
	}
	
	public void optionButton(int id) {
		int val = getMenuByte(4 + id);
		// 7 ^ id maps option 0 to bit 7 and option 7 to bit 0, e.g. id 2 tests 0x20; a clear bit
		// means byte 4 + id names a menu.
		int test = 1 << (7 ^ id);
		boolean submenu = (getMenuByte(2) & test) == 0;
		if(submenu) {
			gotoMenu(val);
		}
	}
	
	public void upButton() {
		gotoMenu(getMenuByte(12));
	}
	
	public void downButton() {
		gotoMenu(getMenuByte(13));
	}
	
	public void backButton() {
		int val = getMenuByte(14);
		// Values 0xFC to 0xFF return to prev; since nextMenu then sets prev to the menu just left,
		// repeated presses alternate between two menus.
		if((val & 0xFC) == 0xFC) {
			gotoMenu(prev);
		} else {
			gotoMenu(getMenuByte(14));
		}
	}
	
	@Override
	public void update(Graphics g) {
		// Calling paint directly skips the default clear of the panel.
		paint(g);
	}
	
	@Override
	public void paint(Graphics g) {
		int[] mData = ((DataBufferInt)bufferedScreen.getRaster().getDataBuffer()).getData();
		for(int i = 0; i < mData.length; i++) {
			mData[i] = 0x6F6F6F;
		}
		g.setColor(new Color(0xFFFFFF));
		
		renderOutput();
		renderInfo();

		g.drawImage(bufferedScreen, 0, 0, null);
	}
	
	public void renderInfo() {
		Graphics g = bufferedScreen.getGraphics();
		
		int offset0 = 420;
		
		g.drawString("Menu Info: ", offset0, 36);
		g.drawString("Menu: " + Util.byteToHex(menu), offset0, 60);
		g.drawString("TextAddr: " + Util.shortToHex(get16(0)), offset0, 76);
		g.drawString("OptMask: " + Util.byteToBinary(get8(2)), offset0, 88);
		g.drawString("idk: " + Util.byteToBinary(get8(3)), offset0, 100);
		for(int i = 0; i < 8; i++) g.drawString("Opt_" + (i + 1) + ": " + Util.byteToHex(get8(4 + i)), offset0, 112 + i * 12);
		g.drawString("UP: " + Util.byteToHex(get8(12)), offset0, 210);
		g.drawString("DOWN: " + Util.byteToHex(get8(13)), offset0, 222);
		g.drawString("BACK: " + Util.byteToHex(get8(14)), offset0, 234);
		g.drawString("KEY: " + Util.byteToHex(get8(15)), offset0, 246);
	}
	
	public byte get8(int i) {
		return (byte)getMenuByte(i);
	}
	
	public short get16(int i) {
		return (short)getMenuShort(i);
	}
	
	public void renderOutput() {
		// Scales the 96 by 33 image four times, to 384 by 132.
		bufferedScreen.getGraphics().drawImage(output, 16, 16, 384, 132, null);
	}
	
	public static void main(String[] args) {
		Frame frame = new Frame();
		frame.setSize(744, 640);
		MenuViewer viewer = new MenuViewer();
		// The ROM is loaded before start because the loop thread reads it right away.
		ROM.loadRom(new File("roms/cy-864a_emu.bin"));
		frame.add(viewer);
		viewer.start();
		frame.setBackground(Color.BLACK);
		frame.setVisible(true);
		frame.setTitle("MenuViewer");
	}
	
}
