/*
 * Runnable that hands a script string to the cocos2d-x JavaScript bridge for evaluation when run.
 */
package hana.store;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

final class EvalScriptTask implements Runnable {
	final String script;
	EvalScriptTask(String script) {
 		this.script = script;
 	}
	@Override
	public void run() {
		Cocos2dxJavascriptJavaBridge.evalString(script);				
	}
}
