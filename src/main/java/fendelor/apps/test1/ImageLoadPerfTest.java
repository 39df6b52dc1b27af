/*
 * Timing test that decodes an image file from the test directory with Image.createImage, five
 * times per start; the decoded image is discarded, so only loading and decoding are measured.
 */
package fendelor.apps.test1;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

import fendelor.io.FileIo;
import fendelor.util.StringHelper;

public class ImageLoadPerfTest extends Test{

	private String mFileName;
	
	ImageLoadPerfTest(String name, String fileName) throws Exception {
		super(name, 5);	
		mFileName=new String(StringHelper.ensureSlashAtTheEnd(mAppDir)).concat(fileName);
		System.out.println("mFileName:  "+mFileName);
	}

	
	@Override
	protected void execute() throws Exception {
				
		FileIo file=new FileIo(mFileName){

			@Override
			protected void process(InputStream is, OutputStream os, Object param) throws Exception {

				Image.createImage(is);
				
			}
			
		};
		file.process();
	}

}
