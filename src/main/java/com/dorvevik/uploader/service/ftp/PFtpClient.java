/*
 * Declares the operations an upload client offers: uploading, listing folders, disconnecting,
 * cancelling, reporting login state and attaching a progress listener of type L. It also has a
 * static check on connection settings.
 */
package com.dorvevik.uploader.service.ftp;

import java.util.List;
import java.util.Objects;

public interface PFtpClient<L> {

    void uploadFile(String localFileFullName, String fileName, String hostDir)
            throws Exception;

    List<String> getFolderList(String path) throws Exception;

    void disconnect();

    void cancel();

    boolean isLogged();

    void setCopyListener(L listener);

    /**
     * True only when ip, username and password are each non-null and not "". Whitespace-only
     * values still pass.
     */
    static boolean checkFtpCredentials(String ip, String username, String password){
        return ip != null && !Objects.equals(ip, "") && username != null && !Objects.equals(username, "") && password != null && !Objects.equals(password, "");
    }
}
