package jalterix.data;

import jalterix.DeviceEntry;

import java.util.HashMap;

/**
 * Error counts from the root agent: DeviceEntry to a HashMap of Integer error type (201 to 210)
 * to Integer count.
 */
public class ProxyErrInfo {
  private HashMap errInfo = new HashMap();

  public ProxyErrInfo(String[][] rows){
    for(int i = 0; i < rows.length; i++){
      DeviceEntry entry = new DeviceEntry(Integer.parseInt(rows[i][0]), rows[i][1], "", "");
      HashMap counts = (HashMap)errInfo.get(entry);
      if(counts == null)
        errInfo.put(entry, counts = new HashMap());
      counts.put(new Integer(rows[i][2]), new Integer(rows[i][3]));
    }
  }

  public HashMap getErrInfo(){
    return errInfo;
  }
}
