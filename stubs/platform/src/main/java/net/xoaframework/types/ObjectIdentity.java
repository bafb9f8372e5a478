/*
 * Stand-in for the printer platform's API: the identity of a platform object, unique to it.
 */
package net.xoaframework.types;

import java.util.UUID;

public final class ObjectIdentity {

	private final String id;

	private ObjectIdentity(String id) {
		this.id = id;
	}

	/**
	 * Returns an identity that no other object has.
	 */
	public static ObjectIdentity createNewObjectIdentity() {
		return new ObjectIdentity(UUID.randomUUID().toString());
	}

	@Override
	public String toString() {
		return id;
	}
}
