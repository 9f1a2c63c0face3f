/*
 * Read-only view of one Script plus the ability to import another script through Utils. Presumably
 * exposed to running scripts, but the code shows only the delegation. Every getter reads the
 * wrapped Script at call time, so later changes to that script are visible.
 */
package jp.drarelor.appdoit.scripting;

import java.io.IOException;

import javax.script.ScriptException;

import jp.drarelor.appdoit.model.Script;

public class ScriptAPI {

    private Script script ;
    private Utils utils ;

    public ScriptAPI(Script script, Utils utils) {
        if(script == null || utils == null) {
            throw new IllegalArgumentException() ;
        }
        this.script = script ;
        this.utils = utils ;
    }

    public String getName() {
        return script.getName() ;
    }

    /**
     * Lower-cases the enum constant name, so APP_MENU becomes "app_menu". A null extension point,
     * meaning manual execution only, yields null.
     */
    public String getType() throws IOException {
        Script.ExtensionPoint point = script.getExtensionPoint() ;
        if(point == null) {
            return null ;
        }
        return point.toString().toLowerCase() ;
    }

    public long getLastModified() throws IOException {
        return script.lastModified() ;
    }

    public String getLanguage() {
        return script.getLanguage() ;
    }

    /**
     * 同じ言語のスクリプトを名前で探して評価し、その結果を返す。
     * @param name スクリプト名
     * @return スクリプトの評価結果
     * @throws IOException
     * @throws ScriptException
     * @throws IllegalArgumentException nameがnullの場合
     */
    public Object importScript(String name) throws IOException, ScriptException {
        // Null is rejected here before delegating. The actual lookup and evaluation happen in
        // Utils.importScript.
        if(name == null) {
            throw new IllegalArgumentException() ;
        }
        return utils.importScript(name) ;
    }

}
