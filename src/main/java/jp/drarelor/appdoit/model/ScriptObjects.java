/*
 * Holds the named objects handed to a script run, kept in one mutable map keyed by name.
 */
package jp.drarelor.appdoit.model;

import java.util.HashMap;
import java.util.Map;

/**
 * スクリプト実行時に渡す情報を保持するクラス。
 *
 */
public class ScriptObjects {

    private Map<String, Object> objects = new HashMap<String, Object>() ;

    public ScriptObjects() {
    }

    /**
     * A null name is rejected, a null value is stored, and a repeated name replaces the earlier
     * object.
     */
    public void add(String name, Object object) {
        if(name == null) {
            throw new IllegalArgumentException() ;
        }
        objects.put(name, object) ;
    }

    /**
     * Returns the internal map itself, so changes through it alter what the script will see.
     */
    public Map<String, Object> getObjects() {
        return objects ;
    }

}
