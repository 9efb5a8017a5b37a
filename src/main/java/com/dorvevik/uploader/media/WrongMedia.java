/*
 * Wraps a file as media of type WRONG; its save(boolean) does nothing.
 */
package com.dorvevik.uploader.media;

import java.io.File;

public class WrongMedia extends AbstractMedia {

    public WrongMedia(File file) {
        super(file);
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.WRONG;
    }

    @Override
    public void save(boolean isClear) {

    }
}
