package jalterix;

import jalterix.data.Channel;
import jalterix.data.DataManager;

import java.util.ArrayList;

/**
 * Example: lists a controller's channels with what Channel's getters give, then sets a channel
 * parameter and SCSI IDs on the first channel and prints the re-read values.
 * Arguments: controller IP, port, and "tls" for a TLS connection.
 */
public class ChannelExample {
  public static void main(String[] args) throws Exception {
    Agent agent = new Agent(args[0], Integer.parseInt(args[1]), (byte)1, args.length > 2 && args[2].equals("tls"));
    ArrayList chls = agent.device.dataManager.getEIObjects(DataManager.CHANNELS);
    for(int i = 0; i < chls.size(); i++)
      print((Channel)chls.get(i));
    Channel ch = (Channel)chls.get(0);
    ch.setChannelParameter(Channel.DEFAULT, 1, ch.getDefaultXferClock() + 1);
    ch.setScsiId(new int[]{ch.getFiberHostIDBase() + 1}, new int[]{ch.getFiberHostIDBase() + 3});
    System.out.println("after setting the default transfer period and the SCSI IDs:");
    print((Channel)agent.device.dataManager.getEIObjects(DataManager.CHANNELS).get(0));
    agent.close();
  }

  static void print(Channel ch){
    byte[] ip = ch.getIPEntry(new ArrayList());
    System.out.println(ch + " mode " + ch.getChannelModeString() + ", type " + ch.getChannelType()
        + ", speed \"" + ch.getCurrentTransferSpeed() + "\", net speed " + ch.getCurrentNetXferSpeed()
        + ", default period " + ch.getDefaultXferClock()
        + ", primary IDs " + java.util.Arrays.toString(ch.getHostIdList(true))
        + ", secondary IDs " + java.util.Arrays.toString(ch.getHostIdList(false))
        + ", IP " + ch.getIPString(ip) + " mask " + ch.getIPMaskString(ip) + " gateway " + ch.getIPGateString(ip)
        + ", MAC " + ch.getMacHexString() + ", WWNN " + ch.getWwnn() + ", WWPN " + ch.getWwpn());
  }
}
