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

        if(PFtpClient.checkFtpCredentials(ac.getFtpAddress(), ac.getUserName(), ac.getPassword())) {
            PFtpClient ftpUploader;

            try {
                if (ac.isSFTP()) {
                    ftpUploader = new PixelSFtpClient(ac);
                } else {
                    ftpUploader = new PixelFtpClient(ac);
                }

                if (ftpUploader.isLogged()) {
                    response = ftpUploader.getFolderList(path);
                }

                ftpUploader.disconnect();
            } catch (PixelUploadException pue) {
                response = Collections.singletonList("Can't log on server.");
            }

        }else{
            response = Collections.singletonList("Wrong ftp settings.");
        }

        return response;
    }

}
