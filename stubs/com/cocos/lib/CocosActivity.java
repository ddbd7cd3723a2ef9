package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Cocos engine's activity, which the game's activity extends. It renders
 * nothing; on create it sets GlobalObject's activity and context, as the engine does.
 */
public class CocosActivity extends Activity {
    /**
     * Unlike the engine's activity, this onCreate starts no renderer or game.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalObject.setActivity(this);
        GlobalObject.setContext(getApplicationContext());
    }
}
