/*
 * Checks that JavaxScriptingEvaluator, once given a window, reads its language setup from the
 * window's js directory. It exposes window, document and beitel to scripts, runs scripts through
 * the window's runner, and saves and reloads the default language under the window's base
 * directory. DirWindow both resolves file names under one directory and acts as the runner,
 * sending each script to a single named executor thread inside a Rhino Context.
 */
package jp.drarelor.beitel.app.appdoit.scripting;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jp.drarelor.appdoit.model.Script;
import jp.drarelor.appdoit.model.ScriptObjects;
import jp.drarelor.appdoit.ui.LanguageId;
import jp.drarelor.beitel.app.appdoit.io.DefaultScriptManager;
import jp.drarelor.treeeditor.js.JSBeitel;
import jp.drarelor.treeeditor.js.JSDocument;
import jp.drarelor.treeeditor.js.JSRunnable;
import jp.drarelor.treeeditor.js.JSRunner;
import jp.drarelor.treeeditor.js.JSWindow;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.Context;

/**
 * JavaxScriptingEvaluator with a window handed in.
 */
public class JavaxScriptingEvaluatorWindowTest {

	private static final String LANG = "RhinoJavaScript";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One named thread lets a script report the thread it ran on; it is shut down after each test.
	 */
	private final ExecutorService jsThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			return new Thread(r, "js-runner");
		}
	});

	@After
	public void tearDown() {
		jsThread.shutdownNow();
	}

	/** The caller's window: files under one directory, scripts run on its own JS thread. */
	private class DirWindow implements JSWindow, JSRunner {
		private final File base;

		DirWindow(File base) {
			this.base = base;
		}

		public File getFile(String name) {
			return new File(base, name);
		}

		public JSRunner getJSRunner() {
			return this;
		}

		/**
		 * Blocks until the script finishes. A failure inside is unwrapped from ExecutionException
		 * and rethrown as InvocationTargetException carrying the original cause.
		 */
		public void invokeAndWait(final JSRunnable r) throws InvocationTargetException, InterruptedException {
			try {
				jsThread.submit(new Runnable() {
					public void run() {
						// Context.enter binds a Rhino context to the executor thread, and exit in
						// finally releases it even when the script throws.
						Context cx = Context.enter();
						try {
							r.run(cx, cx.initStandardObjects());
						} finally {
							Context.exit();
						}
					}
				}).get();
			} catch (ExecutionException e) {
				throw new InvocationTargetException(e.getCause());
			}
		}
	}

	@Test
	public void usesTheWindowsFilesGlobalsAndRunner() throws Exception {
		File base = tmp.newFolder("conf");
		File js = new File(base, "js");
		js.mkdir();
		// init.script, default.script and language.properties go under base/js; the assertions
		// below show the evaluator found each one.
		write(new File(js, "init.script"), "out.add('init');");
		write(new File(js, "default.script"), "// template");
		write(new File(js, "language.properties"), "name=JS\neditor.mime=text/x-java\n");
		DirWindow window = new DirWindow(base);
		JSDocument document = new JSDocument() {};
		JSBeitel beitel = new JSBeitel() {};
		JavaxScriptingEvaluator evaluator = new JavaxScriptingEvaluator();
		evaluator.setWindow(window);
		evaluator.setDocument(document);
		evaluator.setBeitel(beitel);
		DefaultScriptManager mgr = new DefaultScriptManager(tmp.newFolder("scripts"), evaluator);
		evaluator.setRepository(mgr);

		// The display name comes from name in language.properties, and the MIME type from
		// editor.mime.
		assertEquals("JS", new LanguageId(mgr, LANG).toString());
		assertEquals("text/x-java", mgr.getLanguageMimeType(LANG));
		Script s = mgr.createScript(LANG);
		// A new script starts with default.script's text as its code.
		assertEquals("// template", s.getCode());

		s.setCode("out.add(window); out.add(document); out.add(beitel);"
				+ " out.add(java.lang.Thread.currentThread().getName());");
		List<Object> out = new ArrayList<Object>();
		ScriptObjects objects = new ScriptObjects();
		objects.add("out", out);
		s.run(objects);
		// Each of the two runs yields init, the three objects and the thread name, so init.script
		// runs before every script and not just once.
		s.run(objects);
		List<Object> once = Arrays.<Object>asList("init", window, document, beitel, "js-runner");
		List<Object> twice = new ArrayList<Object>(once);
		twice.addAll(once);
		assertEquals(twice, out);

		// Changing the default language writes system.properties under the window's base, and a
		// fresh evaluator given the same window reads it back.
		mgr.setDefaultLanguage("Other");
		Properties saved = new Properties();
		FileInputStream in = new FileInputStream(new File(base, "system.properties"));
		saved.load(in);
		in.close();
		assertEquals("Other", saved.getProperty("default.language"));
		JavaxScriptingEvaluator next = new JavaxScriptingEvaluator();
		next.setWindow(window);
		assertEquals("Other", next.getDefaultLanguage());
	}

	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}
}
