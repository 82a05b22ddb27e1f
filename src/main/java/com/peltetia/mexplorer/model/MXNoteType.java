/*
 * A note type: its id, display name and colour value as an int.
 */
package com.peltetia.mexplorer.model;

public class MXNoteType {

	public String noteTypeId;
	public String noteName;
	public int noteColor;
}
