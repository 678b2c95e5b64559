package tool;

/**
 * Numbers on the wire and in records are big-endian: the first byte is the most significant.
 */
public class Tool {

  /**
   * A 4-byte value is a signed int; a shorter one is unsigned.
   */
  public static int getInt(byte[] b, int off, int len){
    return (int)getLong(b, off, len);
  }

  public static long getLong(byte[] b, int off, int len){
    long v = 0;
    for(int i = 0; i < len; i++)
      v = (v << 8) | (b[off+i] & 0xFF);
    return v;
  }

  public static byte[] getByte(byte[] b, int off, int len){
    byte[] rc = new byte[len];
    System.arraycopy(b, off, rc, 0, len);
    return rc;
  }

  public static void setInt(byte[] b, int off, int len, long v){
    for(int i = len - 1; i >= 0; i--, v >>= 8)
      b[off+i] = (byte)v;
  }

  public static void printHexBytes(byte[] b, String title){
    StringBuffer buf = new StringBuffer(title);
    for(int i = 0; i < b.length; i++){
      buf.append(i % 16 == 0 ? "\n" : " ");
      buf.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(1));
    }
    Debug.printlnOut(buf.toString());
  }
}
