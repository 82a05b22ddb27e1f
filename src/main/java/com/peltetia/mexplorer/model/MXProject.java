/*
 * A project id and name; toString returns the name, which may be null.
 */
package com.peltetia.mexplorer.model;

public class MXProject {

	public String projectId;
	public String name;

	@Override
	public String toString() {
		return name;
	}
}
