/*
 * A JavaFX background task that returns the folder names under a remote path, building an SFTP or
 * FTP client from the agency config. Bad settings and connection or login failures
 * (PixelUploadException) come back as a one-element list holding a message. Other exceptions from
 * listing fail the task. The client is disconnected on every path once it has been built.
 */
package com.dorvevik.uploader.service.ftp;

import com.dorvevik.uploader.configuration.AgencyConfig;
import com.dorvevik.uploader.exception.PixelUploadException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.concurrent.Task;

public class TaskFtpFoldersList extends Task<List<String>> {

    private AgencyConfig ac;
    private String path;

    public TaskFtpFoldersList(AgencyConfig ac, String path) {
        this.ac = ac;
        this.path = path;
    }

    @Override
    protected List<String> call() throws Exception {
        List<String> response = new ArrayList<>();

        // Fails fast with a message when address, user or password is empty, without trying to
        // connect.
        if(PFtpClient.checkFtpCredentials(ac.getFtpAddress(), ac.getUserName(), ac.getPassword())) {
            PFtpClient ftpUploader = null;

            try {
                if (ac.isSFTP()) {
                    ftpUploader = new PixelSFtpClient(ac);
                } else {
                    ftpUploader = new PixelFtpClient(ac);
                }

                // If the client is not logged in, the result stays an empty list.
                if (ftpUploader.isLogged()) {
                    response = ftpUploader.getFolderList(path);
                }
            } catch (PixelUploadException pue) {
                response = Collections.singletonList("Can't log on server.");
            } finally {
                // Null when the constructor threw, since construction then never assigned the
                // client.
                if (ftpUploader != null) {
                    ftpUploader.disconnect();
                }
            }

        }else{
            response = Collections.singletonList("Wrong ftp settings.");
        }

        return response;
    }

}
