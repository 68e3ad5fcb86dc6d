// Stand-in for InstallAnywhere's custom-code API: one entry of the installer's log, written to
// standard output by log().
package com.zerog.ia.api.pub;

public class CustomError {
	private String description = "";
	private final StringBuilder text = new StringBuilder();

	public void setLogDescription(String description) {
		this.description = description;
	}

	public void appendMessage(String message) {
		text.append(message).append('\n');
	}

	public void appendError(String message, int severity) {
		text.append("Error (").append(severity).append("): ").append(message).append('\n');
	}

	public void log() {
		System.out.print("[log] " + description + text);
	}
}
