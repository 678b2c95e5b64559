/*
 * Opens MainFrame windows against a StandIn that reads a temporary data file. The tests check the
 * colours LcdViewPane gives the five LEDs of type 104, its tooltip, its service toggle on a click,
 * its warning dialog and the pixels of a turned picture. Controller n listens at 127.0.0.n on port
 * 47100 + n, and rewriting the file changes what later requests return. Checks poll, since LED
 * states change some time after a file write or a click.
 */
package veltevan.view;

import static org.junit.Assert.*;

import jalterix.Agent;
import jalterix.DeviceEntry;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Test;

import standin.StandIn;
import veltevan.MainFrame;
import veltevan.view.model.Led;

public class LcdViewPaneTest {
	// 31 is healthy, 32 has everything failed, 33 is a model R90 with no units
	static final String DATA = "controller 31 127.0.0.31 47131 plain a -\n"
			+ "unit 31 u 4 L 1 0 5\nelement 31 u 1 0\nelement 31 u 2 0\nelement 31 u 3 0 40 0 60\n"
			+ "drive 31 1 good\nld 31 1 good\ncontroller 32 127.0.0.32 47132 plain b -\n"
			+ "unit 32 u 4 L 1 0 5\nelement 32 u 1 1\nelement 32 u 2 1\nelement 32 u 3 0 90 0 60\n"
			+ "ld 32 1 bad\ncontroller 33 127.0.0.33 47133 plain c R90\n";
	File data;
	StandIn standIn;

	/**
	 * The first call in a test writes the file and starts StandIn; later calls reuse it until
	 * close stops it.
	 */
	LcdViewPane open(int n) throws Exception {
		if (standIn == null) {
			data = File.createTempFile("view", ".txt");
			write(DATA);
			standIn = new StandIn(data);
		}
		// Controller 33 gets model "R90", and the others an empty name, which makes DummyDevice
		// look for model/.def and fall back to default.def.
		Agent agent = new Agent("127.0.0." + n, 47100 + n, (byte) 1, false);
		MainFrame f = new MainFrame(agent.device, new DeviceEntry(n, "127.0.0." + n, "c",
				n == 33 ? "R90" : ""));
		// Component 0 is the pane for the frame's first model definition.
		return (LcdViewPane) f.getContentPane().getComponent(0);
	}

	/**
	 * Replaces the whole file; StandIn notices the new modification time within about 300 ms.
	 */
	void write(String s) throws Exception {
		FileWriter w = new FileWriter(data);
		w.write(s);
		w.close();
	}

	// PSU, FAN, TEMP, SYSTEM, SERVICE: '-' off, else the colour
	void expect(String colors, LcdViewPane pane) throws Exception {
		StringBuffer b = new StringBuffer();
		// Retries up to 40 × 250 ms = 10 s, rebuilding the colour string each time.
		for (int t = 0; t < 40 && !colors.equals(b.toString()); t++) {
			Thread.sleep(250);
			b.setLength(0);
			ArrayList leds = pane.parse.getLed(104);
			for (int i = 0; i < leds.size(); i++) {
				Led led = (Led) leds.get(i);
				b.append(led.status == 0 ? "-" : "" + led.color);
			}
		}
		assertEquals(colors, b.toString());
	}

	@Test
	public void healthyGreenFailedRed() throws Exception {
		LcdViewPane a = open(31), b = open(32);
		expect("1111-", a);
		expect("2222-", b);
		assertEquals("<html>There has a Power Supply Unit Failed<br>There has a Colling Fan Failed"
				+ "<br>There has a Temperature Sensor has not within Safe Range<br>"
				+ "The Subsystem has Failed</html>", b.getToolTipText());
		// A failed drive on 31 must turn only the fourth LED red; disk states are re-read at most
		// every 3 s, well inside expect's 10 s.
		write(DATA + "drive 31 2 failed\n");
		expect("1112-", a);
	}

	@Test
	public void clickTogglesService() throws Exception {
		LcdViewPane a = open(31);
		// A single click at (5, 5) on the pane.
		MouseEvent click = new MouseEvent(a, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false);
		expect("1111-", a);
		a.dispatchEvent(click);
		// Service on shows as colour 0, which Led draws blue.
		expect("11110", a);
		assertEquals(1, a.parent.getCurrentDevice().realDevice.getServiceStatus());
		a.dispatchEvent(click);
		expect("1111-", a);
	}

	@Test
	public void noUnitsWarns() throws Exception {
		open(33);
		// Controller 33 has no unit lines; the test waits 1 s for the warning dialog to appear.
		Thread.sleep(1000);
		String msg = "";
		Window[] w = Window.getWindows();
		for (int i = 0; i < w.length; i++)
			if (w[i] instanceof JDialog && w[i].isShowing())
				msg = (String) ((JOptionPane) ((JDialog) w[i]).getContentPane().getComponent(0))
						.getMessage();
		assertTrue(msg.startsWith("<html>Cannot find RPC server"));
	}

	@Test
	public void r90TurnsPictureAndLeds() throws Exception {
		LcdViewPane c = open(33);
		expect("1111-", c);
		// The 480 × 120 picture turned a quarter turn gives a pane 120 wide and 480 high.
		assertEquals(new Dimension(120, 480), c.getPreferredSize());
		// PSU (40, 52, 16 x 16) on the 480 x 120 picture
		assertEquals(Color.GREEN.getRGB(), c.viewImage.getRGB(120 - 52 - 8, 40 + 8));
		int dark = 0;
		for (int i = 0; i < 120 * 480; i++)
			if (c.viewImage.getRGB(i % 120, i / 120) == Color.DARK_GRAY.getRGB())
				dark++;
		// only SERVICE is off: the picture's LEDs are under the drawn ones
		assertEquals(16 * 16, dark);
	}

	@After
	public void close() {
		// Disposing each window fires MainFrame's windowClosed, which stops its threads and closes
		// its Agent before StandIn stops.
		Window[] w = Window.getWindows();
		for (int i = 0; i < w.length; i++)
			w[i].dispose();
		standIn.stop();
		data.delete();
	}
}
