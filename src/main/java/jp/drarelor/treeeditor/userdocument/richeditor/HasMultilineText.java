package jp.drarelor.treeeditor.userdocument.richeditor;

import java.util.List;

/**
 * 複数行からなるテキスト. モデル上の位置と UI 上の行・桁との変換に使う.
 */
public interface HasMultilineText {

    /**
     * 指定位置に文字(RunElement)があるか
     */
    boolean onRunElement(int position);

    /**
     * 各行の先頭位置(モデル上の位置、昇順)を取得する. i 番目の要素が i 行目の先頭
     */
    List<Integer> getLineSeparatorLocations();

}
