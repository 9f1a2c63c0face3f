/*
 * Runs scripts through javax.script engines found by a ScriptEngineManager built on a given class
 * loader, and answers language questions for the script manager. evaluate() binds helper objects
 * and the caller's objects into an engine obtained per call, runs an optional per-language
 * init.script, then evaluates the code, through the window's JS runner when a window is set.
 * Per-language settings (language.properties, default.script) are searched in the window's
 * directory for each engine extension and cached in maps, while the chosen default language lives
 * in a lazily loaded system.properties file. Window, document and Beitel must all be set for the
 * JS globals to be installed, and every file-based lookup gives null while no window is set.
 */
package jp.drarelor.beitel.app.appdoit.scripting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import jp.drarelor.appdoit.model.Script;
import jp.drarelor.appdoit.model.ScriptEvaluator;
import jp.drarelor.appdoit.model.ScriptManager;
import jp.drarelor.appdoit.model.ScriptObjects;
import jp.drarelor.appdoit.scripting.ScriptAPI;
import jp.drarelor.appdoit.scripting.Utils;
import jp.drarelor.tarp.desktop.ui.ExceptionDialog;
import jp.drarelor.treeeditor.TreeNodeDataManager;
import jp.drarelor.treeeditor.js.JSBeitel;
import jp.drarelor.treeeditor.js.JSDocument;
import jp.drarelor.treeeditor.js.JSRunnable;
import jp.drarelor.treeeditor.js.JSUtils;
import jp.drarelor.treeeditor.js.JSWindow;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class JavaxScriptingEvaluator implements ScriptEvaluator {

    /**
     * Candidates for the suggested default language, compared ignoring case with engine language
     * names.
     */
    final public static String[] DEFAULT_LANGUAGES = new String[]{"ECMAScript", "JavaScript", "RhinoJavaScript"};

    /**
     * Used to discover engines and installed as the thread context class loader while script code
     * runs.
     */
    private ClassLoader classLoader;

    private ScriptEngineManager scriptEngineManager;

    private JSWindow window;

    private JSDocument document;

    private JSBeitel beitel;

    private UISettings uiSettings;

    /**
     * When set, evaluate() exposes the utils and script bindings built from it.
     */
    private ScriptManager repository;

    /**
     * Loaded on first use from system.properties; stays null while no window is set.
     */
    private Properties systemProps;

    /**
     * language.properties per language name; only languages whose file was found are stored.
     */
    private Map<String, Properties> langProps;

    /**
     * default.script contents per language name; languages without a file are not stored and are
     * searched again on each call.
     */
    private Map<String, String> initialScripts;

    public JavaxScriptingEvaluator() {
        // Discovers the engines visible to this class's own loader.
        this(JavaxScriptingEvaluator.class.getClassLoader());
    }
    public JavaxScriptingEvaluator(final ClassLoader loader) {
        if (loader == null) throw new IllegalArgumentException();
        this.classLoader = loader;
        this.scriptEngineManager = new ScriptEngineManager(loader);
        this.window = null;
        this.document = null;
        this.beitel = null;
        this.uiSettings = new UISettings();
        this.repository = null;
        this.systemProps = null;
        this.langProps = new HashMap<String, Properties>();
        this.initialScripts = new HashMap<String, String>();
    }

    public JSWindow getWindow() {
        return window;
    }

    public void setWindow(JSWindow window) {
        this.window = window;
    }

    public JSDocument getDocument() {
        return document;
    }

    public void setDocument(JSDocument document) {
        this.document = document;
    }

    public JSBeitel getBeitel() {
        return beitel;
    }

    public void setBeitel(JSBeitel beitel) {
        this.beitel = beitel;
    }

    public UISettings getUISettings() {
        return uiSettings;
    }

    public ScriptManager getRepository() {
        return repository;
    }

    public void setRepository(ScriptManager repository) {
        this.repository = repository;
    }

    public void evaluate(final Script script, final ScriptObjects objects) throws IOException, InterruptedException
    {
        if (script == null) throw new IllegalArgumentException();
        final String language = script.getLanguage();
        final String code = script.getCode();
        // The engine is looked up by the script's language name on every call; an unknown language
        // ends the run with an IOException.
        final ScriptEngine scriptEngine = this.scriptEngineManager.getEngineByName(language);
        if (scriptEngine == null)
            throw new IOException("サポートしていないスクリプト言語: " + language);
        // JS globals are installed only when all three host objects are set; with any of them
        // missing the engine runs without them.
        if (this.window != null && this.document != null && this.beitel != null)
            JSUtils.initGlobal(scriptEngine, this.window, this.document, this.beitel);
        if (this.repository != null) {
            Utils utils = new Utils(this.repository, language, scriptEngine);
            scriptEngine.put("utils", utils);
            scriptEngine.put("script", new ScriptAPI(script, utils));
        }
        // Caller objects are bound after utils, script and ui, so an object with one of those
        // names replaces the built-in binding.
        scriptEngine.put("ui", this.uiSettings);
        Map<String, Object> globals = objects.getObjects();
        for (String name : globals.keySet())
            scriptEngine.put(name, globals.get(name));
        if (this.window != null) { // init scriptの処理
            // The init script is looked up in the directory the window returns for the engine's
            // first extension, such as "js".
            File dir = this.window.getFile(scriptEngine.getFactory().getExtensions().get(0));
            File initFile = new File(dir, "init.script");
            if (initFile.exists()) {
                InputStream in = new FileInputStream(initFile);
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
                    // Runs before the script code in the same engine, so its definitions are
                    // visible to the code; its errors abort the run as IOException, while errors
                    // in the code itself are only shown in a dialog.
                    scriptEngine.eval(reader);
                } catch (ScriptException ex) {
                    throw new IOException(ex);
                } finally {
                    TreeNodeDataManager.close(in);
                    in = null;
                }
            }
            try {
                // invokeAndWait blocks until the runner has evaluated the code, so evaluate()
                // returns only after the script ends; a failure in the runnable arrives as
                // InvocationTargetException and is rethrown as IOException.
                this.window.getJSRunner().invokeAndWait(new JSRunnable() {
                    public void run(final Context context, final Scriptable scope) {
                        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
                        try {
                            // The loader is swapped for the eval and restored in finally, so the
                            // runner thread keeps its own context loader afterwards.
                            Thread.currentThread().setContextClassLoader(classLoader);
                            scriptEngine.eval(code);
                        } catch (ScriptException ex) {
                            ExceptionDialog.showDialogOnEventDispatchThread(ex);
                        } finally {
                            Thread.currentThread().setContextClassLoader(oldClassLoader);
                        }
                    }
                });
            } catch (InvocationTargetException ex) {
                throw new IOException(ex);
            }
        } else {
            // Without a window the code runs on the calling thread, with the same loader swap and
            // error dialog.
            ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(this.classLoader);
                scriptEngine.eval(code);
            } catch (ScriptException ex) {
                ExceptionDialog.showDialogOnEventDispatchThread(ex);
            } finally {
                Thread.currentThread().setContextClassLoader(oldClassLoader);
            }
        }
    }

    // ------------------------------------------------------------------------
    // 言語に関する設定
    // ------------------------------------------------------------------------
    public Iterable<String> getSupportedLanguages() throws IOException {
        ArrayList<String> langs = new ArrayList<String>();
        // One entry per engine factory, so two factories for one language give a repeated name.
        for (ScriptEngineFactory scriptEngineFactory : this.scriptEngineManager.getEngineFactories()) {
            langs.add(scriptEngineFactory.getLanguageName());
        }
        return langs;
    }

    public String convertLanguageToExt(final String language) {
        if (language == null) throw new IllegalArgumentException();
        final ScriptEngine scriptEngine = this.scriptEngineManager.getEngineByName(language);
        if (scriptEngine == null) return null;
        // Returns only the engine's first extension, or null when it lists none; extensions [js,
        // es] give "js".
        for (String ext : scriptEngine.getFactory().getExtensions())
            return ext;
        return null;
    }

    public String getLanguageMimeType(final String language) throws IOException
    {
        if (language == null) throw new IllegalArgumentException();
        // 言語プロパティが定義されている場合のmime
        final Properties props = getLanguageProperties(language);
        if (props != null) {
            String mimeType = props.getProperty("editor.mime");
            if ( mimeType != null) {
                mimeType = mimeType.trim();
                if (mimeType.length() == 0) mimeType = null;
            }
            if (mimeType != null) return mimeType;
        }
        // なければ個別にdefault
        final ScriptEngine scriptEngine = this.scriptEngineManager.getEngineByName(language);
        if (scriptEngine == null) return null;
        // Picks the first text/ type, so [application/javascript, text/javascript] yields
        // text/javascript; with no text/ type the result is null.
        for (String type : scriptEngine.getFactory().getMimeTypes())
            if (type.startsWith("text/")) return type;
        return null;
    }

    public String getLanguageUIName(final String language) throws IOException
    {
        if (language == null) throw new IllegalArgumentException();
        final Properties props = getLanguageProperties(language);
        // The UI name comes only from language.properties; a missing file, missing key or blank
        // value all give null, and a non-blank name is returned untrimmed.
        if (props == null) return null;
        String name = props.getProperty("name");
        if (name == null) return null;
        if (name.trim().length() == 0) return null;
        return name;
    }

    public String convertExtToLanguage(final String ext)
    {
        if (ext == null) throw new IllegalArgumentException();
        // Gives the language name of the engine claiming the extension, or null when none does.
        final ScriptEngine scriptEngine = this.scriptEngineManager.getEngineByExtension(ext);
        if (scriptEngine == null) return null;
        return scriptEngine.getFactory().getLanguageName();
    }

    public String getInitialScript(final String language) throws IOException
    {
        if (language == null) throw new IllegalArgumentException();
        // Only successful reads are cached, so a null result is computed again on the next call.
        if (this.initialScripts.containsKey(language))
            return this.initialScripts.get(language);
        if (this.window == null) return null;
        final ScriptEngine scriptEngine = this.scriptEngineManager.getEngineByName(language);
        if (scriptEngine == null) return null;
        File scriptFile = null;
        // Each engine extension names a directory; the first one holding default.script is used.
        for (String ext : scriptEngine.getFactory().getExtensions()) {
            File dir = this.window.getFile(ext);
            scriptFile = new File(dir, "default.script");
            if (scriptFile.exists()) break;
            scriptFile = null;
        }
        if (scriptFile == null) return null;
        final InputStream inStream = new FileInputStream(scriptFile);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(inStream, "utf-8"));
            StringWriter writer = new StringWriter();
            int ch = 0;
            // Reads the whole file as UTF-8, one character at a time, into a string that is cached
            // before it is returned.
            while ((ch = in.read()) != -1)
                writer.write(ch);
            String code = writer.toString();
            this.initialScripts.put(language, code);
            return code;
        } finally {
            TreeNodeDataManager.close(inStream);
        }
    }

    public String getDefaultLanguage() throws IOException
    {
        // 記録された言語を取得
        Properties props = getSystemProperties();
        if (props != null) {
            String lang = props.getProperty("default.language");
            // A non-blank stored value wins and is returned as stored, without checking that an
            // engine supports it.
            if (lang != null && lang.trim().length() > 0)
                return lang;
        }
        // こちらが提案する言語を決定
        for (ScriptEngineFactory scriptEngineFactory : this.scriptEngineManager.getEngineFactories()) {
            String target = scriptEngineFactory.getLanguageName();
            for (String cand : DEFAULT_LANGUAGES)
                if (cand.equalsIgnoreCase(target))
                    return target;
        }
        return null;
    }

    public void setDefaultLanguage(final String language) throws IOException
    {
        if (language == null) throw new IllegalArgumentException();
        Properties props = getSystemProperties();
        // Without a window there is no properties file, so the choice is dropped without error.
        if (props == null) return;
        props.setProperty("default.language", language);
        // The whole property set is written back to the file on each change.
        saveSystemProperties();
    }

    // ------------------------------------------------------------------------
    // システムプロパティの処理
    // ------------------------------------------------------------------------
    private Properties getSystemProperties() throws IOException {
        // Loaded once; later calls return the cached object, including changes not yet saved.
        if (this.systemProps != null) return this.systemProps;
        File f = getSystemPropertiesFile();
        if (f == null) return null;
        this.systemProps = new Properties();
        // A missing file yields an empty, cached set, so a later save creates the file.
        if (!f.exists()) return this.systemProps;
        InputStream in = new FileInputStream(f);
        try {
            this.systemProps.load(new BufferedInputStream(in));
        } finally {
            TreeNodeDataManager.close(in);
            in = null;
        }
        return this.systemProps;
    }

    private void saveSystemProperties() throws IOException {
        // Nothing is saved until getSystemProperties has loaded or created the set.
        if (this.systemProps == null) return;
        File f = getSystemPropertiesFile();
        if (f == null) return;
        // Overwrites the file; store puts a comment line with the save time ahead of the entries.
        OutputStream out = new FileOutputStream(f);
        try {
            BufferedOutputStream bufOut = new BufferedOutputStream(out);
            this.systemProps.store(bufOut, "saved: " + new Date());
            bufOut.flush();
        } finally {
            TreeNodeDataManager.close(out);
            out = null;
        }
    }

    private File getSystemPropertiesFile() throws IOException {
        // The file lives where the window maps the name, so no window means no file.
        if (this.window == null) return null;
        return this.window.getFile("system.properties");
    }

    // ------------------------------------------------------------------------
    // 言語別プロパティに関する処理
    // ------------------------------------------------------------------------
    private Properties getLanguageProperties(final String language) throws IOException
    {
        if (language == null) throw new IllegalArgumentException();
        // A cached language returns its properties without touching the disk.
        if (this.langProps.containsKey(language))
            return this.langProps.get(language);
        if (this.window == null) return null;
        final ScriptEngine scriptEngine = this.scriptEngineManager.getEngineByName(language);
        if (scriptEngine == null) return null;
        File propsFile = null;
        // Same directory search as getInitialScript, here for language.properties.
        for (String ext : scriptEngine.getFactory().getExtensions()) {
            File dir = this.window.getFile(ext);
            propsFile = new File(dir, "language.properties");
            if (propsFile.exists()) break;
            propsFile = null;
        }
        if (propsFile == null) return null;
        final InputStream inStream = new FileInputStream(propsFile);
        try {
            Properties props = new Properties();
            // Properties.load on a byte stream reads ISO 8859-1 text with escapes.
            props.load(inStream);
            this.langProps.put(language, props);
            return props;
        } finally {
            TreeNodeDataManager.close(inStream);
        }
    }

}
