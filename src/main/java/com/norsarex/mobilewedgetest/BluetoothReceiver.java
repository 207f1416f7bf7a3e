/*
 * Server-side counterpart: start opens an RFCOMM server socket under the SPP UUID and waits, with
 * no time limit, for one remote device to connect. It then reads Shift_JIS text from that
 * connection and passes each chunk to MobileWedgeService. Tasks run on a cached pool, each wrapped
 * in CancelableTask. The accept task reports resultConnect(true) and starts a ReceiveTask.
 * setClearThread cancels both tasks, closing the server and client sockets; start calls it before
 * listening again and end calls it on shutdown. initialize must succeed first.
 */
package com.norsarex.mobilewedgetest;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothReceiver 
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
     * InitializeBluetoothDevice
     * @return boolean
     */
    public boolean initialize( )
    {
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter( );
        // Returns false when the device has no Bluetooth adapter; start must not be called then.
        return ( this.mBluetoothAdapter != null );
    }

    /**
     * start
     * 
     * @return void
     */
    public void start( )
    {
        // Uses the adapter from initialize, so initialize must have returned true.
        AppLog.print( AppLog.DEBUG, "BluetoothReceiver", "start( ByDevice )", mBluetoothAdapter.getName( ) );

        // Cancels any listener and receive loop from an earlier start before a new server socket
        // is opened.
        this.mReentrantLock.lock( );
        try
        {
            // タスクのクリア
            this.setClearThread( );
        }
        finally
        {
            this.mReentrantLock.unlock( );
        }

        // 新規スレッドを生成
        this.mExecutorService = Executors.newCachedThreadPool( );

        // 接続先タスク生成、実行
        this.mConnectTask = new ConnectTask( this.mBluetoothAdapter, this.SERIAL_PORT_PROFILE );
        // No timeout, so the wrapper thread waits until accept returns or the server socket is
        // closed.
        Cancelable cancelable = new CancelableTask( this.mExecutorService, this.mConnectTask );
        this.mExecutorService.execute( cancelable );
    }

    /**
     * end
     * 
     * @return void
     */
    public void end( )
    {
        // Requires a prior start(). Cancels the tasks, which closes both sockets, then interrupts
        // the pool threads. No failure is reported, here or by the cancelled receive task.
        AppLog.print( AppLog.DEBUG, "BluetoothReceiver", "end", "" );
        // タスクのクリア
        this.setClearThread( );
        // スレッドのクローズ
        this.mExecutorService.shutdownNow( );
    }
    
    /**
     * タスクのクリア
     * 
     * @return
     */
    private void setClearThread( )
    {
        // ConnectTask
        if( this.mConnectTask != null ) 
        {
            // Closing the server socket makes a pending accept throw, which ends the accept loop.
            this.mConnectTask.cancel( );
            this.mConnectTask = null;
        }

        // ReceiveTask
        if( this.mReceiveTask != null )
        {
            // Closing the client socket ends the receive loop without a failure report, because
            // its catch checks mIsClosed.
            this.mReceiveTask.cancel( );
            this.mReceiveTask = null;
        }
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
        // The result is dropped when no service is set; it is usually sent from a pool thread.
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
        // True once the server socket exists, even before any client connects; needs a prior
        // start.
        return ( this.mConnectTask.isConnected( ) );
    }

    /**
     * 接続スレッド
     */
    private final class ConnectTask implements Cancelable
    {
        /** Bluetoothのサーバーソケット */
        private final BluetoothServerSocket mServerSocket;

        /** キャンセルかどうかの可変状態を表す、ブール値です。 */
        private final AtomicBoolean mIsClosed = new AtomicBoolean( );
        
        /**
         * コンストラクタ
         */
        public ConnectTask( BluetoothAdapter localDevice, UUID uuid )
        {
            AppLog.print( AppLog.DEBUG, "BluetoothReceiver - ConnectTask", "ConnectTask", "Start" );
            BluetoothServerSocket tmpServSock = null;
            try
            {
                // Registers the listening service with an empty name. On failure the server socket
                // stays null and failure is reported at once.
                tmpServSock = localDevice.listenUsingRfcommWithServiceRecord( "", uuid );
            }
            catch ( IOException e )
            {
                AppLog.print( AppLog.ERROR, "ConnectTask", "ConnectTask", e.getMessage( ) );
                notifyConnectResult( false );
            }
            this.mServerSocket = tmpServSock;
            AppLog.print( AppLog.DEBUG, "BluetoothReceiver - ConnectTask", "BluetoothServerSocket", "OK" );
        }
        
        /**
         * 接続状態の取得
         * 
         * @return boolean : true=サーバーソケット作成済み
         */
        public boolean isConnected( )
        {
            return ( this.mServerSocket != null );
        }
        
        /**
         * Cancelable
         * 
         * @return void
         */
        public void cancel( )
        {
            AppLog.print( AppLog.DEBUG, "BluetoothReceiver - ConnectTask", "cancel", "Start" );

            // キャンセルされたかどうかを確認後、実行
            if( !this.mIsClosed.getAndSet( true ) 
                && ( this.mServerSocket != null ) )
            {
                // getAndSet lets only the first cancel close the server socket, however many times
                // cancel is called.
                try
                {
                    // クローズ(切断)
                    this.mServerSocket.close( );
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
            AppLog.print( AppLog.DEBUG, "BluetoothReceiver - ConnectTask", "run", "Start" );
            
            // accept blocks until a client connects; a null result just loops back to accept
            // again.
            for (;;)
            {
                BluetoothSocket socket = null;
                try {
                    socket = mServerSocket.accept( );                      // サーバーソケット待ち受け
                    if( socket != null )
                    {
                        AppLog.print( AppLog.DEBUG, "BluetoothReceiver - ConnectTask", "Connected", "OK" );
                        // After the first client the loop ends. The server socket stays open until
                        // cancel, but this task accepts no second client.
                        notifyConnectResult( true );                        // 処理通知
                        connected( socket );                                // 接続完了
                        break;
                    }
                } catch (IOException e) {
                    // Any accept error ends the loop without a failure report, including the one
                    // caused by cancel closing the socket.
                    AppLog.print( AppLog.DEBUG, "BluetoothReceiver - ConnectTask", "Connected", "ERROR" );
                    e.printStackTrace();
                    // 接続失敗
                    break;
                }                
            }        
        }

        /**
         * 接続状態
         * 
         * @param lSocket BluetoothSocket
         * @return void
         */
        void connected( BluetoothSocket lSocket )
        {
            AppLog.print( AppLog.DEBUG, "BluetoothReceiver - ConnectTask", "connected", "Start" );

            // Shares the lock with start, so setClearThread there cannot run while mReceiveTask is
            // being set.
            mReentrantLock.lock( );
            try
            {
                // 接続状態スレッドを生成、開始
                ReceiveTask receiveTask = new ReceiveTask( lSocket );
                // No timeout: a pool thread waits on the receive loop until the loop ends or the
                // thread is interrupted.
                Cancelable cancelable = new CancelableTask( mExecutorService, receiveTask );
                mExecutorService.execute( cancelable );
                mReceiveTask = receiveTask;
            }
            finally 
            {
                mReentrantLock.unlock( );
            }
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
            AppLog.print( AppLog.DEBUG, "BluetoothReceiver - ReceiveTask", "ReceiveTask", "Start" );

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
            AppLog.print( AppLog.DEBUG, "BluetoothReceiver - ReceiveTask", "cancel", "Start" );
            
            // キャンセルされたかどうかを確認後、実行
            if ( !this.mIsClosed.getAndSet( true ) )
            {
                // Closing the socket makes the blocked read in run throw; because mIsClosed is
                // already set, no failure is reported.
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
            // buffer collects the chunk handed to received; buffer_back takes each raw read.
            InputStream in_stream = this.mInputStream;
            byte[] buffer = new byte[16384];
            byte[] buffer_back = new byte[16385];

            
            AppLog.print( AppLog.DEBUG, "BluetoothReceiver - ReceiveTask", "run", "Start" );
            
            // One chunk per pass; the loop stops after cancel or on the first read error.
            while ( !mIsClosed.get( ) )
            {
                try
                {
                    AppLog.print( AppLog.DEBUG, "ReceiveTask", "run", buffer.toString( ) );

                    // kanji is 1 while the last byte seen is a Shift_JIS lead byte still waiting
                    // for its trail byte.
                    int kanji = 0;
                    int idx = 0;

                    // Example: bytes 30 E5 arrive. E5 is a lead byte, so another read follows. If
                    // that read brings 40 31, the 40 completes the pair and the 4-byte chunk is
                    // delivered. A full buffer also stops the loop, even in the middle of a pair.
                    do {
                        // The read length is capped by the space left in buffer, so idx stays
                        // within it.
                        int cnt = in_stream.read( buffer_back, 0, Math.min( buffer_back.length, buffer.length - idx ) );
                        // End of stream becomes an IOException, so the catch below ends the loop.
                        if( cnt < 0 ) throw new IOException( "end of stream" );

                        for( int i=0 ; i<cnt ; i++ ) {
                            // Unsigned value for the checks: 0x81-0x9F and 0xE0-0xFC start a
                            // two-byte character, and the next byte always resets kanji.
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
                                else kanji = 0; // 予期しない2バイト目
                            }

                            // NUL bytes are skipped in the output but were already counted for
                            // pair tracking.
                            if( buffer_back[i] == 0 ) continue;

                            buffer[idx++] = buffer_back[i];
                        }
                    } while( kanji == 1 && idx < buffer.length );

                    // 受信データをサービスへ渡す
                    received( buffer, 0, idx );
                }
                catch ( IOException e )
                {
                    // UnsupportedEncodingException from received is an IOException and also lands
                    // here.
                    AppLog.print( AppLog.ERROR, "ReceiveTask", "run", e.getMessage( ) );

                    // 受信失敗: not reported when cancel() closed the socket on purpose
                    if( !this.mIsClosed.get( ) ) this.receiveFailed( e );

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
            // Decoded into a new String, so buffer can be reused for the next chunk.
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
