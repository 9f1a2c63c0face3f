/*
 * Keeps one process-wide pool of temporary-file-backed entities, each keyed by a random temporary
 * id and placed in a fresh subdirectory of the given temp directory. init must run before
 * getInstance, and dispose tears the pool down so init can be called again. removeEntity disposes
 * an entity and queues its file, and a daemon thread drains that queue every 10 seconds, deleting
 * files and re-queuing those that fail. On release the pool runs one last deletion pass, stops the
 * scheduler, clears the table and passes the directory to FileUtils.rmdir.
 */
package jp.drarelor.inkpod.model.resource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import jp.drarelor.inkpod.model.FileResource;
import jp.drarelor.inkpod.util.FileUtils;
import jp.drarelor.inkpod.util.StringUtils;

public class EmbeddedResourceEntityPool {

	private static EmbeddedResourceEntityPool instance = null;



	/**
	 * A second call without a dispose in between throws; after dispose a new pool with a new
	 * directory is created.
	 */
	public static synchronized void init(File tempDir) throws IOException {
		if (instance != null)
			throw new IllegalStateException("EmbeddedResourceEntityPool is already initialized");
		instance = new EmbeddedResourceEntityPool(tempDir);
	}

	/**
	 * Does nothing when no pool exists, so repeated calls are harmless.
	 */
	public static synchronized void dispose() {
		if (instance != null) {
			instance.release();
			instance = null;
		}
	}

	public static synchronized EmbeddedResourceEntityPool getInstance() {
		if (instance == null)
			throw new IllegalStateException("EmbeddedResourceEntityPool is not initialized");
		return instance;
	}



	private File tempDir;

	/**
	 * Only read or changed inside synchronized methods or blocks on the pool.
	 */
	private Map<String, EmbeddedResourceEntity> entityTable = new HashMap<String, EmbeddedResourceEntity>();

	private ScheduledExecutorService tempFileRemoverService;

	/**
	 * A concurrent queue, because removeEntity offers under the pool's monitor while the remover
	 * task drains it under its own monitor.
	 */
	private LinkedBlockingQueue<File> removeQueue = new LinkedBlockingQueue<File>();

	/**
	 * Files whose delete fails go back on the queue and are retried on the next run.
	 * removeFileList is reused between runs, so it is cleared after each pass. A pass runs on the
	 * scheduler's thread or on release's, one at a time.
	 */
	private Runnable tempFileRemoveTask = new Runnable() {
		private List<File> removeFileList = new ArrayList<File>();
		@Override
		public synchronized void run() {
			removeQueue.drainTo(removeFileList);

			if (removeFileList.isEmpty()) {
				return;
			}

			for (File file: removeFileList) {
				if (!file.delete()) {
					removeQueue.offer(file);
				}
			}
			removeFileList.clear();
		} };



	/**
	 * Draws random names until one does not exist under tempDir; the result of mkdirs is not
	 * checked.
	 */
	private EmbeddedResourceEntityPool(File tempDir) throws IOException {
		File tempBaseDir;
		do {
			tempBaseDir = new File(tempDir,
					"inkpod-resource-" + EmbeddedResourceUtils.createRandomId());
		} while (tempBaseDir.exists());

		tempBaseDir.mkdirs();
		this.tempDir = tempBaseDir;

		tempFileRemoverService = Executors.newSingleThreadScheduledExecutor(
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, "temporary file remover");
						thread.setDaemon(true);
						return thread;
					}
				});
		// The first pass runs 10 seconds after construction, then every 10 seconds.
		tempFileRemoverService.scheduleAtFixedRate(tempFileRemoveTask, 10, 10, TimeUnit.SECONDS);
	}



	/**
	 * Only the file path is built here; the file itself is not created.
	 */
	public synchronized EmbeddedResourceEntity createEntity() {
		String temporaryId = assignTemporaryId();
		while (entityTable.containsKey(temporaryId)) {
			temporaryId = assignTemporaryId();
		}
		File entityFile = new File(tempDir, temporaryId);
		EmbeddedResourceEntity entity
			= new EmbeddedResourceEntity(this, temporaryId, new FileResource(entityFile));
		entityTable.put(temporaryId, entity);
		return entity;
	}

	protected String assignTemporaryId() {
		String temporaryId = createTemporaryId();
		while (entityTable.containsKey(temporaryId)) {
			temporaryId = createTemporaryId();
		}
		return temporaryId;
	}

	/**
	 * Ids made in the same millisecond share their hex time prefix and differ only in the random
	 * suffix.
	 */
	protected static String createTemporaryId() {
		long time = System.currentTimeMillis();
		return StringUtils.toHexString(EmbeddedResourceUtils.longToBytes(time))
				+ EmbeddedResourceUtils.createRandomId();
	}



	/**
	 * Returns null for an unknown or already removed id.
	 */
	public synchronized EmbeddedResourceEntity getEntity(String temporaryId) {
		return entityTable.get(temporaryId);
	}



	/**
	 * An entity that is not in the table is ignored. The file is read before dispose, and deletion
	 * is left to the remover task instead of happening here.
	 */
	public synchronized void removeEntity(EmbeddedResourceEntity entity) {
		EmbeddedResourceEntity removedEntity = entityTable.remove(entity.getTemporaryId());
		if (removedEntity != null) {
			File file = removedEntity.getEntityResource().getFile();
			removedEntity.dispose();
			removeQueue.offer(file);
		}
	}



	/**
	 * The final pass deletes what is queued, and shutdown stops further scheduled runs before the
	 * table is cleared.
	 */
	private void release() {
		tempFileRemoveTask.run();
		tempFileRemoverService.shutdown();
		releaseEntities();
	}

	private void releaseEntities() {
		synchronized (this) {
			entityTable.clear();
			FileUtils.rmdir(tempDir);
		}
	}

}
