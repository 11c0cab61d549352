/*
 * Queues a script for evaluation on the cocos2d-x GL thread rather than on the caller's thread.
 */
package hana.store;

import org.cocos2dx.lib.Cocos2dxHelper;

public class JsBridge {
	public static void evalScript(String script) {
		Cocos2dxHelper.runOnGLThread(new EvalScriptTask(script));
	}
}
