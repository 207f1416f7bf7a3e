/*
 * Client-side Bluetooth serial link: start opens an RFCOMM socket to a paired device with the SPP
 * UUID and streams the text it receives to MobileWedgeService. Work runs on a cached thread pool,
 * with each task wrapped in CancelableTask. The connect task has a ten-second limit, and after
 * that its socket is closed. A successful connect hands the socket to a ReceiveTask, which keeps
 * reading bytes, keeps Shift_JIS two-byte characters whole and passes each decoded chunk to
 * receiveData. Outcomes reach the service through resultConnect. initialize must succeed before
 * getDevices, isPaired or start, because they use the adapter it fetches.
 */
package com.norsarex.mobilewedgetest;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothConnector 
{
    /** UUID(SPP：Serial Port Profile )(RFCOMM) */
    final UUID SERIAL_PORT_PROFILE = UUID.fromString( "00001101-0000-1000-8000-00805f9b34fb" );
    
    /** BluetoothAdapter : ローカルのアダプタ */
    private BluetoothAdapter mBluetoothAdapter;

    /** ReentrantLock */
    private ReentrantLock mReentrantLock = new ReentrantLock( );
    
    /** ConnectTask */
    private ConnectTask mConnectTask = null;

    /** ReceiveTask */
    private ReceiveTask mReceiveTask = null;
    
    /** ExecutorService */
    private ExecutorService mExecutorService;
    
    /** MobileWedgeService */
    private MobileWedgeService mMobileWedgeService;

    /**
     * initialize
     * 
     * @return boolean
     */
    public boolean initialize( )
    {
        // Returns false when the device has no Bluetooth adapter; the adapter-using methods must
        // not be called then.
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter( );
        return ( this.mBluetoothAdapter != null );
    }

    /**
     * Bluetoothのペアリング済みデバイスのデバイス情報の取得
     * 
     * @return Set<BluetoothDevice>
     */
    public Set<BluetoothDevice> getDevices( )
    {
        // Only bonded devices are returned, so an unpaired address is never found by isPaired or
        // start(String).
        return this.mBluetoothAdapter.getBondedDevices();
    }

    /**
     * ペアリング済みか判定
     * 
     * @return boolean
     */
    public boolean isPaired( String address )
    {
        for ( BluetoothDevice bluetoothDevice : this.getDevices( ) )
        {
            // Addresses are compared with equals, so the string must match the adapter's form
            // exactly, including letter case.
            if( bluetoothDevice.getAddress( ).equals( address ) ) return true;
        }
        return false;
    }

    /**
     * start
     * 
     * @param bluetoothDevice BluetoothDevice
     * @return void
     */
    public void start( BluetoothDevice bluetoothDevice )
    {
        AppLog.print( AppLog.DEBUG, "BluetoothConnector", "start(ByDevice)", bluetoothDevice.getName( ) );

        // 受信タスクの解除
        this.mReentrantLock.lock( );
        try
        {
            // Closes the socket of a receive loop left from an earlier connection before a new
            // link is opened.
            if( this.mReceiveTask != null )
            {
                this.mReceiveTask.cancel( );
                this.mReceiveTask = null;
            }
        }
        finally
        {
            this.mReentrantLock.unlock( );
        }

        // 新規スレッドを生成
        this.mExecutorService = Executors.newCachedThreadPool( );

        // 接続先タスク生成、実行
        this.mConnectTask = new ConnectTask( bluetoothDevice, this.SERIAL_PORT_PROFILE );
        // With a 10-second limit, the wrapper calls cancel if connect() has not returned by then.
        // Closing the socket makes the blocked connect() throw, and run then reports failure.
        Cancelable cancelable = new CancelableTask( this.mExecutorService, this.mConnectTask, 10, TimeUnit.SECONDS );
        this.mExecutorService.execute( cancelable );
    }

    /**
     * start
     * 
     * @param address String
     * @return void
     */
    public void start( String address )
    {
        AppLog.print( AppLog.DEBUG, "BluetoothConnector", "start(ByAddress)", address );
        
        // 指定されたMACアドレスと一致するデバイスか判断
        for ( BluetoothDevice bluetoothDevice : this.getDevices( ) )
        {
            // The first bonded device whose address matches is connected. If none matches, no task
            // starts and failure is reported at once.
            if( bluetoothDevice.getAddress( ).equals( address ) ) 
            {
                this.start( bluetoothDevice );
                return;
            }
        }
        this.notifyConnectResult( false );
    }

    /**
     * end
     * 
     * @return void
     */
    public void end( )
    {
        AppLog.print( AppLog.DEBUG, "BluetoothConnector", "end", "" );
        // Without a prior start() there is no executor, and only the failure is reported. shutdownNow
        // interrupts any wrapper still waiting, and its InterruptedException handler cancels the
        // wrapped task.
        if( this.mExecutorService != null ) this.mExecutorService.shutdownNow( );
        this.notifyConnectResult( false );
    }
    
    /**
     * setMobileWedgeService
     * 
     * @param mobileWedgeService MobileWedgeService
     * @return void
     */
    public void setMobileWedgeService( MobileWedgeService mobileWedgeService )
    {
        this.mMobileWedgeService = mobileWedgeService;
    }
    
    /**
     * 接続結果の送信
     * 
     * @param result boolean
     * @return
     */
    private void notifyConnectResult( boolean result )
    {
        // The result is dropped when no service is set. It can be sent from a pool thread or from
        // the thread that called start(String).
        if( this.mMobileWedgeService != null ) 
            this.mMobileWedgeService.resultConnect( result );
    }
    
    /**
     * 接続状態の取得
     * 
     * @return boolean
     */
    public boolean isConnected( )
    {
        // True as soon as the socket object exists, whether or not connect() later succeeded;
        // needs a prior start.
        return ( this.mConnectTask.isConnected( ) );
    }

    /**
     * 接続スレッド
     */
    private final class ConnectTask implements Cancelable
    {
        /** Bluetoothデバイスのソケット */
        private final BluetoothSocket mBluetoothSocket;

        /** キャンセルかどうかの可変状態を表す、ブール値です。 */
        private final AtomicBoolean mIsClosed = new AtomicBoolean( );
        
        /**
         * コンストラクタ
         */
        public ConnectTask( BluetoothDevice barcodeReader, UUID uuid )
        {
            BluetoothSocket bluetoothSocket = null;
            try
            {
                // If socket creation fails, the socket stays null, failure is reported at once,
                // and isConnected returns false.
                bluetoothSocket = barcodeReader.createRfcommSocketToServiceRecord( uuid );
            }
            catch ( IOException e )
            {
                AppLog.print( AppLog.ERROR, "ConnectTask", "ConnectTask", e.getMessage( ) );
                notifyConnectResult( false );
            }
            this.mBluetoothSocket = bluetoothSocket;
        }
        
        /**
         * 接続状態の取得
         * 
         * @return boolean : true=ソケット作成済み
         */
        public boolean isConnected( )
        {
            return ( this.mBluetoothSocket != null );
        }
        
        /**
         * Cancelable
         * 
         * @return void
         */
        public void cancel( )
        {
            // キャンセルされたかどうかを確認後、実行
            if( !this.mIsClosed.getAndSet( true ) 
                && ( this.mBluetoothSocket != null ) )
            {
                // getAndSet lets only the first cancel close the socket, although both the timeout
                // wrapper and the catch in run may call it.
                try
                {
                    // クローズ(切断)
                    this.mBluetoothSocket.close( );
                }
                catch (IOException e)
                {
                    AppLog.print( AppLog.ERROR, "ConnectTask", "cancel", e.getMessage( ) );
                }
            }
        }

        /**
         * Cancelable < Runnable
         * 
         * @return void
         */
        public void run( )
        {
            // Discovery is stopped first because an ongoing device scan slows down RFCOMM
            // connections.
            BluetoothAdapter adapter = mBluetoothAdapter;

            // デバイス検索中なら中止
            if ( adapter.isDiscovering( ) ) 
            {
                adapter.cancelDiscovery( );
            }
            // connect() blocks until linked or failed. The receive loop is started before
            // resultConnect(true) is sent.
            try
            {
                // 接続実施
                mBluetoothSocket.connect( );

                // 接続完了
                connected( mBluetoothSocket );
                
                // 処理通知
                notifyConnectResult( true );
            }
            catch ( IOException e )
            {
                // connectionFailed reports false, then cancel closes the socket; if the timeout
                // already cancelled, the second close is skipped.
                AppLog.print( AppLog.ERROR, "ConnectTask", "run", e.getMessage( ) );
                
                // 接続失敗
                connectionFailed( e );

                // 接続取消
                this.cancel( );
            }
        }

        /**
         * 接続状態
         * 
         * @param bluetoothSocket BluetoothSocket
         * @return void
         */
        void connected( BluetoothSocket bluetoothSocket )
        {
            // Taking the same lock as start means start cannot clear mReceiveTask while it is
            // being set here.
            mReentrantLock.lock( );
            try
            {
                // 接続状態スレッドを生成、開始
                ReceiveTask receiveTask = new ReceiveTask( bluetoothSocket );
                // No timeout: the wrapper holds a pool thread waiting on the receive loop until
                // that loop ends or the thread is interrupted.
                Cancelable cancelable = new CancelableTask( mExecutorService, receiveTask );
                mExecutorService.execute( cancelable );
                mReceiveTask = receiveTask;
            }
            finally 
            {
                mReentrantLock.unlock( );
            }
        }

        /**
         * 接続失敗
         * 
         * @param e IOException : 例外
         * @return void
         */
        void connectionFailed( IOException e )
        {
            // Only reports false; run has already logged the exception.
            notifyConnectResult( false );
        }
    }
    
    /**
     * 接続状態スレッド
     */
    private final class ReceiveTask implements Cancelable
    {
        /** BluetoothDeviceのソケット */
        private final BluetoothSocket mBluetoothSocket;

        /** ソケットの入力ストリーム */
        private final InputStream mInputStream;

        /** キャンセルかどうかの可変状態を表す、ブール値です。 */
        private final AtomicBoolean mIsClosed = new AtomicBoolean( );

        /**
         * コンストラクタ
         * 
         * @param bluetoothSocket BluetoothSocket
         * @return void
         */
        public ReceiveTask( BluetoothSocket bluetoothSocket )
        {
            InputStream tempIn = null;
            try {
                // If the stream cannot be obtained, failure is reported and mInputStream stays
                // null.
                tempIn = bluetoothSocket.getInputStream( );
            }
            catch (IOException e) {
                AppLog.print( AppLog.ERROR, "ReceiveTask", "ReceiveTask", e.getMessage( ) );
                notifyConnectResult( false );
            }
            
            this.mBluetoothSocket = bluetoothSocket;
            this.mInputStream = tempIn;
        }

        /**
         * Cancelable
         * 
         * @return void
         */
        @Override
        public void cancel( )
        {
            // キャンセルされたかどうかを確認後、実行
            if ( !this.mIsClosed.getAndSet( true ) )
            {
                // Closing the socket makes a read blocked in run throw, which ends the loop.
                try
                {
                    // ソケットクローズ
                    this.mBluetoothSocket.close( );
                }
                catch ( IOException e )
                {
                    AppLog.print( AppLog.ERROR, "ReceiveTask", "cancel", e.getMessage( ) );
                }
            }
        }

        /**
         * Cancelable
         * 
         * @return void
         */
        @Override
        public void run( )
        {
            // buffer collects one chunk for received; buffer_back takes each raw read before
            // filtering.
            InputStream in_stream = this.mInputStream;
            byte[] buffer = new byte[16384];
            byte[] buffer_back = new byte[16385];

            // Each pass builds and delivers one chunk; the loop ends through the catch or once
            // cancel sets mIsClosed.
            while ( !mIsClosed.get( ) )
            {
                try
                {
                	AppLog.print( AppLog.DEBUG, "ReceiveTask", "run", buffer.toString( ) );

                	// kanji is 1 while the last byte seen is a Shift_JIS lead byte whose trail
                	// byte has not arrived yet.
                	int kanji = 0;
                	int idx = 0;

                	// Example: a read returns 41 82. 82 is a lead byte, so kanji stays 1 and
                	// another read follows, appending after idx 2. If that read returns A0, kanji
                	// drops to 0 and the 3-byte chunk is delivered. The loop also stops when
                	// buffer is full, which can split a pair.
                	do {
                    	// The read is capped to the space left in buffer, so idx never passes its
                    	// end.
                    	int cnt = in_stream.read( buffer_back, 0, Math.min( buffer_back.length, buffer.length - idx ) );
                    	// read returns -1 at end of stream. Turning it into an IOException sends
                    	// it to the catch, which reports failure and stops.
                    	if( cnt < 0 ) throw new IOException( "end of stream" );

                    	for( int i=0 ; i<cnt ; i++ ) {
                    		// Masking gives 0..255 for the range checks. 0x81-0x9F and 0xE0-0xFC
                    		// are Shift_JIS lead bytes, and any byte after a lead byte closes the
                    		// pair.
                    		int chbyte = buffer_back[i] & 0xFF;

                    		// 複数バイト文字かの判定
                    		if( kanji == 0 ) {
                    			// 1文字目
                    			if( 0x81 <= chbyte && chbyte <= 0x9f ) kanji = 1;
                    			else if( 0xe0 <= chbyte && chbyte <= 0xfc ) kanji = 1;
                    		} else {
                    			// 2文字目
                    			if( 0x40 <= chbyte && chbyte <= 0x7e ) kanji = 0;
                    			else if( 0x80 <= chbyte && chbyte <= 0xfc ) kanji = 0;
                    			else kanji = 0;	// 予期しない2バイト目
                    		}

                    		// NUL bytes are left out of the chunk but still count in the lead-byte
                    		// tracking above.
                    		if( buffer_back[i] == 0 ) continue;

                    		buffer[idx++] = buffer_back[i];
                    	}
                	} while( kanji == 1 && idx < buffer.length );

                	// 受信データをサービスへ渡す
                	received( buffer, 0, idx );
                }
                catch ( IOException e )
                {
                    // UnsupportedEncodingException from received is also an IOException, so it
                    // ends up here too. Every IOException reports failure, including one raised
                    // because cancel closed the socket.
                    AppLog.print( AppLog.ERROR, "ReceiveTask", "run", e.getMessage( ) );

                    // 受信失敗
                    this.receiveFailed( e );

                    // 受信解除
                    this.cancel( );
                    break;
                }
            }
        }

        /**
         * 受信失敗
         * 
         * @param e IOException : 例外
         * @return void
         */
        void receiveFailed( IOException e )
        {
            notifyConnectResult( false );
        }

        /**
         * 受信
         * 
         * @param buffer byte[] : 受信バイト配列
         * @param offset int    : 配列の開始位置
         * @param count int     : バイト数
         * @return void
         */
        void received( byte[] buffer, int offset, int count ) throws UnsupportedEncodingException 
        {
            // A new String is built for each chunk, so buffer can be refilled on the next pass.
            String readMessage = new String( buffer, offset, count, "Shift_JIS" );
            // When no service is set, the chunk is only logged and then dropped.
            if( mMobileWedgeService != null ) 
            {
                AppLog.print( AppLog.DEBUG, "ReceiveTask", "received", readMessage );
                mMobileWedgeService.receiveData( readMessage );
            }
            else AppLog.print( AppLog.ERROR, "ReceiveTask", "received", "Service is null!" );
        }
    }
}
