/*
 * Stand-in for the hosts that are not rebuilt here: the root agent and the RAID controllers it
 * lists. It answers the protocol of jalterix.message.Message, computing every answer from the
 * request and one data file (see sample.txt beside this source's module), and re-reads that file
 * when it changes. Changes made through the protocol (service LED, channel sets, added
 * controllers) last until the file changes. On stop each client gets notification 902.
 * Start: java -cp ... standin.StandIn data.txt
 */
package standin;

import jalterix.data.Channel;
import jalterix.data.EIObject;
import jalterix.message.Message;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import tool.Tool;

public class StandIn {
  /**
   * The channel fields that a parameter set writes: [MAX, MIN, DEFAULT, CURRENT][mask bit].
   */
  static final String[][] PARAMS = {
    {"MaximumSync.TransferPeriod", "MaximumSync.TransferOffset", "MaximumDataTransferWidthIndex", "MaximumTagCount"},
    {"MininumSync.TransferPeriod", "MininumSync.TransferOffset", "MinimumDataTransferWidthIndex", null},
    {"DefaultSync.TransferPeriod", "DefaultSync.TransferOffset", "DefaultDataTransferWidthIndex", "DefaultTagCount"},
    {"CurrentSync.TransferPeriod", "CurrentSync.TransferOffset", "CurrentDataTransferWidthIndex", null}};
  static final HashMap DEF = EIObject.getDef("channel.def");
  static final int RECORD = 70;

  File file;
  long stamp;
  ArrayList data = new ArrayList();
  HashMap service, channels;
  HashSet added;
  HashMap listeners = new HashMap();
  List clients = Collections.synchronizedList(new ArrayList());
  ArrayList accepting = new ArrayList();
  volatile boolean running = true;

  public StandIn(File file) throws IOException {
    this.file = file;
    load();
    Thread watcher = new Thread("data watcher"){
      public void run(){
        while(running){
          try{
            Thread.sleep(300);
            if(running && file.lastModified() != stamp)
              load();
          }catch(Exception e){
            e.printStackTrace();
          }
        }
      }
    };
    watcher.setDaemon(true);
    watcher.start();
  }

  public static void main(String[] args) throws IOException {
    final StandIn s = new StandIn(new File(args[0]));
    Runtime.getRuntime().addShutdownHook(new Thread(){
      public void run(){
        s.stop();
      }
    });
    System.out.println("stand-in listening: " + s.listeners.keySet());
  }

  /**
   * Reads the data file, then opens a listener for each address it names and closes the others.
   */
  synchronized void load() throws IOException {
    stamp = file.lastModified();
    ArrayList recs = new ArrayList();
    BufferedReader in = new BufferedReader(new FileReader(file));
    for(String line; (line = in.readLine()) != null; ){
      String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
      if(w.length < 2)
        continue;
      if(!w[0].equals("root"))
        w[1] = String.valueOf(Integer.decode(w[1]));
      recs.add(w);
    }
    in.close();
    data = recs;
    service = new HashMap();
    channels = new HashMap();
    added = new HashSet();
    HashSet wanted = new HashSet();
    for(int i = 0; i < data.size(); i++){
      String[] w = (String[])data.get(i);
      if(w[0].equals("root"))
        wanted.add(w[1] + " " + w[2] + " plain");
      else if(w[0].equals("controller"))
        wanted.add(w[2] + " " + w[3] + " " + w[4]);
      else if(w[0].equals("service"))
        service.put(w[1], new Integer(Integer.decode(w[2]).intValue()));
      else if(w[0].equals("channel"))
        channels(w[1]).add(record(w));
    }
    for(Iterator it = new ArrayList(listeners.keySet()).iterator(); it.hasNext(); ){
      Object key = it.next();
      if(!wanted.contains(key))
        ((ServerSocket)listeners.remove(key)).close();
    }
    for(Iterator it = wanted.iterator(); it.hasNext(); ){
      String key = (String)it.next();
      if(!listeners.containsKey(key))
        listen(key);
    }
  }

  ArrayList channels(String uid){
    ArrayList list = (ArrayList)channels.get(uid);
    if(list == null)
      channels.put(uid, list = new ArrayList());
    return list;
  }

  /**
   * A channel line's field=value words laid out as channel.def says; ip=address/mask/gateway
   * becomes the static IP entry after the fixed part.
   */
  static byte[] record(String[] w){
    byte[] rec = new byte[RECORD + 12];
    for(int i = 2; i < w.length; i++){
      String[] f = w[i].split("=", 2);
      if(f[0].equals("ip")){
        String[] parts = f[1].replace('/', '.').split("\\.");
        for(int k = 0; k < 12; k++)
          rec[RECORD + k] = (byte)Integer.parseInt(parts[k]);
        set(rec, "StaticIPAddressEntryListOffset", RECORD);
        set(rec, "StaticIPAddressEntryListLength", 12);
      }else
        set(rec, f[0], Long.decode(f[1]).longValue());
    }
    return rec;
  }

  static void set(byte[] rec, String field, long v){
    int[] f = (int[])DEF.get(field);
    Tool.setInt(rec, f[0], f[1], v);
  }

  void listen(String key) throws IOException {
    String[] k = key.split(" ");
    final ServerSocket ss;
    if(k[2].equals("tls")){
      try{
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(StandIn.class.getResourceAsStream("server.p12"), "password".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "password".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        ss = ctx.getServerSocketFactory().createServerSocket();
        ((SSLServerSocket)ss).setNeedClientAuth(true);
      }catch(Exception e){
        throw new IOException(e.toString());
      }
    }else
      ss = new ServerSocket();
    ss.setReuseAddress(true);
    ss.bind(new java.net.InetSocketAddress(InetAddress.getByName(k[0]), Integer.parseInt(k[1])));
    listeners.put(key, ss);
    final String host = k[0] + " " + k[1];
    Thread t = new Thread("listener " + key){
      public void run(){
        try{
          while(true)
            serve(ss.accept(), host);
        }catch(IOException e){
          // listener closed
        }
      }
    };
    t.start();
    accepting.add(t);
  }

  void serve(final Socket so, final String host){
    clients.add(so);
    new Thread("client " + host){
      public void run(){
        try{
          DataInputStream in = new DataInputStream(so.getInputStream());
          OutputStream out = so.getOutputStream();
          while(true){
            byte[] head = new byte[Message.HEADER];
            in.readFully(head);
            byte[] d = new byte[Message.HEADER + Tool.getInt(head, 20, 4)];
            System.arraycopy(head, 0, d, 0, Message.HEADER);
            in.readFully(d, Message.HEADER, d.length - Message.HEADER);
            Message m = new Message(d);
            StringBuffer rows = new StringBuffer();
            int status = handle(host, m, m.getRows().length > 0 ? m.getRows()[0] : new String[0], rows);
            synchronized(so){
              out.write(Message.pack(m.command, status, m.reqId, m.uid, rows.toString()));
              out.flush();
            }
          }
        }catch(IOException e){
          // client gone
        }
        clients.remove(so);
      }
    }.start();
  }

  /**
   * Answers one request to the host at "ip port": rows go to out, the status is returned.
   */
  synchronized int handle(String host, Message m, String[] a, StringBuffer out){
    String[] ctlr = null;
    boolean root = false;
    for(int i = 0; i < data.size(); i++){
      String[] w = (String[])data.get(i);
      if(w[0].equals("root") && host.equals(w[1] + " " + w[2]))
        root = true;
      if(w[0].equals("controller") && host.equals(w[2] + " " + w[3]))
        ctlr = w;
    }
    if(root){
      if(m.command == Message.ADD_IP){
        String[] c = controllerAt(a[0], a[1]);
        if(c == null)
          return 1;
        added.add(c[1]);
      }
      int count = 0;
      for(int i = 0; i < data.size(); i++){
        String[] w = (String[])data.get(i);
        String[] c = controller(w[1]);
        if(m.command == Message.GET_DEVICES && w[0].equals("controller") && listed(w) && (m.uid == 0 || w[1].equals("" + m.uid)))
          row(out, new String[]{w[1], w[2], name(w[5]), name(w[6])});
        else if(m.command == Message.GET_ERRINFO && w[0].equals("error") && c != null && listed(c)
                && (m.uid == 0 || w[1].equals("" + m.uid)) && (a[0].equals("0") || a[0].equals(w[2])))
          row(out, new String[]{w[1], c[2], w[2], w[3]});
        else if(m.command == Message.GET_EVENTS && w[0].equals("event") && w[1].equals("" + m.uid)
                && Long.parseLong(w[2]) >= Long.parseLong(a[0]) && count++ < Integer.parseInt(a[1])){
          StringBuffer text = new StringBuffer();
          for(int k = 5; k < w.length; k++)
            text.append(k > 5 ? " " : "").append(w[k]);
          row(out, new String[]{w[2], w[3].equals("valid") ? "1" : "0", w[4], text.toString()});
        }
      }
      return m.command <= Message.ADD_IP ? 0 : 1;
    }
    if(ctlr == null)
      return 1;
    return controllerCall(ctlr[1], m.command, a, out);
  }

  int controllerCall(String uid, int command, String[] a, StringBuffer out){
    for(int i = 0; i < data.size(); i++){
      String[] w = (String[])data.get(i);
      if(!w[1].equals(uid))
        continue;
      if(command == Message.GET_UNITS && w[0].equals("unit")){
        row(out, new String[]{"U", w[3], name(w[4]), w[5], w[6], w[7]});
        for(int k = 0; k < data.size(); k++){
          String[] e = (String[])data.get(k);
          if(e[0].equals("element") && e[1].equals(uid) && e[2].equals(w[2]))
            row(out, new String[]{"E", e[3], e[4], e.length > 7 ? e[5] : "0", e.length > 7 ? e[6] : "0", e.length > 7 ? e[7] : "0"});
        }
      }else if(command == Message.GET_DISKS && (w[0].equals("drive") || w[0].equals("ld")))
        row(out, new String[]{w[0], w[2], w[3]});
      else if(command == Message.GET_HOSTID && w[0].equals("hostid") && w[2].equals(a[0]))
        row(out, new String[]{w[2], w[3], w[4]});
    }
    Integer led = (Integer)service.get(uid);
    int on = led == null ? 0 : led.intValue();
    if(command == Message.GET_SERVICE)
      out.append(on);
    if(command == Message.SET_SERVICE){
      if(on == 65535)
        return 1;
      service.put(uid, new Integer(1 - on));
    }
    if(command == Message.GET_CHANNELS)
      for(int i = 0; i < channels(uid).size(); i++)
        row(out, new String[]{HexFormat.of().formatHex((byte[])channels(uid).get(i))});
    if(command >= Message.SET_CHANNEL)
      return setChannel(uid, command, a);
    return command >= Message.GET_UNITS && command <= Message.GET_HOSTID ? 0 : 1;
  }

  /**
   * Applies a channel set to the channel record; 1 refuses it.
   */
  int setChannel(String uid, int command, String[] a){
    byte[] rec = null;
    for(int i = 0; i < channels(uid).size(); i++)
      if(new Channel((byte[])channels(uid).get(i), null).getLogicalChannelNumber() == Integer.parseInt(a[0]))
        rec = (byte[])channels(uid).get(i);
    if(rec == null)
      return 1;
    if(command == Message.SET_CHANNEL){
      int type = Integer.parseInt(a[1]), mask = Integer.parseInt(a[2]);
      for(int bit = 0; bit < 4; bit++)
        if((mask & (1 << bit)) != 0 && PARAMS[type][bit] == null)
          return 1;
      for(int bit = 0; bit < 4; bit++)
        if((mask & (1 << bit)) != 0)
          set(rec, PARAMS[type][bit], Long.parseLong(a[3]));
    }else if(command == Message.SET_SCSI_IDS){
      int base = new Channel(rec, null).getFiberHostIDBase();
      int[] f = (int[])DEF.get("ChannelSCSIIDBitmap");
      byte[] map = new byte[4];
      for(int side = 0; side < 2; side++){
        String[] ids = a[1 + side].length() == 0 ? new String[0] : a[1 + side].split(",");
        for(int i = 0; i < ids.length; i++){
          int id = Integer.parseInt(ids[i]) - base;
          if(id < 0 || id > 15)
            return 1;
          map[side * 2 + id / 8] |= 1 << (id % 8);
        }
      }
      System.arraycopy(map, 0, rec, f[0], 4);
    }else if(command == Message.SET_SCSI_MAP){
      int[] f = (int[])DEF.get("ChannelSCSIIDBitmap");
      byte[] map = HexFormat.of().parseHex(a[1]);
      System.arraycopy(map, 0, rec, f[0], Math.min(map.length, f[1]));
    }else
      return 1;
    return 0;
  }

  String[] controller(String uid){
    for(int i = 0; i < data.size(); i++){
      String[] w = (String[])data.get(i);
      if(w[0].equals("controller") && w[1].equals(uid))
        return w;
    }
    return null;
  }

  String[] controllerAt(String ip, String port){
    for(int i = 0; i < data.size(); i++){
      String[] w = (String[])data.get(i);
      if(w[0].equals("controller") && w[2].equals(ip) && w[3].equals(port))
        return w;
    }
    return null;
  }

  /**
   * A controller line that ends in "unlisted" is listed only once it is added by IP and port.
   */
  boolean listed(String[] c){
    return !c[c.length - 1].equals("unlisted") || added.contains(c[1]);
  }

  static String name(String w){
    return w.equals("-") ? "" : w;
  }

  static void row(StringBuffer out, String[] words){
    if(out.length() > 0)
      out.append('\n');
    for(int i = 0; i < words.length; i++)
      out.append(i > 0 ? "\t" : "").append(words[i]);
  }

  /**
   * Sends each client notification 902 (request id 0), then closes clients and listeners.
   */
  public synchronized void stop(){
    running = false;
    Object[] all = clients.toArray();
    for(int i = 0; i < all.length; i++){
      Socket so = (Socket)all[i];
      try{
        synchronized(so){
          so.getOutputStream().write(Message.pack(902, 0, 0, 0, ""));
          so.getOutputStream().flush();
        }
        so.close();
      }catch(IOException e){
      }
    }
    for(Iterator it = listeners.values().iterator(); it.hasNext(); ){
      try{
        ((ServerSocket)it.next()).close();
      }catch(IOException e){
      }
    }
    // a listener's port is free only once its blocked accept has returned
    for(int i = 0; i < accepting.size(); i++){
      try{
        ((Thread)accepting.get(i)).join(1000);
      }catch(InterruptedException e){
      }
    }
  }
}
