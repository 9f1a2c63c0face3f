/*
 * Manages a directory of script files and hands out one FileScript object per file name, created
 * through the subclass factory and reused on later lookups. New scripts get the first unused name
 * formed from a prefix and a counter, and start with the subclass's initial text. Listing selects
 * files by supported extension and returns them newest first. Listeners are held in a list guarded
 * by the object's lock and passed to subclasses as a snapshot array.
 */
package jp.drarelor.appdoit.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.drarelor.appdoit.model.Script;
import jp.drarelor.appdoit.model.ScriptManager;
import jp.drarelor.appdoit.model.ScriptManagerListener;
import jp.drarelor.appdoit.util.IOUtils;

/**
 * <p>ファイルで永続化されたスクリプト管理オブジェクトを表します。</p>
 * 
 */
public abstract class FileScriptManager implements ScriptManager {

    /** スクリプトのディレクトリです。*/
    private File dir;
    /** 初期スクリプトの名前接頭辞です。*/
    private String initialScriptNamePrefix;
    /** ファイル名とスクリプトのマップです。*/
    private Map<String, FileScript> scripts;
    /** リスナーのリストです。*/
    private List<ScriptManagerListener> listeners;


    /**
     * <p>指定のファイルに永続化されたスクリプト管理オブジェクトを新規に作成します。</p>
     * 
     * @param file ファイル
     */
    public FileScriptManager(File file) throws IOException {
        // Fields are initialised before the directory check; a path that is not an existing
        // directory aborts construction with IOException.
        if (file == null) {
            throw new IllegalArgumentException();
        }
        dir = file;
        initialScriptNamePrefix = "新規スクリプト";
        scripts = new HashMap<String, FileScript>();
        listeners = new ArrayList<ScriptManagerListener>();
        if (!file.isDirectory()) {
            throw new IOException("ディレクトリではありません: " + file);
        }
    }

    /**
     * <p>新規作成された際の初期スクリプトの名前接頭辞を取得します。</p>
     * 
     * @return 名前接頭辞
     */
    public String getInitialScriptNamePrefix() {
        return initialScriptNamePrefix;
    }

    /**
     * <p>新規作成された際の初期スクリプトの名前接頭辞を設定します。</p>
     * 
     * @param initialScriptNamePrefix 名前接頭辞
     */
    public void setInitialScriptNamePrefix(String initialScriptNamePrefix) {
        this.initialScriptNamePrefix = initialScriptNamePrefix;
    }

    @Override
    public Script createScript(String language) throws IOException {
        if (language == null) {
            throw new IllegalArgumentException();
        }
        // Names are tried as prefix1, prefix2 and so on, stopping at the first whose file does not
        // exist; if prefix1.js already exists, the script becomes prefix2.js.
        int i = 1;
        String ext;
        File file;
        while (true) {
            // The bound stops the counter before it can overflow int.
            if (i >= Integer.MAX_VALUE - 1) {
                throw new IOException("スクリプトはこれ以上作成できません");
            }
            final String name = initialScriptNamePrefix + i;
            ext = getExtensionFromLanguage(language);
            // A prefix containing a separator or wildcard character makes getFile throw
            // IOException here.
            file =  FileScript.getFile(dir, name, ext);
            if (!file.exists()) {
                break;
            }
            i++;
        }
        // The file is written with its initial text before a FileScript is made, because the
        // FileScript constructor requires the file to exist.
        OutputStream out = new FileOutputStream(file);
        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, FileScript.ENCODING));
            writer.write(getInitialScript(ext));
            writer.flush();
        }
        finally {
            IOUtils.close(out);
            out = null;
        }
        return getFileScript(file);
    }

    @Override
    public Iterable<Script> getScripts() throws IOException {
        ArrayList<FileScript> s = new ArrayList<FileScript>();
        for (File f : dir.listFiles()) {
            boolean matched = false;
            for (String ext : getSupportedExtensions()) {
                // File names are lowercased before the suffix test, so "Foo.JS" matches an
                // extension given as "js"; properties files end in ".properties" and are left out
                // unless that is a supported extension.
                if (f.getName().toLowerCase().endsWith("." + ext)) {
                    matched = true;
                    break;
                }
            }
            if (matched) {
                s.add(getFileScript(f));
            }
        }
        // FileScript sorts oldest first by modification time, so copying the list in reverse
        // yields the newest script first.
        Collections.sort(s);
        ArrayList<Script> r = new ArrayList<Script>();
        for (int i = s.size() - 1; i >= 0; i--) {
            r.add(s.get(i));
        }
        return r;
    }

    @Override
    public synchronized void addScriptManagerListener(ScriptManagerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        listeners.add(listener);
    }

    @Override
    public synchronized void removeScriptManagerListener(ScriptManagerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        listeners.remove(listener);
    }

    /**
     * <p>スクリプトを取得します。</p>
     * 
     * @param file ファイル
     * @return スクリプト
     * @throws IOException 入出力で問題が発生した場合です。
     */
    private FileScript getFileScript(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException();
        }
        // The cache is keyed by file name; a cached object whose file has since changed, such as
        // after setName, is replaced by a fresh one for this file.
        FileScript script = scripts.get(file.getName());
        if (script == null || !script.getFile().equals(file)) {
            script = createFileScript(file);
            scripts.put(file.getName(), script);
        }
        return script;
    }

    /**
     * <p>スクリプトを生成します。</p>
     * 
     * @param file ファイル
     * @return スクリプト
     * @throws IOException 入出力で問題が発生した場合です。
     */
    protected abstract FileScript createFileScript(File file) throws IOException;

    /**
     * <p>言語から拡張子を取得します。</p>
     * 
     * @param language 言語
     * @return 拡張子
     * @throws IOException 入出力で問題が発生した場合です。
     */
    protected abstract String getExtensionFromLanguage(String language) throws IOException;

    /**
     * <p>サポートする拡張子を取得します。</p>
     * 
     * @return 拡張子
     * @throws IOException 入出力で問題が発生した場合です。
     */
    protected abstract Iterable<String> getSupportedExtensions() throws IOException;

    /**
     * <p>初期スクリプトを作成します。</p>
     * 
     * @param ext スクリプトの拡張子
     * @return スクリプト
     * @exception IOException 入出力で例外が発生した場合です。
     */
    protected String getInitialScript(String ext) throws IOException {
        if (ext == null) {
            throw new IllegalArgumentException();
        }
        // The default initial text is empty for every extension; subclasses can override this to
        // supply a template.
        return "";
    }

    /**
     * <p>リスナーの配列を取得します。</p>
     * 
     * @return リスナーの配列
     */
    protected synchronized ScriptManagerListener[] getListeners() {
        // A copy is returned, so callers can notify listeners outside the lock while others are
        // added or removed.
        return listeners.toArray(new ScriptManagerListener[0]);
    }
}
