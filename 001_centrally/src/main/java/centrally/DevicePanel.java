/*
 * Shows one controller as a tile: a status icon on top, an HTML text label in the middle and a row
 * of error icons below, with a popup menu that opens when the icon or label is clicked. The owning
 * handler passes error maps to setErrInfo, which switches to the error icon, rebuilds the error
 * icons and tooltip, and on code 209 pulls new events. Events are fetched page by page through the
 * handler, starting after getIndex, then kept in evtList and pushed to the EvtPane created in
 * jbInit. The constructor must run jbInit before setText, because setText and setStatus write to
 * labels that jbInit creates.
 */
package centrally;

import jalterix.AgentException;
import jalterix.DeviceEntry;
import jalterix.event.Event;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import tool.SwingWorker;

public class DevicePanel extends JPanel implements MouseListener, SetTextCall {
  MainFrame mFrame = null;
  BorderLayout blayThis = new BorderLayout();
  DeviceEntry device = null;
  RootAgentHandler handler = null;
  /**
   * Last status given to setStatus. setText applies it again, so relabelling keeps the right icon.
   * It starts at ready, so a new tile shows the good-controller icon.
   */
  int status = RootAgentHandler.STATUS_READY;

  /**
   * Valid events fetched so far, in arrival order. The same list object is passed to the event
   * pane in jbInit, and this class only ever adds to it.
   */
  LinkedList evtList = new LinkedList();
  /**
   * Highest event index seen so far, counting invalid events too. Each request starts at getIndex
   * + 1, so the first fetch asks from index 1.
   */
  int getIndex = 0;

  JPopupMenu pmnu = new JPopupMenu();
  JLabel myIcon = null;
  JLabel myLabel = null;
  EvtPane evtPane = null;

  JPanel panComponent = new JPanel();
  FlowLayout flayComponent = new FlowLayout(FlowLayout.LEFT,5,5);

  DevicePanel(MainFrame mFrame, DeviceEntry device, RootAgentHandler handler) {
    this.mFrame = mFrame;
    this.device = device;
    this.handler = handler;

    try {
      initValues();
      jbInit();
      setText();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  void actionPerformed_MnuConnect(ActionEvent e) {
    new ConnectDialog(mFrame, device);
  }

  /**
   * Starts a background fetch only when no event has been fetched yet, and shows the pane at once
   * without waiting. While the fetch runs, the pane title shows the getting text.
   */
  void actionPerformed_MnuViewEvent(ActionEvent e){
    new SwingWorker(){
      public Object construct(){
        if(evtList.size() == 0)
          getAllEvents();
        return this;
      }
    }.start();
    evtPane.show();
  }

  public void getAllEvents(){
    try {
      LinkedList evtGet = new LinkedList();
      Event evt = null;
      // 如果event窗口已经打开，将自动更新 title
      if (evtPane != null)
        evtPane.setTitle(mFrame.getProperty("EvtPaneTitleGetting"));
      // Fetches pages until one comes back empty, sleeping half a second after each page, the
      // empty one included. Example: getIndex 0 and a first page holding indexes 1 to 3 make
      // getIndex 3. The next request starts at 4, and if that page is empty the loop ends after
      // its sleep.
      while(true){
        // The same list is reused for every page, so it is emptied before each request. The pane
        // is sent this page's events, invalid ones included.
        evtGet.clear();
        handler.getEvents(device.uid, getIndex + 1, evtGet);
        for (int i = 0; i < evtGet.size(); i++) {
          evt = (Event) evtGet.get(i);
          // The index advances even for invalid events, so they are passed over instead of being
          // requested again.
          if (getIndex < evt.index)
            getIndex = (int)evt.index;
          if (!evt.isValid())
            continue;
          evtList.add(evt);
        }
        // 通知event窗口
        if (evtPane != null) {
          evtPane.setTitle(mFrame.getProperty("EvtPaneTitle"));
          evtPane.notify(evtGet);
        }
        try{
          Thread.sleep(500);
        }
        catch(InterruptedException ex){
          // An interrupt during the pause ends the fetch, and pages already read stay in evtList.
          return;
        }
        if(evtGet.size() <= 0)
          return;
      }
    }
    catch (AgentException agE) {
      // On an agent error the fetch stops and the title goes back to the normal text. getIndex
      // keeps the last index reached, so a later call resumes from there.
      agE.printStackTrace();
      if (evtPane != null)
        evtPane.setTitle(mFrame.getProperty("EvtPaneTitle"));
    }
  }

  private void initValues() {
  }
  /**
   * Builds the tile at a fixed 177 by 193 preferred size. The label and icon both use this panel
   * as their mouse listener, so a click on either opens the popup and hovering over either turns
   * the label red.
   */
  private void jbInit() throws Exception {
    this.setLayout(blayThis);
    blayThis.setHgap(4);
    blayThis.setVgap(3);
    this.setBackground(MainFrame.buttonColor);
    this.setDebugGraphicsOptions(0);
    this.setPreferredSize(new Dimension(177, 193));

    myIcon = new JLabel();
    myIcon.addMouseListener(this);
    myLabel = new JLabel("");
    myLabel.addMouseListener(this);
    panComponent.setLayout(flayComponent);
    panComponent.setBackground(MainFrame.buttonColor);
    flayComponent.setAlignment(FlowLayout.LEFT);

    this.add(myLabel, BorderLayout.CENTER);
    this.add(myIcon, BorderLayout.NORTH);
    this.add(panComponent, BorderLayout.SOUTH);

    // 创建event窗口
    evtPane = new EvtPane(mFrame);
    // 初次通知event窗口
    evtPane.notify(evtList);
  }

  /**
   * A click of any button or count opens the popup at the click point.
   */
  public void mouseClicked(MouseEvent e) {
    showPopMenu(e);
  }
  public void mouseEntered(MouseEvent e) {
    myLabel.setForeground(Color.RED);
  }
  public void mouseExited(MouseEvent e) {
    myLabel.setForeground(Color.BLACK);
  }
  public void mousePressed(MouseEvent e) {}
  public void mouseReleased(MouseEvent e) {}

  /**
   * Each key of errInfo is an Integer error type and each value an Integer count. Every call
   * clears the old error icons and marks the tile as errored, even when the map is empty or holds
   * only code 209. Example: {202=2, 204=1} adds a disk icon and a fan icon and gives the tooltip
   * "2 Disks, 1 Fans, had been found some errors", in the HashMap's iteration order.
   */
  public void setErrInfo(HashMap errInfo) {
    setStatus(RootAgentHandler.STATUS_DEVICE_ERROR);

    panComponent.removeAll();
    String tip = "";
    String evt = "";
    JLabel labIcon = null;

    for(Iterator itt = errInfo.keySet().iterator(); itt.hasNext();){
      int errType = ((Integer)itt.next()).intValue();
      int errCount = ((Integer)errInfo.get(new Integer(errType))).intValue();
      switch(errType){
        case 201:
          tip = tip + errCount + " Channels, ";
          labIcon = new JLabel();
          labIcon.setIcon(mFrame.getImageIcon("icon_channel"));
          labIcon.setToolTipText(errCount + " Channels has error");
          panComponent.add(labIcon);
          break;
        case 202:
          tip = tip + errCount + " Disks, ";
          labIcon = new JLabel();
          labIcon.setIcon(mFrame.getImageIcon("icon_disk"));
          labIcon.setToolTipText(errCount + " Disks has error");
          panComponent.add(labIcon);
          break;
        case 203:
          tip = tip + errCount + " Logical Drives, ";
          labIcon = new JLabel();
          labIcon.setIcon(mFrame.getImageIcon("icon_ld"));
          labIcon.setToolTipText(errCount + " LDs has error");
          panComponent.add(labIcon);
          break;
        case 204:
          tip = tip + errCount + " Fans, ";
          labIcon = new JLabel();
          labIcon.setIcon(mFrame.getImageIcon("icon_fan"));
          labIcon.setToolTipText(errCount + " Fans has error");
          panComponent.add(labIcon);
          break;
        case 205:
          tip = tip + errCount + " Power Supplys, ";
          labIcon = new JLabel();
          labIcon.setIcon(mFrame.getImageIcon("icon_power"));
          labIcon.setToolTipText(errCount + " Powers has error");
          panComponent.add(labIcon);
          break;
        case 206:
          tip = tip + errCount +  " Temperature Sensors, ";
          labIcon = new JLabel();
          labIcon.setIcon(mFrame.getImageIcon("icon_temperature"));
          labIcon.setToolTipText(errCount +  " Temperature-Sensors has error/exceed limitation");
          panComponent.add(labIcon);
          break;
        case 207:
          tip = tip + errCount +  " Voltage Sensors, ";
          labIcon = new JLabel();
          labIcon.setIcon(mFrame.getImageIcon("icon_voltage"));
          labIcon.setToolTipText(errCount +  " Voltage-Sensors has error/exceed limitation");
          panComponent.add(labIcon);
          break;
        case 208:
          // Redundant and BBU entries ignore the count and add only a word and an icon.
          tip = tip + "Redundant, ";
          labIcon = new JLabel();
          labIcon.setIcon(mFrame.getImageIcon("icon_redundant"));
          labIcon.setToolTipText("Redundant had failed");
          panComponent.add(labIcon);
          break;
        case 209:
          // Code 209 adds no icon. It stores the new-event count for a second tooltip line, then
          // fetches events on the calling thread, which blocks until the page loop ends.
          evt = "has " + errCount + " new events";
          System.err.println(evt);
          getAllEvents();
          break;
        case 210:
          tip = tip + "BBU, ";
          labIcon = new JLabel();
          labIcon.setIcon(mFrame.getImageIcon("icon_battery"));
          labIcon.setToolTipText("BBU had failed");
          panComponent.add(labIcon);
          break;
        // Unknown codes add text but no icon.
        default:tip = tip + " Unknown Devices, ";
      }
    }
    tip += "had been found some errors";
    // The suffix is always added, so an empty map leaves a tooltip of just the suffix. The event
    // line is added only when code 209 was present.
    if (!evt.equals(""))
      tip += "\n" + evt;
    setToolTip(tip);
    // The error icon row has changed, so the layout is recomputed before the repaint.
    this.revalidate();
    this.repaint();
  }
  /**
   * Only ready and device-error change the icon. Any other status is stored but leaves the current
   * icon in place.
   */
  public void setStatus(int status){
    this.status = status;
    switch(status){
      case RootAgentHandler.STATUS_READY:
                myIcon.setIcon(mFrame.getImageIcon("devicePanel_ctlrGood"));
                break;
      case RootAgentHandler.STATUS_DEVICE_ERROR:
                myIcon.setIcon(mFrame.getImageIcon("devicePanel_ctlrBad"));
                break;
      default :
    }
  }

  /**
   * Builds the label from the name (if not empty), the uid in upper-case hex, the model (if not
   * empty) and the IP, joined by <br>. Example: uid 255 shows as "ID:FF". When there is no name,
   * an extra break is added at the end.
   */
  public void setText() {
    String strLabel = "";

    strLabel += "<html>";
    if (! device.ctlrName.equals("")){
      strLabel += "Name:" + device.ctlrName + "<br>";
      if(device.modelName.equals("")){
        strLabel +=  "ID:" + (Integer.toHexString(device.uid)).toUpperCase() + "<br>" +
                     "IP:" + device.ip;
      }
      else{
        strLabel +=  "ID:" + (Integer.toHexString(device.uid)).toUpperCase() + "<br>" +
                     "Model:" + device.modelName + "<br>" +
                     "IP:" + device.ip;
      }
    }
    else{
      if(device.modelName.equals("")){
        strLabel +=  "ID:" + (Integer.toHexString(device.uid)).toUpperCase() + "<br>" +
                     "IP:" + device.ip;
      }
      else{
        strLabel +=  "ID:" + (Integer.toHexString(device.uid)).toUpperCase() + "<br>" +
                     "Model:" + device.modelName + "<br>" +
                     "IP:" + device.ip;
      }
      strLabel += "<br>";
    }
    strLabel += "</html>";

    setStatus(status);
    myLabel.setText(strLabel);
  }
  /**
   * The same tooltip goes on the label, the icon and the panel, so it appears wherever the pointer
   * rests on the tile.
   */
  public void setToolTip(String tip){
    myLabel.setToolTipText(tip);
    myIcon.setToolTipText(tip);
    this.setToolTipText(tip);
  }


  private void showPopMenu(MouseEvent e) {

    // A menu that is already visible is left alone. Otherwise its items are rebuilt on each
    // opening, with labels read from the frame's properties.
    if (pmnu.isVisible()) {
      return;
    }
    pmnu.removeAll();

      JMenuItem mnuConnect = new JMenuItem();
      mnuConnect.setText(mFrame.getProperty("devicePanel_menuConnect"));
      pmnu.add(mnuConnect);
      mnuConnect.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          actionPerformed_MnuConnect(e);
        }
      });
      JMenuItem mnuViewEvent = new JMenuItem();
      mnuViewEvent.setText(mFrame.getProperty("devicePanel_menuViewEvent"));
      pmnu.add(mnuViewEvent);
      mnuViewEvent.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          actionPerformed_MnuViewEvent(e);
        }
      });
    pmnu.show(e.getComponent(), e.getX(), e.getY());
  }
}
