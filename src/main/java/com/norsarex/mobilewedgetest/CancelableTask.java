/*
 * Runs a Cancelable on a pool thread while the wrapper's own thread waits for it, with or without
 * a time limit. run submits the wrapped task to the same executor and blocks on its Future. On
 * timeout, on interrupt, or when the task throws, it calls the task's cancel. The Future itself is
 * never cancelled, so the task's cancel must make its run return. The executor therefore needs a
 * free thread for the inner task besides the one running the wrapper.
 */
package com.norsarex.mobilewedgetest;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CancelableTask implements Cancelable
{
    /** 待ち時間 */
    private final long mTimeout;
    
    /** タイムアウトの単位 */
    private final TimeUnit mTimeUnit;
    
    /** ExecutorService */
    private final ExecutorService mExecutorService;
    
    /** Cancelable */
    private final Cancelable mCancelableTask;
    
    /**
     * コンストラクタ
     * 
     * @param executorService ExecutorService
     * @param cancelableTask Cancelable
     */
    public CancelableTask( ExecutorService executorService, Cancelable cancelableTask )
    {
        // A zero timeout means waiting without limit; the null unit is then never read.
        this( executorService, cancelableTask, 0, null );
    }

    /**
     * コンストラクタ
     * 
     * @param executorService ExecutorService
     * @param cancelableTask Cancelable
     * @param timeout long
     * @param timeUnit TimeUnit
     */
    public CancelableTask( ExecutorService executorService, Cancelable cancelableTask, long timeout, TimeUnit timeUnit )
    {
        this.mExecutorService = executorService;
        this.mCancelableTask = cancelableTask;
        this.mTimeout = timeout;
        this.mTimeUnit = timeUnit;
    }
    
    /**
     * Cancelable
     */
    @Override
    public void cancel( )
    {
        AppLog.print( AppLog.DEBUG, "CancelableTask", "cancel", "Start" );
        // Only delegates. Closing the task's resources makes its run return, which releases the
        // waiting get().
        this.mCancelableTask.cancel( );
    }

    /**
     * Cancelable
     */
    @Override
    public void run( )
    {
        try
        {
            // Blocks this thread until the task finishes, the wait times out or the thread is
            // interrupted.
            Future<?> future = this.mExecutorService.submit( this.mCancelableTask ); 
            this.waitForCompletionOrTimeout( future );
        }
        catch ( InterruptedException e )
        {
            // The waiting thread was interrupted, for example by the executor's shutdownNow.
            AppLog.print( AppLog.DEBUG, "CancelableTask", "run", "InterruptedException" );
            this.mCancelableTask.cancel( );
        }
        catch ( ExecutionException e )
        {
            // The wrapped task threw an unchecked exception; cancel releases what it held.
            AppLog.print( AppLog.DEBUG, "CancelableTask", "run", "ExecutionException" );
            this.mCancelableTask.cancel( );
        }
    }
    
    /** 
     * タイムアウトか完了のどちらかの待機処理
     * 
     * @param future Future
     * @throws InterruptedException
     * @throws ExecutionException
     */
    private void waitForCompletionOrTimeout( Future<?> future ) throws InterruptedException, ExecutionException
    {
        // Zero or negative waits without limit; a timeout of 10 SECONDS waits at most ten seconds.
        if ( this.mTimeout <= 0 ) 
        {
            future.get( );
        }
        else 
        {
            try
            {
                future.get( this.mTimeout, this.mTimeUnit );
            }
            catch ( TimeoutException e )
            {
                AppLog.print( AppLog.DEBUG, "CancelableTask", "waitForCompletionOrTimeout", "TimeoutException" );
                // Cancels the task but not the Future; the task keeps its thread until this cancel
                // makes its run return.
                this.mCancelableTask.cancel( );
            }
        }
    }
}
