/*
 * Wraps one channel record of a device and reads its fields by name through the EIObject getters
 * over the source bytes. Mode and speed codes are turned into text, and host ID bitmaps and IP
 * entries are unpacked into lists and dotted strings. getCurrentNetXferSpeed looks up a sibling
 * channel through the device's DataManager. The setters do no work here; they pass this channel to
 * the Device methods that apply the change.
 */
package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

import java.util.ArrayList;

import tool.Tool;

public class Channel extends EIObject {

  public static  int SCSI = 0x00;
  public static  int PCI = 0x01;
  public static  int FIBER = 0x02;
  public static  int PATA = 0x03;
  public static  int SATA = 0x04;
  public static  int SAS = 0x05;
  public static  int Network = 0x11;

  public static final int MAX = 0,MIN = 1,DEFAULT = 2,CURRENT=3;

  /**
   * Bit 0 marks the host side, and RCC (0x201) is that bit plus 0x200, so masking a mode with RCC
   * and comparing it to HOST or DRIVE tests both bits at once.
   */
  public static final int DRIVE = 0;
  public static final int HOST = 1;
  public static final int RCC = 0x201;
  public static final int DrvRCC = 0x200;

  public Channel(byte[] source, Device device) {
    super(source, DataManager.CHANNELS, "channel.def", device);
  }
  
  public int getChannelMode(){
    return getIntValue("channelmodeflags");
  }
  
  public String getChannelModeString() {
		String mode = "";
		// Only the four exact values get a name; a mode with any other flag set, for example
		// 0x2001, falls to the default.
		switch (getChannelMode()) {
			case DRIVE:
				mode = "Drive";
				break;
			case HOST:
				mode = "Host";
				break;
			case RCC:
				mode = "RCC";
				break;
			case DrvRCC:
				mode = "Drive+RCC";
				break;
			default:
				mode = "Unknow";
		}
		return mode;
	}

  public int getChannelType(){
    return getIntValue("channeltype");
  }

  /**
   * Only host-side network channels give a speed: (mode & 0x201) must equal 1, so a mode of 0x201
   * yields 0. The speed comes from the drive-side network channel with the same logical number, or
   * from this channel if there is none.
   */
  public int getCurrentNetXferSpeed() {
    int rc = 0;
    if(((getChannelMode() & RCC) == HOST) && (getChannelType() == Channel.Network)) {
      Channel driveChl = null;
      ArrayList chls = device.dataManager.getEIObjects(DataManager.CHANNELS);
      for(int i = 0; i < chls.size(); i++) {
        Channel ch = (Channel)chls.get(i);
        if((ch.getLogicalChannelNumber() == getLogicalChannelNumber()) && 
           ((ch.getChannelMode() & RCC) == DRIVE) &&
           (ch.getChannelType() == Channel.Network)) 
        {
          driveChl = ch;
          break;
        }
      }
      if(driveChl != null)
        rc = driveChl.getIntValue("CurrentNegotiatedTransferSpeed");
      else
        rc = this.getIntValue("CurrentNegotiatedTransferSpeed");
    }
    return rc;
  }

  public String getCurrentTransferSpeed() {
    String rc = "";
    // Codes not listed, such as 5, return an empty string.
    switch( getIntValue( "CurrentNegotiatedTransferSpeed" ) ) {
      case 0:
        rc = "Link not detected";
        break;
      case 1:
        rc = "Link detected - currently negotiating";
        break;
      case 2:
        rc = "10Mb, half-duplex";
        break;
      case 3:
        rc = "100Mb, half-duplex";
        break;
      case 4:
        rc = "1Gb, half-duplex";
        break;
      case 8:
        rc = "10Mb, full-duplex";
        break;
      case 9:
        rc = "100Mb, full-duplex";
        break;
      case 10:
        rc = "1Gb, full-duplex";
        break;
      case 255:
        rc = "Link detected but negotiation failed";
    }
    return rc;
  }

  public int getCurrentXferClock(){
    return getIntValue("CurrentSync.TransferPeriod");
  }

  public int getCurrentXferOffset(){
    return getIntValue("CurrentSync.TransferOffset");
  }

  public int getCurrentXferWidth(){
    return getIntValue("CurrentDataTransferWidthIndex");
  }

  public int getDefaultTagCount(){
    return getIntValue("DefaultTagCount");
  }

  public int getDefaultXferClock(){
    return getIntValue("DefaultSync.TransferPeriod");
  }

  public int getDefaultXferOffset(){
    return getIntValue("DefaultSync.TransferOffset");
  }

  public int getDefaultXferWidth(){
    return getIntValue("DefaultDataTransferWidthIndex");
  }
  
  /**
   * Keeps only bit 0 of the mode flags, so the result is 0 or 1.
   */
  public int getDriveHostMode(){
    return getIntValue("channelmodeflags") & HOST;
  }

  public int getDriveId(boolean primary){
    if(primary)
      return getIntValue("PrimaryControllerDrive-sideChannelSCSIID");
    else
      return getIntValue("SecondaryControllerDrive-sideSCSIID");
  }

  /**
   * Shifting right by 5 and then multiplying by 16 turns a stored 0x40 into a base of 32;
   * non-fibre channels use 0.
   */
  public int getFiberHostIDBase() {
    if(getChannelType() == Channel.FIBER)
      return (getIntValue("FibreHostChannelIDBase")>>5)*16;
    else
      return 0;
  }

  /**
   * Returns the masked flag itself, 0x2000 or 0, not 1.
   */
  public int getFibreConnectionMode(){
    return getIntValue( "channelmodeflags" ) & 0x2000;
  }
  
  /**
   * Primary IDs come from bitmap bytes 0 and 1, secondary IDs from bytes 2 and 3. Bits are read
   * lowest first, and each ID is bit + 8 * byte index within the pair + base. For example, bytes
   * 0x05 and 0x80 give IDs 0, 2 and 15 before the fibre base is added.
   */
  public int[] getHostIdList(boolean primary){
    ArrayList ids = new ArrayList();
    int base = 0;
    if((getChannelType() & 0x3F) == FIBER)
      base =getFiberHostIDBase();
    byte[] bitmap = getByteValue("ChannelSCSIIDBitmap");
    int stByte = 0;
    if(!primary)
      stByte = 2;

    for(int k = 0; k < 2; k++){
      byte one = bitmap[stByte];
      for(int i = 0; i < 8; i++){
        if((one &0x01) == 1){
          ids.add(new Integer(i + k*8 + base));
        }
        one = (byte)(one >> 1);
      }
      stByte++;
    }

    int[] rc = new int[ids.size()];
    for(int i = 0; i < ids.size(); i++){
      rc[i] = ((Integer)ids.get(i)).intValue();
    }
    return rc;
  }

  public long getIDBitmap() {
    return getLongValue("ChannelSCSIIDBitmap");
  }

  public byte[] getIDBitmapInBytes() {
    return getByteValue("ChannelSCSIIDBitmap");
  }

  public long getIDBitmapScan() {
    return getLongValue("BitmapofSCSIIDswhicharenottobescannedbyFW");
  }

  public int getIPAssignMechs(){
    return getIntValue("SupportedDynamicIPAssignmentMechanisms");
  }

  /**
   * When the dynamic mechanism list is non-empty, fills mechList with its one-byte entries and
   * returns the dynamic address bytes. Otherwise it returns the static entry list, or 12 zero
   * bytes when neither list exists. getIPString, getIPMaskString and getIPGateString read the
   * result at offsets 0, 4 and 8.
   */
  public byte[] getIPEntry(ArrayList mechList){
    byte[] rc = null;
    int len = 0, offset = 0;
    if((len = getIntValue("DynamicIPAssignmentMechanismListLength")) > 0){
      offset = getIntValue("DynamicIPAssignmentMechanismListOffset");
      for(int i = 0; i < len; i++){
        // offset is a position in the raw source bytes, read one byte per mechanism.
        mechList.add(new Integer(Tool.getInt(source, offset+i, 1)));
      }
      len = getIntValue("Dynamically-assignedIPAddressListLength");
      offset = getIntValue("Dynamically-assignedIPAddressListOffset");
      rc = Tool.getByte(source, offset, len);
    }else if((len = getIntValue("StaticIPAddressEntryListLength")) >0 ){
      offset = getIntValue("StaticIPAddressEntryListOffset");
      len = getIntValue("StaticIPAddressEntryListLength");
      rc = Tool.getByte(source, offset, len);
    }else{
      rc = new byte[12];
    }
    return rc;
  }

  public String getIPGateString(byte[] IPEntry){
    return toIPFormat(IPEntry, 8);
  }

  public String getIPMaskString(byte[] IPEntry){
    return toIPFormat(IPEntry, 4);
  }

  public String getIPString(byte[] IPEntry){
    return toIPFormat(IPEntry, 0);
  }


  public int getLogicalChannelNumber(){
    return getIntValue("logicalchannelnumber");
  }

  /**
   * Each byte becomes two hex digits, high nibble first, so 0x0A prints as 0A rather than A; the
   * six bytes are joined with no separator.
   */
  public String getMacHexString(){
    StringBuffer rc = new StringBuffer();
    byte[] mac = getByteValue("chipmacaddress");
    for(int i = 0; i < 6; i++){
      rc.append(Integer.toHexString((mac[i] & 0xF0) >> 4));
      rc.append(Integer.toHexString(mac[i] & 0x0F));
    }
    return rc.toString().toUpperCase();
  }

  public int getMaxSupportLun(){
    return getIntValue("MaxSupportedSCSILUNperID");
  }

  public int getMaxSupportSCSIID(){
    return getIntValue("MaxSupportedSCSIID");
  }

  public int getMaxTagCount(){
    return getIntValue("MaximumTagCount");
  }

  public int getMaxXferClock(){
    return getIntValue("MaximumSync.TransferPeriod");
  }

  public int getMaxXferOffset(){
    return getIntValue("MaximumSync.TransferOffset");
  }

  public int getMaxXferWidth(){
    return getIntValue("MaximumDataTransferWidthIndex");
  }

  public int getMinXferClock(){
    return getIntValue("MininumSync.TransferPeriod");
  }

  public int getMinXferOffset(){
    return getIntValue("MininumSync.TransferOffset");
  }

  public int getMinXferWidth(){
    return getIntValue("MinimumDataTransferWidthIndex");
  }

  public int getNetChannelMode(){
    return getIntValue( "netchannelmodeflags" ) & 1;
  }

  public int getPhysicalChannelNumber(){
    return getIntValue( "physicalchannelnumber" );
  }

  public int getSupportTransferSpeed() {
    return getIntValue( "SupportedTransferSpeed" );
  }
  
  public boolean getTerminatorEnable() {
    return (getIntValue( "ChannelModeFlags" ) & 0x02) > 0;
  }
  
  public String getWwnn() {
    String wwnn = "";
    try {
      // A null result or any exception leaves the empty string. Row 0 column 1 is used here, and
      // column 2 in getWwpn.
      String[][] ids = device.getHostIdentifier(getLogicalChannelNumber(), 1);
      if(ids != null)
        wwnn = ids[0][1];
    }
    catch(Exception ex) {}
    return wwnn;
  }
  
  public String getWwpn() {
    String wwpn = "";
    try {
      String[][] ids = device.getHostIdentifier(getLogicalChannelNumber(), 1);
      if(ids != null)
        wwpn = ids[0][2];
    }
    catch(Exception ex) {}
    return wwpn;
  }

  public void setChannelParameter(int type, int mask, int val)
      throws AgentException, EIException {
    device.setChannelParameter(this,type, mask, val );
  }

  public void setScsiId(int[] pids, int[] sids)
      throws AgentException, EIException {
    device.setChannelScsiIds(this, pids, sids);
  }
  
  public void setScsiIdInMap(byte[] idMap) throws AgentException, EIException {
    device.setChannelScsiIdInMap(this, idMap);
    
  }
  
  private String toIPFormat(byte[] IPEntry, int offset){
    if(IPEntry == null || IPEntry.length == 0)
      return "";
    StringBuffer buf = new StringBuffer();
    for(int i = 0; i < 4; i++){
      buf.append(Integer.toString(IPEntry[i+offset] & 0xFF));
      if(i != 3)
        buf.append(".");
    }
    return buf.toString();
  }

  public String toString(){
    return "Channel(L:"+getLogicalChannelNumber()+
            ",P:"+getPhysicalChannelNumber()+
            ",type:"+getChannelType()+
            ",mode:"+getChannelMode()+")";

  }
}
