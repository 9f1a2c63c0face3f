/*
 * Connects a file-based script store to a ScriptEvaluator and to the process-wide stdout and
 * stderr proxies. Language queries, extension mapping and initial template code go to the
 * evaluator, and the superclass template is used when the evaluator has none. Forwarding streams
 * are attached to the shared StreamProxy instances and recorded in per-proxy lists, so a returned
 * status handle can detach one stream and dispose() can detach all of them; every change to those
 * lists runs under the manager's lock. Scripts are inner FileScriptImpl objects that notify the
 * manager's listeners on real renames and extension-point changes, run through the evaluator, and
 * copy themselves into a numbered file.
 */
package jp.drarelor.beitel.app.appdoit.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import jp.drarelor.appdoit.io.FileScript;
import jp.drarelor.appdoit.io.FileScriptManager;
import jp.drarelor.appdoit.model.Script;
import jp.drarelor.appdoit.model.ScriptEvaluator;
import jp.drarelor.appdoit.model.ScriptManager;
import jp.drarelor.appdoit.model.ScriptManagerListener;
import jp.drarelor.appdoit.model.ScriptObjects;
import jp.drarelor.treeeditor.TreeNodeDataManager;
import jp.drarelor.treeeditor.io.StreamProxy;

public class DefaultScriptManager extends FileScriptManager {

    /**
     * Backs every language query, extension mapping and script run; the constructor rejects null,
     * so later calls never check it.
     */
    private ScriptEvaluator evaluator;
    /**
     * Shared proxies come from StreamProxy's static accessors, so an output added here receives
     * process-wide output until it is removed.
     */
    private StreamProxy stdoutProxy;
    private StreamProxy stderrProxy;
    /**
     * Streams this manager has attached to stdoutProxy, kept so dispose() can detach them; a
     * stream started twice appears twice.
     */
    private List<OutputStream> stdoutTarget;
    /**
     * Streams this manager has attached to stderrProxy, kept for the same reason as stdoutTarget.
     */
    private List<OutputStream> stderrTarget;

    public DefaultScriptManager(final File dir, final ScriptEvaluator evaluator) throws IOException {
        // The superclass receives the directory first, so a null evaluator is rejected only after
        // super(dir) has run.
        super(dir);
        if (evaluator == null) throw new IllegalArgumentException();
        this.evaluator = evaluator;
        this.stdoutProxy = StreamProxy.getStdoutProxy();
        this.stderrProxy = StreamProxy.getStderrProxy();
        this.stdoutTarget = new ArrayList<OutputStream>();
        this.stderrTarget = new ArrayList<OutputStream>();
    }

    /**
     * Detaches every stream still recorded for either proxy and empties both lists, so streams
     * whose handle was never stopped stop receiving output; a second call finds empty lists and
     * does nothing.
     */
    public synchronized void dispose() {
        for (OutputStream o : stdoutTarget)
            this.stdoutProxy.removeOutput(o);
        this.stdoutTarget.clear();
        for (OutputStream o : stderrTarget)
            this.stderrProxy.removeOutput(o);
        this.stderrTarget.clear();
    }

    public synchronized ScriptManager.ForwardingStatus startStdoutForwarding(final OutputStream out)
    {
        if (out == null) throw new IllegalArgumentException();
        this.stdoutProxy.addOutput(out);
        // dispose() で解除できるよう記録しておく
        this.stdoutTarget.add(out);
        // The handle keeps the stream so that its stop() detaches exactly this one through
        // stopStdout.
        return new StdoutStatus(out);
    }

    public synchronized ScriptManager.ForwardingStatus startStderrForwarding(final OutputStream out)
    {
        if (out == null) throw new IllegalArgumentException();
        this.stderrProxy.addOutput(out);
        // dispose() で解除できるよう記録しておく
        this.stderrTarget.add(out);
        // The handle keeps the stream so that its stop() detaches exactly this one through
        // stopStderr.
        return new StderrStatus(out);
    }

    public Iterable<String> getSupportedLanguages() throws IOException
    {
        return this.evaluator.getSupportedLanguages();
    }

    public String getLanguageMimeType(final String language) throws IOException
    {
        if (language == null) throw new IllegalArgumentException();
        return this.evaluator.getLanguageMimeType(language);
    }

    public String getLanguageUIName(final String language) throws IOException
    {
        if (language == null) throw new IllegalArgumentException();
        return this.evaluator.getLanguageUIName(language);
    }

    public String getDefaultLanguage() throws IOException
    {
        return this.evaluator.getDefaultLanguage();
    }

    public void setDefaultLanguage(final String language) throws IOException
    {
        if (language == null) throw new IllegalArgumentException();
        this.evaluator.setDefaultLanguage(language);
    }

    protected String getExtensionFromLanguage(final String language) throws IOException
    {
        if (language == null) throw new IllegalArgumentException();
        return this.evaluator.convertLanguageToExt(language);
    }

    /**
     * Maps each supported language through the evaluator and skips languages with no extension, so
     * the list can be shorter than the language list; languages mapping to [js, null] yield [js].
     */
    protected Iterable<String> getSupportedExtensions() throws IOException
    {
        List<String> extensions = new ArrayList<String>();
        for (String lang : this.evaluator.getSupportedLanguages()) {
            String ext = this.evaluator.convertLanguageToExt(lang);
            if (ext == null) continue;
            extensions.add(ext);
        }
        return extensions;
    }

    @Override
    protected String getInitialScript(final String ext) throws IOException
    {
        if (ext == null) throw new IllegalArgumentException();
        // The extension is turned back into a language and then into that language's template; if
        // either step gives null the superclass template is returned, so an unknown extension
        // still gets initial code.
        String lang = this.evaluator.convertExtToLanguage(ext);
        if (lang == null)
            return super.getInitialScript(ext);
        String code = this.evaluator.getInitialScript(lang);
        if (code == null)
            return super.getInitialScript(ext);
        return code;
    }

    /**
     * Scripts built here are FileScriptImpl instances bound to this manager's evaluator and
     * listeners.
     */
    protected FileScript createFileScript(final File file) throws IOException
    {
        if (file == null) throw new IllegalArgumentException();
        return new FileScriptImpl(file);
    }

    /**
     * Called from StdoutStatus.stop(); it shares the manager's lock with start and dispose, so the
     * list is never changed concurrently. List.remove drops only the first matching entry, so a
     * stream started twice stays recorded once.
     */
    private synchronized void stopStdout(final OutputStream out)
    {
        if (out == null) throw new IllegalArgumentException();
        this.stdoutProxy.removeOutput(out);
        this.stdoutTarget.remove(out);
    }

    /**
     * Counterpart of stopStdout for stderr, called from StderrStatus.stop().
     */
    private synchronized void stopStderr(final OutputStream out)
    {
        if (out == null) throw new IllegalArgumentException();
        this.stderrProxy.removeOutput(out);
        this.stderrTarget.remove(out);
    }

    /**
     * Handle returned by startStdoutForwarding; stop() delegates to the outer manager and so takes
     * its lock.
     */
    private class StdoutStatus implements ScriptManager.ForwardingStatus {

        private OutputStream out;

        public StdoutStatus(final OutputStream out) {
            if (out == null) throw new IllegalArgumentException();
            this.out = out;
        }

        public void stop() throws InterruptedException {
            stopStdout(this.out);
        }

    }

    /**
     * Handle returned by startStderrForwarding; stop() delegates to the outer manager and so takes
     * its lock.
     */
    private class StderrStatus implements ScriptManager.ForwardingStatus {

        private OutputStream out;

        public StderrStatus(final OutputStream out) {
            if (out == null) throw new IllegalArgumentException();
            this.out = out;
        }

        public void stop() throws InterruptedException {
            stopStderr(this.out);
        }

    }

    /**
     * File-backed script that adds listener notification, evaluation and copying to FileScript.
     */
    private class FileScriptImpl extends FileScript {

        public FileScriptImpl(File file) throws IOException {
            super(file);
        }

        @Override
        public void setName(String name) throws IOException {
            String oldName = this.getName();
            // Setting the same name returns at once, so listeners hear only real changes; oldName
            // is read before super.setName so it can be reported.
            if (oldName.equals(name)) return;
            super.setName(name);
            // Listeners run only after super.setName returns, so a rename that throws reaches no
            // listener.
            for (ScriptManagerListener l : getListeners())
                l.nameChanged(DefaultScriptManager.this, this, oldName, name);
        }

        @Override
        public void setExtensionPoint(Script.ExtensionPoint point) throws IOException {
            Script.ExtensionPoint oldPoint = this.getExtensionPoint();
            // Points are compared by identity; an unchanged point returns without writing or
            // notifying.
            if (oldPoint == point) return;
            super.setExtensionPoint(point);
            for (ScriptManagerListener l : getListeners())
                l.extensionPointChanged(DefaultScriptManager.this, this, oldPoint, point);
        }

        public void run(final ScriptObjects objects) throws IOException, InterruptedException {
            if (objects == null) throw new IllegalArgumentException();
            // The evaluator receives the script itself and reads its language and code from it.
            evaluator.evaluate(this, objects);
        }

        protected FileScript duplicateFile(File file, String code) throws IOException {
            if (file == null || code == null) throw new IllegalArgumentException();
            String name = file.getName();
            // The extension is taken after the last dot, so "a.b.js" gives base "a.b" and
            // extension "js"; a name without a dot cannot be copied.
            int pos = name.lastIndexOf(".");
            if (pos < 0)
                throw new IOException("拡張子が未定義です: " + name);
            String ext = name.substring(pos + 1);
            name = name.substring(0, pos);
            // 未使用の連番を探す
            File dupFile = null;
            // Tries the base name plus the copy suffix and 1, 2, ... in the same directory and
            // stops at the first candidate that does not exist; for "foo.js" with copy 1 present,
            // i = 2 is chosen.
            for (int i = 1; i < Integer.MAX_VALUE - 1; i++) {
                String copiedName = name + " - コピー" + i;
                dupFile = FileScript.getFile(file.getParentFile(), copiedName, ext);
                if (!dupFile.exists()) break;
            }
            // True only when every numbered candidate existed, since the loop otherwise stops on a
            // free one.
            if (dupFile.exists())
                throw new IOException("スクリプトはこれ以上作成できません");
            // The writer is flushed inside try because only the underlying stream is closed in
            // finally; without the flush buffered text could be lost.
            OutputStream out = new FileOutputStream(dupFile);
            try {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, FileScript.ENCODING));
                writer.write(code);
                writer.flush();
            } finally {
                TreeNodeDataManager.close(out);
                out = null;
            }
            // The copy is another FileScriptImpl, so it also notifies this manager's listeners.
            return new FileScriptImpl(dupFile);
        }

        /**
         * FileScript uses these two hooks to map between language and extension; the answers come
         * straight from the outer evaluator.
         */
        protected String convertLanguageToExt(final String language) {
            if (language == null) throw new IllegalArgumentException();
            return DefaultScriptManager.this.evaluator.convertLanguageToExt(language);
        }

        protected String convertExtToLanguage(final String ext) {
            if (ext == null) throw new IllegalArgumentException();
            return DefaultScriptManager.this.evaluator.convertExtToLanguage(ext);
        }

    }

}
