/*
 * Declares how a script is run against a set of named objects, together with per-language
 * metadata: supported languages, conversion between language names and file extensions, MIME type,
 * display name, starter code, and a settable default language. Only the contract is shown here.
 */
package jp.drarelor.appdoit.model;

import java.io.IOException;

/**
 * スクリプトを評価するインターフェイス。
 *
 */
public interface ScriptEvaluator {

    /**
     * スクリプトを評価する。
     *  @param script スクリプト
     *  @param objects 参照可能なオブジェクトを指定する
     * @throws IOException
     * @throws InterruptedException
     */
    public void evaluate(Script script, ScriptObjects objects) throws IOException, InterruptedException ;

    public Iterable<String> getSupportedLanguages() throws IOException ;

    public String convertLanguageToExt(String language) ;

    public String convertExtToLanguage(String ext) ;

    public String getLanguageMimeType(String language) throws IOException ;

    public String getLanguageUIName(String language) throws IOException ;

    public String getInitialScript(String language) throws IOException ;

    public String getDefaultLanguage() throws IOException ;

    public void setDefaultLanguage(String language) throws IOException ;

}
