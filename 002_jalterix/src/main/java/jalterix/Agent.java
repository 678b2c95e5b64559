package jalterix;

import jalterix.data.ProxyErrInfo;
import jalterix.event.Event;
import jalterix.message.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * One connection to a root agent or a controller, with its calls. A reply whose status is not 0
 * gives an AgentException with that status.
 */
public class Agent {
  public boolean useSSL;
  public volatile boolean IO_DOWN = false;
  public NotifyHandler handler;
  public Device device;
  /**
   * Its observers get each notification as a Message.
   */
  public Observable evtObservable = new Observable(){
    public void notifyObservers(Object arg){
      setChanged();
      super.notifyObservers(arg);
    }
  };

  IOService io;
  private int lastReqId = 0;

  public Agent(String ip, int port, byte type, boolean useSSL) throws IOException {
    this.useSSL = useSSL;
    device = new Device(this);
    io = new IOService(this, ip, port);
  }

  public void setNotifyHandler(NotifyHandler handler){
    this.handler = handler;
  }

  /**
   * Request ids run from 1 up; 0 is left to notifications.
   */
  public Message send(int command, int uid, String payload) throws AgentException {
    int id;
    synchronized(this){
      if(++lastReqId <= 0)
        lastReqId = 1;
      id = lastReqId;
    }
    Message m = io.sendAndReceive(Message.pack(command, 0, id, uid, payload));
    if(m.status != 0)
      throw new AgentException(m.status, command);
    return m;
  }

  /**
   * uid 0 lists every controller the root agent knows.
   */
  public ArrayList getAllDevices(int uid) throws AgentException {
    String[][] rows = send(Message.GET_DEVICES, uid, "").getRows();
    ArrayList rc = new ArrayList();
    for(int i = 0; i < rows.length; i++)
      rc.add(new DeviceEntry(Integer.parseInt(rows[i][0]), rows[i][1], rows[i][2], rows[i][3]));
    return rc;
  }

  /**
   * uid 0 asks for every controller and errType 0 for every type; reserved is sent as given.
   */
  public ProxyErrInfo getDeviceErrInfo(int uid, int errType, int reserved) throws AgentException {
    return new ProxyErrInfo(send(Message.GET_ERRINFO, uid, errType + "\t" + reserved).getRows());
  }

  /**
   * Adds to evts the events of controller uid from index start on, at most count of them.
   */
  public void getEvent(int start, int count, List evts, int uid) throws AgentException {
    String[][] rows = send(Message.GET_EVENTS, uid, start + "\t" + count).getRows();
    for(int i = 0; i < rows.length; i++)
      evts.add(new Event(rows[i]));
  }

  public void addPrimaryIP(String ip, int port) throws AgentException {
    send(Message.ADD_IP, 0, ip + "\t" + port);
  }

  public void close(){
    io.close();
  }
}
