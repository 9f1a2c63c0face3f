/*
 * Registers the window, document and beitel objects with a script engine under those global names.
 * Each is wrapped in a factory that turns the Java object into a JavaScript value for whichever
 * scope asks for it.
 */
package jp.drarelor.treeeditor.js;

import javax.script.ScriptEngine;

import jp.drarelor.rhino.ScriptableObjectFactory;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * スクリプトエンジンの準備を行うユーティリティ.
 */
public class JSUtils {

	private JSUtils() {
	}

	/**
	 * window、document、beitel をエンジンに登録する. 最初の評価より前に呼ぶこと.
	 * 各値はスコープの作成時にそのスコープの JavaScript オブジェクトへ変換される.
	 * @param engine スクリプトエンジン
	 * @param window ウインドウ
	 * @param document ドキュメント
	 * @param beitel アプリケーション
	 */
	public static void initGlobal(final ScriptEngine engine, final JSWindow window,
			final JSDocument document, final JSBeitel beitel) {
		if (engine == null || window == null || document == null || beitel == null)
			throw new IllegalArgumentException();
		engine.put("window", wrap(window));
		engine.put("document", wrap(document));
		engine.put("beitel", wrap(beitel));
	}

	/**
	 * The factory captures value and calls Context.javaToJS on each create, so every scope gets a
	 * wrapper bound to that scope.
	 */
	private static ScriptableObjectFactory wrap(final Object value) {
		return new ScriptableObjectFactory() {
			public Object create(final Scriptable scope) {
				return Context.javaToJS(value, scope);
			}
		};
	}

}
