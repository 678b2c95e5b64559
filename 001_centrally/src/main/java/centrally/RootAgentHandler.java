/*
 * Manages one proxy connection per IP entry: it opens an Agent on a fixed port, keeps a map from
 * each controller entry to a status code, and passes that map and each controller's error map to
 * its RootAgentPanel. A QueryThread started in the constructor does the querying; query asks it to
 * continue once connected, and it calls setPause after each pass. A pass fetches the device list,
 * updates the map, forwards error info and returns the status to ready. Every status change is
 * passed to the frame's tab info and status label.
 */
package centrally;

import jalterix.Agent;
import jalterix.AgentException;
import jalterix.DeviceEntry;
import jalterix.IPEntry;
import jalterix.NotifyHandler;
import jalterix.concurrent.ConcurrentHashMap;
import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.data.ProxyErrInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import tool.IftThread;

public class RootAgentHandler implements NotifyHandler {
  MainFrame mFrame = null;
  /**
   * Port used for every agent connection; only the address comes from the IP entry.
   */
  public static final int PROXY_PORT = 58699;

  ProxyErrInfo proxyInfo = null;
	IPEntry ip = null;
  public RootAgentPanel agentPanel = null;
  private Agent rootAgent = null;
  private int myStatus = STATUS_OFFLINE; // 状态
  private QueryThread queryThread = null;
  /**
   * Keys are controller entries and values are Integer status codes. The panel is handed this same
   * map object, so it sees later changes.
   */
  private ConcurrentHashMap ctlrList = new ConcurrentHashMap(new HashMap());

  /**
   * Status codes shared with DevicePanel and passed to the frame's tab info.
   */
  public static final int STATUS_OFFLINE = 0;
  public static final int STATUS_CONNECTING = 1;
  public static final int STATUS_READY = 2;
  public static final int STATUS_QUERYING = 3;
  public static final int STATUS_DEVICE_ERROR = 4;
  public static final int STATUS_NOT_SUPPORT = 5;

	/**
	 * The thread starts before any connection exists. rootAgent stays null until connect, and
	 * query only asks the thread to continue once the status is no longer offline.
	 */
	public RootAgentHandler(MainFrame mFrame, IPEntry ip){
    this.mFrame = mFrame;
    this.ip = ip;
    agentPanel = new RootAgentPanel(mFrame, this);
    queryThread = new QueryThread(this);
    queryThread.setName("RootAgentHandler-" + ip);
    queryThread.start();
	}

	/**
	 * 增加一个新的Controller。
	 * @param ip 新RAID卡的IP地址
	 * @param port 新RAID卡的端口地址
	 */
	public void addController(String ip, int port) throws AgentException{
		// Only usable after connect has created rootAgent.
		rootAgent.addPrimaryIP(ip, port);
	}

	/**
	 * 进行连接
	 */
	public void connect() {
    // Only an offline handler connects, so calling again while connecting or ready does nothing.
    // If opening the agent throws IOException, the status goes back to offline so a later call can
    // retry.
    if(myStatus == RootAgentHandler.STATUS_OFFLINE){
      try {
        System.out.println("connecting " + ip);
        setStatus(RootAgentHandler.STATUS_CONNECTING);
        rootAgent = new Agent(ip.ip,
                              PROXY_PORT,
                              (byte)4,
                              false);
        rootAgent.setNotifyHandler(this);
        // The status is connecting by now, so query wakes the thread instead of marking
        // controllers offline.
        query();
      }catch (IOException ex) {
        setStatus(STATUS_OFFLINE);
      }
    }
	}

	/**
	 * 断开连接。
	 */
	public void disconnect() {
    if(myStatus != RootAgentHandler.STATUS_OFFLINE){
      // The status goes offline first, so any later query call takes the offline path.
      setStatus(STATUS_OFFLINE);
      ctlrList.clear();
      agentPanel.mainPanel2.removeAll();
      if(rootAgent != null)
        rootAgent.close();
      System.out.println("disconnect " + ip);
    }
	}

	/**
	 * 取得设备的Event列表。
	 * @param uid 设备uid
	 * @param startIdx 要取得的Event的开始 index
	 * @param evts 保存取得的Event对象
	 */
	public void getEvents(int uid, int startIdx, List evts) throws AgentException{
		// Needs a connected agent. DevicePanel calls this repeatedly, each time with the index
		// after the highest one it has seen.
		rootAgent.getEvent(
			startIdx,
			1024,
			evts,
			uid
		);
	}

  public int getStatus(){
    return myStatus;
  }

	/**
	 * 实现 NotifyHandler 的方法。
	 * 获取Agent端传递过来的“事件通知”。
	 * @param notifyCode 事件编码
	 * @param notifyType 器件的类型。
	 * @param deviceUID 器件的UID
	 */
	public void notifyCall(int notifyCode, int notifyType, int deviceUID) {
    System.err.println("get a notify: C=" + notifyCode + ", T=" + notifyType + ", U=" + deviceUID);
		// Only notify code 902 acts, by disconnecting; the type and UID are only logged.
		switch(notifyCode){
      case 902:
        disconnect();
        break;
      default:break;
    }
	}

  /**
   * When connected, this only asks the thread to run another pass. Otherwise every known
   * controller is put back with the offline status. In both cases the panel gets the map.
   */
  public void query(){
    if(queryThread != null && myStatus != STATUS_OFFLINE)
      queryThread.setContinue();
    else{
      for (Iterator i = ctlrList.keySet().iterator(); i.hasNext(); ) {
        DeviceEntry ctlr = (DeviceEntry)i.next();
        ctlrList.remove(ctlr);
        ctlrList.put(ctlr, new Integer(RootAgentHandler.STATUS_OFFLINE));
      }
    }
    agentPanel.setControllers(ctlrList);
  }

  public void remove(){
    disconnect();
    queryThread.setStop();
    mFrame.tpanRootList.remove(agentPanel);
  }

  /**
   * Updates the map from the latest device list: new entries come in as connecting, existing ones
   * keep their status, and entries no longer listed are dropped. Example: a map {A,B} and a list
   * [B,C] give {B,C}, with C connecting and B unchanged.
   */
  public void setControllers(CopyOnWriteArrayList ctlrs){
    try {
      for (int i = 0; i < ctlrs.size(); i++) {
        DeviceEntry ctlr = (DeviceEntry) ctlrs.get(i);
        if (! ctlrList.containsKey(ctlr)) {
          System.out.println("new ctlr " + ctlr.ip);
          ctlrList.put(ctlr, new Integer(RootAgentHandler.STATUS_CONNECTING));
        }
      }
      // The keys are copied first so entries can be removed from the map while walking the copy.
      CopyOnWriteArrayList oldCtlrs = new CopyOnWriteArrayList(ctlrList.keySet());
      for (int i = 0; i < oldCtlrs.size(); i++) {
        DeviceEntry ctlr = (DeviceEntry) oldCtlrs.get(i);
        if (! ctlrs.contains(ctlr)) {
          System.err.println("remove ctlr " + ctlr.ip);
          ctlrList.remove(ctlr);
        }
      }
      oldCtlrs = null;
      agentPanel.setControllers(ctlrList);
    }catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Passes each controller's error map to the panel, which ignores entries that have no tile.
   */
  public void setControllersErrInfo(ProxyErrInfo proxyInfo){
    this.proxyInfo = proxyInfo;
    System.out.println("err ctlrs from " + ip + ": " + proxyInfo.getErrInfo().size());
    DeviceEntry entry = null;
    HashMap errInfo = null;

    for (Iterator it = proxyInfo.getErrInfo().keySet().iterator(); it.hasNext(); ){
      entry = (DeviceEntry)it.next();
      errInfo = (HashMap)proxyInfo.getErrInfo().get(entry);
      agentPanel.setDevicesStatus(entry, errInfo);
    }
  }

  /**
   * Fills the #IP# placeholder in the property text, and for ready also #NUM# with the controller
   * count. Device-error and not-support leave the label unchanged.
   */
  public void setStatus(int status){
    myStatus = status;
    mFrame.setJTabbedPaneInfo(ip, myStatus);
    switch(status){
      case STATUS_OFFLINE:
                mFrame.labStatus.setText(mFrame.getProperty("statusConnectFail").replaceAll("#IP#", ip.ip));
                break;
      case STATUS_CONNECTING :
                mFrame.labStatus.setText(mFrame.getProperty("statusConnecting").replaceAll("#IP#", ip.ip));
                break;
      case STATUS_READY:
                mFrame.labStatus.setText(mFrame.getProperty("statusQueried").
                                              replaceAll("#IP#", ip.ip).
                                              replaceAll("#NUM#", String.valueOf(ctlrList.size())));
                break;
      case STATUS_QUERYING:
                mFrame.labStatus.setText(mFrame.getProperty("statusQuerying").replaceAll("#IP#", ip.ip));
                break;
      default :
    }
  }

  /**
   * Runs a query pass whenever its state is run, then calls setPause. In the pause state it waits
   * on its own monitor, and the stop state ends it. run is synchronized so that it owns the
   * monitor that wait requires.
   */
  static class QueryThread extends IftThread{

    private final RootAgentHandler handler;

    QueryThread(RootAgentHandler handler) {
      this.handler = handler;
    }

    public synchronized void run(){
      System.out.println("query thread start " + this.hashCode());
      try{
        while(true){
          if(status == STATUS_PAUSE)
            wait();
          if(status == STATUS_STOP)
            return;
          if(status == STATUS_RUN){
            CopyOnWriteArrayList list = new CopyOnWriteArrayList();
            try{
              System.out.println("querying " + handler.ip);
              handler.setStatus(STATUS_QUERYING);
              System.out.println("getAllDevices ");
              // The device list comes first so that refresh has created the tiles before error
              // info is matched to them.
              ArrayList ctlrs = handler.rootAgent.getAllDevices(0);
              list.addAll(ctlrs);
              handler.setControllers(list);
              ProxyErrInfo proxyInfo = handler.rootAgent.getDeviceErrInfo(0,0,0);
              handler.setControllersErrInfo(proxyInfo);
              handler.setStatus(STATUS_READY);
            }catch (AgentException ex) {
              ex.printStackTrace();
              // Codes 901 and 902 end in disconnect. Any other failure still sets the status to
              // ready, so the tab does not stay on querying.
              if(ex.status == 901 || ex.status == 902){ // disconnect
                System.out.println("agent off line " + handler.ip);
                handler.disconnect();
              }
              else
                handler.setStatus(STATUS_READY);
            }catch (Exception ex) {
              ex.printStackTrace();
              handler.setStatus(STATUS_READY);
            }
            // Pausing after every pass, whether it succeeded or failed, makes the thread wait for
            // the next query call instead of looping.
            setPause();
          }
        }
      }catch (InterruptedException ex) {
      }
    }
  }
}
