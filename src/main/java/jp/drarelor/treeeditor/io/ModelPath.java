package jp.drarelor.treeeditor.io;

/**
 * 文書のパス.
 */
public class ModelPath {
}
