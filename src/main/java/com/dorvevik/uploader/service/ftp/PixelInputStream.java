/*
 * Wraps a FileInputStream over a local file and counts the bytes handed out. An uploader can then
 * tell whether the whole file was consumed. After each read, lastUpdate is set to the running
 * count; readSize and isReadIncomplete compare it with the file length taken at construction. In
 * debug mode the progress is logged about once every skipSize reads.
 */
package com.dorvevik.uploader.service.ftp;

import com.dorvevik.uploader.configuration.PixelConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.logging.Level;

public class PixelInputStream extends InputStream {

    private final long size;
    private long lastUpdate = 0;
    private final InputStream inputStream;
    /**
     * Running byte count, also writable from outside because it is public.
     */
    public long progress;
    private final String name;
    private boolean closed = false;
    private long skip = 0;
    private long skipSize = 0;

    public PixelInputStream(String name, File content) throws FileNotFoundException {
        this.size = content.length();
        this.name = name;
        this.inputStream = new FileInputStream(content);
        // For a 10 MiB file, 10485760/262144 = 40 > 15, so skipSize = 10485760/131072 = 80 reads
        // between logs. A 1 MiB file gives 4, so skipSize is 16.
        skipSize = (size / (256 * 1024) > 15) ? size / (128 * 1024) : 16;
    }

    public boolean isReadIncomplete(){
        // Also true if the file length changed after construction, since size is fixed then.
        return (size != lastUpdate);
    }

    @Override
    public void close() throws IOException {
        // The wrapped stream is closed before the flag check, so a second close closes it again
        // and then throws "already closed".
        super.close();
        if(Objects.nonNull(inputStream)){
            inputStream.close();
        }
        if (closed) {
            throw new IOException("already closed");
        }
        closed = true;
    }

    @Override
    public int read() throws IOException {
        int value = inputStream.read();
        // A single-byte read returns the byte value, not a count
        if (value >= 0) {
            progress++;
        }
        lastUpdate = updateProgress(name, progress, lastUpdate, size);
        return value;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int count = inputStream.read(b, off, len);
        // A count of -1 at end of stream, or 0, leaves progress unchanged.
        if (count > 0) {
            progress += count;
        }

        lastUpdate = updateProgress(name, progress, lastUpdate, size);
        return count;
    }

    private long updateProgress(String name, long progress, long lastUpdate, long size) {
        // With skip starting at 0, the first log comes on read skipSize+1. After that, the reset
        // to 0 and the increment give a log every skipSize reads.
        if(PixelConfig.getInstance().isDebug() && skip >= skipSize){
            PixelConfig.logger.log(Level.INFO,"name " + name + "  progress " + progress + " lastUpdate " + lastUpdate + "     size " + size);
            skip = 0;
        }
        skip++;
        // The returned value becomes lastUpdate, so it always equals progress after a read.
        return progress;
    }

    public long readSize(){
        return lastUpdate;
    }

    public long totalSize(){
        return size;
    }
}
