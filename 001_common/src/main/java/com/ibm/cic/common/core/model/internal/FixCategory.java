/*
 * Plain holder of a fix category's id, display name and translation key; the name and key stay
 * null until their setters are called.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IFixCategory;

/**
 * A category definition of a fix: an id with a name and its translation key.
 */
public class FixCategory implements IFixCategory {

	private String id;
	private String name;
	private String nameKey;

	public FixCategory(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameKey() {
		return nameKey;
	}

	public void setNameKey(String key) {
		this.nameKey = key;
	}
}
