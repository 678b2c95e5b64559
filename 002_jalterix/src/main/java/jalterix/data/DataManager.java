package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.message.Message;

import java.util.ArrayList;
import java.util.HexFormat;

/**
 * Reads a controller's data objects afresh at each call.
 */
public class DataManager {
  public static final int CHANNELS = 10;

  Device device;

  public DataManager(Device device){
    this.device = device;
  }

  /**
   * A failed read is printed and gives an empty list.
   */
  public ArrayList getEIObjects(int type){
    ArrayList rc = new ArrayList();
    try{
      if(type == CHANNELS){
        String[][] rows = device.request(Message.GET_CHANNELS, "");
        for(int i = 0; i < rows.length; i++)
          rc.add(new Channel(HexFormat.of().parseHex(rows[i][0]), device));
      }
    }catch(AgentException e){
      e.printStackTrace();
    }
    return rc;
  }
}
