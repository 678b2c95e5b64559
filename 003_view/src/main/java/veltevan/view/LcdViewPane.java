/*
 * Shows a device front-panel picture with status LEDs, rotated by the device's configured angle,
 * and keeps the LEDs current from a background thread. Construction loads the model definition for
 * its index, draws the picture and its type-104 LEDs into a rotated buffer, then starts
 * LcdViewThread. Every 500 ms while running, the thread redraws if the rotation changed and
 * refreshes the failure flags on every tenth pass. It then sets each LED's status and colour from
 * those flags, paints them onto the shared buffer and builds the tooltip. Clicks ask the device to
 * set its service status, and removal from the hierarchy pauses the thread.
 */
package veltevan.view;

import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.SAFTE.TemperatureSensor;
import jalterix.concurrent.ConcurrentHashMap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Iterator;

import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;

import veltevan.DummyDrive;
import veltevan.DummyLD;
import veltevan.MainFrame;
import veltevan.view.model.Led;
import veltevan.view.model.ParseDef;

import tool.IftThread;

public class LcdViewPane extends JPanel {
	String lcdPic;
	private ArrayList safteUnits = new ArrayList();
	MainFrame parent;
	ImageIcon layoutImage;
	private JPanel parentPane;
	ParseDef parse;
	int seqNum = 0;
	LcdViewThread threadLcdView;
	String toolTip = "";
	String def;
	int driveChlType;
	public int statusService;
	public boolean isSupportService = true;
	public boolean isPsuFail = false;
	public boolean isFanFail = false;
	public boolean isSystemFail = false;
	public boolean isTemperatureFail = false;
	/**
	 * Rotated composite painted by paintComponent; the thread draws LEDs onto it through g2d, and
	 * its size is the preferred size.
	 */
	BufferedImage viewImage;
	int width, height;
	Graphics2D g2d;
	// rotation in quarter turns
	int angle = 0;
	int origiWidth, origiHeight;

	/**
	 * seqNum selects this pane's modelDef and rotate_angle entries. Init errors are only printed.
	 */
	public LcdViewPane(MainFrame parent, JPanel parentPane, int type) {
		driveChlType = -1;
		this.parent = parent;
		this.parentPane = parentPane;
		this.seqNum = type;
		// init must run before jbInit because the thread started there reads parse, g2d and angle;
		// if init throws, the thread is never started and the error is only printed.
		try {
			init();
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void drawOtherLeds() {
		origiWidth = layoutImage.getIconWidth();
		origiHeight = layoutImage.getIconHeight();
		// The picture is copied onto a white RGB buffer so transparent areas become white, and
		// LEDs are positioned at the unrotated size before rotation.
		BufferedImage bi = new BufferedImage(origiWidth, origiHeight,
				BufferedImage.TYPE_INT_RGB); // for orig
		Graphics2D g2 = bi.createGraphics();
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, origiWidth, origiHeight);
		g2.drawImage(layoutImage.getImage(), 0, 0, null);

		// only draw leds of type 104
		ArrayList leds = parse.getLed(104);
		for (int j = 0; leds != null && j < leds.size(); j++) {
			Led led = (Led) leds.get(j);
			led.recalPos(origiWidth, origiHeight, false);
			led.draw(g2, 0, 0, 0);
		}
		// Converts degrees to quarter turns, e.g. a rotate_angle of 180 gives 2, which becomes pi
		// radians below.
		angle = (int) Math.floor(parent.getCurrentDevice().rotate_angle[seqNum] / 90);
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(bi);

		// JAI Rotate takes the origin x and y, then the angle in radians, then the interpolation.
		pb.add(0.0f);
		pb.add(0.0f);
		pb.add((float) (angle * 90 * Math.PI / 180));
		pb.add(Interpolation.getInstance(Interpolation.INTERP_NEAREST));
		viewImage = JAI.create("Rotate", pb, null)
				.getAsBufferedImage();
		// g2d and the size are kept from the new buffer so later LED drawing and layout follow the
		// rotated bounds.
		g2d = (Graphics2D) viewImage.getGraphics();
		width = viewImage.getWidth();
		height = viewImage.getHeight();

		// Both this pane and its container are revalidated so layout picks up the new preferred
		// size.
		revalidate();
                repaint();
		parentPane.revalidate();
		parentPane.repaint();
	}

	public Dimension getPreferredSize() {
		return getViewSize();
	}

	private Dimension getViewSize() {
		return new Dimension(width, height);
	}

	private void init() {
		parse = parent.getCurrentDevice().modelDef[seqNum];
		def = parse.file;

		// Both branches load the same picture; case 0 also calls getLed(104) and discards the
		// result.
		switch (seqNum) {
		case 0:
			parse.getLed(104);
			// Create main picture
			lcdPic = parse.getLcdPicture();
			layoutImage = parent.getImageIcon(null, lcdPic);
			break;
		default:
			lcdPic = parse.getLcdPicture();
			layoutImage = parent.getImageIcon(null, lcdPic);
			break;
		}

		drawOtherLeds();
	}

	// Create main panel and components on it
	void jbInit() throws Exception {
		setBackground(parent.mainBackground);
		addMouseListener(new LcdViewPane_this_mouseAdapter(this));
		addAncestorListener(new LcdViewPane_this_ancestorAdapter(this));

		// Make thread for refreshing data
		threadLcdView = new LcdViewThread(this);
		// The thread is registered with the parent before it starts.
		parent.registerThread(threadLcdView, "LcdView");
		threadLcdView.start();
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(viewImage, 0, 0, null);
	}

	private void refreshStatus() {
		// In dummy mode the flags keep their previous values, which start as false, with service
		// support true.
		if (parent.dummyMode)
			return;
		// Decide the service status
		try {
			if (isSupportService) {
				statusService = parent.getCurrentDevice().realDevice
						.getServiceStatus();
				// 65535 marks a device without service support; after that, or after any
				// exception, the status is never queried here again and statusService keeps its
				// last value.
				if (statusService == 65535)
					isSupportService = false;
			}
		} catch (Exception exBuzzer) {
			isSupportService = false;
		}

		ConcurrentHashMap saftes = parent.getCurrentDevice().realDevice.SAFTEDevices;
		SAFTEUnit unit = null;
		SAFTEDevice dev = null;

		// Decide the PSU status
		isPsuFail = false;
		// Stops at the first failed device with typeCode 1; a concurrent modification is printed
		// and the flag keeps whatever was found before it.
		try {
			Iterator units = saftes.keySet().iterator();
			while (units.hasNext() && !isPsuFail) {
				unit = (SAFTEUnit) units.next();
				for (Iterator devs = ((ArrayList) saftes.get(unit)).iterator(); devs
						.hasNext();) {
					if (isPsuFail)
						break;
					dev = (SAFTEDevice) devs.next();
					if (dev.typeCode == 1
							&& dev.isFail()) {
						isPsuFail = true;
						break;
					}
				}
			}
		} catch (ConcurrentModificationException exCm) {
			exCm.printStackTrace();
		}

		// Decide the FAN status
		unit = null;
		dev = null;
		isFanFail = false;
		try {
			Iterator units = saftes.keySet().iterator();
			while (units.hasNext() && !isFanFail) {
				unit = (SAFTEUnit) units.next();
				for (Iterator devs = ((ArrayList) saftes.get(unit)).iterator(); devs
						.hasNext();) {
					if (isFanFail)
						break;
					dev = (SAFTEDevice) devs.next();
					if (dev.typeCode == 2
							&& dev.isFail()) {
						isFanFail = true;
						break;
					}
				}
			}
		} catch (ConcurrentModificationException exCm) {
			exCm.printStackTrace();
		}

		// Decide the temperature status
		unit = null;
		dev = null;
		isTemperatureFail = false;
		// Unlike the two scans above, this one has no catch, so an exception reaches the thread's
		// handler, which skips the rest of that pass including the tick increment, so the next
		// pass refreshes again.
		for (Iterator units = parent.getCurrentDevice().realDevice.SAFTEDevices.keySet()
				.iterator(); units.hasNext() && !isTemperatureFail;) {
			unit = (SAFTEUnit) units.next();
			for (Iterator devs = ((ArrayList) parent.getCurrentDevice().realDevice.SAFTEDevices
					.get(unit)).iterator(); devs.hasNext();) {
				if (isTemperatureFail)
					break;
				dev = (SAFTEDevice) devs.next();
				if (dev.typeCode == 3) {
					if (!((TemperatureSensor) dev).isWithinSafeRange()) {
						isTemperatureFail = true;
						break;
					}
				}
			}
		}

		// Decide the subsystem status
		isSystemFail = false;
		// Drives and LDs are copied into lists before the scan; any failed drive or bad LD sets
		// isSystemFail.
		ArrayList drvs = new ArrayList(parent.getCurrentDevice().drives.values());
		for (int i = 0; i < drvs.size() && isSystemFail == false; i++) {
			DummyDrive drv = (DummyDrive) drvs.get(i);
			if (drv.isFailed())
				isSystemFail = true;
		}

		ArrayList lds = new ArrayList(parent.getCurrentDevice().LDs.values());
		for (int i = 0; i < lds.size() && isSystemFail == false; i++) {
			DummyLD ld = (DummyLD) lds.get(i);
			if (ld.isBad())
				isSystemFail = true;
		}
	}

	void this_ancestorAdded(AncestorEvent e) {
		// The dialog runs on its own thread so the ancestor event returns at once; it appears only
		// when no SAFTE devices are known.
		new Thread() {
			public void run() {
                                    String msg = "<html>Cannot find RPC server<br>Please start related service!!</html>";

				if (parent.getCurrentDevice().realDevice.SAFTEDevices.size() == 0) {
					JOptionPane.showMessageDialog(parent, msg, "Warning",
							JOptionPane.WARNING_MESSAGE,MainFrame.imgWarn);
				}
			}
		}.start();
	}

	void this_ancestorRemoved(AncestorEvent e) {
		threadLcdView.setPause();
	}

	static class LcdViewThread extends IftThread {
		private final LcdViewPane pane;
		int tick;
		StringBuffer sbufStatus;

		LcdViewThread(LcdViewPane pane) {
			this.pane = pane;
			tick = 0;
			sbufStatus = new StringBuffer("");
		}

		/**
		 * run is synchronized so that wait() during a pause holds the thread's own monitor.
		 */
		public synchronized void run() {
			for (;;) {
				try {
					if (status == STATUS_RUN) {

						// check angle for change
						if ((pane.angle * 90 != pane.parent.getCurrentDevice().rotate_angle[pane.seqNum]))
							pane.drawOtherLeds();

						try {
							// every 10 ticks
							if (tick % 10 == 0) {
								// refresh SAFTE status
								pane.refreshStatus();
							}

							// The message buffer is rebuilt from scratch on every pass.
							if (sbufStatus.length() > 0)
								sbufStatus.delete(0, sbufStatus.length());
							// Decide the status for every LED and redraw the
							// image

							for (Enumeration e = pane.parse.leds.elements(); e
									.hasMoreElements();) {
								ArrayList leds = (ArrayList) e.nextElement();
								for (int i = 0; i < leds.size(); i++) {
									Led led = (Led) leds.get(i);
									if (led.type != 104)
										continue;
									// SERVICE uses status 2 when on and 0 otherwise; PSU, FAN,
									// SYSTEM and TEMP use status 1 with colour 1 for normal and 2
									// for failed, and TEMP is left unchanged in dummy mode.
									if (led.name.equals("SERVICE")) {
										if (pane.statusService == 1) {
											led.status = 2;
											sbufStatus
													.append("Service is ON<br>");
										} else {
											led.status = 0;
										}
									} else if (led.name.equals("PSU")) {
										led.status = 1;
										if (!pane.isPsuFail) {
											led.color = 1;
										} else {
											led.color = 2;
											sbufStatus
													.append("There has a Power Supply Unit Failed<br>");
										}
									} else if (led.name.equals("FAN")) {
										led.status = 1;
										if (!pane.isFanFail) {
											led.color = 1;
										} else {
											led.color = 2;
											sbufStatus
													.append("There has a Colling Fan Failed<br>");
										}
									} else if (led.name.equals("SYSTEM")) {
										led.status = 1;
										if (!pane.isSystemFail) {
											led.color = 1;
										} else {
											led.color = 2;
											sbufStatus
													.append("The Subsystem has Failed<br>");
										}
									} else if (led.name.equals("TEMP")
											&& !pane.parent.dummyMode) {
										led.status = 1;
										if (!pane.isTemperatureFail) {
											led.color = 1;
										} else {
											led.color = 2;
											sbufStatus
													.append("There has a Temperature Sensor has not within Safe Range<br>");
										}
									}
									// Every type-104 LED is drawn, including names matched by none
									// of the branches.
									led.draw(pane.g2d, pane.angle, 0, 0);
								}
							}

							tick = (tick + 1) % 10;
							// Drops the trailing four-character "<br>": "Service is ON<br>"
							// becomes "<html>Service is ON</html>". With no messages the tooltip
							// is not updated, so the old text remains.
							if (sbufStatus.length() >= 4) {
								pane.setToolTipText("<html>"
										+ sbufStatus.toString().substring(0,
												sbufStatus.length() - 4)
										+ "</html>");
							}
							pane.repaint();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else if (status == STATUS_PAUSE) {
						wait();
					}
					// The stop check comes after both branches, so a stop is noticed once a wait
					// returns or a pass finishes; an interrupt also ends the loop.
					if (status == IftThread.STATUS_STOP)
						break;
					sleep(500);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
	}

	void this_mouseClicked(MouseEvent e) {
		// Set the service status of the subsystem on click
		try {
			// Both calls swallow exceptions; the second read updates statusService at once, so the
			// SERVICE LED changes on the next pass without waiting for the tenth-tick refresh.
			parent.getCurrentDevice().realDevice.setServiceStatus();
		} catch (Exception exSafte) {
		}

		// get current SAFTE Service Button Status for check that whether
		// include Service Button
		try {
			statusService = parent.getCurrentDevice().realDevice.getServiceStatus();
		} catch (Exception exBuzzer) {
		}
	}
}

/**
 * Forwards clicks to the pane's handler.
 */
class LcdViewPane_this_mouseAdapter extends java.awt.event.MouseAdapter {
	LcdViewPane adaptee;

	LcdViewPane_this_mouseAdapter(LcdViewPane adaptee) {
		this.adaptee = adaptee;
	}

	public void mouseClicked(MouseEvent e) {
		adaptee.this_mouseClicked(e);
	}
}

/**
 * Forwards added and removed events to the pane; moves are ignored.
 */
class LcdViewPane_this_ancestorAdapter implements
		javax.swing.event.AncestorListener {
	LcdViewPane adaptee;

	LcdViewPane_this_ancestorAdapter(LcdViewPane adaptee) {
		this.adaptee = adaptee;
	}

	public void ancestorAdded(AncestorEvent e) {
		adaptee.this_ancestorAdded(e);
	}

	public void ancestorMoved(AncestorEvent e) {
	}

	public void ancestorRemoved(AncestorEvent e) {
		adaptee.this_ancestorRemoved(e);
	}
}
