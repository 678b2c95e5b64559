/*
 * Every 10 seconds, rescans the agent device's SAFTE units into a fresh map and compares the
 * qualifying units with those in the current map. When units are added or removed, it swaps the
 * new map in and reports event 65537 with the old and new counts. The loop ends when interrupted
 * during its sleep, after setStop, or once IO_DOWN is set.
 */
package jalterix;

import jalterix.SAFTE.SAFTEUnit;
import jalterix.concurrent.ConcurrentHashMap;

import java.util.HashMap;
import java.util.Iterator;

public class SESPollThread implements Runnable{

  private Agent agent;
  public boolean continued = true;

  public SESPollThread(Agent agent) {
    this.agent =agent;
  }

  public void run() {
    HashMap oldData = new HashMap();
    while(continued && !agent.IO_DOWN){
      try{
        Thread.sleep(10000);
      }catch(InterruptedException e){
        continued = false;
        continue;
      }
      int oldCount = 0;
      int sesCount = 0;
      oldData.clear();
      if(agent.device == null)
        continue;
      synchronized(agent.device.SAFTEDevices){
        Iterator it = agent.device.SAFTEDevices.keySet().iterator();
        while(it.hasNext()){
          SAFTEUnit unit = (SAFTEUnit)it.next();
          // Qualifying units are type 4 with a non-empty logical unit id string, or type 3 on I2C
          // index 1. Each is keyed by channelNum * 10000 + deviceID, so channel 2 device 7 becomes
          // 20007.
          if(((unit.typeCode == 4) &&
              (unit.logicalUnitIDString != null && unit.logicalUnitIDString.length() > 0)) ||
              (unit.typeCode == 3 && unit.I2CIndex == 1)){
            oldCount++;
            oldData.put(new Integer(unit.channelNum * 10000 + unit.deviceID),
                        new Integer(unit.channelNum * 10000 + unit.deviceID));
          }
        }
        ConcurrentHashMap newSAFTEDevices = new ConcurrentHashMap();
        try{
          agent.device.initAllSAFTEDevices(newSAFTEDevices);
        }catch(Exception e){
          // a failed rescan keeps the units until the next round
          continue;
        }

        it = newSAFTEDevices.keySet().iterator();
        while(it.hasNext()){
          SAFTEUnit unit = (SAFTEUnit)it.next();
          if(((unit.typeCode == 4) &&
              (unit.logicalUnitIDString != null && unit.logicalUnitIDString.length() > 0)) ||
              (unit.typeCode == 3 && unit.I2CIndex == 1)){
            sesCount++;
            // a unit not seen before forces a change to be reported
            if(!oldData.containsKey(new Integer(unit.channelNum*10000 + unit.deviceID))){
              // Adding 1000 per unseen key makes the counts differ even when sizes match: old
              // units A and B against new units A and C give oldCount 2 and sesCount 1002.
              sesCount += 1000;
            }
          }
        }
        if(sesCount != oldCount){
          synchronized(agent.device.SAFTEDevices){
            agent.device.SAFTEDevices = newSAFTEDevices;
          }
          if(agent.handler != null){
            agent.handler.notifyCall(65537,oldCount, sesCount );
          }
          oldCount = sesCount;
        }
      }
    }
  }

  public void setStop(){
    continued = false;
  }
}
