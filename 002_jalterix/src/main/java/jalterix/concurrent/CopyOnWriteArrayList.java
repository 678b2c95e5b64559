/*
 * Subclass of the JDK CopyOnWriteArrayList offering only the empty and copying constructors.
 */
package jalterix.concurrent;

import java.util.Collection;

public class CopyOnWriteArrayList extends java.util.concurrent.CopyOnWriteArrayList {
  public CopyOnWriteArrayList(){
  }

  public CopyOnWriteArrayList(Collection c){
    super(c);
  }
}
