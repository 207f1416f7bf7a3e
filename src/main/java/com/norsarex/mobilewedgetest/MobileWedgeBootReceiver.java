/*
 * Starts MobileWedgeService once the device finishes booting, so the service runs without the user
 * opening the app.
 */
package com.norsarex.mobilewedgetest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MobileWedgeBootReceiver extends BroadcastReceiver 
{
    /**
     * onReceive
     * 
     * @return void
     */
    @Override
    public void onReceive( Context context, Intent intent ) 
    {
        AppLog.print( AppLog.DEBUG, "MobileWedgeBootReceiver", "onReceive", "Start" );
        
        // Other broadcast actions are only logged and otherwise ignored.
        if ( Intent.ACTION_BOOT_COMPLETED.equals( intent.getAction( ) ) ) 
        {
            // MobileWedgeのサービスを起動
            final Intent serviceIntent = new Intent( context, MobileWedgeService.class );
            // The service receives the boot action taken from a string resource.
            serviceIntent.setAction( context.getString( R.string.mobilewedge_boot_action ) );
            context.startService( serviceIntent );
        }
    }
}
