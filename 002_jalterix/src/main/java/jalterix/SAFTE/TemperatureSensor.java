/*
 * An enclosure temperature element with reading and bounds; a reading equal to low or high still
 * counts as safe.
 */
package jalterix.SAFTE;

public class TemperatureSensor extends SAFTEDevice {
  public int reading, low, high;

  public TemperatureSensor(String[] row){
    super(row);
    reading = Integer.parseInt(row[3]);
    low = Integer.parseInt(row[4]);
    high = Integer.parseInt(row[5]);
  }

  public boolean isWithinSafeRange(){
    return reading >= low && reading <= high;
  }
}
