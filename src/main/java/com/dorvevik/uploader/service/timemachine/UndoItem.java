/*
 * Serializable holder for a single MetaData value, with no behavior.
 */
package com.dorvevik.uploader.service.timemachine;

import com.dorvevik.uploader.meta.MetaData;

import java.io.Serializable;

public class UndoItem implements Serializable{

    private MetaData metaData;
}
