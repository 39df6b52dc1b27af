/*
 * Shows a waiting form with a ticker until a license arrives in the shared result hash. show
 * records the start time and either imports a license already present or schedules a timer task
 * that, after the test interval, reports FINISHED_MORE_DATA so the caller can gather data and call
 * onMoreData. onMoreData ends the dialog on an "error" key, imports a hex "license" through
 * LicenseManager, or schedules another round. hide also cancels the timer.
 */
package fendelor.license.payment;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Ticker;

import fendelor.gui.GuiMaster;
import fendelor.license.LicenseManager;
import fendelor.util.Executor;
import fendelor.util.Log;
import fendelor.util.MyHashtable;
import fendelor.util.Runnable2RunnableWithParams;
import fendelor.util.RunnableWithParams;
import fendelor.util.StringHelper;

public class DlgFormWaitForLicense extends DlgForm implements RunnableWithParams {

    private final static int GuiThread = 1;
    private final static int WorkerThread = 2;

    private final static int OperationTryGetLicense = 1;
    private final static int OperationAskUser = 2;
    private final static int OperationShowError = 3;

    /**
     * Upper bound in seconds, overridable by the constructor; used in the displayed text and in
     * run.
     */
    private int mWaitTimeout = 30; // seconds
    private int mTestIntervall = 5; // seconds
    private int mCurrentExecState = OperationTryGetLicense;
    /**
     * Set at the start of show, before the base show runs the pre-actions.
     */
    private long mStartTime;
    private String mErrorText;
    /**
     * One timer per form, shared by every scheduled round.
     */
    private Timer mTimer = new Timer();

    public DlgFormWaitForLicense(String id, String title, String timeoutStr) {
        super(id, title);
        if ((timeoutStr != null) && (timeoutStr.length() > 0)) {
            // Text "45" gives 45 seconds; non-numeric text makes Integer.parseInt throw, so the
            // form is not built.
            mWaitTimeout = Integer.parseInt(timeoutStr);
        }
        setTicker(new Ticker("Warte auf Lizenz..."));
        append("Es kann bis zu " + mWaitTimeout + "s dauern, bis das Bezahlsytem Ihre Bestellung verarbeitet hat.");
    }

    public void show(IDialogFinished finished, MyHashtable result) {
        mStartTime = System.currentTimeMillis();
        super.show(finished, result);
        // Reads result directly, so show expects a non-null hash here.
        if (result.get("license") != null) {
            onMoreData(result);
        } else {
            requestMoreDataDelayed();
        }
    }

    public void hide() {
        super.hide();
        try {
            // Cancel errors are ignored so hide still completes; a cancelled Timer accepts no
            // further tasks.
            mTimer.cancel();
        } catch (Exception e) {
        }
    }

    public void onMoreData(MyHashtable result) {
        // An "error" key wins over a "license" key when both are present.
        if (result.get("error") != null) {
            hide();
            sendFinish(IDialogFinished.FINISHED_ERR, null);
        } else if (result.get("license") != null) {
            try {
                // hex2bytes decodes the license text; a null from addLicense counts as a
                // rejection, and each failure path ends with FINISHED_ERR and no result.
                if (LicenseManager.me().addLicense(StringHelper.hex2bytes((String)result.get("license"))) == null) {
                    throw new Exception("Ungültige Lizenz.");
                }
                // license import ok
                hide();
                sendFinish(IDialogFinished.FINISHED_OK, null);
            } catch (Exception e) {
                Log.logError("Fehler beim Einspielen der Lizenz!", e);
                hide();
                sendFinish(IDialogFinished.FINISHED_ERR, null);
            }
        } else {
            requestMoreDataDelayed();
        }
    }

    private void requestMoreDataDelayed() {
        // first run hands itself over to the GUI thread, the second run asks for more data
        TimerTask timerTask = new TimerTask() {
            // Per-task counter; it is incremented after the hand-off, so the second run of the
            // same task takes the reporting branch.
            int count = 0;

            public void run() {
                if (count == 0) {
                    GuiMaster.callSerially(this);
                } else {
                    sendFinish(IDialogFinished.FINISHED_MORE_DATA, mResultHash);
                }
                count++;
            }
        };
        // Delay is the test interval in milliseconds: 5 s gives 5000 ms.
        mTimer.schedule(timerTask, mTestIntervall * 1000);
    }

    private void execOperation(int executionMode, int mode, int delayMs) throws Exception {
        if (executionMode == GuiThread) {
            if (delayMs > 0) {
                throw new Exception("Delay not supported for executionMode==GuiThread!");
            }
            // Mode is boxed so run(Object) can switch on it.
            GuiMaster.callSerially(new Runnable2RunnableWithParams(this, new Integer(mode)));
        } else if (executionMode == WorkerThread) {
            Executor.exec(new Runnable2RunnableWithParams(this, new Integer(mode)));
        }
    }

    public void run(Object mode) {
        try {
            switch (((Integer)mode).intValue()) {

                case OperationTryGetLicense: {
                    // Elapsed whole seconds; the division truncates, so 29.9 s counts as 29 and is
                    // still below the default 30.
                    int dauer = (int)((System.currentTimeMillis() - mStartTime) / 1000);
                    if (dauer < mWaitTimeout) {
                        String licenseHex = null;
                        if (licenseHex != null) {
                            if (LicenseManager.me().addLicense(StringHelper.hex2bytes(licenseHex)) == null) {
                                throw new Exception("Fehler beim Importieren der Lizenz!");
                            }
                        } else {
                            execOperation(WorkerThread, OperationTryGetLicense, mTestIntervall * 1000);
                        }
                    }
                    break;
                }

                case OperationShowError: {
                    Log.logError(mErrorText);
                    break;
                }

            }
        } catch (Exception ex) {
            // Only the message is kept; OperationShowError logs it.
            mErrorText = ex.getMessage();
        }
    }

}
