/*
 * Builds the script manager window: a script list on the left, the selected script's content panel
 * at the upper right and a scrolling console at the lower right, with a toolbar on top and a
 * status label at the bottom. Construction runs init, which picks a language, wires the list
 * panel's selection events into the content container, routes the manager's stdout and stderr
 * forwarding into the console, and finally hands a ContextImpl to the UI factory's start. Window
 * events then drive the console's lifecycle: closing disposes the console and stops forwarding,
 * and showing the window again restarts forwarding into the same console. Exceptions caught by the
 * inner listeners and panels are passed to the subclass's showDialogOnEventDispatchThread.
 */
package jp.drarelor.appdoit.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

import jp.drarelor.appdoit.model.Script;
import jp.drarelor.appdoit.model.ScriptManager;
import jp.drarelor.appdoit.scripting.UIFactory;

/**
 * スクリプトを管理するJFrame
 */
public abstract class ManagerDialog extends JFrame {
    /**
     * シリアルID
     */
    private static final long serialVersionUID = 1L;
    /**
     * デフォルトのタイトル文字列
     */
    public static final String TITLE = "appdoit";
    /**
     * スクリプトを作成するためのUIファクトリ
     */
    private UIFactory uiFactory;
    /**
     * スクリプト管理オブジェクト
     */
    private ScriptManager manager;
    /**
     * 選択されたスクリプトの内容情報を配置するためのコンテンツコンテナ
     */
    private JPanel contentContainer;
    /**
     * ステータスラベル
     */
    private JLabel statusLabel;
    /**
     * スクリプト編集時に使用する工具箱
     */
    private EditorToolBar toolBar;
    /**
     * ウインドウが閉じられる時に実行されるリスナ
     */
    private CloseListener closeListener;

    /**
     * 指定したUIコンポーネントが含まれるダイアログを返す
     * @param comp UIコンポーネント
     * @return UIコンポーネントが含まれるダイアログ，見つからない場合は{@code null}
     */
    public static ManagerDialog getOwner(Component comp) {
        // A null component is rejected outright; null is returned only when the walk reaches a
        // component with no parent that is not a ManagerDialog.
        if (comp == null) { throw new IllegalArgumentException(); }
        if (comp instanceof ManagerDialog) { return (ManagerDialog)comp; }
        // Each recursive call moves up one parent, so a button nested in panels inside this
        // frame's content pane reaches the frame after several steps, while a component in some
        // other top-level window ends at a parent-less root and yields null.
        Component parent = comp.getParent();
        if (parent == null) { return null; }
        return getOwner(parent);
    }

    /**
     * 新しいマネージャダイアログを作成する
     * @param owner 親のウインドウ
     * @param uiFactory スクリプトを作成するためのUIファクトリ
     * @param manager スクリプト管理オブジェクト
     * @throws IOException 入出力エラーが発生した場合
     */
    public ManagerDialog(Dialog owner, UIFactory uiFactory, ScriptManager manager) throws IOException {
        super(TITLE);
        // Both collaborators are required because init uses them at once; checking here turns a
        // null into an IllegalArgumentException before any UI is built.
        if (uiFactory == null) { throw new IllegalArgumentException(); }
        if (manager == null) { throw new IllegalArgumentException(); }
        this.uiFactory = uiFactory;
        this.manager = manager;

        // These fields are only given real values inside init, which fills them in layout order
        // before any listener can read them.
        contentContainer = null;
        statusLabel = null;
        toolBar = null;
        closeListener = null;

        // If no language is available, init throws IOException, which propagates out of the
        // constructor, so no half-built frame is returned.
        init();
    }

    /**
     * 新しいマネージャダイアログを作成する
     * @param owner 親のウインドウ
     * @param uiFactory スクリプトを作成するためのUIファクトリ
     * @param manager スクリプト管理オブジェクト
     * @throws IOException 入出力エラーが発生した場合
     */
    public ManagerDialog(Frame owner, UIFactory uiFactory, ScriptManager manager) throws IOException {
        // Same body as the Dialog variant; the Frame-typed parameter lets callers pass a Frame or
        // JFrame reference, including a JFrame-typed null.
        super(TITLE);
        if (uiFactory == null) { throw new IllegalArgumentException(); }
        if (manager == null) { throw new IllegalArgumentException(); }
        this.uiFactory = uiFactory;
        this.manager = manager;

        contentContainer = null;
        statusLabel = null;
        toolBar = null;
        closeListener = null;

        init();
    }

    /**
     * 新しいマネージャダイアログを作成する
     * @param owner 親のウインドウ
     * @param uiFactory スクリプトを作成するためのUIファクトリ
     * @param manager スクリプト管理オブジェクト
     * @throws IOException 入出力エラーが発生した場合
     */
    public ManagerDialog(Window owner, UIFactory uiFactory, ScriptManager manager) throws IOException {
        // Same body as the other two constructors, accepting any Window as the declared owner.
        super(TITLE);
        if (uiFactory == null) { throw new IllegalArgumentException(); }
        if (manager == null) { throw new IllegalArgumentException(); }
        this.uiFactory = uiFactory;
        this.manager = manager;

        contentContainer = null;
        statusLabel = null;
        toolBar = null;
        closeListener = null;

        init();
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // The close listener holds the script list panel, so disposing it releases the panel;
        // clearing the field makes a second dispose call skip this step and only run the
        // superclass dispose.
        if (closeListener != null) {
            closeListener.dispose();
            closeListener = null;
        }
        super.dispose();
    }

    /**
     * ダイアログを表示する
     * @param e ダイアログに表示する例外
     */
    protected abstract void showDialogOnEventDispatchThread(Throwable e);

    /**
     * ダイアログの初期化を行う
     * <p>UIを作成して設定する
     * <p>左にスクリプトリスト，右上にスクリプトの内容情報，右下にコンソールを配置する
     *
     * @throws IOException 入出力エラーが発生した場合
     */
    private void init() throws IOException {
        // ダイアログを水平方向に分割
        JSplitPane baseSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // Fixed pixel width of the script list on the left.
        baseSplitPane.setDividerLocation(200);
        // 右のコンポーネントを上下に分割
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        // Fixed pixel height of the content area above the console.
        splitPane.setDividerLocation(300);

        // デフォルトの言語名を取得
        String lang = this.manager.getDefaultLanguage();
        // デフォルトがなければサポートされている最後の言語を使い，1つもなければ例外を投げる
        if (lang == null) {
            // With no default, the loop keeps overwriting lang so the last supported language
            // wins; for the in-memory manager, which returns null as its default and lists
            // ECMAScript then TestLanguage, lang becomes TestLanguage.
            for (String l : this.manager.getSupportedLanguages()) {
                lang = l;
            }
            // lang can still be null here only when the supported list was empty, in which case
            // construction fails with IOException.
            if (lang == null) {
                throw new IOException("サポートされている言語が1つもありません: " + lang);
            }
        }

        // ステータスバーを作成
        this.statusLabel = new JLabel("  ");
        // ツールバーを作成
        this.toolBar = new EditorToolBar();
        // スクリプトリストを作成
        ScriptListPanel scriptListPanel = new ScriptListPanel(this.uiFactory, this.manager, lang, this.toolBar, this.statusLabel) {
            /**
             * シリアルID
             */
            private static final long serialVersionUID = 1L;
            /**
             * ダイアログを表示する
             * @param e ダイアログに表示する例外
             */
            protected void showDialogOnEventDispatchThread(Throwable e) {
                // Errors raised by the list panel go to this frame's abstract handler, so the
                // concrete subclass decides how they are shown.
                ManagerDialog.this.showDialogOnEventDispatchThread(e);
            }
        };
        baseSplitPane.setLeftComponent(scriptListPanel);
        // The right side is itself the vertical split holding the content container above and the
        // console below.
        baseSplitPane.setRightComponent(splitPane);

        // 上側はスクロールしない
        this.contentContainer = new JPanel(new BorderLayout());
        // This panel is the single slot that ContentListener swaps content panels into; it is
        // added directly, without a scroll pane.
        splitPane.setTopComponent(this.contentContainer);

        // コンソールを設定
        final ConsoleTextArea console = new ConsoleTextArea() {
            /**
             * シリアルID
             */
            private static final long serialVersionUID = 1L;
            /**
             * ダイアログを表示する
             * @param e ダイアログに表示する例外
             */
            protected void showDialogOnEventDispatchThread(Throwable e) {
                // The console reports its errors through the same frame-level handler as the list
                // panel.
                ManagerDialog.this.showDialogOnEventDispatchThread(e);
            }
        };
        // The console's current keymap becomes the parent of a new keymap, so any key not rebound
        // below falls back to the default bindings; if the console has no keymap, none of these
        // shortcuts are installed.
        Keymap defaultKeyMap = console.getKeymap();
        if (defaultKeyMap != null) {
            // addKeymap with a name also registers the new keymap under Console in
            // JTextComponent's shared keymap table.
            Keymap customKeyMap = JTextComponent.addKeymap("Console", defaultKeyMap);
            // CTRL + V，SHIFT + INSERTでの貼り付けを無効にする
            Action pasteAction = new AbstractAction("Paste") {
                private static final long serialVersionUID = 1L;
                public void actionPerformed(ActionEvent e) {
                }
            };
            customKeyMap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK), pasteAction);
            customKeyMap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_DOWN_MASK), pasteAction);
            // CTRL + C，CTRL + INSERTでコピー
            Action copyAction = new AbstractAction("Copy") {
                private static final long serialVersionUID = 1L;
                public void actionPerformed(ActionEvent e) {
                    // Delegates to JTextComponent.copy, which places the current selection on the
                    // system clipboard.
                    console.copy();
                }
            };
            customKeyMap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), copyAction);
            customKeyMap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.CTRL_DOWN_MASK), copyAction);
            // CTRL + X，SHIFT + DELETEで切り取り
            Action cutAction = new AbstractAction("Cut") {
                private static final long serialVersionUID = 1L;
                public void actionPerformed(ActionEvent e) {
                    // Delegates to JTextComponent.cut for the console's current selection.
                    console.cut();
                }
            };
            customKeyMap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK), cutAction);
            customKeyMap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_DOWN_MASK), cutAction);

            // The custom keymap replaces the console's keymap only after all six keystrokes are
            // bound.
            console.setKeymap(customKeyMap);
        }

        // 選択リスナを登録
        scriptListPanel.addScriptListPanelListener(new ContentListener());

        // コンソールエリアはスクロールさせる
        JScrollPane consoleScrollPane = new JScrollPane(console);
        // Only the console scrolls; CloseListener later moves this pane's vertical bar to its
        // maximum so the newest output is visible.
        splitPane.setBottomComponent(consoleScrollPane);

        // コンテントペインに配置する
        Container container = getContentPane();
        // Toolbar on top, the split panes in the center and a right-aligned status label at the
        // bottom; the label's two-space initial text gives it a visible height before any status
        // is shown.
        container.setLayout(new BorderLayout());
        container.add(BorderLayout.NORTH, toolBar);
        container.add(BorderLayout.CENTER, baseSplitPane);
        JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        statusPanel.add(this.statusLabel);
        container.add(BorderLayout.SOUTH, statusPanel);

        // ウインドウリスナを登録
        this.closeListener = new CloseListener(
            scriptListPanel, console, consoleScrollPane);
        // Registered before forwarding starts; it disposes the console on closing and restarts
        // forwarding into it when the window comes back.
        addWindowListener(this.closeListener);
        // 標準出力転送
        ScriptManager.ForwardingStatus status = manager.startStdoutForwarding(console.getOutputStream(ConsoleTextArea.Stream.STDOUT));
        // Each forwarding status gets its own ForwardingListener, which stops it on the first
        // close event; without it, forwarding would continue after the window is closed.
        addWindowListener(new ForwardingListener(status));
        // 標準エラー出力転送
        status = manager.startStderrForwarding(console.getOutputStream(ConsoleTextArea.Stream.STDERR));
        // Stderr is handled the same way; after this the factory's start receives a context built
        // from the finished list panel and console, so the toolbar, console and list all exist
        // when the factory sees them.
        addWindowListener(new ForwardingListener(status));

        // 開始したことを通知
        uiFactory.start(new ContextImpl(scriptListPanel, console));
    }

    /**
     * Tracks whether the console is live: active starts true, becomes false when the window is
     * closing, and is set back to true by startProxies once forwarding has been restarted.
     */
    private class CloseListener extends WindowAdapter {
        private ScriptListPanel scriptListPanel;
        private ConsoleTextArea textArea;
        private JScrollPane scrollPane;
        private boolean active;

        public CloseListener(ScriptListPanel scriptListPanel, ConsoleTextArea textArea, JScrollPane scrollPane) {
            if (scriptListPanel == null) { throw new IllegalArgumentException(); }
            if (textArea == null) { throw new IllegalArgumentException(); }
            if (scrollPane == null) { throw new IllegalArgumentException(); }
            this.scriptListPanel = scriptListPanel;
            this.textArea = textArea;
            this.scrollPane = scrollPane;
            active = true;
        }

        /**
         * Called from the frame's dispose, not from a window event, so merely closing (hiding) the
         * window leaves the list panel intact.
         */
        public void dispose() {
            scriptListPanel.dispose();
        }

        @Override
        public void windowClosing(WindowEvent event) {
            if (event == null) { throw new IllegalArgumentException(); }
            try {
                // The console is disposed before active is cleared; if that throws IOException,
                // active stays true, the factory's end is not called and startProxies will not
                // restart forwarding. On success, end receives a ContextImpl without list panel or
                // console, whose create methods throw UnsupportedOperationException.
                textArea.dispose();
                active = false;

                // 通知
                uiFactory.end(new ContextImpl());
            } catch(IOException e) {
                ManagerDialog.this.showDialogOnEventDispatchThread(e);
            }
        }

        @Override
        public void windowOpened(WindowEvent event) {
            if (event == null) { throw new IllegalArgumentException(); }
            // On the first opening active is still true, so only the scroll happens and
            // startProxies returns at once; after a close, active is false, this scroll is skipped
            // and startProxies restarts forwarding and scrolls by itself.
            if (active) {
                // 最終行へスクロール
                scrollPaneToBottom();
            }
            startProxies();
        }

        @Override
        public void windowActivated(WindowEvent event) {
            if (event == null) { throw new IllegalArgumentException(); }
            // A window-opened event is delivered only the first time a window becomes visible, so
            // after a close and a later show it is this activation event that restarts forwarding.
            startProxies();
        }

        private void scrollPaneToBottom() {
            // Deferred with invokeLater so the scroll runs after pending event-thread work such as
            // layout and text updates, when the bar's maximum reflects the current content.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
                }
            });
        }

        private void startProxies() {
            // Forwarding is already running unless a close has cleared active.
            if (active) { return; }
            try {
                // 標準出力転送再開
                ScriptManager.ForwardingStatus status = manager.startStdoutForwarding(textArea.getOutputStream(ConsoleTextArea.Stream.STDOUT));
                // Each restart adds another listener. Each stops its own forwarding when the window
                // is closed, so a hidden window forwards nothing until it is shown again.
                addWindowListener(new ForwardingListener(status));
                // 標準エラー出力転送再開
                status = manager.startStderrForwarding(textArea.getOutputStream(ConsoleTextArea.Stream.STDERR));
                addWindowListener(new ForwardingListener(status));

                // active is set only after both streams restart and the scroll is queued; if
                // either start throws IOException, active stays false and the next activation
                // tries again.
                scrollPaneToBottom();
                active = true;
            } catch(IOException e) {
                ManagerDialog.this.showDialogOnEventDispatchThread(e);
            }
        }

    }

    /**
     * Stops one forwarding status the first time the window is closed, whether it is hidden or
     * disposed.
     */
    private class ForwardingListener extends WindowAdapter {
        private ScriptManager.ForwardingStatus status;

        public ForwardingListener(ScriptManager.ForwardingStatus status) {
            if (status == null) { throw new IllegalArgumentException(); }
            this.status = status;
        }

        @Override
        public void windowClosing(WindowEvent event) {
            // Closing is sent through the same stop logic, so forwarding stops when the frame is
            // only hidden, which fires a closing event but no closed event.
            windowClosed(event);
        }

        @Override
        public void windowClosed(WindowEvent event) {
            if (event == null) { throw new IllegalArgumentException(); }
            // The status is cleared only after stop returns normally; if stop is interrupted, the
            // status is kept and the next close event retries it.
            if (this.status == null) { return; }
            // 転送を停止する
            try {
                status.stop();
                status = null;
            } catch(InterruptedException e) {
                ManagerDialog.this.showDialogOnEventDispatchThread(e);
            }
        }

    }

    /**
     * コンテントリスナ
     */
    private class ContentListener implements ScriptListPanelListener {
        /**
         * 新しい選択リスナオブジェクトを作成する
         */
        public ContentListener() {
        }

        /**
         * {@inheritDoc}
         */
        public void deactivateContentPanel(ScriptListPanel source) {
            if (source == null) { throw new IllegalArgumentException(); }
            // removeAll before adding keeps at most one component in the content slot.
            contentContainer.removeAll();
            // An empty placeholder panel fills the slot whenever the list panel deactivates
            // content, so the previous script's panel does not stay visible.
            contentContainer.add(new JPanel(), BorderLayout.CENTER);
            // レイアウト反映
            contentContainer.invalidate();
            // invalidate only marks the container; validating its parent, the vertical split pane,
            // lays it out again so the swap shows at once.
            contentContainer.getParent().validate();
        }
    
        /**
         * {@inheritDoc}
         */
        public void activateContentPanel(ScriptListPanel source, JPanel panel) {
            if (source == null) { throw new IllegalArgumentException(); }
            if (panel == null) { throw new IllegalArgumentException(); }
            contentContainer.removeAll();
            contentContainer.add(panel, BorderLayout.CENTER);
            // レイアウト反映
            contentContainer.invalidate();
            contentContainer.getParent().validate();
        }
    }

    /**
     * UIFactory用の<code>Context</code>と
     * {@link UIFactory.ScriptList}の実装
     */
    private class ContextImpl implements UIFactory.ScriptListContext, UIFactory.ScriptList {
        /**
         * Both stay null in the completion context made by the no-argument constructor.
         */
        private ScriptListPanel scriptListPanel;
        private ConsoleTextArea consoleTextArea;

        /**
         * 完了コンテキストを作成する
         */
        public ContextImpl() {
            this.scriptListPanel = null;
            this.consoleTextArea = null;
        }

        /**
         * 新しい実行コンテキストを作成する
         * @param scriptListPanel ScriptListPanel
         * @param consoleTextArea ConsoleTextArea
         */
        public ContextImpl(ScriptListPanel scriptListPanel, ConsoleTextArea consoleTextArea) {
            if (scriptListPanel == null) { throw new IllegalArgumentException(); }
            if (consoleTextArea == null) { throw new IllegalArgumentException(); }
            this.scriptListPanel = scriptListPanel;
            this.consoleTextArea = consoleTextArea;
        }

        /**
         * {@inheritDoc}
         */
        public JFrame getFrame() {
            // The frame, manager and toolbar come from the enclosing frame, so the start and end
            // contexts share them; only the list panel and console differ between the two.
            return ManagerDialog.this;
        }

        /**
         * {@inheritDoc}
         */
        public ScriptManager getScriptManager() {
            return ManagerDialog.this.manager;
        }

        /**
         * {@inheritDoc}
         */
        public UIFactory.ScriptList getScriptList() {
            // The context serves as its own script list view.
            return this;
        }

        /**
         * {@inheritDoc}
         */
        public ConsoleTextArea getConsoleTextArea() {
            // Null for the completion context passed to the factory's end.
            return this.consoleTextArea;
        }

        /**
         * {@inheritDoc}
         */
        public EditorToolBar getToolBar() {
            return ManagerDialog.this.toolBar;
        }

        /**
         * {@inheritDoc}
         */
        public JComponent createLanguageSelectionBox() throws IOException {
            // Each create method needs the list panel and fails with UnsupportedOperationException
            // in the completion context.
            if (this.scriptListPanel == null) { throw new UnsupportedOperationException(); }
            return this.scriptListPanel.createLanguageSelectionBox();
        }

        /**
         * {@inheritDoc}
         */
        public Action createAddScriptAction() {
            if (this.scriptListPanel == null) { throw new UnsupportedOperationException(); }
            return this.scriptListPanel.createAddAction();
        }

        /**
         * {@inheritDoc}
         */
        public Action createSelectedRemoveScriptAction() {
            if (this.scriptListPanel == null) { throw new UnsupportedOperationException(); }
            return this.scriptListPanel.createSelectedRemoveAction();
        }

        /**
         * {@inheritDoc}
         */
        public Action createSelectedRunScriptAction() {
            if (this.scriptListPanel == null) { throw new UnsupportedOperationException(); }
            return this.scriptListPanel.createSelectedRunAction();
        }

        /**
         * {@inheritDoc}
         */
        public Action createSelectedDuplicateScriptAction() {
            if (this.scriptListPanel == null) { throw new UnsupportedOperationException(); }
            return this.scriptListPanel.createSelectedDuplicateAction();
        }

        /**
         * {@inheritDoc}
         */
        public Script getSelected() {
            // Reads the selected view row and scans its columns for the ScriptName cell rather
            // than using a fixed column index; with no selection the row is -1 and the result is
            // null, as it is when no cell in the row is a ScriptName.
            JTable table = this.scriptListPanel.getTable();
            int row = table.getSelectedRow();
            if (row < 0) { return null; }
            for (int column = 0; column < table.getColumnCount(); ++column) {
                Object target = table.getValueAt(row, column);
                if (target instanceof ScriptListModel.ScriptName) {
                    return ((ScriptListModel.ScriptName)target).getScript();
                }
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        public void setSelected(Script script) {
            // Selection is delegated to the list panel.
            this.scriptListPanel.select(script);
        }

    }

}
