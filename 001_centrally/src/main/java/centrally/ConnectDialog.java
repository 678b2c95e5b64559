/*
 * Builds a small dialog whose labels come from the parent MainFrame's properties, so that frame
 * must have loaded them first. Pressing the button opens an Agent to the entry's IP with the typed
 * port and the TLS box, then gives the agent's device and the entry to veltevan.MainFrame. An
 * IOException from opening the connection only changes the message label.
 */
package centrally;

import jalterix.Agent;
import jalterix.DeviceEntry;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Asks a controller's port and TLS, connects and opens the controller's window. A failed
 * connection is told in labMessage and the dialog stays open.
 */
public class ConnectDialog extends JDialog {
  /**
   * Prefilled with 58632, the same default that the console's add-controller prompt offers.
   */
  JTextField txtPort = new JTextField("58632", 6);
  JCheckBox chkTLS;
  JButton btnConnect;
  JLabel labMessage = new JLabel(" ");

  public ConnectDialog(final MainFrame mFrame, final DeviceEntry entry) {
    // The dialog's title is the controller's IP.
    super(mFrame, entry.ip);
    chkTLS = new JCheckBox(mFrame.getProperty("connectTLS"));
    btnConnect = new JButton(mFrame.getProperty("connectOK"));
    getContentPane().setLayout(new FlowLayout());
    getContentPane().add(new JLabel(mFrame.getProperty("connectPort")));
    getContentPane().add(txtPort);
    getContentPane().add(chkTLS);
    getContentPane().add(btnConnect);
    getContentPane().add(labMessage);
    btnConnect.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          Agent agent = new Agent(entry.ip, Integer.parseInt(txtPort.getText()), (byte)1, chkTLS.isSelected());
          new veltevan.MainFrame(agent.device, entry);
          // Dispose comes only after the controller window was made, so a failed connect leaves
          // the dialog showing for another try.
          dispose();
        } catch (IOException ex) {
          labMessage.setText(mFrame.getProperty("connectFail"));
        }
      }
    });
    setSize(380, 110);
    setLocationRelativeTo(mFrame);
    setVisible(true);
  }
}
