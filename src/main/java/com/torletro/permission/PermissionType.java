/*
 * Maps each permission type to an Android manifest permission and a bit flag for
 * PermissionHelper.combineFlags. Every constant except NULL has its own single-bit flag between 1
 * and 256, so masks can be combined without collisions. The declaration order does not follow the
 * flag values: PHONE_STATE, at 8, comes before CAMERA, at 4, and SMS, at 128, comes after
 * ACCOUNT_MANAGER, at 256. Flags must therefore be read with getFlag, never derived from ordinal.
 */
package com.torletro.permission;

import android.Manifest;

public enum PermissionType
{


     MICROPHONE
    {
        @Override public final String getPermissionName( ) { return Manifest.permission.RECORD_AUDIO; }
        @Override public final int getFlag( )              { return 1; }
    },

     READ_CONTACTS
    {
        @Override public final String getPermissionName( ) { return Manifest.permission.READ_CONTACTS; }
        @Override public final int getFlag( )              { return 2; }
    },

     PHONE_STATE
    {
        @Override public final String getPermissionName( ) { return Manifest.permission.READ_PHONE_STATE; }
        @Override public final int getFlag( )              { return 8; }
    },

     CAMERA
    {
        @Override public final String getPermissionName( ) { return Manifest.permission.CAMERA; }
        @Override public final int getFlag( )              { return 4; }
    },

     LOCATION
    {
        @Override public final String getPermissionName( ) { return Manifest.permission.ACCESS_FINE_LOCATION; }
        @Override public final int getFlag( )              { return 16; }
    },

     STORAGE
    {
        @Override public final String getPermissionName( ) { return Manifest.permission.WRITE_EXTERNAL_STORAGE; }
        @Override public final int getFlag( )              { return 32; }
    },

     GET_ACCOUNTS
     {
         @Override public final String getPermissionName( ) { return Manifest.permission.GET_ACCOUNTS; }
         @Override public final int getFlag( )              { return 64; }
     },

     ACCOUNT_MANAGER
    {
        @Override public final String getPermissionName( ) { return Manifest.permission.ACCOUNT_MANAGER; }
        @Override public final int getFlag( )              { return 256; }
    },

     SMS
     {
         @Override public final String getPermissionName( ) { return Manifest.permission.RECEIVE_SMS; }
         @Override public final int getFlag( )              { return 128; }
     },

    /**
     * Its flag is -1, which sets every bit. Any mask that includes NULL compares equal to -1,
     * whatever other types it includes.
     */
    NULL
    {
        @Override public final String getPermissionName( ) { return ""; }
        @Override public final int getFlag( )              { return -1; }
    };


    public abstract String getPermissionName( );

    /**
     * Each call returns a constant value; NULL's value is negative.
     */
    public abstract int     getFlag( );



}
