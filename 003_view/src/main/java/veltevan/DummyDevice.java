package veltevan;

import jalterix.Device;

import java.util.HashMap;

import veltevan.view.model.ParseDef;

/**
 * What the window shows of a controller: one front panel per model definition, and the states of
 * its drives and logical drives by id.
 */
public class DummyDevice {
	public int[] rotate_angle;
	public ParseDef[] modelDef;
	public Device realDevice;
	public HashMap drives = new HashMap();
	public HashMap LDs = new HashMap();
	long readTime;

	/**
	 * The model's definition is model/<modelName>.def, or default.def if there is none.
	 */
	public DummyDevice(Device realDevice, String modelName) {
		this.realDevice = realDevice;
		String def = "veltevan/view/model/" + modelName + ".def";
		if (getClass().getResource("/" + def) == null)
			def = "veltevan/view/model/default.def";
		modelDef = new ParseDef[] { new ParseDef(def) };
		rotate_angle = new int[] { modelDef[0].rotation };
	}

	/**
	 * Re-reads the disk states if the last read is 3 s old.
	 */
	synchronized void readDisks() {
		if (System.currentTimeMillis() - readTime < 3000)
			return;
		readTime = System.currentTimeMillis();
		HashMap d = new HashMap(), l = new HashMap();
		try {
			String[][] rows = realDevice.getDiskStates();
			for (int i = 0; i < rows.length; i++) {
				if (rows[i][0].equals("drive"))
					d.put(rows[i][1], new DummyDrive(rows[i][2]));
				else
					l.put(rows[i][1], new DummyLD(rows[i][2]));
			}
			drives = d;
			LDs = l;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
