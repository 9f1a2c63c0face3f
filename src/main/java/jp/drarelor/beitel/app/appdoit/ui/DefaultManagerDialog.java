/*
 * Concrete ManagerDialog that passes each of three owner window kinds straight to the superclass.
 * It also supplies error reporting by routing throwables to ExceptionDialog.
 */
package jp.drarelor.beitel.app.appdoit.ui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;

import jp.drarelor.appdoit.model.ScriptManager;
import jp.drarelor.appdoit.scripting.UIFactory;
import jp.drarelor.appdoit.ui.ManagerDialog;
import jp.drarelor.tarp.desktop.ui.ExceptionDialog;

/**
 * ScriptManagerオペレーションGUI参照実装
 */
public class DefaultManagerDialog extends ManagerDialog {
	/**
	 * Dialog is Serializable, so a fixed version id is declared.
	 */
	private static final long serialVersionUID = 1L;

	public DefaultManagerDialog (Dialog owner, UIFactory factory,
			ScriptManager manager) throws IOException {
		super(owner, factory, manager);
	}

	public DefaultManagerDialog (Frame owner, UIFactory factory,
			ScriptManager manager) throws IOException {
		super(owner, factory, manager);
	}

	public DefaultManagerDialog (Window owner, UIFactory factory,
			ScriptManager manager) throws IOException {
		super(owner, factory, manager);
	}

	/**
	 * Hands any throwable to ExceptionDialog's static method of the same name rather than showing
	 * it directly.
	 */
	protected void showDialogOnEventDispatchThread(Throwable throwable) {
		ExceptionDialog.showDialogOnEventDispatchThread(throwable);
	}

}
