package jp.drarelor.beitel.app.appdoit.test;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

import jp.drarelor.appdoit.model.Script;
import jp.drarelor.appdoit.model.ScriptEvaluator;
import jp.drarelor.appdoit.model.ScriptObjects;
import jp.drarelor.appdoit.ui.DefaultUIFactory;
import jp.drarelor.appdoit.ui.ManagerDialog;
import jp.drarelor.beitel.app.appdoit.io.DefaultScriptManager;
import jp.drarelor.beitel.app.appdoit.ui.DefaultManagerDialog;

/**
 * ScriptManager動作確認用のダミー評価実装
 */
public class FileScriptManagerTest
implements ScriptEvaluator {
	public static void main(String[] args)
	throws Exception {
		// The relative path is resolved against the process working directory; mkdirs creates
		// missing parents and its result is not checked.
		File workDir = new File ("test-output/scripts");
		workDir.mkdirs();
		FileScriptManagerTest evaluator = new FileScriptManagerTest();
		evaluator.addLanguage("JavaScript", "js");
		evaluator.addLanguage("Groovy", "groovy");
		DefaultScriptManager scriptMgr = new DefaultScriptManager(workDir, evaluator);

		// Typed as JFrame, so the call below resolves to the Frame constructor overload; null
		// gives the dialog no owner window.
		JFrame owner = null;
		ManagerDialog d = new DefaultManagerDialog( owner,
				new DefaultUIFactory(), scriptMgr );
		d.setSize(600, 400);
		d.setVisible(true);
	}

	/**
	 * langs keeps registration order for getSupportedLanguages, while extensions maps each
	 * language name to its extension.
	 */
	private List<String> langs;
	private Map<String, String> extensions;
	
	public FileScriptManagerTest()
	{
		langs = new ArrayList<String> ();
		extensions = new HashMap<String, String> ();
	}
	
	/**
	 * Registering the same language twice appends it twice to langs but overwrites its extension
	 * in the map.
	 */
	public void addLanguage(String lang, String ext)
	{
		langs.add(lang);
		extensions.put(lang, ext);
	};
	
	@Override
	public void evaluate (Script script, ScriptObjects bindings)
			throws IOException {
		String lang = script.getLanguage();
		String code = script.getCode();
		// Nothing is executed; the language and source only go to standard error.
		System.err.println( "Evaluate(" + lang + "): " + code );
	}

	@Override
	public Iterable<String> getSupportedLanguages ()
			throws IOException {
		// The live list is returned, so later addLanguage calls are visible to anyone holding it.
		return langs;
	}

	@Override
	public String convertLanguageToExt (String lang) {
		return extensions.get(lang);
	}

	@Override
	public String getLanguageMimeType (String lang)
			throws IOException {
		// The same MIME type is reported for every language.
		return "text/javascript";
	}

	@Override
	public String getLanguageUIName(String lang)
			throws IOException {
		return null;
	}

	@Override
	public String getInitialScript(String lang)
			throws IOException {
		return null;
	}

	@Override
	public String getDefaultLanguage()
			throws IOException {
		return null;
	}

	@Override
	public void setDefaultLanguage(String lang)
			throws IOException {
	}

	@Override
	public String convertExtToLanguage(String ext) {
		// Reverse lookup by linear scan, so "groovy" yields "Groovy". An unknown extension gives
		// null, and a null ext throws NullPointerException. If two languages share an extension,
		// HashMap iteration order picks the result.
		for (String n : extensions.keySet()) {
			if (ext.equals(extensions.get(n))) {
				return n;
			}
		}
		return null;
	}
}
