package jp.drarelor.appdoit.ui;

import java.io.IOException;
import java.util.List;

import jp.drarelor.appdoit.model.Script;
import jp.drarelor.appdoit.model.ScriptObjects;

/**
 * メモリ内保持タイプのスクリプト
 */
public class MemoryScript implements Script {
    /**
     * 変更時刻(ミリ秒)
     */
    private long modified;
    /**
     * スクリプトの名前
     */
    private String name;
    /**
     * 言語名
     */
    private String language;
    /**
     * スクリプトコード
     */
    private String code;
    /**
     * エクステンション定義
     */
    private ExtensionPoint extensionPoint;
    /**
     * 所属するリスト
     */
    private List<Script> ownerList;

    /**
     * 新しいスクリプトインスタンスを作成する
     * @param name スクリプト名
     * @param language 言語名
     * @param ownerList 所属するリスト
     */
    public MemoryScript(String name, String language, List<Script> ownerList) {
        // The script does not add itself to ownerList; createScript and duplicate add it. The list
        // is shared with the manager, so removal here is visible there.
        if (name == null) { throw new IllegalArgumentException(); }
        if (language == null) { throw new IllegalArgumentException(); }
        if (ownerList == null) { throw new IllegalArgumentException(); }
        this.ownerList = ownerList;
        // The modification time is stamped at creation and refreshed by setCode and setName only.
        this.modified = System.currentTimeMillis();
        this.name = name;
        this.language = language;
        this.code = "";
        this.extensionPoint = null;
    }

    /** 
     * 最終更新日時を返す
     * @return 日付(ミリ秒)
     * @throws IOException 入出力エラーが発生した場合
     */
    public long lastModified() throws IOException {
        return this.modified;
    }

    /**
     * スクリプトを所属するリストから削除する
     * @throws IOException 入出力エラーが発生した場合
     */
    public void remove() throws IOException {
        // MemoryScript does not override equals, so this removes this instance by identity.
        // Calling it again once removed does nothing.
        this.ownerList.remove(this);
    }

    /**
     * スクリプトを実行する
     * <p>実行はせず，名前と言語とコードを標準エラー出力に書き出す
     * @param objects 付与するオブジェクト
     * @throws IOException 入出力エラーが発生した場合
     * @throws InterruptedException スクリプトの実行が中断された場合
     */
    public void run(ScriptObjects objects) throws IOException, InterruptedException {
        System.err.println("Executing: " + this.name + " (" + this.language + ")");
        System.err.println("Code:");
        System.err.println(this.code);
    }

    /**
     * スクリプトコードを返す
     * @return スクリプトコード
     * @throws IOException 入出力エラーが発生した場合
     */
    public String getCode() throws IOException { return this.code; }

    /**
     * スクリプトコードを設定する
     * @param code スクリプトコード
     * @throws IOException 入出力エラーが発生した場合
     */
    public void setCode(String code) throws IOException {
        if (code == null) { throw new IllegalArgumentException(); }
        this.code = code;
        this.modified = System.currentTimeMillis();
    }

    /**
     * エクステンション定義を返す
     * <p>エクステンション設定されていない場合は<code>null</code>を返す
     * @return エクステンション定義
     */
    public ExtensionPoint getExtensionPoint() {
        return this.extensionPoint;
    }

    /**
     * エクステンション定義を設定する
     * @param extensionPoint エクステンション定義
     * @throws IOException 入出力エラーが発生した場合
     */
    public void setExtensionPoint(ExtensionPoint extensionPoint) throws IOException {
        this.extensionPoint = extensionPoint;
    }

    /**
     * スクリプトの名前を返す
     * @return スクリプト名
     */
    public String getName() { return this.name; }

    /**
     * スクリプトの名前を設定する
     * @param name スクリプト名
     * @throws IOException 入出力エラーが発生した場合
     */
    public void setName(String name) throws IOException {
        if (name == null) { throw new IllegalArgumentException(); }
        this.name = name;
        this.modified = System.currentTimeMillis();
    }

    /**
     * スクリプトの言語名を返す
     * @return 言語名
     */
    public String getLanguage() { return this.language; }

    /**
     * スクリプトの言語名を設定する
     * @param language 言語名
     * @throws IOException 入出力エラーが発生した場合
     */
    public void setLanguage(String language) throws IOException {
        if (language == null) { throw new IllegalArgumentException(); }
        // Changing the language leaves the modification time unchanged.
        this.language = language;
    }

    /**
     * エントリの複製を作成する
     * @return 複製されたエントリ
     * @throws IOException 入出力エラーが発生した場合
     */
    public Script duplicate() throws IOException {
        // 新しく作成し，listに追加する
        MemoryScript script = new MemoryScript(this.name + "のコピー", this.language, this.ownerList);
        script.setCode(this.code);
        // Appended at the end, so the copy lists after every existing script.
        this.ownerList.add(script);
        return script;
    }

}
