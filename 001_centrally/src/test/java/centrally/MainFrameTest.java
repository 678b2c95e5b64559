/*
 * Runs the console against a StandIn built from a temporary data file, which a test may rewrite to
 * change what the root agent reports. connected adds the root agent at IP and returns once the
 * status label shows three controllers. waitStatus polls the label, then lets the Swing queue
 * drain so that queued UI updates land before the assertions. tearDown removes each tab through
 * its handler, stops StandIn, disposes every window and deletes the file.
 */
package centrally;

import static org.junit.Assert.*;

import jalterix.AgentException;

import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.StandIn;

/**
 * The console's jobs against a stand-in root agent on 127.0.0.51 and its controllers.
 */
public class MainFrameTest {
  /**
   * connected waits for "3 controllers" and addRootAgent expects two tiles from these rows, so
   * editing the rows changes those counts.
   */
  static final String DATA = "root 127.0.0.51 58699\n"
    + "controller 0x1A2B 127.0.0.52 58632 plain ctlA FX-100\n"
    + "controller 0x2C3D 127.0.0.53 58630 tls - R90\n"
    + "controller 0x4A5B 127.0.0.55 58632 plain ctlD - unlisted\n"
    + "controller 0 127.0.0.56 58632 plain - -\n"
    + "error 0x1A2B 204 1\nerror 0x1A2B 209 2\n"
    + "event 0x1A2B 1 valid t1 Fan failed\nevent 0x1A2B 2 invalid t2 -\nevent 0x1A2B 3 valid t3 LD rebuilt\n";
  static final String IP = "127.0.0.51";
  File data;
  StandIn standIn;
  /**
   * JUnit makes a new instance per test, so each test gets a fresh console; it is shown in setUp
   * once the data file exists.
   */
  MainFrame frame = new MainFrame();

  @Before
  public void setUp() throws Exception {
    data = File.createTempFile("standin", ".txt");
    write(DATA);
    standIn = new StandIn(data);
    frame.setVisible(true);
  }

  @After
  public void tearDown() {
    // Always reads index 0, because handler.remove drops the tab; the loop ends only when the
    // removal happens.
    while (frame.tpanRootList.getTabCount() > 0)
      ((RootAgentPanel) frame.tpanRootList.getComponentAt(0)).handler.remove();
    standIn.stop();
    // Also disposes dialogs and controller windows that the tests opened.
    Window[] w = Window.getWindows();
    for (int i = 0; i < w.length; i++)
      w[i].dispose();
    data.delete();
  }

  void write(String text) throws Exception {
    // FileWriter replaces the whole file, so write sets every row anew.
    FileWriter out = new FileWriter(data);
    out.write(text);
    out.close();
  }

  RootAgentHandler connected() throws Exception {
    RootAgentHandler handler = frame.addRootAgent(IP);
    waitStatus("3 controllers at " + IP);
    return handler;
  }

  void waitStatus(String text) throws Exception {
    // Waits at most 100 × 50 ms = 5 s; the assertion then reports the last text seen.
    for (int i = 0; i < 100 && !frame.labStatus.getText().equals(text); i++)
      Thread.sleep(50);
    assertEquals(text, frame.labStatus.getText());
    // The empty task returns only after the events queued before it have run.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {}
    });
  }

  DevicePanel tile(RootAgentHandler handler, int uid) {
    // Every component of mainPanel2 is taken to be a DevicePanel; the method returns null when no
    // tile has uid.
    Component[] tiles = handler.agentPanel.mainPanel2.getComponents();
    for (int i = 0; i < tiles.length; i++)
      if (((DevicePanel) tiles[i]).device.uid == uid)
        return (DevicePanel) tiles[i];
    return null;
  }

  @Test
  public void addRootAgent() throws Exception {
    final Vector texts = new Vector();
    // Records every text the label takes, in order, so the next assertion can check the exact
    // sequence.
    frame.labStatus.addPropertyChangeListener("text", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        texts.add(e.getNewValue());
      }
    });
    RootAgentHandler handler = connected();
    assertEquals(Arrays.asList(new String[]{"Connecting to " + IP + "...", "Querying " + IP + "...", "3 controllers at " + IP}), texts);
    assertEquals(IP + " - Ready", frame.tpanRootList.getTitleAt(0));
    assertEquals(2, handler.agentPanel.mainPanel2.getComponentCount());
    DevicePanel tile = tile(handler, 0x2C3D);
    assertTrue(tile.isShowing() && tile.getWidth() > 0);
    assertEquals("<html>ID:2C3D<br>Model:R90<br>IP:127.0.0.53<br></html>", tile.myLabel.getText());
    assertEquals("<html>Name:ctlA<br>ID:1A2B<br>Model:FX-100<br>IP:127.0.0.52</html>", tile(handler, 0x1A2B).myLabel.getText());
    frame.addRootAgent("127.0.0.59");
    waitStatus("No connection to 127.0.0.59");
    assertEquals("127.0.0.59 - Offline", frame.tpanRootList.getTitleAt(1));
  }

  @Test
  public void errorCounts() throws Exception {
    RootAgentHandler handler = connected();
    DevicePanel tile = tile(handler, 0x1A2B);
    assertEquals(1, tile.panComponent.getComponentCount());
    JLabel icon = (JLabel) tile.panComponent.getComponent(0);
    assertEquals("1 Fans has error", icon.getToolTipText());
    assertTrue(icon.isShowing() && icon.getIcon().getIconWidth() == 16);
    // Expects two entries from the three event rows of 0x1A2B.
    assertEquals(2, tile.evtList.size());
    assertEquals(0, tile(handler, 0x2C3D).panComponent.getComponentCount());
    assertTrue(((ImageIcon) tile.myIcon.getIcon()).getDescription().endsWith("devicePanel_ctlrBad.png"));
  }

  @Test
  public void viewEvents() throws Exception {
    StringBuffer events = new StringBuffer(DATA);
    // EvtPane appends "\n" after each event, so 1030 events give 1031 text-area lines, counting
    // the empty last one.
    for (int i = 1; i <= 1030; i++)
      events.append("event 0x2C3D " + i + " valid t" + i + " e\n");
    write(events.toString());
    RootAgentHandler handler = connected();
    DevicePanel tile = tile(handler, 0x2C3D);
    tile.actionPerformed_MnuViewEvent(null);
    assertTrue(tile.evtPane.isShowing());
    for (int i = 0; i < 100 && tile.evtPane.txtEvents.getLineCount() <= 1030; i++)
      Thread.sleep(50);
    assertEquals(1031, tile.evtPane.txtEvents.getLineCount());
    // Rechecks after 700 ms, so events appended late or twice would change the count.
    Thread.sleep(700);
    assertEquals("Events", tile.evtPane.getTitle());
    assertEquals(1031, tile.evtPane.txtEvents.getLineCount());
  }

  @Test
  public void refreshDisconnectRemoveStop() throws Exception {
    RootAgentHandler handler = connected();
    // Drops the 0x2C3D row, so the next query reports two controllers and a single tile.
    write(DATA.replaceFirst("controller 0x2C3D.*\n", ""));
    Thread.sleep(700);
    handler.query();
    waitStatus("2 controllers at " + IP);
    assertEquals(1, handler.agentPanel.mainPanel2.getComponentCount());
    // Clears the panel, and the query that follows is expected to build the 0x1A2B tile again.
    handler.agentPanel.removeAll();
    handler.query();
    for (int i = 0; i < 100 && tile(handler, 0x1A2B) == null; i++)
      Thread.sleep(50);
    waitStatus("2 controllers at " + IP);
    assertTrue(tile(handler, 0x1A2B).isShowing());
    handler.disconnect();
    // Checked at once, so disconnect clears tiles and retitles the tab before it returns.
    assertEquals(0, handler.agentPanel.mainPanel2.getComponentCount());
    assertEquals(IP + " - Offline", frame.tpanRootList.getTitleAt(0));
    // the closed agent's own 902 comes first, as it does for a user
    Thread.sleep(500);
    frame.connect(handler);
    waitStatus("2 controllers at " + IP);
    assertEquals(1, handler.agentPanel.mainPanel2.getComponentCount());
    // Stopping StandIn while connected must clear the tiles and show the tab as Offline.
    standIn.stop();
    waitStatus("No connection to " + IP);
    assertEquals(IP + " - Offline", frame.tpanRootList.getTitleAt(0));
    assertEquals(0, handler.agentPanel.mainPanel2.getComponentCount());
    handler.remove();
    assertEquals(0, frame.tpanRootList.getTabCount());
  }

  @Test
  public void addController() throws Exception {
    RootAgentHandler handler = connected();
    handler.addController("127.0.0.55", 58632);
    handler.query();
    waitStatus("4 controllers at " + IP);
    assertNotNull(tile(handler, 0x4A5B));
    try {
      handler.addController("127.0.0.57", 58632);
      fail();
    } catch (AgentException ex) {
      assertEquals(1, ex.status);
    }
  }

  @Test
  public void connectController() throws Exception {
    RootAgentHandler handler = connected();
    // doClick runs the listener on this thread, so the label is set by the time the assertion
    // runs.
    ConnectDialog dialog = new ConnectDialog(frame, tile(handler, 0x1A2B).device);
    dialog.txtPort.setText("1");
    dialog.btnConnect.doClick();
    assertEquals("Connection failed", dialog.labMessage.getText());
    assertTrue(dialog.isShowing());
    dialog.txtPort.setText("58632");
    dialog.btnConnect.doClick();
    // A dialog that is no longer displayable was disposed, which happens only after a successful
    // connect.
    assertFalse(dialog.isDisplayable());
    dialog = new ConnectDialog(frame, tile(handler, 0x2C3D).device);
    // TLS is selected, and the default port 58632 is kept.
    dialog.chkTLS.setSelected(true);
    dialog.btnConnect.doClick();
    assertFalse(dialog.isDisplayable());
    Window[] w = Window.getWindows();
    int views = 0;
    for (int i = 0; i < w.length; i++)
      if (w[i] instanceof veltevan.MainFrame && w[i].isShowing())
        views++;
    // The two successful connects each opened one controller window.
    assertEquals(2, views);
  }
}
