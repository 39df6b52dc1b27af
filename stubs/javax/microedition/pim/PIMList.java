/* Stand-in for the phone's contact list API (JSR-75 PIM, javax.microedition.pim), members the program calls. */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
	Enumeration items() throws PIMException;

	boolean isSupportedField(int field);

	void close() throws PIMException;
}
