package com.pelvora.YDKit;

import android.os.Handler;

//Class to hold a bunch of Thread and Thread runner classes
public class ThreadUtils {
    public interface ThreadTask {

    }
    /**
     * Only holds a task and a Handler and adds no behavior to Thread.
     */
    public static class ThreadTaskRunner extends Thread {
        ThreadTask threadTask = null;
        Handler handler = null;
    }
}
