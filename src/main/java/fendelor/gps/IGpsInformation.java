/*
 * A GPS fix on top of ILocation, with a quality level, flags showing whether its RMC or GGA data
 * is new, and a copy method; the constants mark undefined values.
 */
package fendelor.gps;

import fendelor.location.ILocation;

public interface IGpsInformation extends ILocation
{
  static final int QUALITY_UNDEFINED = -1;
  static final int QUALITY_INVALID = 0;
  static final int QUALITY_LOW = 1;
  static final int QUALITY_NORMAL = 2;
  static final int QUALITY_HIGH = 3;


  static final float VELOCITY_UNDEFINED = -1.0f;
  static final float HEIGHT_UNDEFINDED = -100000.0f;
  static final int UNDEFINED = -1;

  int getQuality();
  boolean isNewGpRmc();
  boolean isNewGpGga();
  IGpsInformation clone_2();
}
