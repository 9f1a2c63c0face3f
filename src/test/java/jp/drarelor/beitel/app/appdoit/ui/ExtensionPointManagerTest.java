/*
 * Checks that an ExtensionPointManager fills one MenuOperator per extension point when init is
 * called, and rebuilds those menus when a script's name or extension point changes. The manager is
 * registered as a listener of a DefaultScriptManager over a temporary folder. The Menu double
 * records only item names, so each assertion compares plain string lists.
 */
package jp.drarelor.beitel.app.appdoit.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.drarelor.appdoit.model.Script;
import jp.drarelor.appdoit.model.Script.ExtensionPoint;
import jp.drarelor.appdoit.ui.MenuOperator;
import jp.drarelor.beitel.app.appdoit.io.DefaultScriptManager;
import jp.drarelor.beitel.app.appdoit.test.FileScriptManagerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Menus kept in step with the scripts of a DefaultScriptManager.
 */
public class ExtensionPointManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The caller's menu: the names of its items. */
	private static class Menu implements MenuOperator {
		/**
		 * Names are kept in the order add was called; reset empties the list so that each rebuild
		 * starts from nothing.
		 */
		final List<String> items = new ArrayList<String>();

		public void reset() {
			items.clear();
		}

		/**
		 * Only the name is stored, so a rename is visible only if the whole menu is rebuilt after
		 * setName.
		 */
		public void add(Script script) {
			items.add(script.getName());
		}
	}

	@Test
	public void initFillsMenusAndChangesRebuildThem() throws Exception {
		FileScriptManagerTest evaluator = new FileScriptManagerTest();
		evaluator.addLanguage("JavaScript", "js");
		DefaultScriptManager mgr = new DefaultScriptManager(tmp.newFolder("scripts"), evaluator);
		Script a = create(mgr, "a", ExtensionPoint.APP_MENU);
		Script b = create(mgr, "b", ExtensionPoint.POPUP_MENU);
		// Script c uses STARTUP, which has no MenuOperator, so it must appear in neither list.
		create(mgr, "c", ExtensionPoint.STARTUP);
		Menu app = new Menu();
		Menu popup = new Menu();
		ExtensionPointManager epm = new ExtensionPointManager();
		epm.addMenuOperator(ExtensionPoint.APP_MENU, app);
		epm.addMenuOperator(ExtensionPoint.POPUP_MENU, popup);
		// The listener is attached only after the three scripts exist, so the setters called
		// inside create reach nothing; init alone must fill the menus.
		mgr.addScriptManagerListener(epm);

		epm.init(mgr);
		assertEquals(Arrays.asList("a"), app.items);
		assertEquals(Arrays.asList("b"), popup.items);

		a.setName("a2");
		assertEquals(Arrays.asList("a2"), app.items);

		// After the move, app must hold two entries and popup none; the order of the two app
		// entries is not asserted.
		b.setExtensionPoint(ExtensionPoint.APP_MENU);
		assertEquals(2, app.items.size());
		assertEquals(Arrays.asList(), popup.items);
	}

	/**
	 * The name and extension point are set after creation through the Script's own setters, the
	 * same path the later changes take.
	 */
	private static Script create(DefaultScriptManager mgr, String name, ExtensionPoint ep) throws Exception {
		Script s = mgr.createScript("JavaScript");
		s.setName(name);
		s.setExtensionPoint(ep);
		return s;
	}
}
