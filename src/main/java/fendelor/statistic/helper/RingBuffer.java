/*
 * Keeps a fixed-size sliding window of numbers, stored as integers scaled by 100. Running sums of
 * the values and of their squares let the mean and the sample deviation come out without
 * rescanning the window. Once the window is full, each insert overwrites the oldest slot and first
 * removes that slot's contribution from both sums.
 */
package fendelor.statistic.helper;

public class RingBuffer{
	
	private int[] mWindow = null;
	private int mWindowSize = 0;
	private int mElementPointer = 0;
	private int mElementCount = 0;
	private int mElementLast = 0;
	private long mSumX = 0;
	private long mSumXX = 0;
	
	private static final int SCALE =100; // fixed-point factor for stored values

	/**
	 * Construcktor
	 * @param pWindowSize
	 */
	public RingBuffer(int pWindowSize){

		mWindowSize = pWindowSize;
		
		// init the window
		mWindow = new int[mWindowSize];
		for(int i=0; i< mWindowSize;i++){
			mWindow[i]=0;
		}

	}
	
	public int size(){
		return mElementCount;
	}
	
	public boolean isEmpty(){
		  if(mElementCount==0){
			  return true;
		  }else{
			  return false;
		  }
	}
	
	public boolean isFull(){
		  if(mElementCount==mWindowSize){
			  return true;
		  }else{
			  return false;
		  }
	}

	public void insertElement(int pNew){
		insertInt(pNew*SCALE);
	}

	/**
	 * The float is scaled and then truncated: 12.345 is stored as 1234, so any precision below
	 * 0.01 is lost.
	 */
	public void insertElement(float pNew){
		insertInt(((int)(pNew*SCALE)));
	}

	public int calcDeviation(){
		if(mElementCount>1){
			// Sample standard deviation from the running sums, the square root of (sum of squares
			// minus squared sum over n) divided by n minus 1. It is computed in scaled units and
			// divided by SCALE afterwards; fewer than two elements give 0.
			double tmp =Math.sqrt((mSumXX-(pow2(mSumX)/mElementCount))/(mElementCount-1));
			tmp = tmp / SCALE;
			return (int)tmp;
		}else{
			return 0;
		}
	}

	public float calcDeviationFloat(){
		if(mElementCount>1){
			float tmp = ((float)Math.sqrt((mSumXX-(pow2(mSumX)/mElementCount))/(mElementCount-1)));
			return (tmp/SCALE);
		}else{
			return 0;
		}
	}

	public float calcMean(){
		if(mElementCount>0){
			// The long division truncates before the float step: stored values 1000 and 1005
			// average to 1002, which gives 10.02.
			return (mSumX/mElementCount)/(float)SCALE;
		}else{
			return 0;
		}
	}

	public int calcMeanInt(){
		if(mElementCount>0){
			return (int)((mSumX/mElementCount)/SCALE);
		}else{
			return 0;
		}
	}

	public void deleteElements(){
		mElementCount = 0;
		mElementPointer=0;
		mElementLast = 0;
		mSumX = 0;
		mSumXX = 0;
	}

	public int getLatestElement(){
		return mWindow[mElementLast]/SCALE;
	}

	private void insertInt(int pNew){
		if(mElementCount!=mWindowSize){
			mElementCount++;
		}else{
			mSumX -= mWindow[mElementPointer];
			mSumXX -= pow2(mWindow[mElementPointer]);
		}
		mWindow[mElementPointer]= pNew;
		mSumX+= pNew;
		mSumXX+=pow2(pNew);
		mElementLast = mElementPointer;
		mElementPointer++;
		if(mElementPointer == mWindowSize){
			mElementPointer = 0;
		}
	}
	
	private long pow2(long pValue){
		return pValue*pValue;
	}

}
