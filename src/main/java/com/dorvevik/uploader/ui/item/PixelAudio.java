/*
 * Audio item whose save and remove do nothing and whose export yields null.
 */
package com.dorvevik.uploader.ui.item;

import com.dorvevik.uploader.meta.MetaData;

public class PixelAudio implements Pixel {
	
	@Override
	public MetaData export() {
		
		return null;
	}

	@Override
	public void save() {
		
	}

	@Override
	public void remove() {
		
	}
}
