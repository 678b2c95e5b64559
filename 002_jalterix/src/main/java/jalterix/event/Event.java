package jalterix.event;

/**
 * One event of a controller's log, from a row of the events reply: index, valid (1 or 0), time
 * and text.
 */
public class Event {
  public long index;
  public String time;
  public String text;
  private boolean valid;

  public Event(String[] row){
    index = Long.parseLong(row[0]);
    valid = row[1].equals("1");
    time = row[2];
    text = row[3];
  }

  public boolean isValid(){
    return valid;
  }

  public String toString(){
    return "#" + index + "  " + time + "  " + text;
  }
}
