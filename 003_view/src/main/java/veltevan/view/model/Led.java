package veltevan.view.model;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A status LED of a front panel: status 0 is off, 1 or 2 lit; color 1 is green, 2 red and any
 * other its own colour, blue.
 */
public class Led {
	public int type;
	public String name;
	public int status;
	public int color;
	// place on the unrotated picture
	int x, y, w, h;
	int picWidth, picHeight;
	boolean rotated;

	public Led(int type, String name, int x, int y, int w, int h) {
		this.type = type;
		this.name = name;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	/**
	 * Sets the size of the picture; rotated means it is the size after the turn.
	 */
	public void recalPos(int width, int height, boolean rotated) {
		picWidth = width;
		picHeight = height;
		this.rotated = rotated;
	}

	/**
	 * Fills the LED's place on the picture turned quarterTurns clockwise, moved by dx, dy.
	 */
	public void draw(Graphics2D g, int quarterTurns, int dx, int dy) {
		int q = (quarterTurns % 4 + 4) % 4;
		boolean swap = rotated && q % 2 == 1;
		int pw = swap ? picHeight : picWidth, ph = swap ? picWidth : picHeight;
		int rx = x, ry = y, rw = w, rh = h, t;
		// a clockwise quarter turn moves (x, y, w, h) to (ph - y - h, x, h, w)
		for (int i = 0; i < q; i++) {
			t = rx;
			rx = ph - ry - rh;
			ry = t;
			t = rw;
			rw = rh;
			rh = t;
			t = pw;
			pw = ph;
			ph = t;
		}
		g.setColor(status == 0 ? Color.DARK_GRAY : color == 1 ? Color.GREEN
				: color == 2 ? Color.RED : Color.BLUE);
		g.fillRect(rx + dx, ry + dy, rw, rh);
	}
}
