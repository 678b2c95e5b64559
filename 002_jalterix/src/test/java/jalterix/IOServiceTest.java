/*
 * Tests IOService against a loopback ServerSocket whose accepted socket, peer, acts as the other
 * end of the Agent's connection. Some tests feed byte chunks straight into handleReadByte and
 * count the packets sorted into the reply and notify lists. Others write packed messages on peer
 * and check what the Agent's callers and its NotifyHandler receive. Packets are built with
 * Message.pack(command, status, request id, uid, body), and Tool's big-endian getters find the
 * command at offset 4 and the request id at offset 12.
 */
package jalterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import jalterix.SAFTE.SAFTEUnit;
import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.message.Message;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tool.Tool;

/**
 * An in-process ServerSocket plays the peer of an Agent's IOService.
 */
public class IOServiceTest {
  ServerSocket server;
  Socket peer;
  Agent agent;
  /**
   * Synchronized because waitFor polls it while notifications may arrive on another thread.
   */
  List notes = Collections.synchronizedList(new ArrayList());

  @Before
  public void connect() throws Exception {
    // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single Agent
    // connection.
    server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    agent = new Agent(server.getInetAddress().getHostAddress(), server.getLocalPort(), (byte)4, false);
    // Each notification is kept as "code,type,uid", the form waitFor searches for.
    agent.setNotifyHandler(new NotifyHandler(){
      public void notifyCall(int code, int type, int uid){
        notes.add(code + "," + type + "," + uid);
      }
    });
    // Relies on the Agent having connected while it was constructed; otherwise accept would block
    // forever.
    peer = server.accept();
  }

  @After
  public void close() throws Exception {
    agent.close();
    server.close();
  }

  static byte[] cat(byte[] a, byte[] b){
    byte[] d = new byte[a.length + b.length];
    System.arraycopy(a, 0, d, 0, a.length);
    System.arraycopy(b, 0, d, a.length, b.length);
    return d;
  }

  @Test
  public void packetsAreCutApart(){
    CopyOnWriteArrayList rec = new CopyOnWriteArrayList();
    List notify = new ArrayList();
    // A separate IOService on the same agent, so the test can inspect which list each cut-out
    // packet lands in.
    IOService io = new IOService(agent, null, rec, notify);
    byte[] reply = Message.pack(1, 0, 7, 0, "1\t127.0.0.9\tname\tmodel");
    // Three chunks, the first a single byte, must still give one packet of the full reply length.
    io.handleReadByte(Tool.getByte(reply, 0, 1));
    io.handleReadByte(Tool.getByte(reply, 1, 30));
    io.handleReadByte(Tool.getByte(reply, 31, reply.length - 31));
    assertEquals(1, rec.size());
    assertEquals(reply.length, ((byte[])rec.get(0)).length);
    // One chunk holds a whole 902 packet, a whole reply and 10 bytes of a third; after the next
    // chunk, rec grows from 1 to 3 and the 902 is the only entry in notify.
    io.handleReadByte(cat(cat(Message.pack(902, 0, 0, 0, ""), reply), Tool.getByte(reply, 0, 10)));
    io.handleReadByte(Tool.getByte(reply, 10, reply.length - 10));
    assertEquals(3, rec.size());
    assertEquals(1, notify.size());
    byte[] bad = Message.pack(1, 0, 8, 0, "x");
    // Overwrites the body length at offset 20 with -5; the chunk holding it, including the good
    // reply after it, must add nothing, and the next reply alone takes rec from 3 to 4.
    Tool.setInt(bad, 20, 4, -5);
    io.handleReadByte(cat(bad, reply));
    io.handleReadByte(reply);
    assertEquals(4, rec.size());
    io.handleReadByte(Tool.getByte(reply, 0, 10));
    // The two stray bytes after a completed packet must not shift the following reply: rec reaches
    // 6, and its last entry has the reply's full length.
    io.handleReadByte(cat(Tool.getByte(reply, 10, reply.length - 10), new byte[]{1, 2}));
    io.handleReadByte(reply);
    assertEquals(6, rec.size());
    assertEquals(reply.length, ((byte[])rec.get(5)).length);
  }

  @Test
  public void timeoutMonitorOutlivesQuickReplies() throws Exception {
    IOService.IOTimeoutThread monitor = agent.io.threadIOTimeoutMonitor;
    // Each request id is marked answered at once, for up to 500 rounds, stopping early if the
    // monitor dies.
    for(int i = 1; i <= 500 && monitor.isAlive(); i++){
      monitor.setReqId(i);
      monitor.setResGot(i);
    }
    Thread.sleep(100);
    assertEquals(true, monitor.isAlive());
  }

  @Test
  public void failedUnitRescanKeepsTheUnits() throws Exception {
    // A unit is put in place first so that the test can check that it survives the failed rescan.
    agent.device.SAFTEDevices.put(new SAFTEUnit(new String[]{"U", "4", "SES-0", "0", "2", "5"}), new ArrayList());
    byte[] req = new byte[Message.HEADER];
    new DataInputStream(peer.getInputStream()).readFully(req);
    assertEquals(Message.GET_UNITS, Tool.getInt(req, 4, 4));
    // Answers the agent's GET_UNITS request with status 1 and the request's own id.
    peer.getOutputStream().write(Message.pack(Message.GET_UNITS, 1, Tool.getInt(req, 12, 4), 0, ""));
    Thread.sleep(300);
    assertEquals(1, agent.device.SAFTEDevices.size());
    assertEquals("[]", notes.toString());
  }

  @Test
  public void replyAndNotificationReachTheirReaders() throws Exception {
    DataInputStream in = new DataInputStream(peer.getInputStream());
    final OutputStream out = peer.getOutputStream();
    // getAllDevices blocks the test thread until its answer arrives, so the peer side runs on a
    // thread of its own.
    new Thread(){
      public void run(){
        try{
          byte[] req = new byte[Message.HEADER];
          new DataInputStream(peer.getInputStream()).readFully(req);
          int id = Tool.getInt(req, 12, 4);
          // A reply carrying a request id that is not pending, sent together with notification 7
          // (status 1, uid 0x1A2B); only the later reply with the right id may supply the device.
          out.write(cat(Message.pack(1, 0, id + 1, 0, "5\tother\t-\t-"), Message.pack(7, 1, 0, 0x1A2B, "")));
          out.write(Message.pack(1, 0, id, 0, "6699\t127.0.0.9\tctl\tFX"));
          out.flush();
        }catch(Exception e){
          e.printStackTrace();
        }
      }
    }.start();
    DeviceEntry e = (DeviceEntry)agent.getAllDevices(0).get(0);
    assertEquals(6699, e.uid);
    assertEquals("ctl", e.ctlrName);
    // 0x1A2B is 6699, so the note reads "7,1,6699".
    waitFor("7,1,6699");
  }

  @Test
  public void closedPeerTakesTheConnectionDown() throws Exception {
    peer.close();
    // Losing the peer must be reported as code 902 with type 0 and uid 0, and any later call must
    // fail with status 902.
    waitFor("902,0,0");
    try{
      agent.getAllDevices(0);
      fail();
    }catch(AgentException e){
      assertEquals(902, e.status);
    }
  }

  /**
   * Polls up to 100 × 50 ms = 5 s; on failure, the assertion shows every note received.
   */
  void waitFor(String note) throws InterruptedException {
    for(int i = 0; i < 100 && !notes.contains(note); i++)
      Thread.sleep(50);
    assertEquals(note, notes.contains(note) ? note : notes.toString());
  }
}
