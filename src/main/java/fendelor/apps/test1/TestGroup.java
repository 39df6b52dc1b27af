/*
 * Test whose single iteration runs each member through startRaw with a null label, so members
 * report under their own names.
 */
package fendelor.apps.test1;

public class TestGroup extends Test {

	/**
	 * Subset of tests.
	 */
	protected Test[] mTests;
	
	/**
	 * Just a group of tests
	 * @param name
	 * @param tests
	 */
	public TestGroup(String name, Test[] tests) throws Exception{
		super(name);
		mTests=tests;
	}
	
	public void  startRaw(String testName, StringBuffer info)throws Exception{
		// A null label means this group is nested in another group, so its name is printed in
		// brackets before its results and a blank line after them.
		if(testName==null){
			mInfo=info;	
			println("["+this.getName()+"]");
		}
		super.startRaw(testName, info);
		if(testName==null)
			println("");
		
	}
	
	
	@Override
	protected void execute() throws Exception {
		for(int i=0;i<mTests.length;i++){
			Test test=mTests[i];
			test.startRaw(null, mInfo);
		}
	}

}
