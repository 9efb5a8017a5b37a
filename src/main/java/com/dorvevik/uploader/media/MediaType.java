/*
 * Kinds of media a file can be treated as.
 */
package com.dorvevik.uploader.media;

public enum MediaType {

	IMAGE,
	VIDEO,
	VECTOR,
	AUDIO,
	CSV,	
	WRONG
	
}
