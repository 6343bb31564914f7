/*
 * Abstract base type that forces each subclass to define its own toString.
 */
package com.ibm.cic.common.core.utils;

public abstract class UserName {
	@Override
	public abstract String toString();
}
