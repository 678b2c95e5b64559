package jalterix.SAFTE;

/**
 * An enclosure unit, from a U row of the units reply.
 */
public class SAFTEUnit {
  public int typeCode;
  public String logicalUnitIDString;
  public int I2CIndex;
  public int channelNum;
  public int deviceID;

  public SAFTEUnit(String[] row){
    typeCode = Integer.parseInt(row[1]);
    logicalUnitIDString = row[2];
    I2CIndex = Integer.parseInt(row[3]);
    channelNum = Integer.parseInt(row[4]);
    deviceID = Integer.parseInt(row[5]);
  }
}
