/*
 * Exception subtype of PixelException that carries only a message.
 */
package com.dorvevik.uploader.exception;

public class PixelWrongFileException extends PixelException {

	public PixelWrongFileException(String msg) {
		super(msg);
	}
	
}
