/*
 * Supplies a three-column Swing table model listing the scripts of one language: extension point,
 * name and last-modified time. Rows are read lazily from the ScriptManager and cached until
 * update() clears the cache and notifies listeners. I/O errors go to the subclass's dialog hook
 * and yield null cells or an empty list.
 */
package jp.drarelor.appdoit.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import jp.drarelor.appdoit.model.Script;
import jp.drarelor.appdoit.model.ScriptManager;

public abstract class ScriptListModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	
	public static final String COLUMN_EXTENSION_POINT = "実行タイプ";
	public static final String COLUMN_NAME = "スクリプト名";
	public static final String COLUMN_MODIFIED = "更新日時";
	
	public static final int COLUMNS = 3;
	
	/**
	 * Cell value for the name column. It sorts and displays by script name. Equality needs the
	 * same script and the same outer model, so equal scripts from two models differ.
	 */
	public class ScriptName implements Comparable<ScriptName> {

		private Script script;
		
		public ScriptName(Script script) {
			if(script == null) {
				throw new IllegalArgumentException();
			}
			this.script = script;
		}
		
		@Override
		public int compareTo(ScriptName target) {
			return this.script.getName().compareTo(target.script.getName());
		}
		
		public Script getScript() {
			return this.script;
		}
		
		@Override
		public String toString() {
			return this.script.getName();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result
					+ ((script == null) ? 0 : script.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ScriptName other = (ScriptName) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (script == null) {
				if (other.script != null)
					return false;
			} else if (!script.equals(other.script))
				return false;
			return true;
		}

		private ScriptListModel getOuterType() {
			return ScriptListModel.this;
		}
		
	}

	private ScriptManager manager;
	private String currentLanguage;
	private List<Script> cachedScripts;
	
	public ScriptListModel(ScriptManager manager, String currentLanguage) {
		if(manager == null || currentLanguage == null) {
			throw new IllegalArgumentException();
		}
		this.manager = manager;
		this.currentLanguage = currentLanguage;
		this.cachedScripts = null;
	}
	
	/**
	 * Switching the language clears the cache, so the next row query filters again.
	 */
	public synchronized void update(String language) {
		if(language == null) {
			throw new IllegalArgumentException();
		}
		this.currentLanguage = language;
		update();
	}
	
	public synchronized void update() {
		// The cache is dropped before listeners are told, so their re-query rebuilds from the
		// manager.
		this.cachedScripts = null;
		fireTableDataChanged();
	}
	
	@Override
	public int getColumnCount() {
		return COLUMNS;
	}
	
	@Override
	public String getColumnName(int column) {
		if(column == 0) {
			return COLUMN_EXTENSION_POINT;
		}
		else if(column == 1) {
			return COLUMN_NAME;
		}
		else if(column == 2) {
			return COLUMN_MODIFIED;
		}
		// Columns outside 0 to 2 get an empty header.
		return "";
	}

	@Override
	public int getRowCount() {
		return getScripts().size();
	}

	@Override
	public Object getValueAt(int rowIndex, int colIndex) {
		List<Script> scripts = getScripts();
		// Rows past the end yield null instead of throwing; an IOException while reading a cell is
		// reported and the cell becomes null.
		if(scripts.size() <= rowIndex) {
			return null;
		}
		Script script;
		try {
			script = scripts.get(rowIndex);
			if(colIndex == 0) {
				return new ExtensionPointItem(script.getExtensionPoint());
			}
			else if(colIndex == 1) {
				return new ScriptName(script);
			}
			else if(colIndex == 2) {
				return new DateValue(script.lastModified());
			}
			else {
				return null;
			}
		}
		catch (IOException e) {
			showDialogOnEventDispatchThread(e);
			return null;
		}
	}
	
	protected abstract void showDialogOnEventDispatchThread(Throwable e);

	private List<Script> getScripts() {
		if(this.cachedScripts != null) {
			return this.cachedScripts;
		}
		try {
			List<Script> result = new ArrayList<Script>();
			for(Script script : this.manager.getScripts()) {
				// Language matching ignores case, so a current language of "js" keeps scripts
				// marked "JS".
				if(!this.currentLanguage.equalsIgnoreCase(script.getLanguage())) {
					continue;
				}
				result.add(script);
			}
			this.cachedScripts = result;
			return result;
		}
		catch (IOException e) {
			showDialogOnEventDispatchThread(e);
			// The empty fallback is not cached, so the next call asks the manager again.
			return new ArrayList<Script>();
		}
	}

}
