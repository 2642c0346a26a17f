/*
 * Stand-in for a browser's applet host, which JDK 17 no longer ships: a Frame holding a BeuCalc,
 * an AppletStub that answers getParameter from name=value arguments, then init() and start().
 * Run from the repository root, after mvn -q package -DskipTests:
 *
 *   java -cp target/classes stubs/AppletHost.java calc_cfg=configs/fx570esplus.txt
 *
 * In applet mode BeuCalc takes every file from the appdata folder (~/.beucalc), so the config and
 * the files it names must be there.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.cynomex.beucalc.BeuCalc;

public class AppletHost implements AppletStub {

	Map<String, String> params = new HashMap<>();

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return null; }
	public URL getCodeBase() { return null; }
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return null; }
	public void appletResize(int width, int height) {}

	public static void main(String[] args) {
		AppletHost host = new AppletHost();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			host.params.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		Frame frame = new Frame("BeuCalc applet");
		frame.setSize(744, 640);
		BeuCalc applet = new BeuCalc();
		applet.setStub(host);
		frame.add(applet);
		frame.setVisible(true);
		applet.init();
		applet.start();
	}
}
