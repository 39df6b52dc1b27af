/*
 * Timing test that reads a file from the test directory in 4096-byte chunks, run five times per
 * start by the Test base loop.
 */
package fendelor.apps.test1;

import java.io.InputStream;
import java.io.OutputStream;

import fendelor.io.FileIo;
import fendelor.util.StringHelper;

public class FileLoadPerfTest extends Test{

	private byte[] mData;
	private String mFileName;
	
	FileLoadPerfTest(String name, String fileName) throws Exception {
		super(name, 5);
		mData=new byte[4096];
		
		mFileName=new String(StringHelper.ensureSlashAtTheEnd(mAppDir)).concat(fileName);
		
		System.out.println("mFileName:  "+mFileName);
		
	}

	
	@Override
	protected void execute() throws Exception {
				
		FileIo file=new FileIo(mFileName){

			@Override
			protected void process(InputStream is, OutputStream os, Object param) throws Exception {
				for(;;){
					int r;
					r=is.read(mData);
					// A read shorter than the 4096-byte buffer is taken as the last chunk, as is a
					// result of 0 or -1 at the end of the stream.
					if(r<=0 || r<mData.length)
						break;
				}
				
			}
			
		};
		file.process();
	}

}
