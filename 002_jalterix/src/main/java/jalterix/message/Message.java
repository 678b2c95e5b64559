package jalterix.message;

import java.nio.charset.StandardCharsets;

import tool.Tool;

/**
 * One packet of the protocol. The 44-byte header holds, big-endian: FA AE at 0, the command at 4,
 * the status at 8 (0 is success, anything else an error code), the request id at 12, the uid of
 * the controller meant at 16 (0 for none) and the payload length at 20. The payload is UTF-8
 * text: a row a line, its words split by tabs.
 *
 * A notification has request id 0: its command is the notify code, its status the notify type
 * and its uid the device's, as NotifyHandler.notifyCall takes them.
 */
public class Message {
  public static final int HEADER = 44;

  // root agent
  public static final int GET_DEVICES = 1;    // rows: uid, ip, name, model
  public static final int GET_ERRINFO = 2;    // asks: type; rows: uid, ip, error type, count
  public static final int GET_EVENTS = 3;     // asks: start, count; rows: index, valid (1/0), time, text
  public static final int ADD_IP = 4;         // asks: ip, port
  // controller
  public static final int GET_UNITS = 10;     // rows: U, type, logical unit id, I2C index, channel, device id;
                                              //   then its elements: E, type, status, reading, low, high
  public static final int GET_SERVICE = 11;   // row: status
  public static final int SET_SERVICE = 12;   // toggles the service LED
  public static final int GET_DISKS = 13;     // rows: drive or ld, id, state
  public static final int GET_CHANNELS = 14;  // rows: a channel record in hex, laid out as channel.def says
  public static final int GET_HOSTID = 15;    // asks: channel, type; rows: channel, WWNN, WWPN
  public static final int SET_CHANNEL = 16;   // asks: channel, MAX/MIN/DEFAULT/CURRENT, mask, value
  public static final int SET_SCSI_IDS = 17;  // asks: channel, primary ids, secondary ids (comma lists)
  public static final int SET_SCSI_MAP = 18;  // asks: channel, ID bitmap in hex

  public byte[] data;
  public int command, status, reqId, uid;

  public Message(byte[] data){
    this.data = data;
    command = Tool.getInt(data, 4, 4);
    status = Tool.getInt(data, 8, 4);
    reqId = Tool.getInt(data, 12, 4);
    uid = Tool.getInt(data, 16, 4);
  }

  public static byte[] pack(int command, int status, int reqId, int uid, String payload){
    byte[] p = payload.getBytes(StandardCharsets.UTF_8);
    byte[] d = new byte[HEADER + p.length];
    d[0] = (byte)0xFA;
    d[1] = (byte)0xAE;
    Tool.setInt(d, 4, 4, command);
    Tool.setInt(d, 8, 4, status);
    Tool.setInt(d, 12, 4, reqId);
    Tool.setInt(d, 16, 4, uid);
    Tool.setInt(d, 20, 4, p.length);
    System.arraycopy(p, 0, d, HEADER, p.length);
    return d;
  }

  public String getPayload(){
    return new String(data, HEADER, data.length - HEADER, StandardCharsets.UTF_8);
  }

  /**
   * An empty payload gives no rows.
   */
  public String[][] getRows(){
    String text = getPayload();
    if(text.length() == 0)
      return new String[0][];
    String[] lines = text.split("\n");
    String[][] rows = new String[lines.length][];
    for(int i = 0; i < lines.length; i++)
      rows[i] = lines[i].split("\t", -1);
    return rows;
  }
}
