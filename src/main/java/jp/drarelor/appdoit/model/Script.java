package jp.drarelor.appdoit.model;

import java.io.IOException;

/**
 * スクリプトを表すインターフェイス。
 *
 */
public interface Script {

    /**
     * Where a script hooks into the application. ScriptAPI.getType exposes these names lowercased,
     * so renaming a constant changes the type string that scripts see.
     */
    public static enum ExtensionPoint {
        STARTUP,
        APP_MENU,
        POPUP_MENU
    }

    /**
     * このスクリプトの最終更新日時を返す。
     * @return 最終更新日時。
     * @throws IOException
     */
    public long lastModified() throws IOException ;

    /**
     * このスクリプトを削除する。
     * @throws IOException
     */
    public void remove() throws IOException ;

    /**
     * スクリプトを実行する。
     * @param objects 実行時に参照可能なオブジェクト。
     * @throws IOException
     */
    public void run(ScriptObjects objects) throws IOException, InterruptedException ;

    /**
     * スクリプトのコードを取得する。
     * @return コード
     * @throws IOException
     */
    public String getCode() throws IOException ;

    /**
     * スクリプトのコードを設定する。
     * @param code コード
     * @throws IOException
     */
    public void setCode(String code) throws IOException ;

    /**
     * May return null. ScriptAPI and ExtensionPointItem both treat null as a script with no
     * extension point.
     */
    public ExtensionPoint getExtensionPoint() throws IOException ;

    public void setExtensionPoint(ExtensionPoint point) throws IOException ;

    public String getName() ;

    public void setName(String name) throws IOException ;

    public String getLanguage() ;

    public void setLanguage(String language) throws IOException ;

    /**
     * DuplicateAction discards the returned copy and refreshes its list model instead.
     */
    public Script duplicate() throws IOException ;

}
