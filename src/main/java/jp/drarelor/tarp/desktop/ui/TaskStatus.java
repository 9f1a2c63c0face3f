package jp.drarelor.tarp.desktop.ui;

/**
 * 時間のかかる処理の進捗を受け取る.
 * begin、total回のprogress、endの順に呼ばれる.
 */
public interface TaskStatus {
	/**
	 * 処理を開始する.
	 * @param title タイトル.
	 * @param total progressの回数.
	 * @param singleStep 一度で終わる段階ならtrue.
	 */
	void begin(String title, int total, boolean singleStep);

	/**
	 * 一段階進める.
	 */
	void progress();

	/**
	 * 処理を終える.
	 */
	void end();

	/**
	 * n個の下位処理に分けて開始する. 呼び出し側は後でこのステータスのendを呼ぶ.
	 * @param title タイトル.
	 * @param n 下位処理の数.
	 * @return 長さnの下位処理のステータス.
	 */
	TaskStatus[] beginSubTask(String title, int n);
}
