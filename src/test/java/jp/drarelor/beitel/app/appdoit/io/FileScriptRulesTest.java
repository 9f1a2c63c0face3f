/*
 * Checks DefaultScriptManager against a fresh temporary scripts folder, with JavaScript (js) and
 * Groovy (groovy) registered on a test evaluator before each test. The tests cover name validation
 * and default names, how the properties sidecar beside each script file decides the extension
 * point, renames and language changes moving that sidecar, copy numbering on duplicate, removal of
 * both files, and which setter calls reach listeners.
 */
package jp.drarelor.beitel.app.appdoit.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.drarelor.appdoit.io.FileScript;
import jp.drarelor.appdoit.model.Script;
import jp.drarelor.appdoit.model.Script.ExtensionPoint;
import jp.drarelor.appdoit.model.ScriptManager;
import jp.drarelor.appdoit.model.ScriptManagerListener;
import jp.drarelor.beitel.app.appdoit.test.FileScriptManagerTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules that the file-based script manager rests on: names, sidecar keys, renaming,
 * duplicating and the listener events.
 */
public class FileScriptRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;
	private DefaultScriptManager mgr;

	@Before
	public void setUp() throws Exception {
		// A new folder for every test, so default names always start from 新規スクリプト1.
		dir = tmp.newFolder("scripts");
		FileScriptManagerTest evaluator = new FileScriptManagerTest();
		evaluator.addLanguage("JavaScript", "js");
		evaluator.addLanguage("Groovy", "groovy");
		mgr = new DefaultScriptManager(dir, evaluator);
	}

	@Test
	public void namesWithPathOrWildcardCharactersAreRefused() throws Exception {
		// Each of these characters must make getFile throw IOException; fail marks a name that got
		// through.
		for (String bad : new String[] {"a/b", "a\\b", "a:b", "a*b", "a?b"}) {
			try {
				FileScript.getFile(dir, bad, "js");
				fail(bad);
			} catch (IOException expected) {
			}
		}
		Script s = mgr.createScript("JavaScript");
		assertEquals("新規スクリプト1", s.getName());
		assertEquals("新規スクリプト2", mgr.createScript("JavaScript").getName());
		// A dot is allowed in a name and leaves the language unchanged.
		s.setName("a.b");
		assertEquals("a.b", s.getName());
		assertEquals("JavaScript", s.getLanguage());
	}

	@Test
	public void extensionPointKeyWinsOverStartup() throws Exception {
		Script s = mgr.createScript("Groovy");
		File sidecar = new File(dir, "新規スクリプト1.groovy.properties");
		// The upper-case value TRUE still gives STARTUP.
		write(sidecar, "startup=TRUE\n");
		assertEquals(ExtensionPoint.STARTUP, s.getExtensionPoint());
		// With both keys present, extensionPoint decides, and popup_menu matches POPUP_MENU in
		// spite of case.
		write(sidecar, "startup=true\nextensionPoint=popup_menu\n");
		assertEquals(ExtensionPoint.POPUP_MENU, s.getExtensionPoint());
		// An unknown value gives no extension point rather than an error.
		write(sidecar, "extensionPoint=nothing\n");
		assertNull(s.getExtensionPoint());
	}

	@Test
	public void renameAndLanguageChangeMoveTheSidecarAndRenameRefusesAnExistingName() throws Exception {
		Script s = mgr.createScript("Groovy");
		// A second script takes the name taken, so the later rename collides with it.
		mgr.createScript("Groovy").setName("taken");
		s.setExtensionPoint(ExtensionPoint.APP_MENU);
		s.setName("mine");
		assertTrue(new File(dir, "mine.groovy.properties").isFile());
		assertFalse(new File(dir, "新規スクリプト1.groovy.properties").exists());
		assertEquals(ExtensionPoint.APP_MENU, s.getExtensionPoint());
		try {
			// Renaming onto an existing name must throw and keep the old name.
			s.setName("taken");
			fail();
		} catch (IOException expected) {
		}
		assertEquals("mine", s.getName());

		// Changing the language moves the sidecar to the new extension and keeps its contents.
		s.setLanguage("JavaScript");
		assertTrue(new File(dir, "mine.js.properties").isFile());
		assertEquals(ExtensionPoint.APP_MENU, s.getExtensionPoint());
	}

	@Test
	public void duplicatesTakeTheNextFreeCopyNumber() throws Exception {
		Script s = mgr.createScript("Groovy");
		s.setName("x");
		s.setCode("日本語");
		// Copies are named x - コピーN, with N the first free number: 1, then 2.
		assertEquals("x - コピー1", s.duplicate().getName());
		Script second = s.duplicate();
		assertEquals("x - コピー2", second.getName());
		// The copy holds the same code, read back as UTF-8.
		assertEquals("日本語", new String(Files.readAllBytes(new File(dir, "x - コピー2.groovy").toPath()), "UTF-8"));
		// Setting an extension point makes a sidecar exist, so removal is checked on both files.
		s.setExtensionPoint(ExtensionPoint.STARTUP);
		s.remove();
		assertFalse(new File(dir, "x.groovy").exists());
		assertFalse(new File(dir, "x.groovy.properties").exists());
	}

	@Test
	public void listenersHearOnlyRealChangesWithOldAndNewValues() throws Exception {
		final List<String> events = new ArrayList<String>();
		mgr.addScriptManagerListener(new ScriptManagerListener() {
			public void nameChanged(ScriptManager sm, Script s, String oldName, String newName) {
				events.add(oldName + ">" + newName);
			}

			public void extensionPointChanged(ScriptManager sm, Script s, ExtensionPoint oldEp, ExtensionPoint newEp) {
				events.add(oldEp + ">" + newEp);
			}
		});
		Script s = mgr.createScript("JavaScript");
		// Setting the current name, or null when there is no extension point, must send nothing,
		// and so must repeating APP_MENU; only the two real changes are recorded.
		s.setName("新規スクリプト1");
		s.setName("n");
		s.setExtensionPoint(null);
		s.setExtensionPoint(ExtensionPoint.APP_MENU);
		s.setExtensionPoint(ExtensionPoint.APP_MENU);
		assertEquals(Arrays.asList("新規スクリプト1>n", "null>APP_MENU"), events);
	}

	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
	}
}
