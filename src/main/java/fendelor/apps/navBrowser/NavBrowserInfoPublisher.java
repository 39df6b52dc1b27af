/*
 * Writes a navbr.info key=value file into the application directory with device id, build info,
 * patch id and platform, and keeps a random installation id in the shared properties.
 * requestPublishInfo creates an instance, whose constructor fills the static device id, and then
 * calls save. save returns early when the stored info version already equals NAVBR_INFO_VERSION
 * and the file exists, so the file is written once per version change or after it is deleted.
 */
package fendelor.apps.navBrowser;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Random;

import fendelor.apps.common.Application;
import fendelor.apps.common.ApplicationKey;
import fendelor.apps.common.PhoneInfo;
import fendelor.io.BufferedReader;
import fendelor.io.FileIo;
import fendelor.util.BuildInfo;
import fendelor.util.DirectoryManager;
import fendelor.util.PropertyManagerMe;
import fendelor.util.StringHelper;

public class NavBrowserInfoPublisher{
	
	private static final String PROPERTY_NAVBR_INFO_VERSION="navbr.info version";
	private static final String PROPERTY_INSTALLATION_ID="id653";
	
	private static byte[] mDeviceId;
	
	private static final int NAVBR_INFO_VERSION=4;
	

	/*
	 * These properties will be published, but are optional.
	 */
	private String[] mPropertyNames={
		"microedition.platform"
	};

	private NavBrowserInfoPublisher() throws Exception{
		mDeviceId=ApplicationKey.getDeviceId();
	}
	
	/**
	 * Reset installation id to a new random value.
	 * @throws Exception
	 */
	public static void resetInstallationId() throws Exception{
		Random rand=new Random();
		int id=rand.nextInt();
		PropertyManagerMe.getInstance().setProperty(PROPERTY_INSTALLATION_ID, Integer.toString(id));
	}
	
	
	/**
	 * Get installation id, creating one if none is set yet.
	 * @return installation id
	 */
	public static int getInstallationId() throws Exception{
		int id=PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_INSTALLATION_ID);
		// Zero is read as "no id stored", so a new id is generated and read back; if nextInt
		// itself returned 0, the next call generates again.
		if(id==0){
			resetInstallationId();
			id=PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_INSTALLATION_ID);
		}
		return id;
	}

	/**
	 * Retrieve application patch id.
	 * @return Application patch id, or empty string.
	 */
	public static String getApplicationId(){
		Object o=new Object();
		// The resource is looked up from the classpath root; a missing resource or any read error
		// gives an empty string, and only the first line is used.
		InputStream is=o.getClass().getResourceAsStream("/patch.txt");
		if(is==null)
			return("");
		try {
			BufferedReader reader=new BufferedReader(is);
			String applicationId=reader.readLine();
			reader.close();
			return(applicationId);
		} catch (Exception e) {
			return("");
		}
	}

	public  void save()throws Exception{
		String dirInfo=new String(Application.getInstance().getDirectory(NavBrowserDirectoryManager.DIR_APP));
		String fn=new String(dirInfo).concat("navbr.info");
		
		if(PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_NAVBR_INFO_VERSION)==NAVBR_INFO_VERSION
			&& DirectoryManager.doesFileExist(fn))
			return;
		
		FileIo file=new FileIo(fn, 3){

			protected void process(InputStream is, OutputStream os, Object param) throws Exception {
				OutputStreamWriter osw=new OutputStreamWriter(os);
				
				osw.write("deviceid=");
				osw.write(StringHelper.bytes2hex(mDeviceId));
				osw.write("\n");
				
				/**
				 * Map sizes are not restricted, so both limits are zero.
				 */
				osw.write("restriction_max_map_width=");
				osw.write("0");
				osw.write("\n");
				osw.write("restriction_max_map_height=");
				osw.write("0");
				osw.write("\n");
				
				osw.write("applicationid=");
				osw.write(getApplicationId());
				osw.write("\n");

				osw.write(BuildInfo.getInfoProperties());
				
				try{
					for(int i=0;i<mPropertyNames.length;i++){
						String key=mPropertyNames[i];
						String value;
						// On Android devices the platform value is the fixed text Android;
						// otherwise System.getProperty is used, and a null value is written as the
						// text "null".
						if (key.indexOf("platform")!=-1
							&& PhoneInfo.isVendor(PhoneInfo.VENDOR_ANDROID))
							value = "Android";
						else	
							value=System.getProperty(key);
						String line=key+"="+value+"\n";
						osw.write(line);
					}
					
					osw.flush();
					// The version is stored only after every line was written and flushed, so a
					// failure before this point makes the next save write the file again.
					PropertyManagerMe.getInstance().setProperty(PROPERTY_NAVBR_INFO_VERSION, Integer.toString(NAVBR_INFO_VERSION));
				}catch(Exception e){
					throw e;
				}
				
				
			}
			
		};
		
		file.process();
		
	}

	
	/**
	 * Request publication of informations.
	 * This might write the info file.
	 */
	public static void requestPublishInfo() throws Exception{
		NavBrowserInfoPublisher info=new NavBrowserInfoPublisher();
		info.save();
	}
	
	
}
