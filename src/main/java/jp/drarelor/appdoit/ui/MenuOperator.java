package jp.drarelor.appdoit.ui;

import jp.drarelor.appdoit.model.Script;

/**
 * スクリプトをもとにメニューを再構築するための操作
 */
public interface MenuOperator {
    /**
     * 再構築のためにメニューの中の追加してあるものを削除する
     */
    void reset();

    /**
     * スクリプトをもとに，メニューを追加する
     * @param script スクリプト
     */
    void add(Script script);

}
