/*
 * Mutable pair of public x and y doubles, both starting at 0.0.
 */
package com.dorvevik.uploader.util;

public final class Delta {

	public Delta() {
	}
	
	public double x;
	public double y;

}
