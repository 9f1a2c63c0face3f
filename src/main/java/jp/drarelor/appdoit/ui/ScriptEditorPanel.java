/*
 * Provides an abstract Swing panel that edits one Script in a syntax-highlighting text area, keeps
 * the script saved as it changes and gives a UIFactory the hooks it needs to build editing
 * controls. Edits to the text, and to the name field once it exists, mark a ChangeObserver as
 * dirty. Its one-second timer, the Enter key in the name field, the run action and dispose all
 * flush that state through save(). save() copies the text into the script, refreshes the shared
 * ScriptListModel and posts a status message. Errors go to the subclass's
 * showDialogOnEventDispatchThread.
 */
package jp.drarelor.appdoit.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.Date;
import java.util.EnumSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jp.drarelor.appdoit.model.Script;
import jp.drarelor.appdoit.model.ScriptManager;
import jp.drarelor.appdoit.model.ScriptObjects;
import jp.drarelor.appdoit.scripting.UIFactory;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

@SuppressWarnings("serial")
public abstract class ScriptEditorPanel extends JPanel {

	/**
	 * Tab width in columns, applied to the text area in init.
	 */
	public static final int DEFAULT_TAB_SIZE = 4;
	
	/**
	 * Action that stores any pending edits and then runs the script; it needs the panel's observer
	 * to do the flush, so a null observer is rejected.
	 */
	private class RunAction extends AbstractAction {

		private static final long serialVersionUID = 1L;
		private ChangeObserver observer;
		
		public RunAction(ChangeObserver observer) {
			super("実行");
			if(observer == null) {
				throw new IllegalArgumentException();
			}
			this.observer = observer;
			this.putValue(Action.LARGE_ICON_KEY, new ImageIcon(RunAction.class.getClassLoader().getResource("jp/drarelor/tarp/desktop/icons/control_play.png")));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if(event == null) {
				throw new IllegalArgumentException();
			}
			try {
				// Flushing first makes the script hold the text and name now shown before it runs;
				// otherwise an edit younger than SAVE_INTERVAL would not yet be in the script.
				observer.update();
				script.run(new ScriptObjects());
				// The timestamp is taken after run returns, so the status shows completion time;
				// the label change is posted to the event dispatch thread.
				final long executed = System.currentTimeMillis();
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						statusLabel.setText(new StringBuilder("実行を完了しました: ").append(new Date(executed)).toString());
					}
					
				});
			}
			catch(InterruptedException e) {
				showDialogOnEventDispatchThread(e);
			}
			catch(IOException e) {
				showDialogOnEventDispatchThread(e);
			}
		}
		
	}
	
	/**
	 * Tracks unsaved changes: updated holds the time of the last edit in milliseconds, or null
	 * when nothing is pending. Every method that reads or writes it is synchronized on the
	 * observer, so timer ticks, key releases, the run action and stop cannot save the same change
	 * twice.
	 */
	private class ChangeObserver implements ActionListener, DocumentListener, KeyListener {

		private Timer timer;
		private Long updated;
		
		public ChangeObserver() {
			// Swing Timer that repeatedly calls actionPerformed on the event dispatch thread every
			// 1000 ms once started.
			this.timer = new Timer(1000, this);
			this.updated = null;
		}

		/**
		 * Saves at once, ignoring the quiet period; returns without saving when nothing is
		 * pending.
		 */
		public synchronized void update() throws IOException {
			if(updated == null) {
				return;
			}
			// Cleared before saving, so if save throws, the change is written again only after a
			// further edit.
			updated = null;
			save();
		}

		public void start() {
			this.timer.start();
		}

		@Override
		public synchronized void changedUpdate(DocumentEvent event) {
			this.updated = System.currentTimeMillis();
		}

		@Override
		public synchronized void insertUpdate(DocumentEvent event) {
			this.updated = System.currentTimeMillis();
		}

		@Override
		public synchronized void removeUpdate(DocumentEvent event) {
			this.updated = System.currentTimeMillis();
		}

		@Override
		public synchronized void actionPerformed(ActionEvent event) {
			if(this.updated == null) {
				return;
			}
			// Saves only once the last edit is at least SAVE_INTERVAL old. Example: edits at t=0
			// and t=10 000 ms; ticks up to t=39 000 see a gap under 30 000 and return, and the
			// first tick at or after t=40 000 saves. Continued typing keeps postponing the save.
			if(System.currentTimeMillis() - this.updated < ScriptEditorPanel.SAVE_INTERVAL) {
				return;
			}
			this.updated = null;
			// ON EDT
			try {
				save();
			}
			catch(IOException e) {
				showDialogOnEventDispatchThread(e);
			}
		}

		@Override
		public void keyTyped(KeyEvent event) {
			;
		}

		@Override
		public void keyPressed(KeyEvent event) {
			;
		}

		@Override
		public void keyReleased(KeyEvent event) {
			// This listener is attached only to the name field, so pressing Enter there commits
			// the name immediately.
			if(event.getKeyCode() == KeyEvent.VK_ENTER) {
				try {
					update();
				}
				catch(IOException e) {
					showDialogOnEventDispatchThread(e);
				}
			}
		}

		/**
		 * Stops the timer before flushing, so no tick can run after the final save.
		 */
		public synchronized void stop() {
			this.timer.stop();
			if(this.updated == null) {
				return;
			}
			this.updated = null;
			try {
				save();
			}
			catch(IOException e) {
				showDialogOnEventDispatchThread(e);
			}
		}
		
	}
	
	/**
	 * Context handed to the UIFactory. The full form goes to startEditing. The no-argument form
	 * goes to endEditing: its getFrame returns null, and its getScriptManager and getNorthPanel
	 * throw UnsupportedOperationException. The other getters read the panel's fields at call time.
	 */
	private class ContextImpl implements UIFactory.ScriptEditorContext {

		private JFrame frame;
		private ScriptManager scriptManager;
		private JPanel northPanel;
		
		public ContextImpl() {
			this.frame = null;
			this.scriptManager = null;
			this.northPanel = null;
		}
		
		public ContextImpl(JFrame frame, ScriptManager scriptManager, JPanel northPanel) {
			if(frame == null || scriptManager == null || northPanel == null) {
				throw new IllegalArgumentException();
			}
			this.frame = frame;
			this.scriptManager = scriptManager;
			this.northPanel = northPanel;
		}

		@Override
		public JFrame getFrame() {
			return this.frame;
		}

		@Override
		public ScriptManager getScriptManager() {
			if(this.scriptManager == null) {
				throw new UnsupportedOperationException();
			}
			return this.scriptManager;
		}

		@Override
		public RSyntaxTextArea getTextArea() {
			return textArea;
		}

		@Override
		public JPanel getNorthPanel() {
			if(this.northPanel == null) {
				throw new UnsupportedOperationException();
			}
			return this.northPanel;
		}

		@Override
		public JTextField createNameField() {
			// The field is stored on the panel so save() copies its text into the script. It feeds
			// the observer both document changes (timed save) and key releases (Enter saves). A
			// second call replaces the stored field.
			nameField = new JTextField(script.getName());
			nameField.getDocument().addDocumentListener(observer);
			nameField.addKeyListener(observer);
			return nameField;
		}

		@Override
		public EditorToolBar getToolBar() {
			return toolBar;
		}

		@Override
		public Script getScript() {
			return script;
		}

		@Override
		public Action createRunAction() {
			return new RunAction(observer);
		}

		@Override
		public Action createRemoveAction() {
			// Remove action bound to this panel's script, reporting errors through the panel's
			// dialog hook.
			return new RemoveAction(ownerModel) {

				private static final long serialVersionUID = 1L;

				@Override
				protected Script getCurrentScript() {
					return script;
				}

				@Override
				protected void showDialog(Throwable e) {
					showDialogOnEventDispatchThread(e);
				}
				
			};
		}

		@Override
		public Action createDuplicateAction() {
			return new DuplicateAction(ownerModel) {

				private static final long serialVersionUID = 1L;

				@Override
				protected Script getCurrentScript() {
					return script;
				}

				@Override
				protected void showDialog(Throwable e) {
					showDialogOnEventDispatchThread(e);
				}
				
			};
		}

		@Override
		public JComponent createTypeSelectionBox() throws IOException {
			// The current extension point is selected before the listener is added, so building
			// the box does not write it back to the script.
			JComboBox typeBox = new JComboBox(createExtensionPointModel());
			typeBox.setSelectedItem(new ExtensionPointItem(script.getExtensionPoint()));
			typeBox.addItemListener(new ItemListenerImpl(typeBox));
			return typeBox;
		}
		
	}
	
	/**
	 * Writes the chosen extension point to the script and refreshes the list model so the table
	 * shows it. Null or foreign selections are ignored.
	 */
	private class ItemListenerImpl implements ItemListener {

		private JComboBox comboBox;
		
		public ItemListenerImpl(JComboBox comboBox) {
			super();
			if(comboBox == null) {
				throw new IllegalArgumentException();
			}
			this.comboBox = comboBox;
		}

		@Override
		public void itemStateChanged(ItemEvent event) {
			if(event == null) {
				throw new IllegalArgumentException();
			}
			Object selectedObject = this.comboBox.getSelectedItem();
			if(selectedObject == null) {
				return;
			}
			if(!(selectedObject instanceof ExtensionPointItem)) {
				return;
			}
			ExtensionPointItem selected = (ExtensionPointItem)selectedObject;
			try {
				script.setExtensionPoint(selected.getPoint());
				ownerModel.update();
			}
			catch(IOException e) {
				showDialogOnEventDispatchThread(e);
			}
		}
		
	}
	
	private static final long serialVersionUID = 1L;
	/**
	 * Quiet period of 30 000 ms after the last edit before a timer-driven save.
	 */
	private static final long SAVE_INTERVAL = 30 * 1000;
	
	private UIFactory uiFactory;
	private Script script;
	private ScriptListModel ownerModel;
	private RSyntaxTextArea textArea;
	private JTextField nameField;
	private EditorToolBar toolBar;
	private JLabel statusLabel;
	private ChangeObserver observer;
	
	/**
	 * Every argument is required; the text area, name field and observer start as null and are
	 * filled in by init.
	 */
	public ScriptEditorPanel(JFrame frame, UIFactory uiFactory, ScriptManager scriptManager, Script script, ScriptListModel ownerModel, EditorToolBar toolBar, JLabel statusLabel) throws IOException {
		super(new BorderLayout());
		if(frame == null || uiFactory == null || script == null || scriptManager == null || ownerModel == null || toolBar == null || statusLabel == null) {
			throw new IllegalArgumentException();
		}
		this.uiFactory = uiFactory;
		this.script = script;
		this.ownerModel = ownerModel;
		this.textArea = null;
		this.nameField = null;
		this.toolBar = toolBar;
		this.statusLabel = statusLabel;
		this.observer = null;
		
		init(frame, scriptManager);
	}

	private void init(JFrame frame, ScriptManager scriptManager) throws IOException {
		if(frame == null || scriptManager == null) {
			throw new IllegalArgumentException();
		}
		this.textArea = new RSyntaxTextArea(20, 60);
		this.textArea.setTabSize(ScriptEditorPanel.DEFAULT_TAB_SIZE);
		// When the manager returns no MIME type, the text area keeps its default style.
		String mimeType = scriptManager.getLanguageMimeType(this.script.getLanguage());
		if(mimeType != null) {
			this.textArea.setSyntaxEditingStyle(mimeType);
		}
		this.textArea.setCodeFoldingEnabled(true);
		this.textArea.setAntiAliasingEnabled(true);
		this.textArea.setText(this.script.getCode());
		this.textArea.setCaretPosition(0);
		// Clearing undo history after loading means Undo cannot revert the editor to empty.
		this.textArea.discardAllEdits();
		RTextScrollPane scrollPane = new RTextScrollPane(this.textArea);
		scrollPane.setFoldIndicatorEnabled(true);
		this.add(BorderLayout.CENTER, scrollPane);

		this.observer = new ChangeObserver();
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		this.add(BorderLayout.NORTH, buttonPanel);
		// Attached after setText, so loading the script's code does not count as an unsaved
		// change.
		this.textArea.getDocument().addDocumentListener(this.observer);

		// The button panel becomes the context's north panel, where the factory can place
		// controls.
		this.uiFactory.startEditing(new ContextImpl(frame, scriptManager, buttonPanel));
		// Started last, so a failed construction leaves no timer running.
		observer.start();
	}
	
	/**
	 * Returns early when no observer was created. Otherwise stop flushes pending edits before
	 * endEditing receives the empty context.
	 */
	public void dispose() {
		if(this.observer == null) {
			return;
		}
		
		this.observer.stop();
		try {
			this.uiFactory.endEditing(new ContextImpl());
		}
		catch(IOException e) {
			showDialogOnEventDispatchThread(e);
		}
	}

	/**
	 * A script type enum with three constants yields four items: the null item first, then the
	 * constants in declaration order as EnumSet iterates them.
	 */
	private ComboBoxModel createExtensionPointModel() {
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		model.addElement(new ExtensionPointItem(null));
		for(Script.ExtensionPoint point : EnumSet.allOf(Script.ExtensionPoint.class)) {
			model.addElement(new ExtensionPointItem(point));
		}
		return model;
	}
	
	/**
	 * The name is copied only once createNameField has run. ownerModel.update drops the list cache
	 * and fires a table change. The status text is posted to the event dispatch thread.
	 */
	private void save() throws IOException {
		if(this.nameField != null) {
			this.script.setName(this.nameField.getText());
		}
		this.script.setCode(this.textArea.getText());
		this.ownerModel.update();
		final long saved = System.currentTimeMillis();
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				statusLabel.setText(new StringBuilder("変更を保存しました: ").append(new Date(saved)).toString());
			}
			
		});
	}
	
	protected abstract void showDialogOnEventDispatchThread(Throwable e);
	
	@Override
	public void requestFocus() {
		this.textArea.requestFocus();
	}

}
