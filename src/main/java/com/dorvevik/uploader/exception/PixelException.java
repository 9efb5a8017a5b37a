package com.dorvevik.uploader.exception;

/**
 * Checked base of the program's own exceptions; the cause form keeps the original exception.
 */
public class PixelException extends Exception {

	public PixelException(String msg) {
		super(msg);
	}

	public PixelException(String msg, Throwable e) {
		super(msg, e);
	}

}
