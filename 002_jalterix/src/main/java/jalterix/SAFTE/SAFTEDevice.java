package jalterix.SAFTE;

/**
 * An element of an enclosure unit, from an E row of the units reply. typeCode 1 is a power
 * supply, 2 a fan, 3 a temperature sensor; status 0 is good and any other value a failure.
 */
public class SAFTEDevice {
  public int typeCode;
  public int status;

  public SAFTEDevice(String[] row){
    typeCode = Integer.parseInt(row[1]);
    status = Integer.parseInt(row[2]);
  }

  public boolean isFail(){
    return status != 0;
  }
}
