/*
 * The update server's app/version.json, read with Jackson, for example {"version":"1.2.0"}.
 * toString gives the dotted version that PixelConfig.versionCompare compares.
 */
package com.dorvevik.uploader.configuration;

public class Version {
    private String version;

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }
}
