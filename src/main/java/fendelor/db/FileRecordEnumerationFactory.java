package fendelor.db;

import fendelor.db.net.NetRecordStore;
import fendelor.db.simple.FileRecordStore;

/**
 * Opens the search of a location database: "/net" asks the location server, any other path is a
 * local store folder.
 */
public class FileRecordEnumerationFactory
{
	public static FileRecordEnumeration create(String path, String key) throws Exception
	{
		if (path.startsWith("/net"))
			return new NetRecordStore().getRecords(key);
		return FileRecordStore.open(path).getRecords(key);
	}
}
