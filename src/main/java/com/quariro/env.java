/*
 * Loads the native libraries the first time the class is used and passes an AssetManager to native
 * code. A static reference to that AssetManager is kept from loadAssetManager until
 * unloadAssetManager clears it, which happens after the native unload call.
 */
package com.quariro;

import android.content.res.AssetManager;

public class env
{
    public static final boolean mDebug = false;

    private native static void onLoadAssetManager(AssetManager inAM);
    private native static void onUnloadAssetManager();
    private static AssetManager NO_GC = null;

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    public static void loadAssetManager(AssetManager amIN)
    {
        NO_GC = amIN;
        onLoadAssetManager(amIN);
    }

    public static void unloadAssetManager()
    {
        onUnloadAssetManager();
        NO_GC = null;
    }

    public static AssetManager getAssetManager()
    {
        return NO_GC;
    }

    /**
     * Runs once, when the class is initialized, so the native methods are bound before
     * loadAssetManager or unloadAssetManager can call them.
     */
    static
    {
        System.loadLibrary("vpx");
        System.loadLibrary("quariro");
    }

}
