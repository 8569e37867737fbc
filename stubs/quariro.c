/*
 * Stand-in for libquariro, the game engine's native library, which can't be had here.
 * It implements only the two calls com.quariro.env makes: it holds a global reference to the
 * AssetManager that the app hands over, and releases it on unload.
 */
#include <jni.h>

static jobject gAssetManager = NULL;

static void releaseAssetManager(JNIEnv *env)
{
    if (gAssetManager != NULL)
    {
        (*env)->DeleteGlobalRef(env, gAssetManager);
        gAssetManager = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_quariro_env_onLoadAssetManager(JNIEnv *env, jclass clazz, jobject assetManager)
{
    releaseAssetManager(env);
    if (assetManager != NULL)
    {
        gAssetManager = (*env)->NewGlobalRef(env, assetManager);
    }
}

JNIEXPORT void JNICALL Java_com_quariro_env_onUnloadAssetManager(JNIEnv *env, jclass clazz)
{
    releaseAssetManager(env);
}
