package centrally;

/**
 * A panel that sets its UI strings.
 */
public interface SetTextCall {
  void setText();
}
