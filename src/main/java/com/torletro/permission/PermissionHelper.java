/*
 * Checks runtime permissions for an activity. If all are held, the callback's onGranted runs
 * immediately; otherwise the request goes to the activity through PermissionRequester, and any
 * other activity type gets an IllegalArgumentException. combineFlags folds the permission types
 * into a bit mask.
 */
package com.torletro.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public final class PermissionHelper
{


    private static boolean areAllGranted( final PermissionType[] types, final Activity currentActivity )
    {
        final boolean isAtLeastM = Build.VERSION.SDK_INT >= 23;
        // Runtime permissions only exist from API 23 on
        if( !isAtLeastM )
            return true;

        // Starts true, so an empty array counts as all granted.
        boolean areAllGranted = true;
        try {
            for( final PermissionType type : types )
                areAllGranted &= currentActivity.checkSelfPermission( type.getPermissionName( ) ) == PackageManager.PERMISSION_GRANTED;

        }catch( final NoSuchMethodError e ) {

            // A NoSuchMethodError from checkSelfPermission is reported as an
            // IllegalArgumentException that names the activity class.
            throw new IllegalArgumentException( "wrong type of currentActivity:" + currentActivity.getClass( ).getName( ) );
        }

        return areAllGranted;
    }


    public static void requestPermissions( final Activity currentActivity, final PermissionType[] types, final PermissionCallback callback )
    {
        // Only onGranted is called here; onResult is never invoked by this class.
        if( areAllGranted( types, currentActivity ) )
            callback.onGranted( );
        else if( currentActivity instanceof PermissionRequester ) {
            final PermissionRequester r = ( PermissionRequester )currentActivity;
            r.request( types, callback );
        }else
            throw new IllegalArgumentException( "wrong type of activity:" + currentActivity.getClass( ).getName( ) );
    }


    /**
     * ORs the flags together. Example: MICROPHONE and CAMERA give 1 | 4 = 5. An empty array gives
     * 0, and including NULL gives -1, because its flag has every bit set.
     */
    public static int combineFlags( final PermissionType[] types )
    {
        int flags = 0;
        for( final PermissionType type : types )
            flags |= type.getFlag( );
        return flags;
    }



    public interface PermissionRequester
    {
        void request( PermissionType[] types, PermissionCallback callback );
    }


}
