/*
 * Keeps one MenuOperator per extension point in step with a ScriptManager's scripts. Each relevant
 * event rebuilds a point's menu from scratch: reset the operator, then add every script whose
 * extension point matches. Operators must be registered with addMenuOperator before init or events
 * for that point are ignored. IOExceptions raised inside listener callbacks are shown through
 * ExceptionDialog instead of being thrown.
 */
package jp.drarelor.beitel.app.appdoit.ui;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.drarelor.appdoit.model.Script;
import jp.drarelor.appdoit.model.Script.ExtensionPoint;
import jp.drarelor.appdoit.model.ScriptManager;
import jp.drarelor.appdoit.model.ScriptManagerListener;
import jp.drarelor.appdoit.ui.MenuOperator;
import jp.drarelor.tarp.desktop.ui.ExceptionDialog;

/**
 *  拡張ポイントを管理するクラス。
 */
public class ExtensionPointManager implements ScriptManagerListener {
	/**
	 * One operator per extension point; registering again for a point replaces the earlier
	 * operator.
	 */
	private Map<ExtensionPoint,MenuOperator> operators;

	public ExtensionPointManager ()
	{
		operators = new HashMap<ExtensionPoint, MenuOperator>();
	}
	
	public void addMenuOperator (ExtensionPoint ep, MenuOperator op)
	{
		if (ep == null || op == null) {
			throw new IllegalArgumentException();
		}
		operators.put(ep, op);
	}

	@Override
	public void nameChanged (ScriptManager sm, Script s,
			String oldName, String newName) {
		if (sm == null || s == null || oldName == null || newName == null) {
			throw new IllegalArgumentException();
		}
		try {
			ExtensionPoint ep = s.getExtensionPoint();
			// A script with no extension point is on no menu, so there is nothing to rebuild.
			if (ep == null) {
				return;
			}
			update (sm, ep);
		} catch (IOException e) {
			ExceptionDialog.showDialogOnEventDispatchThread(e);
		}
	}

	@Override
	public void extensionPointChanged (ScriptManager sm, Script s,
			ExtensionPoint oldEp, ExtensionPoint newEp) {
		if (sm == null) {
			throw new IllegalArgumentException();
		}
		try {
			// Moving a script from APP_MENU to POPUP_MENU rebuilds both menus: the old one drops
			// it and the new one gains it.
			if (oldEp != null) {
				update (sm, oldEp);
			}
			if (newEp != null) {
				update (sm, newEp);
			}
		} catch (IOException e) {
			ExceptionDialog.showDialogOnEventDispatchThread(e);
		}
	}
	
	public void init (ScriptManager mgr)
	throws IOException
	{
		if (mgr == null) {
			throw new IllegalArgumentException();
		}
		// Only these two points are filled at start-up.
		update (mgr, ExtensionPoint.APP_MENU);
		update (mgr, ExtensionPoint.POPUP_MENU);
	}

	private void update (ScriptManager sm, ExtensionPoint ep)
	throws IOException {
		if (sm == null || ep == null) {
			throw new IllegalArgumentException();
		}
		MenuOperator op = operators.get(ep);
		// Points with no registered operator are skipped silently.
		if (op == null) {
			return;
		}
		// Clearing first makes this a full rebuild, so repeated updates never duplicate entries;
		// menu order follows getScripts order.
		op.reset();
		for (Script s : sm.getScripts()) {
			if (s.getExtensionPoint() == ep) {
				op.add(s);
			}
		}
	}
}
