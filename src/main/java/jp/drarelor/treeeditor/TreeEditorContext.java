package jp.drarelor.treeeditor;

/**
 * ツリーエディタのコンテキスト.
 */
public class TreeEditorContext {
}
