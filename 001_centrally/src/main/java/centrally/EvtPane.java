package centrally;

import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import jalterix.event.Event;

/**
 * A window that lists a controller's events, a line each.
 */
public class EvtPane extends JFrame {
  JTextArea txtEvents = new JTextArea(20, 60);

  public EvtPane(MainFrame mFrame) {
    txtEvents.setEditable(false);
    getContentPane().add(new JScrollPane(txtEvents));
    pack();
    setLocationRelativeTo(mFrame);
  }

  /**
   * Appends the valid events of evts; the caller may reuse its list.
   */
  public void notify(List evts) {
    for (int i = 0; i < evts.size(); i++) {
      Event evt = (Event) evts.get(i);
      if (evt.isValid())
        txtEvents.append(evt + "\n");
    }
  }
}
