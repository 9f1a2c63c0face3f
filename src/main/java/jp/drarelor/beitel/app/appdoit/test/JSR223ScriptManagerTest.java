/*
 * Opens the script manager dialog backed by a JSR223 scripting evaluator, storing scripts under a
 * local working directory. The evaluator and manager refer to each other, so they must be created
 * and linked in a set order.
 */
package jp.drarelor.beitel.app.appdoit.test;

import java.io.File;

import javax.swing.JFrame;

import jp.drarelor.appdoit.ui.DefaultUIFactory;
import jp.drarelor.appdoit.ui.ManagerDialog;
import jp.drarelor.beitel.app.appdoit.io.DefaultScriptManager;
import jp.drarelor.beitel.app.appdoit.scripting.JavaxScriptingEvaluator;
import jp.drarelor.beitel.app.appdoit.ui.DefaultManagerDialog;

/**
 *  JSR223準拠のSciptingフレームワーク向け参照実装テスト
 */
public class JSR223ScriptManagerTest {
	public static void main(String[] args)
	throws Exception {
		File workDir = new File ("test-output/scripts");
		workDir.mkdirs();

		JFrame owner = null;
		JavaxScriptingEvaluator evaluator = new JavaxScriptingEvaluator();
		DefaultScriptManager scriptMgr = new DefaultScriptManager(workDir, evaluator);
		// The manager needs the evaluator in its constructor, so the evaluator can only be pointed
		// back at the manager afterwards.
		evaluator.setRepository(scriptMgr);
		ManagerDialog d = new DefaultManagerDialog( owner,
				new DefaultUIFactory(), scriptMgr );
		d.setSize(600, 400);
		d.setVisible(true);
	}
}
