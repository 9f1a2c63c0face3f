/*
 * Callbacks through which a ScriptListPanel tells its host an editor was shown or withdrawn.
 */
package jp.drarelor.appdoit.ui;

import javax.swing.JPanel;

public interface ScriptListPanelListener {
	public void deactivateContentPanel(final ScriptListPanel panel);
	public void activateContentPanel(final ScriptListPanel panel, final JPanel editor);
}
