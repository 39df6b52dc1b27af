/*
 * Debug listener that registers itself with the statistic provider when constructed. On every
 * change notification it fetches the value array for argument 2 and logs each non-null entry's
 * name, formatted value and validity. A null array is logged and skipped.
 */
package fendelor.statistic.helper;

import fendelor.statistic.AStatisticValue;
import fendelor.statistic.IStatisticListener;
import fendelor.statistic.StatisticProvider;
import fendelor.util.Log;

public class TestListener implements IStatisticListener {

	public TestListener(){
		StatisticProvider.getInstance().addListener(this);
	}
	
	public void notifyStatisticValueChange() {
		
		Object[] tmp = StatisticProvider.getInstance().getStatistcValues(2);
		if(tmp == null){
			Log.println("INFO: TestListener got null back!");
			return;
		}
		for (int i=0; i<tmp.length; i++){
			if(tmp[i] != null){
				Log.println("INFO: " + ((AStatisticValue)tmp[i]).getName() + " - " + ((AStatisticValue)tmp[i]).getFromatedValue() + " - Value is : " + ((AStatisticValue)tmp[i]).isValid());
			}
			
		}

	}

}
