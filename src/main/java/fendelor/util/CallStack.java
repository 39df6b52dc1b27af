package fendelor.util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The functionality implemented in the class is very useful for debugging: it is possible
 * to log the CallStack in case of an exception. The CallStack of every Thread is
 * created with no extra overhead (expect time, of course). Even on embedded
 * platforms the functionality of a normal CallStack can be reproduced without
 * the need of a dedicated stack.
 *
 */
public class CallStack
{
    /**
     * Entries are kept in call order; the last element is the innermost method.
     */
    private Vector mCalledFunctions = new Vector();
    private String mThreadInfo = "";
    /**
     * Stacks are keyed by the Thread object and are never removed, so every thread ever seen keeps
     * its stack.
     */
    private static Hashtable mThreadCallStacks = new Hashtable();

    static class Entry
    {
        public Entry(String methodName, String fileName)
        {
            MethodName = methodName;
            FileName = fileName;
        }

        public String MethodName;
        public String FileName;
    }

    private CallStack(String threadInfo)
    {
        mThreadInfo = threadInfo;
    }

    private void enterMethod(String methodName, String fileName)
    {
        mCalledFunctions.addElement(new Entry(methodName, fileName));
    }

    /**
     * Frames are matched by method name only; fileName is not compared.
     */
    private void leaveMethod(String methodName, String fileName)
    {
        if (mCalledFunctions.size() > 0)
        {
            //
            // This case should be the most usual one, as the position if very often in the correct order!!!
            //
            if (((Entry) mCalledFunctions.elementAt(mCalledFunctions.size() - 1)).MethodName.equals(methodName))
            {
                mCalledFunctions.removeElementAt(mCalledFunctions.size() - 1);
            }
            else
            {
                //
                // This case should be very rare, only when two or threads (unknowingly) call functions,
                // which "leaveMehod" of one thread could corrupt the CallStack.
                // First search for the function beginning from the end of the stack. If found, remove all
                // elements until this one should fix the CallStack.
                //
                // If the function was not found do nothing, because this could corrupt the CallStack.
                //
                int lastElementIndex =  mCalledFunctions.size() - 1;
                // The search runs from the end, so the innermost matching frame is removed
                // together with everything above it. Example: with [a, b, c], leaving b removes c
                // and b and leaves [a]. If nothing matches, the stack is unchanged.
                int startIndex = -1;
                for (int i = lastElementIndex; i >= 0; i--)
                {
                    if (((Entry) mCalledFunctions.elementAt(i)).MethodName.equals(methodName))
                    {
                        startIndex = i;
                        break;
                    }
                }
                if (startIndex >= 0)
                {
                    for (int i = lastElementIndex; i >= startIndex; i--)
                    {
                        mCalledFunctions.removeElementAt(i);
                    }
                }
            }
        }
    }

    private void logCallstack(Object object, String methodName, String fileName)
    {
        try
        {
            StringBuffer msg = new StringBuffer();

            msg.append("Catch: " + object + " " + methodName + " (" + fileName + ")\n");  
            msg.append("  Callstack thread: " + mThreadInfo + "\n");
            
            // Printed innermost first, like a normal stack trace.
            for (int i = mCalledFunctions.size() - 1; i >= 0; i--)
            {
                Entry e = (Entry) mCalledFunctions.elementAt(i);
                msg.append("   => ");
                msg.append(e.MethodName);
                msg.append(" (" + e.FileName + ")");
                msg.append("\n");
            }

            System.out.println(msg.toString());
            Log.logErrorNoUi("logCall " + msg.toString());  
        }
        catch(Throwable e)
        {
            System.out.println("logCallstack: " + e);
            Log.logErrorNoUi("logCallstack: " + e); 
        }
    }

    //one CallStack per thread, cached with the thread as key
    private static CallStack getCallstack(Thread id)
    {
        // The lookup and the insert must happen as one step. Otherwise two callers could each
        // create a stack for the same thread.
        synchronized(mThreadCallStacks)
        {
            CallStack c = (CallStack) mThreadCallStacks.get(id);

            if (c == null)
            {
                // The thread's text is captured once, so later changes to the thread name are not
                // shown.
                c = new CallStack(id.toString());
                mThreadCallStacks.put(id, c);
            }

            return c;
        }
    }

    /**
     * Add that to every called function: CallStack.enterMethod(Thread.currentThread(), "updated", "ClassName.java");
     *
     * @param id the thread whose CallStack receives the entry
     * @param methodName name of the entered method
     * @param fileName name of the source file
     */
    public static void enterMethod(Thread id, String methodName, String fileName)
    {
        getCallstack(id).enterMethod(methodName, fileName);
    }

    public static void leaveMethod(Thread id, String methodName, String fileName)
    {
        getCallstack(id).leaveMethod(methodName, fileName);
    }

    public static void logCallstack(Thread id, Object object, String methodName, String fileName)
    {
        getCallstack(id).logCallstack(object, methodName, fileName);
    }
}
