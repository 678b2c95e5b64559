package jalterix;

/**
 * A controller as the root agent lists it. Two entries are equal when uid and IP are.
 */
public class DeviceEntry {
  public int uid;
  public String ip;
  public String ctlrName;
  public String modelName;

  public DeviceEntry(int uid, String ip, String ctlrName, String modelName){
    this.uid = uid;
    this.ip = ip;
    this.ctlrName = ctlrName;
    this.modelName = modelName;
  }

  public boolean equals(Object o){
    return o instanceof DeviceEntry && ((DeviceEntry)o).uid == uid && ((DeviceEntry)o).ip.equals(ip);
  }

  public int hashCode(){
    return uid * 31 + ip.hashCode();
  }

  public String toString(){
    return Integer.toHexString(uid).toUpperCase() + "@" + ip;
  }
}
