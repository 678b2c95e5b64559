/*
 * Holds a root agent address; without equals, instances compare by identity.
 */
package jalterix;

public class IPEntry {
  public String ip;

  public IPEntry(String ip){
    this.ip = ip;
  }

  public String toString(){
    return ip;
  }
}
