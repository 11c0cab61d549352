// Stand-in for the Cocos2d-x engine's helper (the engine is not rebuilt here):
// it has no GL thread, so it runs the task at once.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
	public static void runOnGLThread(Runnable task) {
		task.run();
	}
}
