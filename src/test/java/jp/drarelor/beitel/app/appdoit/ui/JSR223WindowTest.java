/*
 * Runs scripts through JavaxScriptingEvaluator in the manager dialog and checks their console
 * output and error reporting. The evaluator gets the manager as its repository, so one script can
 * pull in another by name with utils.importScript. The expected line "hi hello" shows that the
 * binding script is the running Script. A syntax error must surface as an ExceptionDialog whose
 * message mentions it.
 */
package jp.drarelor.beitel.app.appdoit.ui;

import static jp.drarelor.beitel.app.appdoit.ui.WindowDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;

import jp.drarelor.appdoit.model.Script;
import jp.drarelor.beitel.app.appdoit.io.DefaultScriptManager;
import jp.drarelor.beitel.app.appdoit.scripting.JavaxScriptingEvaluator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The window of JSR223ScriptManagerTest, scripts run by this project's Rhino engine.
 */
public class JSR223WindowTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void runsScriptsWithScriptAndUtilsAndReportsSyntaxErrors() throws Exception {
		JavaxScriptingEvaluator evaluator = new JavaxScriptingEvaluator();
		DefaultScriptManager mgr = new DefaultScriptManager(tmp.newFolder("scripts"), evaluator);
		// The manager needs the evaluator to be constructed, and the lookup of 'lib' from main
		// needs the manager, so the repository is set afterwards.
		evaluator.setRepository(mgr);
		add(mgr, "hello", "java.lang.System.out.println('hi ' + script.getName())");
		add(mgr, "lib", "function greet(n) { return 'hello ' + n; }");
		add(mgr, "main", "utils.importScript('lib'); java.lang.System.out.println(greet('x'))");
		// This code does not parse; running it is expected to raise the syntax error checked at
		// the end.
		add(mgr, "bad", "var x = ;");
		final DefaultManagerDialog d = open(mgr);
		try {
			onEdt(new Callable<Object>() {
				public Object call() {
					// RhinoJavaScript is expected as the selected language, the engine name the
					// scripts are created with.
					assertEquals("RhinoJavaScript", find(d, JComboBox.class, null).getSelectedItem().toString());
					run(d, "hello");
					run(d, "main");
					return null;
				}
			});
			// Ordinary standard output is expected in black, and the second line proves that greet
			// from lib was defined before main called it.
			assertEquals(Color.black, waitForLine(d, "hi hello"));
			assertEquals(Color.black, waitForLine(d, "hello x"));
			// The error dialog is modal, so the run is queued with later; onEdt would block until
			// the dialog closed.
			later(new Callable<Object>() {
				public Object call() {
					run(d, "bad");
					return null;
				}
			});
			assertTrue(closeErrorDialog().contains("syntax error"));
		} finally {
			close(d);
		}
	}

	private static void add(DefaultScriptManager mgr, String name, String code) throws Exception {
		// Scripts are created by engine name, then named and filled in through their setters.
		Script s = mgr.createScript("RhinoJavaScript");
		s.setName(name);
		s.setCode(code);
	}
}
