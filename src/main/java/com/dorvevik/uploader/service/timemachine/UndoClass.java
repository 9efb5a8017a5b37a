/*
 * Serializable holder for a single timestamp value, with no behavior.
 */
package com.dorvevik.uploader.service.timemachine;

import java.io.Serializable;

public class UndoClass implements Serializable{

        private long timestamp;
}
