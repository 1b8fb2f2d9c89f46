/*
 * Checked exception for input that fails the structural checks of the strip routine.
 */
package de.lorlazo.KindleStrip;

@SuppressWarnings("serial")
public class InvalidMobiFileException extends Exception {
	public InvalidMobiFileException() {
	}

	public InvalidMobiFileException(String msg) {
		super(msg);
	}
}
