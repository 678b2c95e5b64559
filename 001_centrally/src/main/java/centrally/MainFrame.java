/*
 * Builds the console window from MainFrame.properties, which the constructor loads before any text
 * is set. Each tab holds a RootAgentPanel, and its handler field is the RootAgentHandler that
 * every menu action reaches through selectedHandler. Connecting always runs handler.connect on a
 * new thread. Tab titles are rebuilt by setJTabbedPaneInfo, which finds a tab by the identity of
 * its IPEntry.
 */
package centrally;

import jalterix.AgentException;
import jalterix.IPEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/**
 * The console: a tab per root agent, a status bar and a menu that acts on the selected tab's
 * RootAgentHandler. Each argument of main is a root agent address added at start.
 */
public class MainFrame extends JFrame {
  public static Color mainBackground = new Color(236, 236, 236);
  public static Color buttonColor = new Color(210, 222, 238);

  /**
   * Every component added here must be a RootAgentPanel, because selectedHandler and
   * setJTabbedPaneInfo cast to it.
   */
  JTabbedPane tpanRootList = new JTabbedPane();
  JLabel labStatus = new JLabel(" ");
  /**
   * Loaded once; if loading fails, the error is only printed and every getProperty returns null.
   */
  Properties props = new Properties();
  JMenu mnuRoot = new JMenu();

  public MainFrame() {
    try {
      props.load(MainFrame.class.getResourceAsStream("MainFrame.properties"));
    } catch (Exception e) {
      e.printStackTrace();
    }
    setTitle(getProperty("title"));
    mnuRoot.setText(getProperty("menuRoot"));
    JMenuBar bar = new JMenuBar();
    bar.add(mnuRoot);
    setJMenuBar(bar);
    getContentPane().add(tpanRootList, BorderLayout.CENTER);
    getContentPane().add(labStatus, BorderLayout.SOUTH);
    menuItem("menuAdd").addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String addr = JOptionPane.showInputDialog(MainFrame.this, getProperty("askAddress"));
        // null means the user cancelled the prompt.
        if (addr == null)
          return;
        if (addr.trim().equals(""))
          JOptionPane.showMessageDialog(MainFrame.this, getProperty("msgEmptyAddress"));
        else
          addRootAgent(addr.trim());
      }
    });
    menuItem("menuConnect").addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Reconnects the handler that already exists for the selected tab, while addRootAgent
        // makes a new one.
        connect(selectedHandler());
      }
    });
    menuItem("menuDisconnect").addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        selectedHandler().disconnect();
      }
    });
    menuItem("menuRefresh").addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        selectedHandler().query();
      }
    });
    menuItem("menuRemove").addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        selectedHandler().remove();
      }
    });
    menuItem("menuAddController").addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String ip = JOptionPane.showInputDialog(MainFrame.this, getProperty("askControllerIP"));
        // The port prompt appears only after an IP was entered and is prefilled with 58632;
        // cancelling either prompt leaves port null and returns.
        String port = ip == null ? null : JOptionPane.showInputDialog(MainFrame.this, getProperty("askControllerPort"), "58632");
        if (port == null)
          return;
        try {
          // A refusal from the root agent arrives as AgentException, and its message is shown to
          // the user.
          selectedHandler().addController(ip.trim(), Integer.parseInt(port.trim()));
        } catch (AgentException ex) {
          JOptionPane.showMessageDialog(MainFrame.this, ex.getMessage());
        }
      }
    });
    // Closing the console ends the JVM, along with any controller windows that are open.
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    setSize(1000, 600);
  }

  JMenuItem menuItem(String key) {
    // JMenu.add returns the added item, so callers attach listeners to it; items appear in call
    // order.
    return mnuRoot.add(new JMenuItem(getProperty(key)));
  }

  /**
   * With no tabs getSelectedComponent returns null, so the menu actions need at least one tab.
   */
  RootAgentHandler selectedHandler() {
    return ((RootAgentPanel) tpanRootList.getSelectedComponent()).handler;
  }

  /**
   * Adds a tab for the root agent at addr and connects it on a thread of its own, so the window
   * shows the connecting state.
   */
  public RootAgentHandler addRootAgent(String addr) {
    // This IPEntry object identifies the tab later, because setJTabbedPaneInfo compares with ==;
    // two tabs for one address stay apart.
    RootAgentHandler handler = new RootAgentHandler(this, new IPEntry(addr));
    tpanRootList.addTab(addr, handler.agentPanel);
    // Selecting the new tab makes the later menu actions act on it.
    tpanRootList.setSelectedComponent(handler.agentPanel);
    connect(handler);
    return handler;
  }

  void connect(final RootAgentHandler handler) {
    // The thread is not kept, so the window and menu respond while connect runs.
    new Thread() {
      public void run() {
        handler.connect();
      }
    }.start();
  }

  public String getProperty(String key) {
    return props.getProperty(key);
  }

  public ImageIcon getImageIcon(String name) {
    // name "x" loads resource "x.png" beside this class.
    return new ImageIcon(MainFrame.class.getResource(name + ".png"));
  }

  /**
   * The tab of the root agent at ip shows its address and status.
   */
  public void setJTabbedPaneInfo(IPEntry ip, int status) {
    for (int i = 0; i < tpanRootList.getTabCount(); i++) {
      if (((RootAgentPanel) tpanRootList.getComponentAt(i)).handler.ip == ip)
        tpanRootList.setTitleAt(i, ip.ip + " - " + getProperty("tabStatus").split(",")[status]);
    }
  }

  public static void main(String[] args) {
    MainFrame frame = new MainFrame();
    frame.setVisible(true);
    // Addresses are added after the window is visible, and each connects on its own thread.
    for (int i = 0; i < args.length; i++)
      frame.addRootAgent(args[i]);
  }
}
