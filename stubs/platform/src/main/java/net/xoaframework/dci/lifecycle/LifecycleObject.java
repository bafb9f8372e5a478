/*
 * Stand-in for the printer platform's API: an object with an identity and a lifecycle.
 */
package net.xoaframework.dci.lifecycle;

import net.xoaframework.types.ObjectIdentity;

public interface LifecycleObject {

	LifecycleState lifecycleState();

	ObjectIdentity identity();
}
