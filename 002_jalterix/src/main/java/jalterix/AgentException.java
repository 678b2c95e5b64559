package jalterix;

/**
 * status 900 is a reply timeout, 901 an interrupted wait, 902 a connection that is down; any
 * other status is the error code of the peer's reply to the command.
 */
public class AgentException extends Exception {
  public int status;

  public AgentException(int status, int command){
    super("agent error " + status + (command != 0 ? " on command " + command : ""));
    this.status = status;
  }
}
