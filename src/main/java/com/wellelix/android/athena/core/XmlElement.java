/*
 * One node of the tree that SoapParser builds. kind selects the value, which is null, a String, or
 * a NamedList of child values keyed by child name. An element made by name starts with kind 0 and
 * becomes text or a list later.
 */
package com.wellelix.android.athena.core;

final class XmlElement {

	// 1: nil, 2: text value, 3: list of child elements
	private int kind;
	private String name;
	private Object value;

	public XmlElement(int kind) {
		this.setKind(kind);
	}

	public XmlElement(String name) {
		this.setName(name);
	}

	public String getName() {
		return this.name;
	}

	public void setKind(int kind) {
		this.value = null;
		this.kind = kind;
		// Changing kind always discards the old value, and only kind 3 starts with an empty list.
		if (kind == 3) {
			this.value = new NamedList();
		}
	}

	public void addChild(XmlElement childElement) {
		// A text or unset element that receives a child turns into a list and drops any text it
		// held.
		if (this.kind != 3) {
			this.setKind(3);
		}
		((NamedList)this.value).add(childElement.getValue(), childElement.getName());
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return this.value;
	}

	public void setValue(String value) {
		if (this.kind == 1 || this.kind == 3) {
			return;
		}
		this.kind = 2;
		this.value = value;
	}

}
