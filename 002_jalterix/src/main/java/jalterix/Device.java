package jalterix;

import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.SAFTE.TemperatureSensor;
import jalterix.concurrent.ConcurrentHashMap;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.message.Message;

import java.util.ArrayList;
import java.util.HexFormat;

/**
 * The controller at the other end of an Agent.
 */
public class Device {
  public int uid;
  /**
   * SAFTEUnit to the ArrayList of its SAFTEDevices.
   */
  public ConcurrentHashMap SAFTEDevices = new ConcurrentHashMap();
  public DataManager dataManager;
  public Agent agent;

  public Device(Agent agent){
    this.agent = agent;
    dataManager = new DataManager(this);
  }

  public String[][] request(int command, String payload) throws AgentException {
    return agent.send(command, uid, payload).getRows();
  }

  /**
   * Puts each enclosure unit the controller reports, with its elements, into map.
   */
  public void initAllSAFTEDevices(ConcurrentHashMap map) throws AgentException {
    String[][] rows = request(Message.GET_UNITS, "");
    ArrayList devs = null;
    for(int i = 0; i < rows.length; i++){
      if(rows[i][0].equals("U"))
        map.put(new SAFTEUnit(rows[i]), devs = new ArrayList());
      else
        devs.add(rows[i][1].equals("3") ? new TemperatureSensor(rows[i]) : new SAFTEDevice(rows[i]));
    }
  }

  /**
   * 1 is on, 0 off, 65535 no service LED.
   */
  public int getServiceStatus() throws AgentException {
    return Integer.parseInt(request(Message.GET_SERVICE, "")[0][0]);
  }

  /**
   * Toggles the service LED.
   */
  public void setServiceStatus() throws AgentException {
    request(Message.SET_SERVICE, "");
  }

  /**
   * Rows of "drive" or "ld", id and state.
   */
  public String[][] getDiskStates() throws AgentException {
    return request(Message.GET_DISKS, "");
  }

  /**
   * Rows of channel, WWNN and WWPN; null when the channel has none.
   */
  public String[][] getHostIdentifier(int channel, int type) throws AgentException {
    String[][] rows = request(Message.GET_HOSTID, channel + "\t" + type);
    return rows.length == 0 ? null : rows;
  }

  /**
   * type is Channel.MAX, MIN, DEFAULT or CURRENT; mask picks the parameter: 1 transfer period,
   * 2 transfer offset, 4 transfer width index, 8 tag count.
   */
  public void setChannelParameter(Channel ch, int type, int mask, int val) throws AgentException, EIException {
    channelSet(Message.SET_CHANNEL, ch, type + "\t" + mask + "\t" + val);
  }

  public void setChannelScsiIds(Channel ch, int[] pids, int[] sids) throws AgentException, EIException {
    channelSet(Message.SET_SCSI_IDS, ch, list(pids) + "\t" + list(sids));
  }

  public void setChannelScsiIdInMap(Channel ch, byte[] idMap) throws AgentException, EIException {
    channelSet(Message.SET_SCSI_MAP, ch, HexFormat.of().formatHex(idMap));
  }

  private static String list(int[] ids){
    StringBuffer buf = new StringBuffer();
    for(int i = 0; i < ids.length; i++)
      buf.append(i == 0 ? "" : ",").append(ids[i]);
    return buf.toString();
  }

  /**
   * A refusal by the controller is an EIException; a failed connection stays an AgentException.
   */
  private void channelSet(int command, Channel ch, String args) throws AgentException, EIException {
    try{
      request(command, ch.getLogicalChannelNumber() + "\t" + args);
    }catch(AgentException e){
      if(e.status >= 900)
        throw e;
      throw new EIException(ch + " refused: error " + e.status);
    }
  }
}
