/*
 * Reports script UI errors by showing each throwable in an exception dialog on the event thread.
 */
package jp.drarelor.beitel.app.appdoit.scripting;

import jp.drarelor.appdoit.scripting.AbstractUISettings;
import jp.drarelor.tarp.desktop.ui.ExceptionDialog;

public class UISettings extends AbstractUISettings {

	protected void showError(final Throwable th)
	{
		ExceptionDialog.showDialogOnEventDispatchThread(th);
	}
}
