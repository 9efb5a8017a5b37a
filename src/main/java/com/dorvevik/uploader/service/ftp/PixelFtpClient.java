/*
 * Wraps an Apache Commons Net FTPClient, or an FTPS client when the agency config is secure,
 * behind PFtpClient. The constructor connects, sets up data-channel protection for FTPS, checks
 * the server reply, logs in and switches to binary passive mode. Any failure there disconnects and
 * rethrows as PixelUploadException. uploadFile streams a local file through a PixelInputStream,
 * which is kept in a field so that cancel can close it mid-transfer and make the store fail.
 */
package com.dorvevik.uploader.service.ftp;

import com.dorvevik.uploader.configuration.AgencyConfig;
import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.configuration.PixelLogger;
import com.dorvevik.uploader.exception.PixelUploadException;
import com.dorvevik.uploader.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.net.io.Util;

/**
 * This class is an adapter of the FTPClient class.
 */
public class PixelFtpClient implements PFtpClient<CopyStreamListener> {

    /**
     * When secure, ftp and ftps point to the same object; ftps is kept only to reach the PBSZ/PROT
     * commands, which FTPSClient alone offers.
     */
    private FTPClient ftp = null;
    private FTPSClient ftps = null;

    /**
     * Set to true only after a successful login; disconnect does not reset it.
     */
    private boolean isLogged = false;
    private PixelInputStream input;

    public PixelFtpClient(AgencyConfig ac) throws Exception {
        try {
            if (ac.isSecure()) {
                ftps = new PixelFtpsClient();
                ftp = ftps;
            } else {
                ftp = new FTPClient();
            }
            // Disables Commons Net's check that data connections come from the same host as the
            // control connection.
            ftp.setRemoteVerificationEnabled(false);
            if (PixelConfig.getInstance().isDebug()) {
                // The true argument makes PrintCommandListener hide the login password when it
                // echoes commands to the debug log.
                ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(PixelLogger.getWriter()), true));
            }
            ftp.connect(ac.getFtpAddress());

            // PBSZ 0 followed by PROT P tells the server to encrypt the data channel; both are
            // sent right after connect, before login and any transfer.
            if (ac.isSecure()) {
                // Set protection buffer size
                ftps.execPBSZ(0);

                // Set data channel protection to private
                ftps.execPROT("P");
            }

            // Any reply to connect other than 2xx closes the socket and fails construction.
            int reply = ftp.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
                throw new PixelUploadException("Exception in connecting to FTP Server.");
            } else {
                if (!ftp.login(ac.getUserName(), ac.getPassword())) {
                    throw new PixelUploadException("Login failed! Host: " + ac.getFtpAddress());
                } else {
                    isLogged = true;
                }
            }
            // Binary type keeps file bytes unchanged, and passive mode has the client open the
            // data connections. The keep-alive timeout (seconds in Commons Net) sends NOOPs on the
            // control connection during long transfers.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.enterLocalPassiveMode();
            ftp.setControlKeepAliveTimeout(1000);
        } catch (Exception e) {
            // Only the message survives the rethrow; the original exception is not attached as a
            // cause.
            disconnect();
            throw new PixelUploadException(e.getMessage());
        }
    }

    @Override
    public void setCopyListener(CopyStreamListener listener) {
        if (ftp != null) {
            ftp.setCopyStreamListener(listener);
        }
    }

    @Override
    public void uploadFile(String localFileFullName, String fileName, String hostDir) throws Exception {
        // try-with-resources closes the stream after the store; the field still refers to it
        // afterwards, so a later cancel only closes an already-closed stream.
        try (PixelInputStream input = new PixelInputStream(fileName, new File(localFileFullName))) {
            this.input = input;
            // The boolean result of storeFile is not used. Success is judged by a 5xx reply code
            // and by whether the stream was read to its end. For example, a 1000-byte file with
            // 600 bytes read is reported as incomplete.
            ftp.storeFile(hostDir + fileName, input);
            if (ftp.getReplyCode() >= 500 && ftp.getReplyCode() <= 599) {
                throw new PixelUploadException(ftp.getReplyString() + ", uploaded: " + Utils.calculatePercentage(input.totalSize(),input.readSize()) + "%");
            }else if(input.isReadIncomplete()){
                throw new PixelUploadException("It looks like the file was not completely uploaded.");
            }
        }
    }

    /**
     * @return list of folders
     */
    @Override
    public List<String> getFolderList(String path) throws IOException {
        // A null path lists the root. The "." and ".." entries are dropped, leaving only plain
        // child folder names.
        FTPFile[] folders = ftp.listDirectories(path == null ? "/" : path);
        ArrayList<String> listFolders = new ArrayList<String>();
        for (int i = 0; i < folders.length; i++) {
            if(!folders[i].getName().equals(".") && !folders[i].getName().equals("..")){
                listFolders.add(folders[i].getName());
            }
        }
        return listFolders;
    }

    /**
     * Disconnect pixelFtpClient from server.
     */
    @Override
    public void disconnect() {
        // Only acts while connected. An IOException on disconnect is logged at INFO and swallowed,
        // so callers can call this freely.
        if (ftp.isConnected()) {
            try {
                ftp.disconnect();
            } catch (IOException e) {
                PixelConfig.logger.log(Level.INFO, e.getMessage(), e);
            }
        }
    }

    @Override
    public void cancel() {
        // Closing the stream under a running storeFile makes its next read fail. closeQuietly
        // ignores a null stream and any close error, and then the connection is dropped.
        Util.closeQuietly(input);
        disconnect();
    }

    @Override
    public boolean isLogged() {
        return isLogged;
    }

}
