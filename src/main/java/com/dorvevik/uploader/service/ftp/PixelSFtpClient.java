/*
 * Implements PFtpClient over SFTP with JSch. The constructor opens a password-only session on port
 * 22, with host-key checking disabled and a 3000 ms timeout, and then connects an "sftp" channel.
 * uploadFile pushes the local file through a PixelInputStream into channel.put, using the monitor
 * set by setCopyListener, and disconnects when it finishes. Each instance therefore serves one
 * upload. isLogged reflects the live channel state, not a stored flag.
 */
package com.dorvevik.uploader.service.ftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.dorvevik.uploader.configuration.AgencyConfig;
import com.dorvevik.uploader.exception.PixelUploadException;
import com.dorvevik.uploader.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.security.sasl.AuthenticationException;

public class PixelSFtpClient implements PFtpClient<SftpProgressMonitor>{

    /**
     * Milliseconds, as passed to Session.setTimeout, applying to connect and socket reads.
     */
    private static final int TIME_OUT = 3000;

    private AgencyConfig agencyConfig;

    private JSch ftpClient;
    private Session session;
    private ChannelSftp channel;
    private SftpProgressMonitor monitor;

    public PixelSFtpClient(AgencyConfig agencyConfig) throws Exception {
        this.agencyConfig = agencyConfig;
        try {
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            config.put("PreferredAuthentications", "password");
            // JSch.setConfig is static, so these settings apply to every JSch instance in the JVM,
            // not just this session.
            JSch.setConfig(config);
            ftpClient = new JSch();
            session = ftpClient.getSession(agencyConfig.getUserName(), agencyConfig.getFtpAddress(), 22);
            session.setConfig("StrictHostKeyChecking", "no");
            session.setPassword(agencyConfig.getPassword());

            session.setTimeout(TIME_OUT);
            session.connect();
            Channel c = session.openChannel("sftp");
            c.connect();
            channel = (ChannelSftp) c;
        } catch (JSchException e) {
            // Only JSchException is converted; other exceptions leave the constructor unchanged.
            e.printStackTrace();
            throw new PixelUploadException(e.getMessage());
        }
    }

    @Override
    public void uploadFile(String localFileFullName, String fileName, String hostDir) throws Exception {
        try(PixelInputStream input = new PixelInputStream(fileName, new File(localFileFullName))) {
            // The monitor receives the byte counts JSch sends. The 5xx range test and the
            // incomplete-read check mirror the FTP client's success rules.
            channel.put(input, hostDir + fileName, monitor);
            int exitValue = channel.getExitStatus();
            if (exitValue >= 500 && exitValue <= 599) {
                throw new PixelUploadException(exitValue + ", uploaded: " + Utils.calculatePercentage(input.totalSize(), input.readSize()) + "%");
            } else if (input.isReadIncomplete()) {
                throw new PixelUploadException("It looks like the file was not completely uploaded.");
            }
        }finally {
            // Runs on success and on failure, so the session is closed after any upload and
            // isLogged turns false.
            disconnect();
        }
    }

    @Override
    public void setCopyListener(SftpProgressMonitor listener) {
        // Only stored here; it takes effect on the next put.
        monitor = listener;
    }

    @Override
    public List<String> getFolderList(String path) throws Exception{
        ArrayList<String> listFolders = new ArrayList<>();
        // A null path lists "/", as in the FTP client.
        listDirectory(channel, path == null ? "/" : path, listFolders);
        return listFolders;
    }

    @Override
    public void disconnect() {
        // The channel is torn down only while it is connected. The session disconnect runs every
        // time; the session is set whenever construction succeeded.
        if (channel != null && channel.isConnected()) {
            channel.disconnect();
            channel.exit();
        }
        session.disconnect();
    }

    @Override
    public void cancel() {
        // Unlike the FTP client, this does not close the input stream; dropping the session is
        // what stops the put.
        disconnect();
    }

    @Override
    public boolean isLogged() {
        // False after uploadFile, since that always disconnects.
        return channel != null && channel.isConnected();
    }

    private void cd(String path) throws AuthenticationException, Exception {
        // When the channel is not connected this does nothing, without any error.
        if (channel != null && channel.isConnected()) {
            channel.cd(path);
        }
    }

    private void listDirectory(ChannelSftp channelSftp, String path, List<String> list) throws SftpException {
        // Lists one level only. It keeps directory entries except "." and "..", and adds bare
        // names, not full paths.
        Vector<ChannelSftp.LsEntry> files = channelSftp.ls(path);
        for (ChannelSftp.LsEntry entry : files) {
            if (entry.getAttrs().isDir()) {
                if(!entry.getFilename().equals(".") && !entry.getFilename().equals("..")){
                    list.add(entry.getFilename());
                }
            }
        }
    }

}
