package jalterix.data;

import jalterix.Device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import tool.Tool;

/**
 * A record of a controller's data, read field by field as its def file lays it out. A def file
 * lies beside this class; each line names a field, its offset and its length.
 */
public class EIObject {
  private static HashMap defs = new HashMap();

  public byte[] source;
  public Device device;
  HashMap def;

  public EIObject(byte[] source, int type, String defFile, Device device) {
    this.source = source;
    this.device = device;
    def = getDef(defFile);
  }

  /**
   * Field name to int[]{offset, length}.
   */
  public static synchronized HashMap getDef(String defFile){
    HashMap def = (HashMap)defs.get(defFile);
    if(def == null){
      def = new HashMap();
      try{
        BufferedReader in = new BufferedReader(new InputStreamReader(EIObject.class.getResourceAsStream(defFile), "UTF-8"));
        for(String line; (line = in.readLine()) != null; ){
          String[] w = line.trim().split("\\s+");
          if(w.length == 3 && !w[0].startsWith("#"))
            def.put(w[0], new int[]{Integer.parseInt(w[1]), Integer.parseInt(w[2])});
        }
        in.close();
      }catch(IOException e){
        throw new IllegalStateException(defFile + ": " + e);
      }
      defs.put(defFile, def);
    }
    return def;
  }

  int[] field(String name){
    int[] f = (int[])def.get(name);
    if(f == null)
      throw new IllegalArgumentException("no field " + name);
    return f;
  }

  public int getIntValue(String name){
    int[] f = field(name);
    return Tool.getInt(source, f[0], f[1]);
  }

  public long getLongValue(String name){
    int[] f = field(name);
    return Tool.getLong(source, f[0], f[1]);
  }

  public byte[] getByteValue(String name){
    int[] f = field(name);
    return Tool.getByte(source, f[0], f[1]);
  }
}
