// Stand-in for the Cocos2d-x engine's JavaScript bridge (the engine is not rebuilt here):
// it logs the script it is given, so that a run shows what the game's script was told.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
	public static final String TAG = "Cocos2dxJsBridge";

	public static void evalString(String script) {
		Log.d(TAG, "evalString: " + script);
	}
}
