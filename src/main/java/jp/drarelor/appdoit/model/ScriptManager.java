/*
 * Declares the repository-level contract that creates and lists scripts, reports language metadata
 * and the default language, and notifies registered listeners of script changes. It can also
 * redirect standard output and standard error to a given stream. Each start call returns a handle
 * for stopping that redirection.
 */
package jp.drarelor.appdoit.model;

import java.io.IOException;
import java.io.OutputStream;

/**
 * スクリプトを管理するインターフェイス。
 *
 */
public interface ScriptManager {

    /**
     * Handle returned by each forwarding start call. Its stop method may throw
     * InterruptedException, so callers must handle being interrupted while stopping.
     */
    public static interface ForwardingStatus {

        public void stop() throws InterruptedException ;

    }

    public void addScriptManagerListener(ScriptManagerListener listener) ;

    public void removeScriptManagerListener(ScriptManagerListener listener) ;

    /**
     * Each call yields its own ForwardingStatus, and stop on that handle ends this forwarding.
     */
    public ForwardingStatus startStdoutForwarding(OutputStream out) ;

    public ForwardingStatus startStderrForwarding(OutputStream out) ;

    /**
     * スクリプトを作成する。
     * @param language スクリプトを評価する言語
     * @return スクリプト
     * @throws IOException
     */
    public Script createScript(String language) throws IOException ;

    /**
     * リポジトリに存在するスクリプトを取得する。
     * @return スクリプトの一覧
     * @throws IOException
     */
    public Iterable<Script> getScripts() throws IOException ;

    /**
     * サポートされている言語の識別子一覧を取得する。
     * @return 識別子一覧
     * @throws IOException
     */
    public Iterable<String> getSupportedLanguages() throws IOException ;

    public String getDefaultLanguage() throws IOException ;

    public void setDefaultLanguage(String language) throws IOException ;

    public String getLanguageMimeType(String language) throws IOException ;

    public String getLanguageUIName(String language) throws IOException ;

}
