package fendelor.util;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Provides the possibility to switch the backlight on and off.
 *
 */
public class BackLight
{
    public static final int DEFAULT_LIGHT = 0;
    public static final int NOKIA_LIGHT = 1;
    public static final int RIM_LIGHT = 2;
    public static final int ANDROID_LIGHT = 3;
    public static final int IPHONE_LIGHT = 4;

    public static int LightMode = DEFAULT_LIGHT;

    protected Display mDisplay;

    /**
     *
     * @param disp The display to switch the backlight on and off.
     * @return A BackLight implementation for the supported op.
     * @throws Exception  problem with library
     */
    public static BackLight getInstance(Display disp) throws Exception
    {
        // The platform probe runs only while the mode is still DEFAULT_LIGHT. A mode set before
        // the first call, such as ANDROID_LIGHT or IPHONE_LIGHT, skips probing. The detected mode
        // stays in the static field for later calls.
        if (LightMode == DEFAULT_LIGHT)
        {
            //let's see if RIM Backlight class is available
            try
            {
                // Only the presence of the class is tested. Throwable is caught because a missing
                // platform class can surface as an Error rather than an Exception.
                Class.forName("net.rim.device.api.system.Backlight");
                LightMode = RIM_LIGHT;
            }
            catch(Throwable e)
            {
                LightMode = DEFAULT_LIGHT;
            }
        }

        if (LightMode == DEFAULT_LIGHT)
        {
            //let's see if nokia Backlight class is available
            try
            {
                Class.forName("com.nokia.mid.ui.DirectUtils");
                LightMode = NOKIA_LIGHT;
            }
            catch(Throwable e)
            {
                LightMode = DEFAULT_LIGHT;
            }
        }

        // A wrapper that cannot be loaded resets the mode to DEFAULT_LIGHT and breaks to the
        // generic instance below. Later calls then go straight to the generic instance instead of
        // retrying that wrapper.
        switch(LightMode)
        {
        case NOKIA_LIGHT:
            //Nokia wrapper is called NokiaBackLight.
            try
            {
                // The wrapper is loaded by name, so it is only resolved at runtime. newInstance
                // needs a no-argument constructor, so the display is handed over afterwards.
                BackLight bl = (BackLight) Class.forName("fendelor.util.NokiaBackLight").newInstance();
                bl.setDisplay(disp);
                return bl;
            }
            catch(Throwable e)
            {
                LightMode = DEFAULT_LIGHT;
                break;
            }
        case RIM_LIGHT:
            //RIM wrapper is called RimBackLight.
            try
            {
                BackLight bl = (BackLight) Class.forName("fendelor.util.RimBackLight").newInstance();
                bl.setDisplay(disp);
                return bl;
            }
            catch(Throwable e)
            {
                LightMode = DEFAULT_LIGHT;
                break;
            }
        case ANDROID_LIGHT:
            //Android wrapper is called AndroidBackLight.
            try
            {
                BackLight bl = (BackLight) Class.forName("fendelor.util.AndroidBackLight").newInstance();
                bl.setDisplay(disp);
                return bl;
            }
            catch(Throwable e)
            {
                LightMode = DEFAULT_LIGHT;
                break;
            }
        case IPHONE_LIGHT:
            //IPHONE wrapper is called IPhoneBackLight.
            try
            {
                BackLight bl = (BackLight) Class.forName("fendelor.util.IPhoneBackLight").newInstance();
                bl.setDisplay(disp);
                return bl;
            }
            catch(Throwable e)
            {
                LightMode = DEFAULT_LIGHT;
                break;
            }
        case DEFAULT_LIGHT:
            break;
        }

        return new BackLight(disp);
    }

    /** Should not be used. Use the factory method instead. */
    protected BackLight()
    {
    }

    /**
     * Standard implementation, based on Display.flashBacklight().
     * @param disp The display to switch the backlight on and off.
     */
    protected BackLight(Display disp)
    {
        mDisplay = disp;
    }

    protected void setDisplay(Display disp)
    {
        mDisplay = disp;
    }

    public String getId()
    {
        return null;
    }

    public void setFullLevelTime(int time)
    {
    }

    public void  setLevel(int level)
    {
    }

    public int getLevel()
    {
        return -1;
    }

    /**
     * Sets the drawing color of the graphics context.
     *
     * @param g the graphics context
     * @param level the color to use
     */
    public void setAlphaColor(Graphics g, int level)
    {
        g.setColor(level);
    }

    Timer t_1 = null;
    Timer t_2 = null;
    int duration = 0;
    long mLastUpdateTime = 0;

    /**
     * Turns the backlight on.
     */
    public void  light()
    {
        // Both timers repeat every 500 ms, starting after 250 ms and 750 ms. Each run asks for a
        // 1000 ms flash, so the light is renewed well before the previous request runs out.
        duration = 1000;
        if (mDisplay != null)
        {
            // Repeated light() calls do not start extra timers. Only noLight() clears them.
            if (t_1 == null)
            {
                t_1 = new Timer();

                t_1.schedule(new TimerTask()
                {
                    public void run()
                    {
                        try
                        {
                            // The timer threads and the caller lock on the same display object, so
                            // their flashBacklight calls never overlap.
                            synchronized(mDisplay)
                            {
                                mDisplay.flashBacklight(duration);
                            }
                        }
                        catch(Throwable e)
                        {
                            //not good but should not happen usually ...
                            Log.logErrorNoUi("Backlight1 " + e.toString());
                        }
                    }
                }, 250, 500);
            }
            if (t_2 == null)
            {
                t_2 = new Timer();

                t_2.schedule(new TimerTask()
                {
                    public void run()
                    {
                        try
                        {
                            synchronized(mDisplay)
                            {
                                mDisplay.flashBacklight(duration);
                            }
                        }
                        catch(Throwable e)
                        {
                            //not good but should not happen usually ...
                            Log.logErrorNoUi("Backlight2 " + e.toString());
                        }
                    }
                }, 750, 500);
            }
            //reset timer ...
            synchronized(mDisplay)
            {
                // This immediate call turns the light on without waiting the 250 ms for the first
                // timer run.
                mDisplay.flashBacklight(duration);
            }
        }
    }

    /**
     * Turns the backlight off.
     */
    public void  noLight()
    {
        // The display is switched off only if a timer was running, so noLight() without a prior
        // light() leaves the backlight alone.
        boolean canceled = false;

        if (t_1 != null)
        {
            t_1.cancel();
            t_1 = null;
            canceled = true;
        }
        if (t_2 != null)
        {
            t_2.cancel();
            t_2 = null;
            canceled = true;
        }

        if (canceled)
        {
            if (mDisplay != null)
            {
                // A duration of 0 asks the display to stop flashing.
                duration = 0;
                synchronized(mDisplay)
                {
                    mDisplay.flashBacklight(duration);
                }
            }
        }
    }
}
