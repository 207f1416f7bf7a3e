/*
 * Shows the installed package's version name on the about screen.
 */
package com.norsarex.mobilewedgetest;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class MobileWedgeAboutActivity extends Activity 
{
    /**
     * onCreate: オーバーライド
     * 
     * @param savedInstanceState Bundle: アクティビティ保存バンドル
     * @return void
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    { 
        // スーパークラスの呼び出し
        super.onCreate(savedInstanceState);

        // レイアウトを指定
        this.setContentView( R.xml.about );

        // バージョンの設定
        try
        {
            TextView textVersion = ( TextView )this.findViewById( R.id.TextViewVersion );
            PackageManager packageManager = this.getPackageManager( );
            // The GET_ACTIVITIES flag only adds activity details; just versionName is used.
            PackageInfo packageInfo = packageManager.getPackageInfo( this.getPackageName( ), PackageManager.GET_ACTIVITIES );
            // If the package lookup fails, the view keeps whatever text the layout gives it.
            textVersion.setText( packageInfo.versionName );
        }
        catch ( PackageManager.NameNotFoundException e )
        {
        }
    }
}
