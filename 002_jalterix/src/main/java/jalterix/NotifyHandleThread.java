package jalterix;

import jalterix.message.Message;

import java.util.List;
import java.util.Observable;

/**
 * Hands each notification packet that IOService puts in notifyBuf on to the agent's
 * NotifyHandler and to the observers of evtObservable. It ends on interrupt.
 */
public class NotifyHandleThread implements Runnable {
  Agent agent;
  List notifyBuf;
  Observable evtObservable;

  public NotifyHandleThread(Agent agent, List notifyBuf, Observable evtObservable){
    this.agent = agent;
    this.notifyBuf = notifyBuf;
    this.evtObservable = evtObservable;
  }

  public void run(){
    try{
      while(!Thread.currentThread().isInterrupted()){
        if(notifyBuf.isEmpty()){
          Thread.sleep(20);
          continue;
        }
        Message m = new Message((byte[])notifyBuf.remove(0));
        if(agent.handler != null)
          agent.handler.notifyCall(m.command, m.status, m.uid);
        evtObservable.notifyObservers(m);
      }
    }catch(InterruptedException e){
    }
  }
}
