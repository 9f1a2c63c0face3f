/*
 * Finds another script of the same language in the repository by name and evaluates its code in
 * the shared ScriptEngine, returning the engine's result. The name may carry any file extension
 * the engine's factory reports.
 */
package jp.drarelor.appdoit.scripting;

import java.io.IOException;
import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import jp.drarelor.appdoit.model.Script;
import jp.drarelor.appdoit.model.ScriptManager;

/**
 * 組み込みスクリプトのインポート機能を提供するクラス。
 *
 */
public class Utils {

    private ScriptManager repository ;
    private String language ;
    private ScriptEngine engine ;
    /**
     * Extensions reported by the engine's factory, captured once at construction.
     */
    private List<String> extensions ;

    public Utils(ScriptManager repository, String language, ScriptEngine engine) {
        if(repository == null || language == null || engine == null) {
            throw new IllegalArgumentException() ;
        }
        this.repository = repository ;
        this.language = language ;
        this.engine = engine ;
        this.extensions = engine.getFactory().getExtensions() ;
    }

    public Object importScript(String name) throws IOException, ScriptException {
        if(name == null) {
            throw new IllegalArgumentException() ;
        }
        // Scans in repository order and evaluates the first script that matches. With engine
        // extensions ["js"], the name "lib.js" matches a script named "lib". A script whose
        // language differs from this Utils' language, compared case-insensitively, is never
        // chosen.
        for(Script script : repository.getScripts()) {
            if(name.equals(script.getName()) && language.equalsIgnoreCase(script.getLanguage())) {
                // Evaluates in the same engine instance, so definitions made by the imported code
                // remain in that engine.
                return engine.eval(script.getCode()) ;
            }
            // 拡張子付きの名前でも一致させる
            for(String ext : extensions) {
                if(name.equals(script.getName() + "." + ext) && language.equalsIgnoreCase(script.getLanguage())) {
                    return engine.eval(script.getCode()) ;
                }
            }
        }
        // Reached when no script matches by plain or extended name. An empty repository lands here
        // directly.
        throw new IOException("スクリプトが見つかりません: " + name) ;
    }

}
