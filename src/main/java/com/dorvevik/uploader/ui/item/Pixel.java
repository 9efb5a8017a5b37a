package com.dorvevik.uploader.ui.item;

import com.dorvevik.uploader.meta.MetaData;

/**
 * Interface Pixel.
 *
 */
public interface Pixel {

	/**
	 * Save.
	 */
	void save();
	
	/**
	 * Remove.
	 */
	void remove();
	
	/**
	 * Export metadata.
	 * @return {@code MetaData} entity for export.
	 */
	MetaData export();
	
}
