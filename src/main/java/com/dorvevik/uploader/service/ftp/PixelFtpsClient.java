package com.dorvevik.uploader.service.ftp;

import org.apache.commons.net.ftp.FTPSClient;

/**
 * The FTPS client: explicit TLS, negotiated with AUTH TLS on the plain control connection.
 */
public class PixelFtpsClient extends FTPSClient {

    public PixelFtpsClient() {
        super(false);
    }

}
