/*
 * Supplies a new autocomplete CompletionProvider for the script text area on each create call.
 */
package jp.drarelor.appdoit.scripting;

import java.io.IOException;

import org.fife.ui.autocomplete.CompletionProvider;

/**
 * スクリプトテキストエリアの入力補完機能を追加するファクトリー。
 *
 */
public interface CompletionProviderFactory {

    public CompletionProvider create() throws IOException ;

}
