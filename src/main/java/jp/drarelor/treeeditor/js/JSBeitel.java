package jp.drarelor.treeeditor.js;

/**
 * スクリプトから見たアプリケーション. 呼び出し側が実装する.
 */
public interface JSBeitel {
}
