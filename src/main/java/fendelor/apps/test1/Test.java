/*
 * Base for timed tests: subclasses implement execute, and startRaw calls it mIterations times and
 * appends one wall-clock duration line in milliseconds to a shared StringBuffer. start is the
 * top-level entry: it creates a fresh buffer, writes a header, runs startRaw under the label
 * "total" and then logs the text, also showing it in a message box when mInteractive is set. An
 * exception there is logged as a failure together with the iteration that was reached.
 */
package fendelor.apps.test1;

import fendelor.gui.MessageBoxMe;
import fendelor.util.DirectoryManager;
import fendelor.util.Log;
import fendelor.util.StringHelper;

public abstract class Test {
	
	public static boolean mInteractive=true;
	public static int mErrorCount=0;
	public static StringBuffer mErrorsInfos=new StringBuffer();

	protected String mName;
	protected String mAppDir;
	protected int mIterations;
	protected int mCurrentIteration;
	protected StringBuffer mInfo;
	
	/**
	 * Get name of test.
	 */
	public String getName(){
		return(mName);
	}
	
	/**
	 * Create new test
	 * @param name
	 */
	public Test(String name) throws Exception{
		this(name, 1);
	}
	
	/**
	 * Create new test with iterations
	 * @param name
	 * @param iterations
	 */
	public Test(String name, int iterations) throws Exception{
		mName=name;
		mIterations=iterations;
		// The test directory is the application directory plus "test" with no trailing slash, so
		// subclasses add a slash before appending a file name.
		mAppDir=new  StringBuffer().append(StringHelper.ensureSlashAtTheEnd(DirectoryManager.getInstance().getAppDirectory())).append("test").toString();
	}
	
	/**
	 * Needs to be overwritten in sub classes to do the work.
	 * @throws Exception
	 */
	protected abstract void execute() throws Exception;
	
	/**
	 * Call Test
	 */
	public void start(){
		
		try{
			mInfo=new StringBuffer();
			println("Test: "+mName);
			println("------------------");
			startRaw(  "total", mInfo);
			showInfo(mInfo.toString());
			
		}catch(Exception e){
			logError(e.toString());
		}
	}
	
	/**
	 * Raw call without error logging.
	 * Used in Test Group.
	 * @throws Exception
	 */
	public void startRaw(String testName, StringBuffer info) throws Exception{
		
		// Taking over the caller's buffer lets a group pass its own buffer to its members, so all
		// println output ends up in one report.
		mInfo=info;
		
		if(testName==null)
			testName=mName;

		long start, stop;
		start=System.currentTimeMillis();
		mCurrentIteration=0;
		while(mCurrentIteration<mIterations){
			execute();
			mCurrentIteration++;
		}
		stop=System.currentTimeMillis();
		
		long duration=stop-start;

		
		
		println(new StringBuffer().append(testName).append(" duration: ").append(duration).append(" [ms] (").append(mIterations).append(" iterations)").toString());
		
	}
	
	
	protected void println(String s){
		mInfo.append(s);
		mInfo.append("\n");
	}
	
	private void logError(String info){
		if(mInteractive)
			Log.logError(new StringBuffer().append("Test \"").append(mName).append(":").append(mCurrentIteration).append("\" failed! ").append(info).toString());
		
		else
			Log.logErrorNoUi(new StringBuffer().append("Test \"").append(mName).append(":").append(mCurrentIteration).append("\" failed! ").append(info).toString());
			
			
	}
	
	private void showInfo(String s){
		Log.logInfo(s, 0);
		if(mInteractive)
			MessageBoxMe.showInfoBox(s);
		
	}
}
