/*
 * Callback pair reporting a script's old and new name or extension point, with the manager that
 * owns it.
 */
package jp.drarelor.appdoit.model;

/**
 * スクリプトの変更を通知するリスナー。
 *
 */
public interface ScriptManagerListener {

    public void nameChanged(ScriptManager manager, Script script, String oldName, String newName) ;

    public void extensionPointChanged(ScriptManager manager, Script script, Script.ExtensionPoint oldPoint, Script.ExtensionPoint newPoint) ;

}
