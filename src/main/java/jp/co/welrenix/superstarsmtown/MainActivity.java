package jp.co.welrenix.superstarsmtown;

import android.app.Activity;
import android.os.Bundle;

import com.quariro.env;

import kr.co.torsavio.superstar.SSIAP;

/**
 * The app's start: hands the AssetManager to the engine and opens the in-app purchase layer,
 * and undoes both when it is destroyed.
 */
public class MainActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        env.loadAssetManager(getAssets());
        SSIAP.open(this);
    }

    @Override
    protected void onDestroy()
    {
        SSIAP.close();
        env.unloadAssetManager();
        super.onDestroy();
    }
}
