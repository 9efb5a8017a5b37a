/*
 * Audio media kind that keeps the AbstractMedia defaults and reports MediaType.AUDIO.
 */
package com.dorvevik.uploader.media;

import java.io.File;

public class AudioMedia extends AbstractMedia {

	public AudioMedia(File file) {
		super(file);

	}

	public MediaType getMediaType() {
		return MediaType.AUDIO;
	}

	@Override
	public void save(boolean isClear) {

	}

}
