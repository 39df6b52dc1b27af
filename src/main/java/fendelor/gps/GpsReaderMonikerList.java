/*
 * Keeps GPS device monikers in insertion order and builds a display-name array with matching
 * indexes; a null entry leaves null at its index, so a list selection index maps straight back to
 * elementAt.
 */
package fendelor.gps;

import java.util.Vector;

public class GpsReaderMonikerList
{
  private Vector mElements = new Vector();

  public void addElement( IGpsReaderMoniker iGpsReaderMoniker )
  {
    mElements.addElement( iGpsReaderMoniker );
  }

  public IGpsReaderMoniker elementAt( int i )
  {
    return ( IGpsReaderMoniker ) mElements.elementAt( i );
  }

  public int size()
  {
    return mElements.size();
  }

  public String[] getDeviceNames()
  {
    String[] ret = new String[ size() ];
    for ( int i = 0; i < size(); i++ )
    {
      if (elementAt( i ) != null)
        ret[ i ] = elementAt( i ).getDisplayName();
    }
    return ret;
  }
}
