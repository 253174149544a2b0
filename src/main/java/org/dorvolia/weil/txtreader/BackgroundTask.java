/*
 * Pairs a single-thread executor with a handler bound to the main looper, and nests Await, a
 * volatile done flag that one thread sets and another polls with a timeout.
 */
package org.dorvolia.weil.txtreader;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundTask {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler handler= new Handler(Looper.getMainLooper());

    BackgroundTask(){}

    public static class Await{
        public volatile boolean done=false;
        public long init_time=-1;
        public Await (){init_time=System.currentTimeMillis();}
        public long get_time_span(){return System.currentTimeMillis()-init_time;}
        /**
         * Polls every 20 ms, and the timeout counts from construction rather than from this call:
         * an Await made 500 ms earlier with timeout 1000 gives up after about 500 ms more.
         */
        public void wait_until_done(long timeout_ms){
            while(!done){
                try{ Thread.sleep(20); }
                catch (InterruptedException e){e.printStackTrace();}
                if(get_time_span()>timeout_ms) break;
            }
        }
    }
}
