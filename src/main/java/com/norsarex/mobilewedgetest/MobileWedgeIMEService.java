/*
 * An input method built on the OpenWnn Japanese keyboard that starts and binds to
 * MobileWedgeService when created, registers a callback once connected, and types every string the
 * service pushes into the focused field. The callback runs on a binder thread, so it posts each
 * string to mHandler, which calls inputText on the handler's thread. onDestroy unregisters the
 * callback and unbinds.
 */
package com.norsarex.mobilewedgetest;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.inputmethod.InputConnection;

import jp.co.omronsoft.openwnn.OpenWnnJAJP;

/**
 * 自作InputMethodクラス
 *
 * InputMethodはIMEであるため、IMEのベースとなる部分
 *
 */
public class MobileWedgeIMEService extends OpenWnnJAJP
{
	/**
	 * Tag passed to every AppLog call in this class.
	 */
	private static final String CLASS_NAME = "MobileWedgeIMEService";

	/** 送信データ受信用 */
	private static final String RCV_DATA = "recieveData";
	/** 送信データ受信 */
	private static final int MSG_RECEIVE_DATA = 1;

	/** サービス接続 */
	private boolean mIsBound = false;

	/** モバイルウェッジサービス用IMobileWedgeService */
	private IMobileWedgeService mMobileWedgeService = null;

	/**
	 * サービスと接続する
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection(){
		public void onServiceConnected( ComponentName className, IBinder service){
			// Turns the raw binder into the service interface; registering mCallback right after
			// is what makes received data start arriving.
			mMobileWedgeService = IMobileWedgeService.Stub.asInterface(service);

			if ( mMobileWedgeService != null ){
				try{
					mMobileWedgeService.registerNotify(mCallback);
				} catch (RemoteException e){
					AppLog.print(AppLog.ERROR, CLASS_NAME, "onServiceConnected", e.getMessage());
					// On failure the IME stays bound but unregistered, so no text will be typed
					// and "Success" is not logged.
					return;
				}

				AppLog.print(AppLog.DEBUG, CLASS_NAME, "onServiceConnected", "Success");
			}
		}

		public void onServiceDisconnected( ComponentName classname){
			if( mMobileWedgeService != null){
				try{
					mMobileWedgeService.unregisterNotify(mCallback);
				} catch (RemoteException e){
					AppLog.print(AppLog.ERROR, CLASS_NAME, "onServiceDisconnected()", e.getMessage());
				}
				// Clearing the reference makes onDestroy skip its own unregister call after a
				// disconnect.
				mMobileWedgeService = null;
			}
		}
	};

	/**
	 * コールバックメソッド
	 */
	private IMobileWedgeServiceCallback mCallback = new IMobileWedgeServiceCallback.Stub(){
		/**
		 * Service に登録しているIMobileWedgeServiceCallbackのコールバックメソッドで送信データを受信
		 *
		 * @param receiveData	受信データ
		 * */
		public void notifyReceiveData( String receiveData ) throws RemoteException{
			// The string travels in a Bundle under RCV_DATA, the same key the handler reads back.
			Message message = new Message();
			message.what = MSG_RECEIVE_DATA;
			Bundle bundle = new Bundle();
			bundle.putString(RCV_DATA, receiveData);
			message.setData(bundle);
			// Delivered no sooner than 100 ms later; text is never committed directly from the
			// binder thread.
			mHandler.sendMessageDelayed(message, 100L);
		}

		/**
		 * Service に登録しているMobileWedgeServiceCallbackのコールバックメソッドでデバイス状態を受信
		 *
		 * @param deviceState	デバイス状態
		 * */
		public void notifyDeviceStatus( boolean deviceState ) throws RemoteException{
		}

		// Device status and auto-connect notifications are accepted but have no effect here; only
		// received data is acted on.
		public void setAutoConnectOFF(boolean aSetAuto, boolean aSetStatus) throws RemoteException{

		}
	};

	/**
	 * 受信データ処理用ハンドラ
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message message){
			// Any message code other than MSG_RECEIVE_DATA is ignored.
			switch ( message.what ){
			// 送信データを処理
			case MSG_RECEIVE_DATA:
				Bundle bundle = message.getData();
				inputText(bundle.getString(RCV_DATA));
			}
		}
	};

	/**
	 * サービスの生成. バインド
	 */
	@Override
	public void onCreate()
	{
		AppLog.print(AppLog.DEBUG, CLASS_NAME, "onCreate()", "Start");
		super.onCreate();

		// サービスの開始
		Intent thisIntent = new Intent(this , MobileWedgeService.class);
		// Starting the service as well as binding lets it keep running after unbindService.
		startService(thisIntent);

		// サービスへのバインド
		mIsBound = bindService(
				new Intent(IMobileWedgeService.class.getName()).setPackage(getPackageName()), mServiceConnection, Context.BIND_AUTO_CREATE);
		AppLog.print(AppLog.DEBUG, CLASS_NAME, "onCreate()", "End");
	}

	/**
	 * サービスの破棄. アンバインド
	 */
	@Override
	public void onDestroy()
	{
		AppLog.print(AppLog.DEBUG, CLASS_NAME, "onDestroy()", "Start");
		// False when bindService failed, so no unbind is attempted.
		if ( mIsBound ){
			//Serviceへの接続を切断
			mIsBound = false;

			// Null if the connection never completed or was already lost.
			if ( mMobileWedgeService != null ){
				try{
					// サービスにコールバックを登録解除
					mMobileWedgeService.unregisterNotify(mCallback);
				} catch (RemoteException e){
					AppLog.print(AppLog.ERROR, CLASS_NAME, "onDestroy()", e.getMessage());
				}
			}

			unbindService(mServiceConnection);
			// A repeated onDestroy is skipped because mIsBound is already false.
			mServiceConnection = null;
		}

		super.onDestroy();
		AppLog.print(AppLog.DEBUG, CLASS_NAME, "onDestory()", "End");
	}

	/**
	 * カーソル位置に文字列を追加する
	 *
	 * @param message	送信データ
	 */
	public void inputText( String message ){

		// 入力先がない場合は何もしない
		InputConnection inputConnection = getCurrentInputConnection();
		// With no focused input field the received text is dropped.
		if ( inputConnection == null ){
			return;
		}
		// Cursor position 1 places the cursor just after the inserted text.
		inputConnection.commitText(message, 1);
	}
}
