package tool;

/**
 * Runs construct() on a thread of its own once start() is called.
 */
public abstract class SwingWorker {
  public abstract Object construct();

  public void start(){
    new Thread(new Runnable(){
      public void run(){
        construct();
      }
    }, "SwingWorker").start();
  }
}
