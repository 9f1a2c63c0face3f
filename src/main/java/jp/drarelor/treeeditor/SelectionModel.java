package jp.drarelor.treeeditor;

/**
 * 選択モデル.
 */
public class SelectionModel {
}
