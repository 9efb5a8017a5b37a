/*
 * CSV item whose save and remove do nothing and whose export yields null.
 */
package com.dorvevik.uploader.ui.item;

import com.dorvevik.uploader.meta.MetaData;

public class PixelCsv implements Pixel {

	@Override
	public void save() {
		
	}

	@Override
	public void remove() {
		
	}

	@Override
	public MetaData export() {
		return null;
	}
}
