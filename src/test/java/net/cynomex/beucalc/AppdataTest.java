/*
 * Checks where BeuCalc keeps its files. A beubeu.txt in the .beucalc folder under the user's home
 * can move calcFolder there or send it back to the working folder. Applet mode takes its config
 * name from the host stub and also ends up in that folder.
 */
package net.cynomex.beucalc;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AppdataTest {

	static final File APPDATA = new File(System.getProperty("user.home"), ".beucalc");
	static final File BEUBEU = new File(APPDATA, "beubeu.txt");

	/**
	 * calcFolder's choice rests on beubeu.txt and on the static appletMode, so both are undone
	 * here to keep later test classes loading from the working folder.
	 */
	@AfterEach
	void back() {
		BEUBEU.delete();
		BeuCalc.appletMode = false;
	}

	@Test
	void appdataMovesTheCalcFolder() throws Exception {
		APPDATA.mkdirs();
		Files.writeString(BEUBEU.toPath(), "appdata:true\n");
		// The ROM and config are written only to the home folder, so the load finds them only if
		// calcFolder moved; the ROM stores 0x42 at 0xF800 and then loops.
		Rig.files(APPDATA, "appdata", Rig.ES, Rig.rom(0x100, 0x0042, 0x9011, 0xF800, 0xCEFF));
		BeuCalc emu = new BeuCalc();
		emu.configfile = "appdata.txt";
		Rig.run(Rig.load(emu));
		assertEquals(APPDATA, BeuCalc.calcFolder);
		assertTrue(new File(APPDATA, "options.txt").exists());
		Rig.ticks(emu, 3);
		assertEquals(0x42, emu.core.mem.readDataByte(0xF800), "ROM from appdata");

		Files.writeString(BEUBEU.toPath(), "appdata:false\n");
		// initOptionData reads beubeu.txt again, so with appdata:false the folder returns to
		// user.dir.
		emu.initOptionData();
		assertEquals(new File(System.getProperty("user.dir")), BeuCalc.calcFolder);
	}

	@Test
	void appletTakesItsConfigFromTheHost() throws Exception {
		Rig.files(APPDATA, "applet", Rig.ES, Rig.rom(0x100, 0xCEFF));
		BeuCalc emu = new BeuCalc();
		emu.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return name.equals("calc_cfg") ? "applet.txt" : null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		emu.init();
		Rig.run(Rig.load(emu));
		assertEquals(APPDATA, BeuCalc.calcFolder, "applet mode forces appdata");
		assertEquals("applet.txt", emu.configfile);
		// 0x10 is the start address Rig.rom puts at word 2, which Rig.run copies into PC.
		assertEquals(0x10, emu.cpu.reg_pc);
	}
}
