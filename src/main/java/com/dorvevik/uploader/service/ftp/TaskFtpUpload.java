/*
 * A JavaFX Task that uploads one media file to the agency's server. It picks the SFTP or FTP
 * client and attaches the matching progress listener. Both listeners turn byte counts into
 * updateProgress, plus a message shown as a percentage or as "x / y", depending on the bound
 * isPercentage flag. Both call ftpUploader.cancel once the task is cancelled, which aborts the
 * transfer between chunks. Errors are rethrown as PixelUploadException so the task fails with the
 * message. The result is true only when the client was logged in and uploadFile returned.
 */
package com.dorvevik.uploader.service.ftp;

import com.jcraft.jsch.SftpProgressMonitor;
import com.dorvevik.uploader.configuration.AgencyConfig;
import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.exception.PixelUploadException;
import com.dorvevik.uploader.media.Media;
import com.dorvevik.uploader.util.Utils;

import java.util.logging.Level;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

public class TaskFtpUpload extends Task<Boolean>{

    private static final String STR_IN_QUEUE = "In queue.";
    private static final String STR_SAVING = "Saving...";
    private static final String STR_CANCELLING = "Finishing...";
    private static final String STR_UPLOADED = "Uploaded.";

    private PFtpClient ftpUploader;

    /**
     * Used for FTP; the event overload delegates to the three-argument overload.
     */
    private final CopyStreamListener  ftpListener = new CopyStreamListener() {

        @Override
        public void bytesTransferred(CopyStreamEvent event) {bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());}

        @Override
        public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
            if(total == totalBytesTransferred){
                updateMessage(STR_CANCELLING);
            }

            // For total 2,000,000 and 500,000 bytes sent, progress is 0.25 and the percentage
            // message is "25 % ".
            transferred = totalBytesTransferred;
            updateProgress(totalBytesTransferred,total);
            if(isPercentage.get()) {
                updateMessage(Math.round(((double)totalBytesTransferred/(double)total)*100) + " % ");
            }else{
                updateMessage(Utils.humanReadableByteCount(totalBytesTransferred,true) + " / " + Utils.humanReadableByteCount(total,true));
            }

            // Checked after each chunk. Cancelling closes the stream and disconnects, so storeFile
            // fails and call rethrows it as a PixelUploadException.
            if(isCancelled()){
                updateMessage(STR_CANCELLING);
                ftpUploader.cancel();
            }

        }
    };

    private final SftpProgressMonitor sftpListener = new SftpProgressMonitor(){

        @Override
        public boolean count(long count) {
            // JSch passes the bytes sent since the previous call, so they are summed into
            // transferred.
            transferred = transferred + count;
            updateProgress(transferred,total);
            if(isPercentage.get()) {
                updateMessage(Math.round(((double)transferred/(double)total)*100) + " % ");
            }else{
                updateMessage(Utils.humanReadableByteCount(transferred,true) + " / " + Utils.humanReadableByteCount(total,true));
            }

            if(isCancelled()){
                updateMessage(STR_CANCELLING);
                ftpUploader.cancel();
            }

            // True while fewer bytes than the file length have been counted.
            return (transferred < total);
        }

        @Override
        public void end() {
            if(transferred == total){
                updateMessage(STR_CANCELLING);
            }
        }

        @Override
        public void init(int op, String src, String dest, long max) {
            transferred = op;
        }
    };

    private Media media;
    private AgencyConfig ac;
    private BooleanProperty isPercentage = new SimpleBooleanProperty(false);
    /**
     * total is the media file length, read once in the constructor; transferred is shared by
     * whichever listener is active.
     */
    private long total, transferred;

    public TaskFtpUpload(Media media, AgencyConfig ac, BooleanProperty isPercentage) {
        this.media = media;
        this.ac = ac;
        this.total = media.getFileLength();
        // Bound to the caller's property, so toggling it switches the message format during a
        // transfer.
        this.isPercentage.bind(isPercentage);
        this.updateMessage(STR_IN_QUEUE);
    }

    @Override
    protected Boolean call() throws Exception {
        boolean response = false;
        if(PFtpClient.checkFtpCredentials(ac.getFtpAddress(), ac.getUserName(), ac.getPassword())) {

            try {
                if (ac.isSFTP()) {
                    ftpUploader = new PixelSFtpClient(ac);
                    ftpUploader.setCopyListener(sftpListener);
                } else {
                    ftpUploader = new PixelFtpClient(ac);
                    ftpUploader.setCopyListener(ftpListener);
                }

                if (ftpUploader.isLogged()) {
                    // A trailing slash is added because the clients join hostDir + fileName
                    // directly: "/up" and "a.jpg" give "/up/a.jpg".
                    ftpUploader.uploadFile(media.getFileCanonicalPath(), media.getFileName(), ac.getFtpPath().endsWith("/") ? ac.getFtpPath() : ac.getFtpPath() + "/");
                    response = true;
                }

                // Also reached when isLogged was false, in which case nothing was sent and the
                // result is false.
                updateMessage(STR_UPLOADED);
                ftpUploader.disconnect();
            }catch (Exception e) {
                // Only the message is kept and logged at INFO; the task then fails with a new
                // PixelUploadException.
                String message = e.getMessage();
                PixelConfig.logger.log(Level.INFO,message);
                throw new PixelUploadException(message);
            }
        }else{
            throw new PixelUploadException("Wrong ftp settings.");
        }

        return response;
    }

    /**
     * Lets code outside the task abort an upload in progress. It does nothing until call has
     * created a client.
     */
    public void tryCloseFtpConnection() {
        if(ftpUploader != null){
            ftpUploader.cancel();
        }
    }

}
