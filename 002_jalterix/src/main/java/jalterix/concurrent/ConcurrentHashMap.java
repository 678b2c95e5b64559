/*
 * Subclass of the JDK ConcurrentHashMap that only re-exposes two constructors.
 */
package jalterix.concurrent;

import java.util.Map;

public class ConcurrentHashMap extends java.util.concurrent.ConcurrentHashMap {
  public ConcurrentHashMap(){
  }

  public ConcurrentHashMap(Map m){
    super(m);
  }
}
