package veltevan.view.model;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A front panel definition, a resource of lines of words split by blanks: "picture <file>",
 * "rotation <degrees clockwise>" and "led <type> <name> <x> <y> <w> <h>" (pixels on the unrotated
 * picture). Other lines are skipped.
 */
public class ParseDef {
	public String file;
	/**
	 * Integer LED type to the ArrayList of its Leds.
	 */
	public Hashtable leds = new Hashtable();
	public int rotation;
	String picture;

	public ParseDef(String file) {
		this.file = file;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(getClass()
					.getResourceAsStream("/" + file)));
			for (String line; (line = in.readLine()) != null;) {
				String[] w = line.trim().split("\\s+");
				if (w[0].equals("picture"))
					picture = w[1];
				else if (w[0].equals("rotation"))
					rotation = Integer.parseInt(w[1]);
				else if (w[0].equals("led")) {
					Integer type = Integer.valueOf(w[1]);
					if (leds.get(type) == null)
						leds.put(type, new ArrayList());
					((ArrayList) leds.get(type)).add(new Led(type.intValue(), w[2],
							Integer.parseInt(w[3]), Integer.parseInt(w[4]),
							Integer.parseInt(w[5]), Integer.parseInt(w[6])));
				}
			}
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public ArrayList getLed(int type) {
		return (ArrayList) leds.get(Integer.valueOf(type));
	}

	public String getLcdPicture() {
		return picture;
	}
}
