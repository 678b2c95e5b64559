package jalterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.SAFTE.TemperatureSensor;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.event.Event;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.StandIn;

/**
 * The library's jobs against the stand-in root agent and controllers.
 */
public class StandInJobsTest {
  static final String DATA = "root 127.0.1.1 58699\n"
      + "controller 0x10 127.0.1.2 58632 plain ctlA FX\ncontroller 0 127.0.1.3 58632 plain - -\n"
      + "controller 0x20 127.0.1.4 58632 plain ctlB FX unlisted\ncontroller 0x30 127.0.1.5 58630 tls - -\n"
      + "controller 0x40 127.0.1.6 58641 tls - -\n"
      + "error 0x10 204 1\nerror 0x10 209 3\nerror 0x20 202 1\n"
      + "event 0x10 1 valid t1 Fan failed\nevent 0x10 2 invalid t2 -\nevent 0x10 3 valid t3 LD rebuilt\n"
      + "unit 0x10 ses1 4 SES-0 0 2 5\nelement 0x10 ses1 1 0\nelement 0x10 ses1 2 1\nelement 0x10 ses1 3 0 38 0 55\n"
      + "service 0x10 0\nservice 0x30 1\nservice 0x40 0\n"
      + "channel 0x10 logicalchannelnumber=0 channeltype=2 channelmodeflags=1 FibreHostChannelIDBase=0x40 ChannelSCSIIDBitmap=0x05010200 DefaultSync.TransferPeriod=12\n"
      + "channel 0x10 logicalchannelnumber=1 channeltype=0x11 channelmodeflags=1 CurrentNegotiatedTransferSpeed=9 chipmacaddress=0x00D0231A2B01 ip=127.0.1.2/255.0.0.0/127.0.0.1\n"
      + "hostid 0x10 0 200000D0231A2B00 210000D0231A2B00\n";
  File file;
  StandIn standIn;
  List notes = Collections.synchronizedList(new ArrayList());
  NotifyHandler handler = new NotifyHandler(){
    public void notifyCall(int code, int type, int uid){
      notes.add(new Integer(code));
    }
  };

  @Before
  public void start() throws Exception {
    file = File.createTempFile("standin", ".txt");
    write(DATA, false);
    standIn = new StandIn(file);
  }

  @After
  public void stop(){
    standIn.stop();
    file.delete();
  }

  void write(String text, boolean append) throws IOException {
    FileWriter w = new FileWriter(file, append);
    w.write(text);
    w.close();
  }

  void waitFor(int code, int seconds) throws InterruptedException {
    for(int i = 0; i < seconds * 10 && !notes.contains(new Integer(code)); i++)
      Thread.sleep(100);
    assertTrue(notes.toString(), notes.contains(new Integer(code)));
  }

  @Test
  public void rootAgentListsCountsPagesAndAdds() throws Exception {
    Agent root = new Agent("127.0.1.1", 58699, (byte)4, false);
    ArrayList ctlrs = root.getAllDevices(0);
    assertEquals(Arrays.asList(new DeviceEntry[]{new DeviceEntry(0x10, "127.0.1.2", "", ""), new DeviceEntry(0, "127.0.1.3", "", ""),
        new DeviceEntry(0x30, "127.0.1.5", "", ""), new DeviceEntry(0x40, "127.0.1.6", "", "")}), ctlrs);
    assertEquals("ctlA", ((DeviceEntry)ctlrs.get(0)).ctlrName);
    HashMap err = root.getDeviceErrInfo(0, 0, 0).getErrInfo();
    assertEquals(1, err.size());
    assertEquals(new Integer(3), ((HashMap)err.get(ctlrs.get(0))).get(new Integer(209)));
    ArrayList evts = new ArrayList();
    int start = 1, pages = 0;
    for(List page = null; page == null || page.size() > 0; pages++){
      page = new ArrayList();
      root.getEvent(start, 2, page, 0x10);
      evts.addAll(page);
      start += page.size();
    }
    assertEquals(3, pages);
    assertEquals(3, evts.size());
    assertFalse(((Event)evts.get(1)).isValid());
    root.addPrimaryIP("127.0.1.4", 58632);
    assertTrue(root.getAllDevices(0).contains(new DeviceEntry(0x20, "127.0.1.4", "", "")));
    try{
      root.addPrimaryIP("127.0.1.9", 58632);
      fail();
    }catch(AgentException e){
      assertEquals(1, e.status);
    }
    root.setNotifyHandler(handler);
    standIn.stop();
    waitFor(902, 5);
    try{
      new Agent("127.0.1.9", 58699, (byte)4, false);
      fail();
    }catch(IOException e){
    }
  }

  @Test
  public void controllerUnitsServiceAndNewUnit() throws Exception {
    Agent ctl = new Agent("127.0.1.2", 58632, (byte)1, false);
    ctl.setNotifyHandler(handler);
    ctl.device.initAllSAFTEDevices(ctl.device.SAFTEDevices);
    SAFTEUnit unit = (SAFTEUnit)ctl.device.SAFTEDevices.keySet().iterator().next();
    assertEquals("SES-0", unit.logicalUnitIDString);
    ArrayList devs = (ArrayList)ctl.device.SAFTEDevices.get(unit);
    assertFalse(((SAFTEDevice)devs.get(0)).isFail());
    assertTrue(((SAFTEDevice)devs.get(1)).isFail());
    assertTrue(((TemperatureSensor)devs.get(2)).isWithinSafeRange());
    assertEquals(0, ctl.device.getServiceStatus());
    ctl.device.setServiceStatus();
    assertEquals(1, ctl.device.getServiceStatus());
    write("unit 0x10 ses2 3 - 1 0 1\n", true);
    waitFor(65537, 25);
    assertEquals(2, ctl.device.SAFTEDevices.size());
    ctl.close();
  }

  @Test
  public void tlsOnDefaultAndGivenPort() throws Exception {
    Agent a = new Agent("127.0.1.5", 58632, (byte)1, true);
    assertEquals(1, a.device.getServiceStatus());
    a.close();
    a = new Agent("127.0.1.6", 58641, (byte)1, true);
    assertEquals(0, a.device.getServiceStatus());
    a.close();
  }

  @Test
  public void channelsReadAndSet() throws Exception {
    Agent ctl = new Agent("127.0.1.2", 58632, (byte)1, false);
    ArrayList chls = ctl.device.dataManager.getEIObjects(DataManager.CHANNELS);
    Channel fc = (Channel)chls.get(0), net = (Channel)chls.get(1);
    assertEquals("[32, 34, 40]", Arrays.toString(fc.getHostIdList(true)));
    assertEquals("210000D0231A2B00", fc.getWwpn());
    byte[] ip = net.getIPEntry(new ArrayList());
    assertEquals("127.0.1.2 255.0.0.0 127.0.0.1", net.getIPString(ip) + " " + net.getIPMaskString(ip) + " " + net.getIPGateString(ip));
    assertEquals("00D0231A2B01", net.getMacHexString());
    assertEquals(9, net.getCurrentNetXferSpeed());
    fc.setChannelParameter(Channel.DEFAULT, 1, 25);
    fc.setScsiId(new int[]{33}, new int[]{35, 47});
    try{
      fc.setChannelParameter(Channel.CURRENT, 8, 1);
      fail();
    }catch(EIException e){
    }
    fc = (Channel)ctl.device.dataManager.getEIObjects(DataManager.CHANNELS).get(0);
    assertEquals(25, fc.getDefaultXferClock());
    assertEquals("[33] [35, 47]", Arrays.toString(fc.getHostIdList(true)) + " " + Arrays.toString(fc.getHostIdList(false)));
    fc.setScsiIdInMap(new byte[]{1, 0, 0, 1});
    fc = (Channel)ctl.device.dataManager.getEIObjects(DataManager.CHANNELS).get(0);
    assertEquals("[32] [40]", Arrays.toString(fc.getHostIdList(true)) + " " + Arrays.toString(fc.getHostIdList(false)));
    ctl.close();
  }
}
