/*
 * Subclasses must implement onGranted; onResult has an empty default body.
 */
package com.torletro.permission;

public abstract class PermissionCallback
{


    public abstract void onGranted( );


    public void onResult( final boolean isAllGranted ) {
    }

}
