/*
 * Shows the scripts of a ScriptManager for one language in a sortable table and opens a
 * ScriptEditorPanel for whichever row is selected, handing it to registered
 * ScriptListPanelListeners through deactivate/activate calls. Selection, the right-click menu and
 * the actions built by the create methods all resolve a Script from the row's ScriptName cell and
 * then run, remove or duplicate it. A language combo box reloads the model and stores the choice
 * as the manager's default. RemoveObserver keeps a snapshot of the selected file scripts so that,
 * when a model change shows one was deleted, it closes the editor and reselects the row at the
 * same position. Every error is routed to the abstract showDialogOnEventDispatchThread, so a
 * concrete subclass decides how failures are shown.
 */
package jp.drarelor.appdoit.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import jp.drarelor.appdoit.io.FileScript;
import jp.drarelor.appdoit.model.Script;
import jp.drarelor.appdoit.model.ScriptManager;
import jp.drarelor.appdoit.model.ScriptObjects;
import jp.drarelor.appdoit.scripting.UIFactory;

public abstract class ScriptListPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private UIFactory uiFactory;
	private ScriptManager manager;

	private ScriptListModel listModel;
	private JTable table;
	private String currentLanguage;
	private EditorToolBar toolBar;
	private JLabel statusLabel;
	private List<ScriptListPanelListener> listeners;
	/**
	 * The one open editor, or null when none; it is replaced on each selection, and dispose() and
	 * RemoveObserver clear it.
	 */
	private ScriptEditorPanel currentEditor;

	public ScriptListPanel(UIFactory uiFactory,
							ScriptManager manager,
							String currentLanguage,
							EditorToolBar toolBar,
							JLabel statusLabel) throws IOException {

		super(new BorderLayout());

		// All five arguments are required; any null throws IllegalArgumentException before the
		// panel is usable.
		if (uiFactory == null || manager == null || currentLanguage == null || toolBar == null
				|| statusLabel == null)
		{
			throw new IllegalArgumentException();
		}

		this.uiFactory = uiFactory;
		this.manager = manager;

		// The anonymous subclass forwards errors raised inside the model to this panel's dialog
		// hook.
		this.listModel = new ScriptListModel(manager, currentLanguage) {
			private static final long serialVersionUID = 1L;
			@Override protected void showDialogOnEventDispatchThread(final Throwable e) {
				ScriptListPanel.this.showDialogOnEventDispatchThread(e);
			}
		};
		this.table = null;
		this.currentLanguage = currentLanguage;
		this.toolBar = toolBar;
		this.statusLabel = statusLabel;
		this.listeners = new ArrayList<ScriptListPanelListener>();
		this.currentEditor = null;

		final JTable table = new JTable(this.listModel);
		this.table = table;
		// Sorting makes view rows differ from model rows; lookups through table.getValueAt use
		// view indices, while RemoveObserver converts them with convertRowIndexToModel.
		table.setAutoCreateRowSorter(true);
		table.getSelectionModel().addListSelectionListener(new SelectionListenerImpl(table));
		table.addMouseListener(new ContextMenuListenerImpl(table));
		final JScrollPane scrollPane = new JScrollPane(table);
		this.add(BorderLayout.CENTER, scrollPane);

		// Assumes the model has at least three columns: column 0 holds ExtensionPointItem values
		// drawn as icons, and columns 1 and 2 are given widths of 400 and 200.
		final TableColumnModel columnModel = table.getColumnModel();
		columnModel.getColumn(0).
			setCellRenderer(new ExtensionPointRenderer());
		columnModel.getColumn(1).
			setPreferredWidth(400);
		columnModel.getColumn(1).
			setWidth(400);
		columnModel.getColumn(2).
			setPreferredWidth(200);
		columnModel.getColumn(2).
			setWidth(200);

		// A single instance listens to both the model and the selection, so what it records on
		// selection is available when the model changes.
		final RemoveObserver removeObserver = new RemoveObserver(table);
		this.listModel.addTableModelListener(removeObserver);
		table.getSelectionModel().addListSelectionListener(removeObserver);
	}

	/**
	 * Only the editor is disposed here; listeners get no deactivate call. A second call returns at
	 * once because the field is already null.
	 */
	public void dispose() {
		if (this.currentEditor == null) {
			return;
		}

		this.currentEditor.dispose();
		this.currentEditor = null;
	}

	public JTable getTable() {
		return this.table;
	}

	/**
	 * Null is rejected; adding the same listener twice makes it notified twice, and remove drops
	 * one occurrence.
	 */
	public void addScriptListPanelListener(final ScriptListPanelListener l) {
		if (l == null) {
			throw new IllegalArgumentException();
		}

		this.listeners.add(l);
	}

	public void removeScriptListPanelListener(final ScriptListPanelListener l) {
		if (l == null) {
			throw new IllegalArgumentException();
		}

		this.listeners.remove(l);
	}

	public Action createAddAction() {
		return new AddAction();
	}

	/**
	 * The initial selection is made before the item listener is attached, so opening the box does
	 * not trigger a language change; matching the preset item relies on LanguageId equality.
	 */
	public JComponent createLanguageSelectionBox() throws IOException {
		final ComboBoxModel languageModel = this.createLanguageComboBoxModel(this.manager);
		final JComboBox comboBox = new JComboBox(languageModel);
		comboBox.setSelectedItem(new LanguageId(this.manager, this.currentLanguage));
		comboBox.addItemListener(new LanguageChangeListener(comboBox));
		return comboBox;
	}

	/**
	 * The script is looked up when the action fires, so one action instance keeps following the
	 * current selection.
	 */
	public Action createSelectedRunAction() {
		return new RunAction() {
			private static final long serialVersionUID = 1L;
			@Override protected Script getCurrentScript() {
				return ScriptListPanel.this.findSelectedScript(ScriptListPanel.this.table);
			}
		};
	}

	public Action createSelectedRemoveAction() {
		return new RemoveAction(this.listModel) {
			private static final long serialVersionUID = 1L;
			@Override protected Script getCurrentScript() {
				return ScriptListPanel.this.findSelectedScript(ScriptListPanel.this.table);
			}
			@Override protected void showDialog(final Throwable e) {
				ScriptListPanel.this.showDialogOnEventDispatchThread(e);
			}
		};
	}

	public Action createSelectedDuplicateAction() {
		return new DuplicateAction(this.listModel) {
			private static final long serialVersionUID = 1L;
			@Override protected Script getCurrentScript() {
				return ScriptListPanel.this.findSelectedScript(ScriptListPanel.this.table);
			}
			@Override protected void showDialog(final Throwable e) {
				ScriptListPanel.this.showDialogOnEventDispatchThread(e);
			}
		};
	}

	/**
	 * Null clears the selection. Otherwise cells are scanned row by row in view order, and the
	 * first ScriptName whose script has the same name and language is selected. Matching by name
	 * and language, not identity, lets a freshly created Script find its row after a reload. With
	 * no match, the selection is left as it was. A successful selection fires
	 * SelectionListenerImpl, which opens an editor.
	 */
	public void select(final Script script) {
		if (script == null) {
			this.table.getSelectionModel().clearSelection();
		}
		else {
			for (int row = 0; row < this.table.getRowCount(); row ++) {
				for (int column = 0; column < this.table.getColumnCount(); column ++) {
					final Object target = this.table.getValueAt(row, column);
					if (target instanceof ScriptListModel.ScriptName) {
						final Script targetScript =
							((ScriptListModel.ScriptName)target).getScript();

						if (targetScript.getName().equals(script.getName()) &&
							targetScript.getLanguage().equals(script.getLanguage()))
						{
							this.table.getSelectionModel().setSelectionInterval(row, row);
							return;
						}
					}
				}
			}
		}
	}

	//***********************************************************************
	// Protected Methods
	//***********************************************************************

	protected abstract void showDialogOnEventDispatchThread(final Throwable e);

	//***********************************************************************
	// Private Methods
	//***********************************************************************

	private Script findScriptAt(final JTable table, final Point point) {
		// rowAtPoint gives -1 below the last row, and that case returns null so no menu is shown.
		if (table == null || point == null) {
			throw new IllegalArgumentException();
		}

		final int row = table.rowAtPoint(point);
		if (row < 0) {
			return null;
		}

		// Each row is expected to hold a ScriptName in some column; columns are read left to right
		// until the first one is found.
		int column = 0;
		while (true) {
			final Object target = table.getValueAt(row, column);

			if (target instanceof ScriptListModel.ScriptName) {
				return ((ScriptListModel.ScriptName)target).getScript();
			}

			column ++;
		}
	}

	private Script findSelectedScript(final JTable table) {
		if (table == null) {
			throw new IllegalArgumentException();
		}

		// getSelectedRow gives the lowest selected view row, so with several rows selected the top
		// one is used; -1 means no selection and yields null.
		final int row = table.getSelectedRow();
		if (row < 0) {
			return null;
		}

		int column = 0;
		while (true) {
			final Object target = table.getValueAt(row, column);

			if (target instanceof ScriptListModel.ScriptName) {
				return ((ScriptListModel.ScriptName)target).getScript();
			}

			column ++;
		}
	}

	private ComboBoxModel createLanguageComboBoxModel(final ScriptManager scriptManager)
		throws IOException
	{
		if (scriptManager == null) {
			throw new IllegalArgumentException();
		}

		final DefaultComboBoxModel model = new DefaultComboBoxModel();
		// One LanguageId per supported language, in the order the manager returns them.
		for (final String lang : scriptManager.getSupportedLanguages()) {
			model.addElement(new LanguageId(scriptManager, lang));
		}

		return model;
	}

	private ScriptListPanelListener[] getListeners() {
		// Returns a snapshot copy, so a listener that adds or removes listeners during
		// notification does not disturb the loop.
		return this.listeners.toArray(new ScriptListPanelListener[0]);
	}

	//***********************************************************************
	// Private Classes
	//***********************************************************************

	private class AddAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public AddAction() {
			super("スクリプトの新規作成");
			this.putValue(
				Action.LARGE_ICON_KEY,
				new ImageIcon(AddAction.class.getClassLoader().
					getResource("jp/drarelor/tarp/desktop/icons/add.png")));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (event == null) {
				throw new IllegalArgumentException();
			}

			try {
				// The model is updated before select so the new script's row exists to be found;
				// selecting it then opens its editor.
				final Script newScript =
					ScriptListPanel.this.manager.createScript(ScriptListPanel.this.currentLanguage);
				ScriptListPanel.this.listModel.update();
				ScriptListPanel.this.select(newScript);
			}
			catch (final IOException e) {
				ScriptListPanel.this.showDialogOnEventDispatchThread(e);
			}
		}
	}

	/**
	 * Fires on every selection change, including programmatic ones from select().
	 */
	private class SelectionListenerImpl implements ListSelectionListener {
		private JTable table;

		public SelectionListenerImpl(final JTable table) {
			if (table == null) {
				throw new IllegalArgumentException();
			}

			this.table = table;
		}

		@Override
		public void valueChanged(ListSelectionEvent event) {
			// When the selection is cleared, no script is found and the current editor stays open.
			final Script script = ScriptListPanel.this.findSelectedScript(this.table);
			if (script == null) {
				return;
			}

			try {
				// The old editor is disposed and listeners are told to drop it before the new one
				// is built. If construction throws IOException, the panel is left with no editor
				// and the error is shown.
				if (ScriptListPanel.this.currentEditor != null) {
					ScriptListPanel.this.currentEditor.dispose();
					ScriptListPanel.this.currentEditor = null;

					for (final ScriptListPanelListener l : ScriptListPanel.this.getListeners()) {
						l.deactivateContentPanel(ScriptListPanel.this);
					}
				}

				final ScriptEditorPanel editor =
					new ScriptEditorPanel(
						ManagerDialog.getOwner(ScriptListPanel.this),
						ScriptListPanel.this.uiFactory,
						ScriptListPanel.this.manager,
						script,
						ScriptListPanel.this.listModel,
						ScriptListPanel.this.toolBar,
						ScriptListPanel.this.statusLabel)
				{
					private static final long serialVersionUID = 1L;
					@Override protected void showDialogOnEventDispatchThread(final Throwable e) {
						ScriptListPanel.this.showDialogOnEventDispatchThread(e);
					}
				};

				// Listeners receive the new editor before it is stored in currentEditor and
				// focused.
				for (final ScriptListPanelListener l : ScriptListPanel.this.getListeners()) {
					l.activateContentPanel(ScriptListPanel.this, editor);
				}

				ScriptListPanel.this.currentEditor = editor;
				editor.requestFocus();
			}
			catch (final IOException e) {
				ScriptListPanel.this.showDialogOnEventDispatchThread(e);
			}

		}
	}

	/**
	 * Both press and release are checked because the popup trigger comes on a different one
	 * depending on the platform. The clicked script is kept in currentScript for the menu actions,
	 * and the table selection is not changed.
	 */
	private class ContextMenuListenerImpl extends MouseAdapter {
		private JTable table;
		private JPopupMenu popupMenu;
		private Script currentScript;

		public ContextMenuListenerImpl(final JTable table) {
			if (table == null) {
				throw new IllegalArgumentException();
			}

			this.table = table;
			this.popupMenu = new JPopupMenu();
			this.currentScript = null;

			this.popupMenu.add(new RunActionImpl());
			this.popupMenu.add(new RemoveActionImpl());
			this.popupMenu.add(new DuplicateActionImpl());
		}

		@Override
		public void mouseReleased(MouseEvent event) {
			if (event == null) {
				throw new IllegalArgumentException();
			}

			if (! event.isPopupTrigger()) {
				return;
			}

			this.currentScript = ScriptListPanel.this.findScriptAt(this.table, event.getPoint());
			if (this.currentScript == null) {
				return;
			}

			this.popupMenu.show(this.table, event.getX(), event.getY());
		}

		@Override
		public void mousePressed(MouseEvent event) {
			if (event == null) {
				throw new IllegalArgumentException();
			}

			if (! event.isPopupTrigger()) {
				return;
			}

			this.currentScript = ScriptListPanel.this.findScriptAt(this.table, event.getPoint());
			if (this.currentScript == null) {
				return;
			}

			this.popupMenu.show(this.table, event.getX(), event.getY());
		}

		//***************************************************************
		// Private Class
		//***************************************************************

		private class RunActionImpl extends RunAction {
			private static final long serialVersionUID = 1L;

			public RunActionImpl() {
				super();
			}

			@Override protected Script getCurrentScript() {
				return ContextMenuListenerImpl.this.currentScript;
			}
		}

		private class RemoveActionImpl extends RemoveAction {
			private static final long serialVersionUID = 1L;

			public RemoveActionImpl() {
				super(ScriptListPanel.this.listModel);
			}

			@Override
			protected Script getCurrentScript() {
				return ContextMenuListenerImpl.this.currentScript;
			}
			@Override protected void showDialog(final Throwable e) {
				ScriptListPanel.this.showDialogOnEventDispatchThread(e);
			}
		}

		private class DuplicateActionImpl extends DuplicateAction {
			private static final long serialVersionUID = 1L;

			public DuplicateActionImpl() {
				super(ScriptListPanel.this.listModel);
			}

			@Override
			protected Script getCurrentScript() {
				return ContextMenuListenerImpl.this.currentScript;
			}
			@Override protected void showDialog(final Throwable e) {
				ScriptListPanel.this.showDialogOnEventDispatchThread(e);
			}

		}
	}

	private class LanguageChangeListener implements ItemListener {
		private JComboBox comboBox;

		public LanguageChangeListener(final JComboBox comboBox) {
			this.comboBox = comboBox;
		}

		@Override
		public void itemStateChanged(ItemEvent event) {
			final Object item = this.comboBox.getSelectedItem();
			if (item == null) {
				return;
			}

			if (! (item instanceof LanguageId)) {
				return;
			}

			final LanguageId id = (LanguageId)item;
			// currentLanguage is set first, so later AddAction calls create scripts in the newly
			// chosen language.
			ScriptListPanel.this.currentLanguage = id.getId();
			ScriptListPanel.this.listModel.update(ScriptListPanel.this.currentLanguage);

			try {
				// If saving the default fails, the list still shows the new language; only the
				// stored default is left unchanged.
				ScriptListPanel.this.manager.setDefaultLanguage(ScriptListPanel.this.currentLanguage);
			}
			catch (final IOException e) {
				ScriptListPanel.this.showDialogOnEventDispatchThread(e);
			}
		}
	}

	/**
	 * Replaces the text of ExtensionPointItem cells with an icon. Both menu extension points share
	 * one icon, and startup scripts get another.
	 */
	private class ExtensionPointRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;
		private Map<Script.ExtensionPoint, ImageIcon> icons;

		public ExtensionPointRenderer() {
			this.icons = new HashMap<Script.ExtensionPoint, ImageIcon>();

			final ImageIcon menuIcon = new ImageIcon(
				AddAction.class.getClassLoader().
					getResource("jp/drarelor/tarp/desktop/icons/layout_add.png"));
			this.icons.put(Script.ExtensionPoint.APP_MENU, menuIcon);
			this.icons.put(Script.ExtensionPoint.POPUP_MENU, menuIcon);

			final ImageIcon startupIcon = new ImageIcon(
				AddAction.class.getClassLoader().
					getResource("jp/drarelor/tarp/desktop/icons/time_go.png"));
			this.icons.put(Script.ExtensionPoint.STARTUP, startupIcon);
		}

		@Override
		public Component getTableCellRendererComponent(
								final JTable table,
								final Object value,
								final boolean isSelected,
								final boolean hasFocus,
								final int row,
								final int column)
		{
			final Component comp =
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// Other values keep the default rendering. When the point is null, map lookup finds no
			// icon and the tooltip is removed, which leaves an empty cell.
			if (comp instanceof JLabel && value instanceof ExtensionPointItem) {
				final JLabel label = (JLabel)comp;
				label.setText("");
				final ExtensionPointItem item = (ExtensionPointItem)value;
				label.setIcon(this.icons.get(item.getPoint()));
				if (item.getPoint() != null) {
					label.setToolTipText(item.toString());
				}
				else {
					label.setToolTipText(null);
				}
				label.setHorizontalAlignment(CENTER);

				return label;
			}

			return comp;
		}
	}

	private abstract class RunAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public RunAction() {
			super("実行");
			this.putValue(
				Action.SMALL_ICON,
				new ImageIcon(AddAction.class.getClassLoader().
					getResource("jp/drarelor/tarp/desktop/icons/control_play.png")));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (event == null) {
				throw new IllegalArgumentException();
			}

			// A null script, with no selection or no captured row, makes the action do nothing.
			final Script currentScript = this.getCurrentScript();
			if (currentScript == null) {
				return;
			}

			try {
				// Each run gets a new ScriptObjects instance, and failures are reported through
				// the panel's dialog hook.
				currentScript.run(new ScriptObjects());
			} catch (InterruptedException e) {
				ScriptListPanel.this.showDialogOnEventDispatchThread(e);
			} catch (IOException e) {
				ScriptListPanel.this.showDialogOnEventDispatchThread(e);
			}
		}

		protected abstract Script getCurrentScript();
	}

	/**
	 * On selection it records the selected view rows and their FileScripts. On any model change it
	 * looks for the first recorded script whose file is gone; if found, it closes the editor and
	 * later reselects the same row index, which now holds the next script. Example: with row 3
	 * selected and its file deleted, row 3 after the reload is the former row 4, and it gets
	 * selected.
	 */
	private class RemoveObserver implements TableModelListener, ListSelectionListener {
		private JTable table;
		private int[] selectedRows;
		private FileScript[] selectedScripts;

		public RemoveObserver(final JTable table) {
			if (table == null) {
				throw new IllegalArgumentException();
			}

			this.table = table;
			this.selectedRows = null;
			this.selectedScripts = null;
		}

		@Override
		public void valueChanged(final ListSelectionEvent e) {
			if (e == null) {
				throw new IllegalArgumentException();
			}

			// Row indices come from the table and are converted to model rows, whose values are read
			// at column 1. The cast expects column 1 to always hold a ScriptName.
			final int[] rows = this.table.getSelectedRows();
			if (rows == null) {
				return;
			}

			final List<FileScript> sscripts = new ArrayList<FileScript>();
			final List<Integer> srows = new ArrayList<Integer>();

			for (final int row : rows) {
				final ScriptListModel.ScriptName name = (ScriptListModel.ScriptName)
					this.table.getModel().getValueAt(this.table.convertRowIndexToModel(row), 1);

				final Script script = name.getScript();
				// Only file-backed scripts are tracked; if a selection contains none, the early
				// return keeps the previous snapshot.
				if (script instanceof FileScript) {
					sscripts.add((FileScript)script);
					srows.add(row);
				}
			}

			if (sscripts.size() == 0) {
				return;
			}

			this.selectedScripts = sscripts.toArray(new FileScript[0]);
			this.selectedRows = new int[srows.size()];
			for (int i = 0; i < srows.size(); i ++) {
				this.selectedRows[i] = srows.get(i);
			}
		}

		@Override
		public void tableChanged(final TableModelEvent e) {
			if (e == null) {
				throw new IllegalArgumentException();
			}

			// Nothing happens until a selection has included at least one file script.
			if (this.selectedRows == null || this.selectedScripts == null) {
				return;
			}

			// Look for the first selected script whose file has been removed
			int i = 0;
			for (; i < this.selectedScripts.length; i ++) {
				final FileScript script = this.selectedScripts[i];

				if (! script.getFile().exists()) {
					break;
				}
			}

			// All recorded files still exist, so the change was not a removal of the selection and
			// the editor stays.
			if (i >= this.selectedScripts.length) {
				return;
			}

			if (ScriptListPanel.this.currentEditor != null) {
				ScriptListPanel.this.currentEditor.dispose();
				ScriptListPanel.this.currentEditor = null;

				for (final ScriptListPanelListener l : ScriptListPanel.this.getListeners()) {
					l.deactivateContentPanel(ScriptListPanel.this);
				}
			}

			final int nextRow = this.selectedRows[i];
			// If the removed row was the last one (for example row 4 of 5, leaving 4 rows), the
			// index is out of range and nothing is selected. invokeLater defers the selection
			// until the table has finished handling the model change.
			if (nextRow < this.table.getModel().getRowCount()) {
				SwingUtilities.invokeLater(
					new Runnable() {
						@Override
						public void run() {
							RemoveObserver.this.table.setRowSelectionInterval(nextRow, nextRow);
						}
					});
			}
		}
	}
}
