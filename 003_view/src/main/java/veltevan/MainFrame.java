package veltevan;

import jalterix.Device;
import jalterix.DeviceEntry;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

import tool.IftThread;
import veltevan.view.LcdViewPane;

/**
 * The window of one controller that the caller has connected: a front panel per model
 * definition. Closing it stops the registered threads and closes the Agent.
 */
public class MainFrame extends JFrame {
	public Color mainBackground = new Color(0xE8E8E8);
	public boolean dummyMode = false;
	public static Icon imgWarn = new ImageIcon(new BufferedImage(32, 32,
			BufferedImage.TYPE_INT_ARGB));
	DummyDevice current;
	ArrayList threads = new ArrayList();

	public MainFrame(Device device, DeviceEntry entry) {
		device.uid = entry.uid;
		current = new DummyDevice(device, entry.modelName);
		try {
			device.initAllSAFTEDevices(device.SAFTEDevices);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		JPanel pane = new JPanel();
		pane.setBackground(mainBackground);
		for (int i = 0; i < current.modelDef.length; i++)
			pane.add(new LcdViewPane(this, pane, i));
		setContentPane(pane);
		setTitle(entry.ctlrName + " (" + Integer.toHexString(entry.uid).toUpperCase()
				+ ") " + entry.ip);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				for (int i = 0; i < threads.size(); i++)
					((IftThread) threads.get(i)).setStop();
				current.realDevice.agent.close();
			}
		});
		pack();
		setVisible(true);
	}

	public DummyDevice getCurrentDevice() {
		current.readDisks();
		return current;
	}

	/**
	 * dir is a resource folder; null is the model folder.
	 */
	public ImageIcon getImageIcon(String dir, String name) {
		return new ImageIcon(getClass().getResource(
				"/" + (dir == null ? "veltevan/view/model" : dir) + "/" + name));
	}

	/**
	 * The thread runs once started, until the window closes.
	 */
	public void registerThread(IftThread thread, String name) {
		thread.setName(name);
		threads.add(thread);
		thread.setContinue();
	}
}
