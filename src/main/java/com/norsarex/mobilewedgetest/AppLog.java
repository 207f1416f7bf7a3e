/*
 * Logging helper that writes a message to the Android log under one fixed tag. Each entry carries
 * the local time and the caller's class and method names. print does this only when LOG_MODE is
 * true, and LOG_MODE is false here, so every call does nothing.
 */
package com.norsarex.mobilewedgetest;

import android.util.Log;

import java.util.Calendar;

public class AppLog
{
    /** ログモード */
    public static final boolean LOG_MODE = false;

    /** テストモード */
    public static final boolean TEST_MODE = true;

    /** 定数：NONE */
    public static final int NONE = 0;

    /** 定数：DEBUG */
    public static final int DEBUG = 1;

    /** 定数：ERROR */
    public static final int ERROR = 2;

    /** 定数：INFO */
    public static final int INFO = 3;

    /** 定数：VERBOSE */
    public static final int VERBOSE = 4;

    /** 定数：WARN */
    public static final int WARN = 5;

    /** タグ */
    private static final String TAG = "MobileWedge";

    /** 静的メソッド */
    public static void print( int logType, String className, String functionName, String message )
    {
    	// ログモード時のみ
    	if( AppLog.LOG_MODE ) {
            // logType is accepted, but every message is written at debug level through Log.d.
            Log.d( AppLog.TAG, AppLog.makeLogMessage( className, functionName, message ) );
        }
    }

    /** 静的メソッド */
    public static void print( int logType, String className, String functionName, String message, Throwable tr )
    {
        // ログモード時のみ
        if( AppLog.LOG_MODE )
        {
            // Same as the overload above, but Log.d also receives the throwable and logs its stack
            // trace.
            Log.d( AppLog.TAG, AppLog.makeLogMessage( className, functionName, message ), tr );
        }
    }

    /**
     * デバッグメッセージを作成して返す。
     * 
     * @param className 呼び出し元のクラス名
     * @param functionName 呼び出し元の関数名
     * @param message メッセージ
     * @return デバッグメッセージの作成結果
     */
    private static String makeLogMessage( String className, String functionName, String message )
    {
        // Fields are not zero-padded, so 9:07:04.012 appears as 9:7:4.12 inside the bracketed
        // timestamp.
        String messageLog = "";
        
        // 時刻
        Calendar calendar = Calendar.getInstance( );
        int year = calendar.get( Calendar.YEAR );
        int month = calendar.get( Calendar.MONTH ) + 1; // Calendar.MONTHは0始まり
        int day = calendar.get( Calendar.DAY_OF_MONTH );
        int hour = calendar.get( Calendar.HOUR_OF_DAY ); // 24時間表記
        int minutes = calendar.get( Calendar.MINUTE );
        int second = calendar.get( Calendar.SECOND );
        int milliSecond = calendar.get( Calendar.MILLISECOND );
        messageLog += "[" + year + "/" + month + "/" + day + " " 
            + hour + ":" + minutes + ":" + second + "." + milliSecond + "] ";
        
        // No space is inserted, so the message follows the closing bracket directly.
        messageLog += "[" + className + "#" + functionName + "]" + message;
        return messageLog;
    }
}
