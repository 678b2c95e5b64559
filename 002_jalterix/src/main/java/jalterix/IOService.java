/*
 * Runs one agent connection. The socket constructor opens a plain or SSL socket and starts three
 * threads: a receiver, which is a second IOService sharing this one's input stream and buffers, a
 * notification handler and a SAFTE poller. The receiver cuts the byte stream into packets at
 * MAGICCODE and routes each to notifyBuf or recBuf by the int at offset 12. Requests go out
 * through onlySend or sendAndReceive, which share the instance lock. sendAndReceive polls recBuf
 * for the reply with the same offset-12 id, and IOTimeoutThread queues a short marker if none
 * comes within 60 seconds.
 */
package jalterix;

import COM.claymoresystems.ptls.SSLContext;
import COM.claymoresystems.ptls.SSLSocket;

import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.message.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import tool.Debug;
import tool.IftThread;
import tool.Tool;

public class IOService implements Runnable{
  
	/**
	 * Every packet starts with these two bytes.
	 */
	static final byte[] MAGICCODE = new byte[]{(byte) 0xFA,(byte) 0xAE};
  
  Agent agent;
  
  BufferedInputStream in;
  BufferedOutputStream out;
  
  CopyOnWriteArrayList recBuf;
  List notifyBuf;
  
  Socket so;
  
  /**
   * Bytes of an unfinished packet from the previous read, prepended to the next chunk; null when
   * nothing is pending.
   */
  byte[] leftbyte;
  
  NotifyHandleThread notifyObj;
  Thread recThread, sesThread, notifyThread;
  SESPollThread sesObj;
  
  private final String root = "rootca.pem";
  private final String random = "random.pem";   
  private final String keyfile = "client.pem";
  private final String password = "password";
  
  IOTimeoutThread threadIOTimeoutMonitor = new IOTimeoutThread(this);

  public IOService(Agent agent, BufferedInputStream in, CopyOnWriteArrayList recBuf, List notifyBuf){
    this.in = in;
    this.agent = agent;
    this.recBuf = recBuf;
    this.notifyBuf = notifyBuf;
  }
  
  public IOService(Agent agent, String ip, int port) throws IOException{
    if(agent.useSSL){
        SSLContext ctx = new SSLContext();
        try{
            // Certificate and key are read as resources next to this class.
            ctx.loadRootCertificates(IOService.class.getResource(root).openStream());
            ctx.loadEAYKeyFile(IOService.class.getResource(keyfile).openStream(), password);
        }catch(Exception e){
            e.printStackTrace();
            throw new IOException();
        }
        // try the default SSL port first, then fall back to the given port
        try{
        	so = new SSLSocket(ctx, ip, 58630);
        }catch (Exception e) {
        	if(so != null)
        		so.close();
        	System.out.println("default ssl port failed, try "+port);
        	so = new SSLSocket(ctx, ip, port);
        }
    }else
        so = new Socket(ip, port);

    if(so instanceof SSLSocket)
        System.out.println(ip+": use ssl connection");

    threadIOTimeoutMonitor.start ();
    this.agent = agent;
    in = new BufferedInputStream(so.getInputStream());
    out = new BufferedOutputStream(so.getOutputStream());
    // Both lists must exist before the receiver is built, since it fills these same list objects.
    recBuf = new CopyOnWriteArrayList(new LinkedList());
    notifyBuf = Collections.synchronizedList(new LinkedList());

    
    // Only the receiver instance reads the socket; this instance writes requests and takes replies
    // out of recBuf.
    recThread = new Thread(new IOService(agent, in, recBuf, notifyBuf), "receiver");
    notifyObj = new NotifyHandleThread(agent, notifyBuf, agent.evtObservable);
    notifyThread = new Thread(notifyObj, "notifier");
    sesObj = new SESPollThread(agent);
    sesThread = new Thread(sesObj);

    recThread.start();
    notifyThread.start();
    sesThread.start();

  }

  public void close(){
    try {
      threadIOTimeoutMonitor.setStop ();
      out.close();
      in.close();
      notifyThread.interrupt();
      sesObj.setStop();
      
      so.close();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Packets start with MAGICCODE, carry their payload length as the int at offset 20 and span
   * Message.HEADER plus that length. Until more than 24 bytes follow a packet start, the length is
   * not read and the bytes wait in leftbyte: 3 leftover bytes plus a 10-byte chunk give 13, and
   * all 13 are kept for the next call.
   */
  public void handleReadByte(byte[] data){
    byte[] d = data;
    if(leftbyte != null){
      d = new byte[data.length+leftbyte.length];
      System.arraycopy(leftbyte, 0, d, 0, leftbyte.length);
      System.arraycopy(data, 0, d, leftbyte.length, data.length);
    }
    int i = 0;
    for( ; i < d.length; ){
      byte[] dd = null;
      if(d.length - i < 2){
        // keep the incomplete header until more data arrives
        leftbyte = new byte[d.length - i];
        System.arraycopy(d, i, leftbyte, 0, leftbyte.length);
        break;
      }
      if(d[i] == MAGICCODE[0] && d[i+1] == MAGICCODE[1]){
        int len = 0;
        if(d.length > (i+24) && (len = Tool.getInt(d, i+20, 4)) < 0){
          // a negative payload length cannot form a packet; drop the data
          leftbyte = null;
          break;
        }
        // The long cast keeps a large length from overflowing the sum.
        if(d.length > (i+24) && d.length >= (long)i + Message.HEADER + len){
          dd = new byte[Message.HEADER+len];
          System.arraycopy(d, i, dd, 0, dd.length);
          i += dd.length;
          if(isNotifyData(dd)){
            notifyBuf.add(dd);
          }else{
            recBuf.add(dd);
          }
        }else{
          // keep the incomplete packet until more data arrives
          leftbyte = new byte[d.length - i];
          System.arraycopy(d, i, leftbyte, 0, leftbyte.length);
          Tool.printHexBytes(leftbyte, "not complete data:");
          break;
        }
      }else{
        // data not starting with the marker cannot form a packet; drop it
        leftbyte = null;
        break;
      }
    }
    // Clears a leftbyte from an earlier call once the data ended exactly on a packet boundary; the
    // break paths leave i short of d.length and keep what they set.
    if(i == d.length) leftbyte = null;
  }

  /**
   * A zero in the id field that sendAndReceive matches on marks an unsolicited notification.
   */
  public boolean isNotifyData(byte[] data){
    return Tool.getInt(data, 12, 4) == 0;
  }

  /**
   * Shares the lock with sendAndReceive, so it waits while a request is pending its reply.
   */
  public synchronized void onlySend(byte[] data) throws AgentException{
    if(agent.IO_DOWN)
      throw new AgentException(902, 0);
    try{
      out.write(data);
      out.flush();
    }
    catch(IOException e){
      throw new AgentException(902, 0);
    }
  }

  public void run() {
    byte[] buf = new byte[6 * 1024];
    int count = 0;
    try{
      while((count = in.read(buf)) != -1){
        byte[] data = new byte[count];
        System.arraycopy(buf, 0, data, 0, count);
        handleReadByte(data);
      }
    }
    catch(Exception e){
      // connection lost; shut down below
    }

    Debug.printlnOut("IOService stop");
    // From here on, onlySend and sendAndReceive throw 902, and the SESPollThread loop ends at its
    // next check.
    agent.IO_DOWN = true;

    if(agent.handler!=null){
      agent.handler.notifyCall(902, 0, 0);
    }
  }


  /**
   * Replies with another offset-12 id are removed and dropped. An entry of 8 bytes or fewer is the
   * timeout marker and becomes error 900. Holding the lock through the wait keeps one request in
   * flight.
   */
  public synchronized Message sendAndReceive(byte[] data) throws AgentException {
    if(agent.IO_DOWN)
      throw new AgentException(902, 0);
    byte[] mes = null;
    boolean got = false;
    try {
      out.write(data);
      out.flush();
      threadIOTimeoutMonitor.setReqId (Tool.getLong (data,12,4));
      
      while(!got){
    	if(agent.IO_DOWN)
        	throw new AgentException(902, 0);        	
        if(!(recBuf.size() == 0)){
          mes = (byte[])recBuf.remove(0);
          if(mes.length > 8){
            if(Tool.getInt(mes,12, 4) == Tool.getInt(data,12, 4)){
              got = true;
              threadIOTimeoutMonitor.setResGot (Tool.getInt(mes,12, 4));
            }
          }else{
            throw new AgentException(900, 0);
          }
        }
        else {
          Thread.sleep (5);
        }
      }
    }
    catch (IOException e) {
      throw new AgentException(902, 0);
    }
    catch (InterruptedException e) {
      throw new AgentException(901, 0);
    }

    return new Message(mes);
  }
  
  /**
   * This thread will be used to check if Procol Response timeout.
   */
  static class IOTimeoutThread extends IftThread{
    
    /**
     * reqId feeds only the timeout log line; resId is volatile because setResGot writes it from
     * another thread while run sleeps.
     */
    private long reqId;
    private volatile long resId;
    private byte[] bufTimeout;
    private final IOService ioService;
    
    public IOTimeoutThread (IOService ioService)
    {
      this.ioService = ioService;
      
      bufTimeout =  new byte[8];
      bufTimeout[0] = MAGICCODE[0];
      bufTimeout[1] = MAGICCODE[1];
      
    }
    
    /**
     * run holds this object's lock except inside wait, so the synchronized setReqId only gets in
     * while run is waiting. Each armed cycle sleeps until setResGot stores an id or 60000 ms pass,
     * then pauses.
     */
    public synchronized void run ()
    {
        while (true)
        {
          if (this.status == IftThread.STATUS_PAUSE)
          {
            try
            {
              this.wait ();
            }catch (InterruptedException e)
            {
              // setResGot's interrupt may come before the sleep; setStop is seen below
            }
          }
  
          if (this.status == IftThread.STATUS_RUN)
          {
            // A wake-up by the interrupt of an earlier reply is slept over.
            long end = System.currentTimeMillis () + 60000;
            while (resId == 0 && status == IftThread.STATUS_RUN && System.currentTimeMillis () < end)
            try 
            {
              Thread.sleep (Math.max (1, end - System.currentTimeMillis ()));
            }catch (InterruptedException e)
            {
              //ignore wake up
            }
  
            if (resId == 0)
            {
              // An 8-byte entry with bytes 0 and 1 set to MAGICCODE and the rest zero, which the
              // waiting sendAndReceive turns into error 900.
              ioService.recBuf.add (bufTimeout);
              
              System.err.println ("agent response timeout: uid="+Integer.toHexString (ioService.agent.device.uid).toUpperCase () + " req="+reqId);
            }
            setPause ();
          }
  
          if (this.status == IftThread.STATUS_STOP)
            break;
        }
    }
    
    public synchronized void setReqId (long reqId)
    {
      this.reqId = reqId;
      this.resId = 0;
      this.setContinue ();
    }
    
    public void setResGot (long resId)
    {
      // Ignored unless a wait is running, so a late reply after a timeout changes nothing.
      if (this.status == IftThread.STATUS_RUN)
      {
        this.resId = resId;
        interrupt ();      
      }
    }
  }  
  

}
