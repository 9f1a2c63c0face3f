package jp.drarelor.treeeditor.js;

/**
 * スクリプトから見た現在のドキュメント. 呼び出し側が実装する.
 */
public interface JSDocument {
}
