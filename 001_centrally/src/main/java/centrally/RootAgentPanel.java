/*
 * Lays out one DevicePanel tile per controller in a grid inside a left-aligned flow panel, keyed
 * by controller entry in ctlrPanels. setControllers stores the handler's status map, and refresh
 * adds tiles for new entries, skipping uid 0, and removes tiles whose entry has left the map.
 * setDevicesStatus sends an error map to the tile whose entry equals the given one. The column
 * count comes from the screen width read once in jbInit.
 */
package centrally;

import jalterix.DeviceEntry;
import jalterix.concurrent.ConcurrentHashMap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JPanel;

public class RootAgentPanel extends JPanel implements SetTextCall {
  MainFrame mFrame = null;
  RootAgentHandler handler = null;
  BorderLayout borderThis = new BorderLayout();

  /**
   * Maps each controller entry to its tile, wrapped in a synchronized map; its keys follow the
   * keys of ctlrs.
   */
  private Map ctlrPanels = Collections.synchronizedMap(new HashMap());
  /**
   * The handler's own map, not a copy, so it can change between refreshes.
   */
  private ConcurrentHashMap ctlrs;
  FlowLayout flayThis = new FlowLayout();
  GridBagLayout blayThis = new GridBagLayout();
  /**
   * One constraints object is reused for every tile. GridBagLayout copies the constraints when a
   * tile is added, so later changes do not affect tiles already placed.
   */
  GridBagConstraints c = new GridBagConstraints();
  JPanel mainPanel1 = new JPanel();
  JPanel mainPanel2 = new JPanel();

  int screenWidth;

  public RootAgentPanel(MainFrame mFrame, RootAgentHandler handler) {
    this.mFrame = mFrame;
    this.handler = handler;

    try {
      initValues();
      jbInit();
      setText();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void initValues() {}

  private void jbInit() throws Exception {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

  	screenWidth = (int)screenSize.getWidth();
  	flayThis.setAlignment(FlowLayout.LEFT);
    this.setLayout(borderThis);
  	this.add(mainPanel1, BorderLayout.NORTH);
  	mainPanel1.setLayout(flayThis);
  	flayThis.setAlignment(FlowLayout.LEFT);
  	mainPanel1.add(mainPanel2, 0);
  	mainPanel2.setLayout(blayThis);
  	mainPanel2.setSize(screenSize);
    mainPanel1.setBackground(MainFrame.mainBackground);
    mainPanel2.setBackground(MainFrame.mainBackground);
  	this.setBackground(MainFrame.mainBackground);

  }

  public void refresh(){
    System.out.println("in refresh");
    try {
      // Starting from the current tile count keeps row breaks in step with tiles added by earlier
      // refreshes.
      int gridx = mainPanel2.getComponentCount();
      int gridy = 0;
      // Columns per row allow 190 pixels per tile, with at least 4. Example: a 1920-pixel screen
      // gives 10 columns, while a 640-pixel screen gives 3, which is raised to 4.
      int colCount = (screenWidth / 190 <= 4) ? 4 : (screenWidth / 190);
      for (Iterator it = ctlrs.keySet().iterator(); it.hasNext(); ) {
        DeviceEntry device = (DeviceEntry) it.next();
        if (! ctlrPanels.containsKey(device)) {
          // Entries with uid 0 never get a tile.
          if(device.uid == 0)
            continue;
          else
            System.out.println("device.uid " + device.uid);
          DevicePanel dPanel = new DevicePanel(mFrame, device, handler);
          ctlrPanels.put(device, dPanel);
          c.gridx = GridBagConstraints.RELATIVE;
          c.gridy = GridBagConstraints.RELATIVE;
          // gridx counts the tiles already placed, so every colCount-th tile ends its row with
          // REMAINDER.
          if (gridx % colCount == colCount - 1)
            c.gridwidth = GridBagConstraints.REMAINDER;
          else
            c.gridwidth = 1;
          gridx++;
          c.insets = new Insets(2,0,8,10);
          mainPanel2.add(dPanel, c);
          System.out.println("mainPanel2.getComponentCount() " + mainPanel2.getComponentCount());
        }
      }
      // A tile whose entry has left the map is removed from the grid and, through the iterator,
      // from ctlrPanels.
      for (Iterator it = ctlrPanels.keySet().iterator(); it.hasNext(); ) {
        try {
          DeviceEntry device = (DeviceEntry) it.next();
          if (! ctlrs.containsKey(device)) {
            DevicePanel dPanel = (DevicePanel) ctlrPanels.get(device);
            mainPanel2.remove(dPanel);
            it.remove();
          }
        }
        catch (ConcurrentModificationException ex) {}
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }


  /**
   * Overrides Container.removeAll, so mainPanel1 stays in place and only mainPanel2 is emptied. It
   * also clears the handler's map, since ctlrs is that same map.
   */
  public void removeAll(){
    ctlrs.clear();
    ctlrPanels.clear();
    mainPanel2.removeAll();
  }

  public void setControllers(ConcurrentHashMap ctlrs){
    System.out.println("setControllers ctlrs " + ctlrs);
    this.ctlrs = ctlrs;
    refresh();
    System.out.println("refresh()");
  }

  /**
   * Checks every tile key with equals instead of a map lookup. An entry with no tile changes
   * nothing.
   */
  public void setDevicesStatus(DeviceEntry device, HashMap errInfo){
    DevicePanel dPanel = null;
    DeviceEntry myDev = null;
    Iterator it = ctlrPanels.keySet().iterator();
    while (it.hasNext()) {
      myDev = (DeviceEntry) it.next();
      if(myDev.equals(device)){
        dPanel = (DevicePanel)ctlrPanels.get(myDev);
        dPanel.setErrInfo(errInfo);
      }
    }
  }

  public void setText(){

  }
}
