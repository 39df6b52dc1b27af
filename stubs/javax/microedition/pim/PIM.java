/* Stand-in for the phone's contact list (JSR-75 PIM, javax.microedition.pim), members the program calls.
   The contacts come from the UTF-8 text file the system property pim.contacts names, one contact a line:
   "name;number" (a number with a '.' is taken as a web address, the URL field, else the TEL field).
   Empty lines and lines starting with '#' are skipped. No setting or no file: an empty list. */
package javax.microedition.pim;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public abstract class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;

	public static PIM getInstance() {
		return new PIM() {
			public PIMList openPIMList(int pimListType, int mode) throws PIMException {
				if (pimListType != CONTACT_LIST) {
					throw new PIMException("list type " + pimListType + " not supported");
				}
				return new FileContactList(System.getProperty("pim.contacts"));
			}
		};
	}

	public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}

class FileContactList implements ContactList {
	private final Vector mItems = new Vector();

	FileContactList(String file) throws PIMException {
		if (file == null || !new File(file).exists()) {
			return;
		}
		List lines;
		try {
			lines = Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new PIMException(e.toString());
		}
		for (int i = 0; i < lines.size(); i++) {
			String line = ((String) lines.get(i)).trim();
			int sep = line.lastIndexOf(';');
			if (line.length() == 0 || line.startsWith("#") || sep < 0) {
				continue;
			}
			mItems.addElement(new FileContact(line.substring(0, sep).trim(), line.substring(sep + 1).trim()));
		}
	}

	public Enumeration items() {
		return mItems.elements();
	}

	public boolean isSupportedField(int field) {
		return field == Contact.FORMATTED_NAME || field == Contact.TEL || field == Contact.URL;
	}

	public void close() {
	}
}

class FileContact implements Contact {
	private final String mName;
	private final String mNumber;

	FileContact(String name, String number) {
		mName = name;
		mNumber = number;
	}

	private String value(int field) {
		if (field == FORMATTED_NAME) {
			return mName;
		}
		boolean url = mNumber.indexOf('.') != -1;
		if (field == TEL && !url || field == URL && url) {
			return mNumber;
		}
		return null;
	}

	public int countValues(int field) {
		String v = value(field);
		return v == null || v.length() == 0 ? 0 : 1;
	}

	public String getString(int field, int index) {
		if (index != 0 || countValues(field) == 0) {
			throw new IndexOutOfBoundsException("field " + field + " index " + index);
		}
		return value(field);
	}

	public String[] getStringArray(int field, int index) {
		return new String[] { getString(field, index) };
	}
}
