/*
 * Presents an embedded resource that starts either empty or backed by a source Resource, and that
 * reads from a pooled entity, on which it holds a reference, once written or loaded.
 * getOutputStream swaps in a fresh entity and returns a wrapper whose close clears the writing
 * flag, drops the source and unrefs the previous entity; readers block until then. loadResource
 * copies the source into such a new entity and carries over its last-modified time. Serialization
 * and clone keep the same pooled entity and take an extra reference on it. dispose or finalize
 * releases the reference and marks the resource finalized, after which reads and writes throw.
 */
package jp.drarelor.inkpod.model.resource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.drarelor.inkpod.model.EmbeddedResource;
import jp.drarelor.inkpod.model.Resource;
import jp.drarelor.inkpod.pi.TaskProgressMonitor;
import jp.drarelor.inkpod.pi.impl.NullTaskProgressMonitor;

public class EmbeddedResourceImpl implements EmbeddedResource, Serializable {

	private static final long serialVersionUID = 1L;

	public static final String SEPARATOR = "!/";

	public static final String DIR = "res/";

	private String id;

	private String filename;

	/**
	 * The source; it stays set until a write stream is closed, and reads prefer it over the
	 * entity.
	 */
	private Resource entityResource = null;

	/**
	 * Not serialized directly; writeObject stores its temporary id instead.
	 */
	private transient EmbeddedResourceEntity entity = null;

	/**
	 * Once true, entity is null and stays null.
	 */
	private boolean finalized = false;

	/**
	 * Set by getOutputStream and cleared by the wrapper's close, both while holding the writeLock
	 * monitor.
	 */
	private volatile boolean writing = false;

	/**
	 * Transient, so readObject must recreate it and lock before anything else can use them.
	 */
	private transient Object writeLock = new Object();

	private transient ReadWriteLock lock = new ReentrantReadWriteLock();


	/**
	 * With no source and no entity, isLoaded is false and getInputStream returns null until
	 * something is written.
	 */
	public EmbeddedResourceImpl(String id, String filename) {
		this.id = id;
		this.filename = filename;
		this.entityResource = null;
		this.entity = null;
	}

	public EmbeddedResourceImpl(Resource entityResource, String id, String filename) {
		this.id = id;
		this.filename = filename;
		this.entityResource = entityResource;
		this.entity  = null;
	}



	/**
	 * An empty string means there is no entity; readObject relies on that marker.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		if (entity == null) {
			out.writeUTF("");
		} else {
			out.writeUTF(entity.getTemporaryId());
		}
	}

	/**
	 * A finalized copy keeps entity null. An id the pool no longer knows also leaves entity null,
	 * and a found entity gets ref so each copy owns its own reference.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		lock = new ReentrantReadWriteLock();
		writeLock = new Object();
		in.defaultReadObject();
		String temporaryId = in.readUTF();
		if (temporaryId.isEmpty()) {
			entity = null;
		} else if (!finalized) {
			entity = EmbeddedResourceEntityPool.getInstance().getEntity(temporaryId);
			if (entity != null) {
				entity.ref();
			}
		}
	}





	/**
	 * Object.clone copies fields shallowly, so the clone shares the entity, whose count is raised
	 * by one, and shares the same lock objects too.
	 */
	@Override
	public Object clone() {
		try {
			lock.writeLock().lock();
			try {
				EmbeddedResourceImpl embededResource = (EmbeddedResourceImpl)super.clone();
				if (embededResource.entity != null) {
					embededResource.entity.ref();
				}
				return embededResource;
			} finally {
				lock.writeLock().unlock();
			}
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e); // unexpected
		}
	}



	@Override
	public boolean isLoaded() {
		lock.readLock().lock();
		try {
			return entity != null;
		} finally {
			lock.readLock().unlock();
		}
	}



	public boolean isWriting() {
		lock.readLock().lock();
		try {
			return writing;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Interrupts are swallowed. Returns once the stream wrapper's close clears writing. The flag is
	 * checked under the writeLock monitor, so a close between the check and the wait is not missed.
	 */
	public void waitForFinishWriting() {
		synchronized (writeLock) {
			while (writing) {
				try {
					writeLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}



	@Override
	public void loadResource() throws IOException {
		loadResource(new NullTaskProgressMonitor());
	}


	/**
	 * Returns at once if already loaded or if there is no source. The metadata read and the entity
	 * swap happen under the reentrant write lock, and the byte copy runs after the lock is
	 * released.
	 */
	public void loadResource(TaskProgressMonitor monitor)
			throws IOException {
		InputStream is = null;
		Resource entityResource;
		long time;
		OutputStream os;
		EmbeddedResourceEntity newEntity;

		lock.writeLock().lock();
		try {
			if (isLoaded()) {
				return;
			}

			if (this.entityResource == null) {
				return;
			}

			entityResource = this.entityResource;

			time = entityResource.lastModified();

			// For example, a 5000-byte source sets the range to 0..5000; a length of 0 or less
			// makes the monitor indeterminate.
			int len = (int)entityResource.length();
			if (len > 0) {
				monitor.setProgressRange(0, len);
			} else {
				monitor.setIndeterminate(true);
			}

			os = getOutputStream();
			newEntity = this.entity;
		} finally {
			lock.writeLock().unlock();
		}

		// A null source stream returns early, but finally still closes os, which clears writing
		// and drops the source.
		boolean failed = false;
		try {
			is = entityResource.getInputStream();
			if (is == null) {
				return;
			}

			write(is, os, monitor);
		} catch (IOException e) {
			failed = true;
			throw e;
		} finally {
			if (is != null) {
				is.close();
			}
			if (os != null) {
				os.close();
			}
			if (failed) {
				// The wrapper's close switched reads to the new entity: a failed copy switches
				// them back to the source and drops the truncated entity.
				lock.writeLock().lock();
				try {
					this.entityResource = entityResource;
					if (entity == newEntity) {
						entity.unref();
						entity = null;
					}
				} finally {
					lock.writeLock().unlock();
				}
			}
		}

		// Only times after the cutoff built here are copied, so a source reporting 0 leaves the
		// new file's own time in place.
		Calendar c = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.set(1980, Calendar.JANUARY, 2, 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		Date invalidTime = c.getTime();
		if (time > invalidTime.getTime()) {
			// newEntity.getEntityResource() : loading sync
			// newEntityResource : creator sync
			Resource newEntityResource = newEntity.getEntityResource();
			if(newEntityResource != null) {
				newEntityResource.setLastModified(time);
			}
		}
	}


	/**
	 * Returns the source while it is set and the entity's resource afterwards, so reads keep
	 * coming from the source until a write stream closes.
	 */
	protected Resource getEntityResource() {
		lock.readLock().lock();
		try {
			if (entityResource != null) {
				return entityResource;
			} else {
				if (entity == null) {
					return null;
				}
				return entity.getEntityResource();
			}
		} finally {
			lock.readLock().unlock();
		}
	}


	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}



	@Override
	public boolean exists() {
		return true;
	}



	@Override
	public boolean isFile() {
		return false; // always false
	}



	@Override
	public File getFile() {
		return null; // not support
	}



	@Override
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}



	@Override
	public String getPath() throws IOException {
		return toURI().toString();
	}



	/**
	 * Throws if finalized, waits for any open write to finish, and returns null when there is
	 * neither a source nor an entity.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		lock.readLock().lock();
		try {
			checkFinalized();
			waitForFinishWriting();

			Resource entityResource = getEntityResource();
			if (entityResource == null) {
				return null;
			}
			return entityResource.getInputStream();
		} finally {
			lock.readLock().unlock();
		}
	}



	/**
	 * Every call allocates a new entity, so each write goes to a new file. The previous entity
	 * stays referenced until the wrapper closes; if no stream can be opened, it is unref'd at once
	 * and null is returned.
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		lock.writeLock().lock();
		try {
			checkFinalized();
			waitForFinishWriting();

			final EmbeddedResourceEntity oldEntity = allocEntity();

			// finalized = true means entity = null
			// entity != null ==> finalized = false
			Resource entityResource = entity.getEntityResource();
			if (entityResource == null) {
				if (oldEntity != null) {
					oldEntity.unref();
				}
				return null;
			}
			OutputStream os = entityResource.getOutputStream();
			if (os == null) {
				if (oldEntity != null) {
					oldEntity.unref();
				}
				return null;
			}

			synchronized (writeLock) {
				writing = true;
			}

			// The underlying stream is closed first, then waiters are woken, and only then are the
			// source and the old entity released under the write lock.
			OutputStream osWrapper = new OutputStreamWrapper(os) {
				@Override
				public void close() throws IOException {
					super.close();

					synchronized (writeLock) {
						writing = false;
						writeLock.notifyAll();
					}

					lock.writeLock().lock();
					try {
						EmbeddedResourceImpl.this.entityResource = null;
						if (oldEntity != null) {
							oldEntity.unref();
						}
					} finally {
						lock.writeLock().unlock();
					}
				}
			};
			return osWrapper;// Thread performing this method must close that
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * The new entity starts with this object's reference, and the previous one, null on the first
	 * write, is returned for the caller to unref.
	 */
	protected EmbeddedResourceEntity allocEntity() {
		lock.writeLock().lock();
		try {
			EmbeddedResourceEntity oldEntity = entity;
			entity = EmbeddedResourceEntityPool.getInstance().createEntity();
			entity.ref();
			return oldEntity;
		} finally {
			lock.writeLock().unlock();
		}
	}



	@Override
	public void write(byte[] data) throws IOException {
		write(new ByteArrayInputStream(data));
	}


	@Override
	public void write(InputStream is) throws IOException {
		write(is, getOutputStream(), new NullTaskProgressMonitor());
	}

	/**
	 * Copies in 8192-byte chunks and reports a cumulative byte count. Closing bos also closes os.
	 * The stream is closed even when the flush fails, so the wrapper still clears writing, and a
	 * flush or close error is thrown to the caller.
	 */
	private void write(InputStream is, OutputStream os, TaskProgressMonitor monitor)
			throws IOException {
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(is);
			bos = new BufferedOutputStream(os);

			byte[] buf = new byte[8192];
			int readSize;
			// The count is cumulative; for example, reads of 8192 and 100 bytes report 8192 and
			// then 8292.
			int progressSize = 0;
			while ((readSize = bis.read(buf)) >= 0) {
				bos.write(buf, 0, readSize);
				progressSize = progressSize + readSize;
				monitor.setProgress(progressSize);
			}
		} finally {
			if (bos != null) {
				try {
					bos.flush();
				} finally {
					bos.close();
				}
			} else if (os != null) {
				try {
					os.flush();
				} finally {
					os.close();
				}
			}
		}
	}



	@Override
	public boolean isWritable() {
		lock.readLock().lock();
		try {
			if (!finalized) {
				return true;
			}
			return false;
		} finally {
			lock.readLock().unlock();
		}
	}



	@Override
	public Resource getParent() {
		return null;
	}



	@Override
	public String getRelativePath(Resource resource) throws IOException {
		return null; // not support
	}



	@Override
	public Resource getResource(String relativePath) {
		return null; // not support
	}



	/**
	 * Checks finalized under the write lock, then takes the read lock before releasing the write
	 * lock, so no writer can get in between. Returns -1 if finalized and 0 when there is no
	 * backing resource.
	 */
	@Override
	public long lastModified() {
		lock.writeLock().lock();

		if (finalized) {
			lock.writeLock().unlock();
			return -1;
		}

		lock.readLock().lock();
		lock.writeLock().unlock();

		try {
			Resource entityResource = getEntityResource();
			if (entityResource == null) {
				return 0;
			}
			return entityResource.lastModified();
		} finally {
			lock.readLock().unlock();
		}
	}



	/**
	 * Uses the same lock downgrade as lastModified; both the finalized case and the no-resource
	 * case give -1.
	 */
	@Override
	public long length() {
		lock.writeLock().lock();

		if (finalized) {
			lock.writeLock().unlock();
			return -1;
		}

		lock.readLock().lock();
		lock.writeLock().unlock();

		try {
			Resource entityResource = getEntityResource();
			if (entityResource == null) {
				return -1;
			}
			return entityResource.length();
		} finally {
			lock.readLock().unlock();
		}
	}



	/**
	 * Ignored while the source is still set, so the time only reaches the entity's resource once a
	 * write has closed.
	 */
	@Override
	public void setLastModified(long lastModified) {
		lock.writeLock().lock();
		try {
			if (finalized) {
				return;
			}
			// close sync
			if (this.entityResource != null) {
				return;
			}
			Resource entityResource = getEntityResource();
			if (entityResource == null) {
				return;
			}
			entityResource.setLastModified(lastModified);
		} finally {
			lock.writeLock().unlock();
		}
	}



	@Override
	public URI toURI() {
		return null;
	}




	/**
	 * Safe to call while already holding either lock, because the read lock is reentrant.
	 */
	private void checkFinalized() {
		lock.readLock().lock();
		try {
			if (finalized) {
				throw new IllegalStateException(
						"finalized embeded resource : " + toString());
			}
		} finally {
			lock.readLock().unlock();
		}
	}



	@Override
	public void dispose() {
		releaseEntity();
	}

	/**
	 * Only the first call does anything, so dispose followed by finalize unrefs the entity only
	 * once.
	 */
	private void releaseEntity() {
		lock.writeLock().lock();
		try {
			if (finalized) {
				return;
			} else {
				if (this.entity != null) {
					this.entity.unref();
					this.entity = null;
				}

				finalized = true;
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		releaseEntity();
	}



	/**
	 * Uses the same four fields as equals, combined with a multiplier of 31; id and filename are
	 * dereferenced without null checks.
	 */
	@Override
	public int hashCode() {
		int hashCode = 0;
		if (this.entity != null) {
			hashCode = hashCode * 31 + this.entity.getTemporaryId().hashCode();
		}
		if (this.entityResource != null) {
			hashCode = hashCode * 31 + this.entityResource.hashCode();
		}
		hashCode = hashCode * 31 + this.id.hashCode();
		hashCode = hashCode * 31 + this.filename.hashCode();
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof EmbeddedResourceImpl)) {
			return false;
		}
		EmbeddedResourceImpl resource = (EmbeddedResourceImpl)obj;
		if (!this.id.equals(resource.id)) {
			return false;
		}
		if (!this.filename.equals(resource.filename)) {
			return false;
		}
		if (!nullableEquals(this.entity, resource.entity)) {
			return false;
		}
		if (!nullableEquals(this.entityResource, resource.entityResource)) {
			return false;
		}
		return true;
	}

	private static boolean nullableEquals(Object o1, Object o2) {
		if (o1 == o2) {
			return true;
		}
		if (o1 == null || o2 == null) {
			return false;
		}
		return o1.equals(o2);
	}

	@Override
	public String toString() {
		lock.readLock().lock();
		try {
			if (entity == null)
				return "[EmbededResource id=" + id + ", filename=" + filename + "]";
			else
				return "[EmbededResource id=" + id + ", filename=" + filename
							+ ", tempraryId=" + entity.getTemporaryId() + "]";
		} finally {
			lock.readLock().unlock();
		}
	}
}
