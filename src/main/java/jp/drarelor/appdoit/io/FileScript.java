/*
 * Stores a script as one UTF-8 file named name.ext inside a directory, with optional metadata in a
 * sibling file named after the full script file name plus ".properties". Renaming the script or
 * changing its language renames the script file first and then moves that properties file to
 * follow it. Code reads go through a cache that holds the text together with the file's
 * modification time. That cache is discarded when the time changes or setCode writes. Subclasses
 * supply the mapping between languages and extensions and decide how a copy is made, and scripts
 * order by modification time.
 */
package jp.drarelor.appdoit.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.EnumSet;
import java.util.Properties;

import jp.drarelor.appdoit.model.Script;
import jp.drarelor.appdoit.util.IOUtils;

/**
 * <p>ファイルで永続化されたスクリプトです。</p>
 * 
 */
public abstract class FileScript implements Script, Comparable<FileScript> {

    /** エンコーディングです。*/
    public static final String ENCODING = "utf-8";
    /** 起動スクリプトか・拡張ポイントかを表すキーです。*/
    public static final String KEY_STARTUP="startup", KEY_EXTENSION_POINT="extensionPoint";


    /**
     * <p>ファイルを取得します。</p>
     * 
     * @param dir ディレクトリ
     * @param name スクリプト名
     * @param ext 拡張子
     * @return ファイル
     * @throws IOException スクリプト名として許容されない名前だった場合です。
     */
    public static File getFile(File dir, String name, String ext) throws IOException {
        // Null arguments fail with an unchecked exception, while a name that is not allowed fails
        // with IOException below.
        if (dir == null || name == null) {
            throw new IllegalArgumentException();
        }
        // Separators and wildcard characters are rejected so the result is a single entry directly
        // inside dir; for example "a/b" fails here instead of resolving into a subdirectory.
        if (name.contains("/") || name.contains("\\") || name.contains(":") || name.contains("*") || name.contains("?")) {
            throw new IOException("スクリプト名に以下の文字列を加えることはできません: /\\:*?");
        }
        // The extension is joined after a dot, so name "x" with ext "js" gives x.js.
        return new File(dir, name + "." + ext);
    }


    /** このオブジェクトが表すスクリプトのファイルです。*/
    private File file;
    /** リソースを <code>stream</code>から読み出した時の、最終変更日時のキャッシュです。*/
    private Long lastModifiedCache;
    /** <code>lastModified</code>の値と対応するコードのキャッシュです。*/
    private String codeCache;


    /**
     * <p>ファイルのスクリプトを読み込むオブジェクトを新規に作成します。</p>
     * 
     * @param file スクリプトのファイル
     * @throws IOException スクリプトのファイルが存在しない場合です。
     */
    public FileScript(File file) throws IOException {
        // The fields are set before the existence check, but a missing file still aborts
        // construction with IOException, so every constructed script started from an existing
        // file.
        if (file == null) {
            throw new IllegalArgumentException();
        }
        this.file = file;
        this.lastModifiedCache = null;
        this.codeCache = null;
        if (!file.exists()) {
            throw new IOException("ファイルが見つかりません: " + file);
        }
    }

    @Override
    public int compareTo(FileScript o) {
        try {
            // Scripts order oldest first by modification time; the longs are compared directly
            // instead of subtracted, and an IOException from either side makes the two compare
            // equal.
            long my = lastModified();
            long target = o.lastModified();
            if (my < target) {
                return -1;
            }
            else if (my == target) {
                return 0;
            }
            else {
                return 1;
            }
        }
        catch (IOException e) {
            return 0;
        }
    }

    /**
     * <p>スクリプトが格納されたファイルを取得します。</p>
     * 
     * @return スクリプトが格納されたファイル
     */
    public File getFile() {
        return file;
    }

    @Override
    public long lastModified() throws IOException {
        // File.lastModified gives 0 for a missing file; readCode compares this value against its
        // cached timestamp.
        return file.lastModified();
    }

    @Override
    public void remove() throws IOException {
        // The script file is deleted first; if that fails nothing else is touched and the
        // properties file survives.
        if (!file.delete()) {
            throw new IOException("削除に失敗しました: " + getName());
        }
        // The result of this delete is not checked, so a script that never had a properties file
        // is removed without error.
        getPropertiesFile().delete();
    }

    @Override
    public String getCode() throws IOException {
        return readCode();
    }

    @Override
    public void setCode(String code) throws IOException {
        if (code == null) {
            throw new IllegalArgumentException();
        }
        // A removed script stays removed: the editor's last save after remove() writes nothing.
        if (!file.exists()) {
            return;
        }
        // FileOutputStream truncates the file, so the given code replaces the previous contents
        // entirely.
        OutputStream out = new FileOutputStream(file);
        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, ENCODING));
            writer.write(code);
            writer.flush();
        }
        finally {
            IOUtils.close(out);
            out = null;
        }
        // The cache is dropped rather than trusted to expire, because a write within the file
        // system's timestamp resolution can leave lastModified unchanged and readCode would then
        // keep returning the old text.
        clearCache();
    }

    @Override
    public ExtensionPoint getExtensionPoint() throws IOException {
        // A missing properties file means the script has no extension point.
        final Properties props = readProperties();
        if (props == null) {
            return null;
        }
        String value = props.getProperty(KEY_EXTENSION_POINT);
        // The extensionPoint value is matched case-insensitively against each constant's toString;
        // an unrecognised value falls through to the startup key rather than failing.
        if (value != null) {
            for (ExtensionPoint point : EnumSet.allOf(ExtensionPoint.class)) {
                if (value.equalsIgnoreCase(point.toString())) {
                    return point;
                }
            }
        }
        value = props.getProperty(KEY_STARTUP);
        // Only startup=true, in any letter case, maps to STARTUP, and only when extensionPoint
        // gave no match.
        if (value != null && value.equalsIgnoreCase("true")) {
            return ExtensionPoint.STARTUP;
        }
        else {
            return null;
        }
    }

    @Override
    public void setExtensionPoint(ExtensionPoint extensionPoint) throws IOException {
        Properties props = readProperties();
        // Clearing the point of a script that has no properties file returns here, so no empty
        // properties file is created.
        if (props == null) {
            if (extensionPoint == null) {
                return;
            }
            props = new Properties();
        }
        if (extensionPoint == null) {
            // Only the extensionPoint key is removed; a startup=true entry stays, so
            // getExtensionPoint can still report STARTUP afterwards.
            props.remove(KEY_EXTENSION_POINT);
        }
        else {
            props.setProperty(KEY_EXTENSION_POINT, extensionPoint.toString());
        }
        // The whole Properties object is stored, so other keys read from the file are written back
        // unchanged.
        writeProperties(props);
    }

    @Override
    public String getName() {
        String filename = file.getName();
        // The last dot separates the extension, so "a.b.js" gives "a.b" and a file name with no
        // dot is returned whole.
        int pos = filename.lastIndexOf(".");
        if (pos < 0) {
            return filename;
        }
        return filename.substring(0, pos);
    }

    @Override
    public void setName(String name) throws IOException {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        // An unchanged name returns early, so the clash check below does not trip over the
        // script's own file.
        if (name.equals(getName())) {
            return;
        }
        File newFile = getFile(file.getParentFile(), name, getExtension());
        // The clash is checked before anything is renamed, so a duplicate name leaves both files
        // untouched.
        if (newFile.exists()) {
            throw new IOException("すでに同名のスクリプトが定義されています: " + name);
        }
        // The properties file is resolved now because getPropertiesFile derives from file and
        // would point at the new name once file is reassigned.
        File oldPropFile = getPropertiesFile();
        if (!oldPropFile.exists()) {
            oldPropFile = null;
        }
        // The script file moves first; if the properties rename then fails, the script already has
        // its new name while its properties stay under the old one.
        if (!file.renameTo(newFile)) {
            throw new IOException("名前の変更に失敗しました: " + name);
        }
        file = newFile;
        if (oldPropFile != null && !oldPropFile.renameTo(getPropertiesFile())) {
            throw new IOException("プロパティファイルの名前の変更に失敗しました: " + name);
        }
    }

    @Override
    public String getLanguage() {
        final String ext = getExtension();
        // A file name with no dot has no extension and therefore no language.
        if (ext == null) {
            return null;
        }
        return convertExtToLanguage(ext);
    }

    @Override
    public void setLanguage(String language) throws IOException {
        if (language == null) {
            throw new IllegalArgumentException();
        }
        final String ext = convertLanguageToExt(language);
        if (ext == null) {
            throw new IOException("不明な言語: " + language);
        }
        // Extensions are compared ignoring case, so a language whose extension differs only in
        // letter case changes nothing.
        if (ext.equalsIgnoreCase(getExtension())) {
            return;
        }
        String name = getName();
        // The base name is kept and only the extension changes, for example foo.js becoming
        // foo.py.
        File newFile = getFile(file.getParentFile(), name, ext);
        if (newFile.exists()) {
            throw new IOException("すでに同名のスクリプトが定義されています: " + name);
        }
        // The properties file is named after the script file, so it moves with it as in setName.
        File oldPropFile = getPropertiesFile();
        if (!file.renameTo(newFile)) {
            throw new IOException("名前の変更に失敗しました: " + name);
        }
        file = newFile;
        if (oldPropFile.exists() && !oldPropFile.renameTo(getPropertiesFile())) {
            throw new IOException("プロパティファイルの名前の変更に失敗しました: " + name);
        }
    }

    @Override
    public Script duplicate() throws IOException {
        // The current file and its freshly read code go to the subclass, which decides where the
        // copy is stored.
        return duplicateFile(file, readCode());
    }

    /**
     * <p>スクリプトを読み込みます。</p>
     * 
     * @return スクリプト
     * @throws IOException 入出力で問題が発生した場合です。
     */
    protected synchronized String readCode() throws IOException {
        // The cached text is reused only while the file's timestamp equals the one recorded at the
        // last read; the method lock keeps the two cache fields consistent with each other.
        if (lastModifiedCache != null && codeCache != null && lastModifiedCache.longValue() == file.lastModified()) {
            return codeCache;
        }
        InputStream in = new FileInputStream(file);
        try {
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(in, ENCODING));
            StringWriter writer = new StringWriter();
            int ch = 0;
            // Characters are decoded as UTF-8 and copied one at a time until end of file.
            while ((ch = bufReader.read()) != -1) {
                writer.write(ch);
            }
            // Text and timestamp are stored as a pair; any later change in the timestamp makes the
            // next call read the file again.
            lastModifiedCache = file.lastModified();
            codeCache = writer.toString();
            return codeCache;
        }
        finally {
            IOUtils.close(in);
            in = null;
        }
    }

    /**
     * <p>キャッシュをクリアします。</p>
     */
    protected synchronized void clearCache() {
        // Nulling the fields forces the next readCode to read the file.
        lastModifiedCache = null;
        codeCache = null;
    }

    /**
     * <p>スクリプトを複製します。</p>
     * 
     * @param file 複製スクリプトを格納するファイル
     * @param code スクリプトのコード
     * @return 複製したスクリプト
     * @throws IOException 入出力で問題が発生した場合です。
     */
    protected abstract FileScript duplicateFile(File file, String code) throws IOException;

    /**
     * <p>言語名を拡張子に置き換えます。</p>
     * 
     * @param language 言語名
     * @return 拡張子
     */
    protected abstract String convertLanguageToExt(String language);

    /**
     * <p>拡張子を言語名に置き換えます。</p>
     * 
     * @param ext 拡張子
     * @return 言語名
     */
    protected abstract String convertExtToLanguage(String ext);

    /**
     * <p>ファイル名から拡張子を取り出します。</p>
     * 
     * @return 拡張子
     */
    protected String getExtension() {
        String filename = file.getName();
        // Everything after the last dot is the extension: "x.js" gives "js", "x." gives an empty
        // string, and "x" gives null.
        int pos = filename.lastIndexOf(".");
        if (pos < 0) {
            return null;
        }
        return filename.substring(pos + 1);
    }

    /**
     * <p>プロパティを保存するファイルを取得します。</p>
     * 
     * @return プロパティを保存するファイル
     */
    private File getPropertiesFile() {
        // The name keeps the script's extension, so "foo.js" pairs with "foo.js.properties" in the
        // same directory.
        return new File(file.getParentFile(), file.getName() + ".properties");
    }

    /**
     * <p>プロパティのファイルを読み込みます。</p>
     * 
     * @return プロパティ
     * @throws IOException 入出力で問題が発生した場合です。
     */
    private Properties readProperties() throws IOException {
        final File f = getPropertiesFile();
        // Null instead of empty Properties lets callers tell a missing file from an empty one.
        if (!f.exists()) {
            return null;
        }
        InputStream in = new FileInputStream(f);
        try {
            Properties props = new Properties();
            props.load(new BufferedInputStream(in));
            return props;
        }
        finally {
            IOUtils.close(in);
            in = null;
        }
    }

    /**
     * <p>プロパティを保存します。</p>
     * 
     * @param props プロパティ
     * @throws IOException 入出力で問題が発生した場合です。
     */
    private void writeProperties(Properties props) throws IOException {
        if (props == null) {
            throw new IllegalArgumentException();
        }
        final File f = getPropertiesFile();
        // The file is overwritten in full by Properties.store.
        OutputStream out = new FileOutputStream(f);
        try {
            BufferedOutputStream bufOut = new BufferedOutputStream(out);
            props.store(bufOut, "");
            bufOut.flush();
        }
        finally {
            IOUtils.close(out);
            out = null;
        }
    }
}
