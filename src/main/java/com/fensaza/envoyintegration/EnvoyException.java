package com.fensaza.envoyintegration;

/**
 * A failure of a cloud operation.
 */
public class EnvoyException extends Exception {

	private static final long serialVersionUID = 1L;

	public EnvoyException(String message) {
		super(message);
	}
}
