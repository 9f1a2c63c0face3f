package jp.drarelor.treeeditor;

import static org.junit.Assert.assertEquals;

import jp.drarelor.tarp.desktop.ui.TaskStatus;

/**
 * The caller's progress display: it fails when a phase ends with a progress count other than its
 * total.
 */
class CountingTaskStatus implements TaskStatus {
	int total = -1;
	int progress;
	int ends;

	@Override
	public void begin(String title, int total, boolean singleStep) {
		this.total = total;
		progress = 0;
	}

	@Override
	public void progress() {
		progress++;
	}

	@Override
	public void end() {
		ends++;
		if (total >= 0) assertEquals("progress count", total, progress);
	}

	@Override
	public TaskStatus[] beginSubTask(String title, int n) {
		TaskStatus[] sub = new TaskStatus[n];
		for (int i = 0; i < n; i++) sub[i] = new CountingTaskStatus();
		return sub;
	}
}
