/*
 * Upload failure exception carrying a message and optionally its underlying cause.
 */
package com.dorvevik.uploader.exception;

public class PixelUploadException extends PixelException {

	public PixelUploadException(String msg) {
		super(msg);
	}

	public PixelUploadException(String msg, Throwable e) {
		super(msg, e);
	}

}
