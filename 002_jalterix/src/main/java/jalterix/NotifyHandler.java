/*
 * Callback for notifications; NotifyHandleThread passes each message's command, status and uid.
 */
package jalterix;

public interface NotifyHandler {
  public void notifyCall(int notifyCode, int notifyType, int deviceUID);
}
