package tool;

/**
 * A thread that its owner pauses, continues and stops. A new one is paused: run() waits on the
 * thread's own monitor until setContinue. A stopped thread stays stopped.
 */
public class IftThread extends Thread {
  public static final int STATUS_RUN = 0;
  public static final int STATUS_PAUSE = 1;
  public static final int STATUS_STOP = 2;

  public volatile int status = STATUS_PAUSE;

  public void setPause(){
    if(status != STATUS_STOP)
      status = STATUS_PAUSE;
  }

  public synchronized void setContinue(){
    if(status != STATUS_STOP)
      status = STATUS_RUN;
    notifyAll();
  }

  /**
   * The interrupt ends a sleep or wait at once; run() may hold its monitor while it sleeps.
   */
  public void setStop(){
    status = STATUS_STOP;
    interrupt();
  }
}
