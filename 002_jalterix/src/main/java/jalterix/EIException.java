package jalterix;

/**
 * The controller refused a value of a data object such as a channel.
 */
public class EIException extends Exception {
  public EIException(String msg){
    super(msg);
  }
}
