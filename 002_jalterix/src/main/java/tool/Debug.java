/*
 * Writes one line of debug text to standard output.
 */
package tool;

public class Debug {
  public static void printlnOut(String s){
    System.out.println(s);
  }
}
