/* Stand-in for the phone's contact list API (JSR-75 PIM, javax.microedition.pim), members the program calls.
   Field ids are the JSR-75 values. */
package javax.microedition.pim;

public interface Contact {
	int FORMATTED_NAME = 105;
	int NAME = 106;
	int NICKNAME = 107;
	int TEL = 115;
	int URL = 118;

	int countValues(int field);

	String getString(int field, int index);

	String[] getStringArray(int field, int index);
}
