/*
 * Keeps a key-value map in memory and stores it as one Java-serialized HashMap in the file at
 * path. Every map and file operation locks on the instance, so load, save, get, put and remove
 * don't interleave. load replaces the whole map and save writes the whole map, so entries put
 * before a successful load are discarded.
 */
package com.ixneren.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PersistentHashMap<K,V> {

	private String path;
	private Map<K,V> map;
	/**
	 * Set only after a successful load, and read without taking the lock.
	 */
	private AtomicBoolean loaded = new AtomicBoolean(false);

	public PersistentHashMap(String path) {
		map = new HashMap<K, V>();
		this.path = path;
	}

	public boolean fileExists() {
		synchronized(this) {
			return path!=null && new File(path).exists();
		}
	}

	public V get(K key) {
		synchronized(this) {
			return map.get(key);
		}
	}

	public boolean isLoaded() {
		return loaded.get();
	}

	@SuppressWarnings("unchecked")
	public boolean load() {
		synchronized(this) {
			try {
				try (FileInputStream fis = new FileInputStream(path);
						ObjectInputStream ois = new ObjectInputStream(fis)) {
					map = (HashMap<K, V>) ois.readObject();
				}

				loaded.set(true);
				return true;
			} catch (Throwable t) {
				FileUtil.deleteFile(path);
				return false;
			}
		}
	}

	public void put(K key, V value) {
		synchronized(this) {
			map.put(key, value);
		}
	}

	public V remove(K key) {
		synchronized(this) {
			return map.remove(key);
		}
	}

	public void save() throws IOException {
		synchronized(this) {
			FileOutputStream fos = new FileOutputStream(path);
			try (ObjectOutputStream oos = new ObjectOutputStream(fos)) {
				oos.writeObject(map);
			} catch (IOException | RuntimeException e) {
				fos.close();
				FileUtil.deleteFile(path);
				throw e;
			}
		}
	}
}
