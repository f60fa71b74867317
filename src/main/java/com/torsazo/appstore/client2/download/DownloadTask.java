/*
 * Downloads one resource into the file at the storage path plus ".tmp", running a DownloadRunnable
 * on its own thread and steering it through one shared DownloadJob. The start, pause, resume and
 * stop calls move mState between INIT, RUN, PAUSE, STOP and FINISHED. Each call tells the worker
 * what to do through SetRunnableAction, which rewrites the job's start offset and length from the
 * bytes completed so far. The runnable is given mCallback, whose NotifyResult writes each chunk at
 * its offset, advances the counters and then asks for more, stops on an error or finishes. Every
 * outcome goes to the registered IDownloadTaskCallback listeners through PostState, which also
 * sends progress while the task runs or has finished. storageFileLock guards the open file and
 * mDownloadRunnables guards the worker entry, since the public methods and the callback both touch
 * them.
 */
package com.torsazo.appstore.client2.download;

import static com.torsazo.appstore.client2.download.DownloadJob.*;
import static com.torsazo.appstore.client2.download.DownloadJobResult.*;
import static com.torsazo.appstore.client2.download.IDownloadTaskCallback.*;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;

public class DownloadTask {
    
    /**
     * Task states kept in mState; a new task starts at INIT.
     */
    public static final int DOWNLOADTASK_STATE_NO_INIT = 1;
    public static final int DOWNLOADTASK_STATE_INIT = 2;
    public static final int DOWNLOADTASK_STATE_RUN = 3;
    public static final int DOWNLOADTASK_STATE_PAUSE = 4;
    public static final int DOWNLOADTASK_STATE_STOP = 5;
    public static final int DOWNLOADTASK_STATE_FINISHED = 6;
 
    private static final String TAG = "DownloadTask";
    
    private long 	mId = 0;
    private String 	mResURL = "";
    private String  mStoragePath = "";
    /**
     * Total and completed sizes in bytes: mCompleted grows by each chunk's valid length and is the
     * offset every new job starts from.
     */
    private int		mTotal = 0;
    private int		mCompleted = 0;
    /**
     * Bytes received since the last start() or resume(), divided by the time since mLastTimeStamp
     * to give the average speed.
     */
    private int		mThisCompleted = 0;
    
    private int	    mState;
    private RandomAccessFile mStorageFile;
    
    /**
     * Bytes written since the last RUN post; once it passes DOWNLOADTASK_DB_OPERATION_SIZE a post
     * is made and it returns to zero.
     */
    private long	mDBOpSize;
    
    /**
     * Handed to DownloadRunnable as its buffer size.
     */
    public static final int DOWNLOADTASK_BUFFER_SIZE = 8 * 1024; 	   // 8k
    /**
     * With full 8K chunks, 64 chunks reach exactly 524288, which is not above the limit, so the
     * 65th chunk (532480 bytes) triggers the post.
     */
    public static final int DOWNLOADTASK_DB_OPERATION_SIZE = 512 * 1024;  // 512k
    
    private DownloadRunnable drunnable = null;
    private long mLastTimeStamp;
    
    /**
     * A nonzero completed value makes the first job begin at that byte offset instead of 0.
     */
    public DownloadTask(long id, String resURL, int total, int completed, String storagePath) {
        mId = id;
        mResURL = resURL;
        mStoragePath = storagePath;
        mTotal = total;
        mCompleted = completed;
        mThisCompleted = 0;
        mState = DOWNLOADTASK_STATE_INIT;
        mDBOpSize = 0;
    }
    
    public long getId() {
       return mId;
    }
    
    public String getURL() {
       return mResURL;
    }
    
    public String getPath() {
        return mStoragePath;
    }
  
    /**
     * Listeners for PostState; adding, removing and iterating all lock this list.
     */
    private List<IDownloadTaskCallback> mStateCallbacks = new LinkedList<IDownloadTaskCallback>();
    
    // start/restart
    public void start() {
        
        // Only INIT or STOP may start; any other state posts FAIL_STATE for INITIALIZED and
        // changes nothing.
        if (DOWNLOADTASK_STATE_INIT != mState && 
            DOWNLOADTASK_STATE_STOP != mState) {
            PostState(DOWNLOADTASK_ACTION_INITIALIZED, DOWNLOADTASK_RESULT_FAIL_STATE);
            return;
        }
        
        // A task whose counts already match finishes without opening a file or a thread, e.g.
        // total 1000 and completed 1000 posts FINISH OK at once.
        if (mTotal == mCompleted) {
            mState = DOWNLOADTASK_STATE_FINISHED;
            PostState(DOWNLOADTASK_ACTION_FINISH, DOWNLOADTASK_RESULT_OK);
            return;
        }
        
        // The throttle counter restarts so the first RUN post comes after a fresh 512K.
        mDBOpSize = 0;
        
        try {
            // probe the temporary file, then open it for writing the download data
            try {
            	 // A failure of this read-only open, such as when no .tmp file exists yet, is only
            	 // logged; the "rws" open below creates a missing file and writes content and
            	 // metadata synchronously.
            	 RandomAccessFile checkFile = new RandomAccessFile(mStoragePath+".tmp","r");
            	 checkFile.close();
            } catch (Exception e) {
            	e.printStackTrace();
            }
            synchronized (storageFileLock) {
                mStorageFile = new RandomAccessFile(mStoragePath+".tmp", "rws");
            }
            
            // The runnable gets mCallback so its results come back through NotifyResult.
            drunnable = new DownloadRunnable(mCallback, mResURL, DOWNLOADTASK_BUFFER_SIZE);
            
            Thread thread = new Thread(drunnable);
            DownloadThreadRunnableEntry mEntry = new DownloadThreadRunnableEntry(drunnable, thread);

            // Posted while the state is still INIT or STOP, so listeners get the event but no
            // progress.
            PostState(DOWNLOADTASK_ACTION_INITIALIZED, DOWNLOADTASK_RESULT_OK);
            
            // The entry must be in the list before SetRunnableAction(DOWNLOADJOB_ACTION_START) below,
            // because that method only configures a job when the list holds exactly one entry.
            synchronized (mDownloadRunnables) {
                mDownloadRunnables.add(mEntry);
                mEntry.getThread().start();
            }
            
            // The speed window restarts here, so getAverageSpeed counts only bytes fetched in this
            // run.
            mLastTimeStamp = System.currentTimeMillis();
            mThisCompleted = 0;
            
            // The callback writes data only while the state is RUN, so the job is handed over
            // after it.
            mState = DOWNLOADTASK_STATE_RUN;
            // This post happens in RUN, so listeners also get progress if mCompleted differs from
            // the last reported value, e.g. a restart at 400000 after a last report of 0.
            PostState(DOWNLOADTASK_ACTION_START, DOWNLOADTASK_RESULT_OK);

            SetRunnableAction(DOWNLOADJOB_ACTION_START);

            return;

        } catch (FileNotFoundException e) {
            e.printStackTrace();

            try{
                if(null != mStorageFile) {
                    mStorageFile.close();
                    mStorageFile = null;
                }
            } catch (IOException ex) {
                e.printStackTrace();
                mStorageFile = null;
            }

            // Only the exception message tells a full disk from other open failures; both leave
            // the task in STOP, from which start() may be called again.
            mState = DOWNLOADTASK_STATE_STOP;

            if (e.getMessage() != null && e.getMessage().contains("No space left on device")) {

                 PostState(DOWNLOADTASK_ACTION_STOP, DOWNLOADTASK_RESULT_FAIL_NOSPACE);
            }
            else {

                 PostState(DOWNLOADTASK_ACTION_STOP, DOWNLOADTASK_RESULT_FAIL_FILEIO);
            }
        }

        return;
    }
    
     // re-initialize
    public void reset() {
    	// Only the state and mCompleted change, so a later start() asks for the whole resource
    	// from offset 0.
    	mState = DOWNLOADTASK_STATE_INIT;
    	mCompleted = 0;
    }
 
    // pause
    public void pause() {
        
        // Only a running task can pause.
        if (DOWNLOADTASK_STATE_RUN != mState) {
            PostState(DOWNLOADTASK_ACTION_PAUSE, DOWNLOADTASK_RESULT_FAIL_STATE);
            return;
        }
        
        // The state changes before the job does, so any chunk the callback receives from now on is
        // dropped instead of written.
        mState = DOWNLOADTASK_STATE_PAUSE;
        SetRunnableAction(DOWNLOADJOB_ACTION_PAUSE);
        
        PostState(DOWNLOADTASK_ACTION_PAUSE, DOWNLOADTASK_RESULT_OK);
    }

    // resume
    public void resume() {
        
        if (DOWNLOADTASK_STATE_PAUSE != mState) {
            PostState(DOWNLOADTASK_ACTION_RESUME, DOWNLOADTASK_RESULT_FAIL_STATE);
            return;
        }
        
        // The CONTINUE job asks for data from mCompleted onward, and the speed window and throttle
        // counter restart below.
        mState = DOWNLOADTASK_STATE_RUN;
        SetRunnableAction(DOWNLOADJOB_ACTION_CONTINUE);

        PostState(DOWNLOADTASK_ACTION_RESUME, DOWNLOADTASK_RESULT_OK);

        mLastTimeStamp = System.currentTimeMillis();
        mThisCompleted = 0;

        mDBOpSize = 0;
    }

    // stop
    public void stop() {
        // A finished task ignores stop without posting FAIL_STATE.
        if(mState == DOWNLOADTASK_STATE_FINISHED)
            return;

        if (DOWNLOADTASK_STATE_PAUSE != mState && DOWNLOADTASK_STATE_RUN != mState) {
            PostState(DOWNLOADTASK_ACTION_STOP, DOWNLOADTASK_RESULT_FAIL_STATE);
            return;
        }
        
        // STOP is set first so the callback stops writing before the file is closed below.
        mState = DOWNLOADTASK_STATE_STOP;
        SetRunnableAction(DOWNLOADJOB_ACTION_STOP);

        PostState(DOWNLOADTASK_ACTION_STOP, DOWNLOADTASK_RESULT_OK);

        // The close happens under storageFileLock so it cannot interleave with a write in the callback.
        synchronized (storageFileLock) {
            try {
                if (null != mStorageFile) {
                    mStorageFile.close();
                    mStorageFile = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                mStorageFile = null;
            }
        }
        
        // Once the entry is cleared, SetRunnableAction does nothing, since it needs exactly one
        // entry.
        synchronized (mDownloadRunnables) {
            mDownloadRunnables.clear();
        }
        drunnable.setClose(true);
    }
    
    public int getAverageSpeed() {
        int nAverage = 0;

    // Returns bytes per second in whole seconds: 600000 bytes over 2500 ms gives 600000 / 2 =
    // 300000; under one second or outside RUN the result is 0.
    if (DOWNLOADTASK_STATE_RUN == mState) {
            long	nTime = (System.currentTimeMillis() - mLastTimeStamp);  // ms
            nTime = nTime / 1000; 	// s
            if (0.0 != nTime) {
                nAverage = (int)(mThisCompleted / nTime);
            }
        }

    return nAverage;
    }

    public int getTotal() {
        return mTotal;
    }

    public int getCompleted() {
        return mCompleted;
    }
    
    public int getRemainTimes() {
        
        if (0 == getAverageSpeed())
        	return 0;
            
        // Seconds left at the current speed, e.g. 900000 bytes left at 300000 bytes/s gives 3; 0
        // means no speed is known yet.
        return ((mTotal - mCompleted) / getAverageSpeed());
    }

    public void registerDownloadTaskCallback(IDownloadTaskCallback callback) {
        synchronized(mStateCallbacks) {
            mStateCallbacks.add(callback);
        }
    }

    public void unregister(IDownloadTaskCallback callback) {
        synchronized(mStateCallbacks) {
            mStateCallbacks.remove(callback);
        }
    }
    
    /**
     * Called from the public methods and from the callback, and each listener runs on the caller's
     * thread while the listener lock is held, so register and unregister wait until the loop ends.
     */
    private void PostState(int action, int result) {
    	
        Log.v(TAG, "PostState(), action="+action+", result="+result);
        Log.v(TAG, "PostState(), mStateCallbacks.size()="+mStateCallbacks.size());

        synchronized(mStateCallbacks) {
	        // Computed once before the loop, so every listener gets the same progress even though
	        // historyCompleted is updated after the first one.
	        boolean progressed = getCompleted() != historyCompleted;
	        for (IDownloadTaskCallback callback : mStateCallbacks) {
	        	Log.v(TAG, "PostState(), mState="+mState);
	        	
	            if ((DOWNLOADTASK_STATE_RUN == mState) || (DOWNLOADTASK_STATE_FINISHED == mState)) {
	            	Log.v(TAG, "PostState(), getCompleted()="+getCompleted());
	            	Log.v(TAG, "PostState(), historyCompleted="+historyCompleted);
	            	
	            	if (progressed) {
	            		// 有变化再通知
	            		callback.notifyProgress(mId, getTotal(), getCompleted(), getAverageSpeed(), getRemainTimes(), true);
	            		historyCompleted = getCompleted();
	            	}
	            }
	            // Every listener gets the event whatever the state.
	            callback.notifyEvent(mId, action, result);
	        }
        }
    }
    
 
    /**
     * Pairs the worker runnable with its thread and the single DownloadJob that SetRunnableAction
     * rewrites for each action.
     */
    private class DownloadThreadRunnableEntry {

        private DownloadRunnable mDownloadRunnable = null;
        private Thread	mThread = null;
        DownloadJob mDownloadJob = new DownloadJob();
        
        public DownloadThreadRunnableEntry(DownloadRunnable runnable, Thread thread) {
        
            mDownloadRunnable = runnable;
            mThread = thread;
        }
        
        public DownloadRunnable getRunnable() {
            return mDownloadRunnable;
        }
        
        public Thread getThread() {
            return mThread;
        }
        
        public DownloadJob getDownloadJob() {
        	return mDownloadJob;
        }
    }

    /**
     * SetRunnableAction acts only while this holds exactly one entry; stop, errors and completion
     * empty it.
     */
    List<DownloadThreadRunnableEntry> mDownloadRunnables = new LinkedList<DownloadThreadRunnableEntry>();
    
    /**
     * Completed count at the last progress notification; PostState compares against it so
     * unchanged progress is not sent again.
     */
    private int	historyCompleted = 0;
    
    /**
     * Guards every open, write and close of mStorageFile.
     */
    private final Object storageFileLock = new Object();
    
    public IDownloadRunnableCallback mCallback = new IDownloadRunnableCallback () {
        @Override
            public boolean NotifyResult(DownloadJobResult result) {

            // True only when a chunk was written and bytes remain; every other outcome returns
            // false.
            boolean rt = false;
            switch (result.getRespCode())	{
            
                case DOWNLOADJOB_RESP_OK: 
                
                    // Chunks arriving after pause or stop are dropped and false is returned.
                    if (DOWNLOADTASK_STATE_RUN != mState) {
                        break;
                    }
                    
                    // storageFileLock guards mStorageFile, so a write never overlaps the close in stop() or
                    // the open in start().
                    synchronized (storageFileLock) {
                        if (null != mStorageFile) {
                            try {
                                // Each chunk is written at its own start offset, so its position
                                // in the file never depends on the order chunks arrive.
                                mStorageFile.seek(result.getStart());
                                mStorageFile.write(result.getBuffer(), 0, result.getValidDataLen());
                            } catch (IOException e) {
                            	
                                e.printStackTrace();
                                
                                // A write error stops the job, closes the file and clears the
                                // entry before STOP is posted with the full-disk or file-I/O
                                // result; the break then leaves the switch.
                                SetRunnableAction(DOWNLOADJOB_ACTION_STOP);
                                
                                try {
                                    mStorageFile.close();
                                    mStorageFile = null;
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                    mStorageFile = null;
                                }
                                
                                synchronized (mDownloadRunnables) {
                                    mDownloadRunnables.clear();
                                }
                                
                                mState = DOWNLOADTASK_STATE_STOP;
                                
                                if (e.getMessage() != null && e.getMessage().contains("No space left on device")) {
                                	
                                    PostState(DOWNLOADTASK_ACTION_STOP, DOWNLOADTASK_RESULT_FAIL_NOSPACE);
                                }
                                else {

                                    PostState(DOWNLOADTASK_ACTION_STOP, DOWNLOADTASK_RESULT_FAIL_FILEIO);
                                }
                                break;
                            }

                            mThisCompleted += result.getValidDataLen();
                            mCompleted += result.getValidDataLen();
                            
                            mDBOpSize += result.getValidDataLen();
                            
                            // Before completion, posts are throttled by mDBOpSize; the chunk that
                            // reaches the total always posts.
                            if (mTotal > mCompleted) {
                                if (mDBOpSize >  DOWNLOADTASK_DB_OPERATION_SIZE) {
                                    PostState(DOWNLOADTASK_ACTION_RUN, DOWNLOADTASK_RESULT_OK);
                                    mDBOpSize = 0;
                                }
                            }
                            else {
                                PostState(DOWNLOADTASK_ACTION_RUN, DOWNLOADTASK_RESULT_OK);
                                mDBOpSize = 0;

                            }
                            
                            if (mTotal > mCompleted) {
                                rt = true;
                            }
                            else {								

                                // Completion: the STOP job carries length mTotal - mCompleted,
                                // which is zero when the counts meet.
                                SetRunnableAction(DOWNLOADJOB_ACTION_STOP);

                                // storageFileLock is already held here; this extra lock is on the
                                // file object itself.
                                synchronized (mStorageFile) {
                                    try {
                                        mStorageFile.close();
                                        mStorageFile = null;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        mStorageFile = null;
                                    }
                                }

                                synchronized (mDownloadRunnables) {
                                    mDownloadRunnables.clear();
                                }

                                // FINISHED is set before the post so listeners get a final
                                // progress with the full count.
                                mState = DOWNLOADTASK_STATE_FINISHED;
                                PostState(DOWNLOADTASK_ACTION_FINISH, DOWNLOADTASK_RESULT_OK);
                                break;
                            }
                        }
                        else {
                            // With no open file while running, the job is told to stop and false
                            // is returned.
                            SetRunnableAction(DOWNLOADJOB_ACTION_STOP);
                            break;
                        }
                    }

                    break;
                    
                // Both failure codes get the same teardown as a write error and are reported as
                // FAIL_NETWORK.
                case DOWNLOADJOB_RESP_FAIL_NETWORK:
                case DOWNLOADJOB_RESP_FAIL_ABNORMAL:
                    SetRunnableAction(DOWNLOADJOB_ACTION_STOP);
                    
                    synchronized (storageFileLock) {
                        if (null != mStorageFile) {
                            try{
                                mStorageFile.close();
                                mStorageFile = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                                mStorageFile = null;
                            }
                        }
                    }
                    synchronized (mDownloadRunnables) {
                        mDownloadRunnables.clear();
                    }
                    mState = DOWNLOADTASK_STATE_STOP;
                    PostState(DOWNLOADTASK_ACTION_STOP, DOWNLOADTASK_RESULT_FAIL_NETWORK);
                    break;
                    
                // Any other response code is ignored and returns false.
                default: 				
                    break;
            }

            return rt;
        }    	
    };
    
    /**
     * Rewrites the shared job from the current counters and hands it to the runnable; with total
     * 1000000 and completed 400000 the job starts at 400000 with length 600000. Nothing happens
     * unless exactly one entry is listed.
     */
    private void SetRunnableAction(int action) {
        synchronized (mDownloadRunnables) {
            if (1 == mDownloadRunnables.size()) {
                DownloadThreadRunnableEntry mEntry = mDownloadRunnables.get(0);
                DownloadJob mJob = mEntry.getDownloadJob();
                mJob.setAction(action);
                mJob.setStart(mCompleted);
                mJob.setDelay(getDelay());
                mJob.setLength(mTotal - mCompleted);
                mEntry.getRunnable().setDownloadJob(mJob);
            }
        }
    }

   /**
    * Delay given to every job; always 0.
    */
   private int getDelay() {
       return 0;
   }
}
