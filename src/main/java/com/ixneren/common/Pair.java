/*
 * Holds two values, either of which may be null, and compares them by value. Two pairs are equal
 * when both components are equal or both null, and hashCode combines the components the same way
 * equals compares them, so pairs work as HashMap keys. Instances come only from the of factory and
 * expose no setters.
 */
package com.ixneren.common;

import java.io.Serializable;

/**
 * Immutable pair.
 * Equals and hashCode implemented.
 */
public class Pair<U, V> implements Serializable {
	
	private U first;
	private V second;
	
	private Pair(U first, V second) {
		this.first = first;
		this.second = second;
	}

	public static <U,V> Pair<U,V> of(U first, V second) {
		return new Pair<U, V>(first, second);
	}
	
	public U getFirst() {
		return first;
	}

	public V getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof ignores type arguments, so a Pair<String,Long> equals a Pair<Object,Object>
		// that holds equal values.
		if (!(obj instanceof Pair<?,?>))
			return false;
		Pair<?,?> other = (Pair<?,?>) obj;
		if (first == null) {
			if (other.first != null)
				return false;
		} else if (!first.equals(other.first))
			return false;
		if (second == null) {
			if (other.second != null)
				return false;
		} else if (!second.equals(other.second))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((first == null) ? 0 : first.hashCode());
		result = prime * result + ((second == null) ? 0 : second.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return String.format("Pair [u=%s, v=%s]", first, second);
	}
	
	

}
