/*
 * A planned session's id, title, description and planned duration, kept as text.
 */
package com.peltetia.mexplorer.model;

public class MXPlannedSession {

	public String id;
	public String title;
	public String description;
	public String plannedDuration;
}
