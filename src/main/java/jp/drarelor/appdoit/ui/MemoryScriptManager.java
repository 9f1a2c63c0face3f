/*
 * Keeps scripts in an in-memory list and simulates output forwarding so the manager UI can run
 * without a real script engine. Scripts created here share that same list, so their remove and
 * duplicate calls change what getScripts returns. Each stdout or stderr start spawns a thread that
 * writes a numbered line once a second until the returned status is stopped. Listener registration
 * and setting a default language have no effect, and the default language is always null.
 */
package jp.drarelor.appdoit.ui;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.drarelor.appdoit.model.Script;
import jp.drarelor.appdoit.model.ScriptManager;
import jp.drarelor.appdoit.model.ScriptManagerListener;

/**
 * メモリ内にスクリプトを保持するスクリプト管理オブジェクト
 */
public class MemoryScriptManager implements ScriptManager {
    /**
     * Shared with every MemoryScript created here and returned as is by getScripts, so changes
     * made through the scripts are seen by callers.
     */
    private List<Script> scripts;

    /**
     * Create a new MemoryScriptManager object.
     */
    public MemoryScriptManager() {
        this.scripts = new ArrayList<Script>();
    }

    /**
     * スクリプト管理オブジェクトリスナを登録する
     * @param l リスナ
     */
    public void addScriptManagerListener(ScriptManagerListener l) {}

    /**
     * スクリプト管理オブジェクトリスナの登録を解除する
     * @param l リスナ
     */
    public void removeScriptManagerListener(ScriptManagerListener l) {}

    /**
     * 標準出力への出力を開始する
     * @param out 標準出力用のOutputStream
     * @return 標準出力処理ステータス
     */
    public ScriptManager.ForwardingStatus startStdoutForwarding(final OutputStream out) {
        // Each call starts a new non-daemon thread that keeps running, and keeps the JVM alive,
        // until stop is called on the returned status.
        DummyStream stream = new DummyStream(out, "STDOUT");
        new Thread(stream).start();
        return stream;
    }

    /**
     * 標準エラー出力への出力を開始する
     * @param out 標準エラー出力用のOutputStream
     * @return 標準エラー出力処理ステータス
     */
    public ScriptManager.ForwardingStatus startStderrForwarding(OutputStream out) {
        DummyStream stream = new DummyStream(out, "STDERR");
        new Thread(stream).start();
        return stream;
    }

    /**
     * 停止されるまで1秒ごとに接頭辞と番号を書き出す転送
     */
    private class DummyStream implements Runnable, ScriptManager.ForwardingStatus {
        private OutputStream out;
        private String prefix;
        /**
         * Counted down once by stop; the run loop waits on it with a one-second timeout.
         */
        private CountDownLatch disposed;
    
        public DummyStream(OutputStream out, String prefix) {
            if (out == null) { throw new IllegalArgumentException(); }
            if (prefix == null) { throw new IllegalArgumentException(); }
            this.out = out;
            this.prefix = prefix;
            this.disposed = new CountDownLatch(1);
        }
    
        public void stop() throws InterruptedException {
            this.disposed.countDown();
        }
    
        public void run() {
            try {
                PrintStream pout = new PrintStream(this.out);
                int count = 0;
                // await returns false on each timeout, so one line is written per second: after
                // about three seconds STDOUT0, STDOUT1 and STDOUT2 have been written. Once stop
                // counts down the latch, await returns true and the loop ends.
                while (!this.disposed.await(1000, TimeUnit.MILLISECONDS)) {
                    pout.println(this.prefix + count);
                    ++count;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 新しくスクリプトを作成して返す
     * @param language 言語名
     * @return 新しいスクリプトオブジェクト(<code>null</code>ではない)
     * @throws IOException 入出力エラーが発生した場合
     */
    public Script createScript(String language) throws IOException {
        if (language == null) { throw new IllegalArgumentException(); }
        // Every new script gets the same fixed name; duplicate names are not checked.
        Script script = new MemoryScript("新規スクリプト", language, this.scripts);
        this.scripts.add(script);
        return script;
    }

    /**
     * 提供された言語に対するGUI用の名前を返す
     * @param language 言語指定
     * @return 常に<code>null</code>
     * @throws IOException 入出力エラーが発生した場合
     */
    public String getLanguageUIName(String language) throws IOException {
        return null;
    }

    /**
     * 管理しているスクリプトを列挙する
     * @return スクリプトのイテレータ(<code>null</code>ではない)
     */
    public Iterable<Script> getScripts() throws IOException {
        return this.scripts;
    }
    
    /**
     * サポートしているスクリプトの言語名を列挙する
     * @return サポートしているスクリプト言語名列挙用のオブジェクト
     * @throws IOException 入出力エラーが発生した場合
     */
    public Iterable<String> getSupportedLanguages() throws IOException {
        // A fresh list is built on each call; since getDefaultLanguage returns null, ManagerDialog
        // falls back to the last entry here.
        List<String> r = new ArrayList<String>();
        r.add("ECMAScript");
        r.add("TestLanguage");
        return r;
    }

    /**
     * デフォルトのスクリプト言語名を返す
     * @return デフォルトのスクリプト言語名
     * @throws IOException 入出力エラーが発生した場合
     */
    public String getDefaultLanguage() throws IOException {
        return null;
    }

    /**
     * デフォルトのスクリプト言語を設定する
     * @param language デフォルトの言語(<code>null</code>の場合はデフォルトの指定をなくす)
     * @throws IOException 入出力エラーが発生した場合
     */
    public void setDefaultLanguage(String language) throws IOException {}

    /**
     * 提供された言語に対するMimeTypeを返す
     * @param language 言語指定
     * @throws IOException 入出力エラーが発生した場合
     */
    public String getLanguageMimeType(String language) throws IOException {
        return "text/javascript";
    }

}
