/*
 * Reports the app's package name, last update time and first signing certificate to a Unity game
 * object. Each value goes out as its own UnitySendMessage string with a label such as "hash:". The
 * API level decides how signatures are read: GET_SIGNATURES before Android 9, and the signing
 * info's content signers from 9 on. Test only logs its arguments.
 */
package jp.co.peldanex.www.checksignature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class CheckSignatureCore
{
  static final String LOG_TAG = "CheckSignatureCore";

  public static void Test( Context bufContext , boolean bufbool , int bufint , String bufstr )
  {
    Log.i( LOG_TAG , "Test( bufbool=" + bufbool + " , bufint=" + bufint + " , bufstr=" + bufstr + " )" );
  }

  @SuppressWarnings("deprecation")
  public static void Check( Context bufContext , String gameObject , String callbackFunction )
  {
    PackageManager pm = bufContext.getPackageManager();

    try
    {
      UnityPlayer.UnitySendMessage( gameObject , callbackFunction , "PackageName:" + bufContext.getPackageName() );

      // VERSION_CODES.P is API 28; older devices have no signingInfo, so they use the deprecated
      // flag that the annotation silences.
      if( Build.VERSION.SDK_INT < Build.VERSION_CODES.P )
      {
        UnityPlayer.UnitySendMessage( gameObject , callbackFunction , "APL Level:" + Build.VERSION.SDK_INT + "(old)" );
        PackageInfo pi = pm.getPackageInfo( bufContext.getPackageName() , PackageManager.GET_SIGNATURES );
        UnityPlayer.UnitySendMessage( gameObject , callbackFunction , "lastUpdateTime:" + pi.lastUpdateTime );
        UnityPlayer.UnitySendMessage( gameObject , callbackFunction , "length:" + pi.signatures.length );
        // An empty array sends only the length message.
        if( pi.signatures.length >= 1 )
        {
          Signature sig = pi.signatures[0];
          // toCharsString gives the certificate bytes as a hex string.
          UnityPlayer.UnitySendMessage( gameObject , callbackFunction , "toCharsString:" + sig.toCharsString() );
          // The Signature object's hashCode, sent as a short value next to the full string.
          UnityPlayer.UnitySendMessage( gameObject , callbackFunction , "hash:" + sig.hashCode() );
        }
      }
      else
      {
        UnityPlayer.UnitySendMessage( gameObject , callbackFunction , "APL Level:" + Build.VERSION.SDK_INT + "(new)" );
        PackageInfo pi = pm.getPackageInfo( bufContext.getPackageName() , PackageManager.GET_SIGNING_CERTIFICATES );
        UnityPlayer.UnitySendMessage( gameObject , callbackFunction , "lastUpdateTime:" + pi.lastUpdateTime );
        Signature[] sig_bufs = pi.signingInfo.getApkContentsSigners();
        // When null, no length or signature message is sent, leaving only the first three.
        if( sig_bufs != null )
        {
          UnityPlayer.UnitySendMessage( gameObject , callbackFunction , "length:" + sig_bufs.length );
          if( sig_bufs.length >= 1 )
          {
            Signature sig = sig_bufs[0];
            UnityPlayer.UnitySendMessage( gameObject , callbackFunction , "toCharsString:" + sig.toCharsString() );
            UnityPlayer.UnitySendMessage( gameObject , callbackFunction , "hash:" + sig.hashCode() );
          }
        }
      }
    }
    catch( PackageManager.NameNotFoundException e )
    {
      // A missing package only prints a stack trace; messages already sent stay delivered and
      // nothing tells the receiver the report stopped.
      e.printStackTrace();
    }
  }
}
