/*
 * Three plain strings that together name the platform a slice is meant for.
 */
package com.ibm.cic.common.core.model;

/**
 * A slice of an offering for one platform.
 */
public interface ISliceByPlatform {

	public String getOs();

	public String getWs();

	public String getArch();
}
