/*
 * One upload target: the agency's FTP, FTPS or SFTP server with its credentials, folder and
 * switches. Every field is a JavaFX property, so AgencyPane binds its controls both ways and
 * PixelController persists each change through PixelConfig.editAgency.
 */
package com.dorvevik.uploader.configuration;

import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

public class AgencyConfig {

    /**
     * Identity of the agency for equals and hashCode. It has no property getter, so it can be set
     * but not bound. Changing it while the config sits in a hash set changes its hash, and the set
     * no longer finds it.
     */
    private final StringProperty id = new SimpleStringProperty();
    private final StringProperty title = new SimpleStringProperty();
    private final StringProperty ftpAddress = new SimpleStringProperty();
    private final StringProperty userName = new SimpleStringProperty();
    private final StringProperty password = new SimpleStringProperty();
    private final StringProperty ftpPath = new SimpleStringProperty();
    /**
     * The connection count is kept as text, and this class neither parses nor range-checks it.
     */
    private final StringProperty ftpConnections = new SimpleStringProperty();
    /**
     * The enable, secure and SFTP flags are independent properties, and this class keeps no rule
     * between secure and SFTP.
     */
    private final BooleanProperty enable = new SimpleBooleanProperty();
    private final BooleanProperty secure = new SimpleBooleanProperty();
    private final BooleanProperty SFTP = new SimpleBooleanProperty();
    /**
     * Holds Color.toString(), e.g. "0xff0000ff", which Color.valueOf reads back.
     */
    private final StringProperty color = new SimpleStringProperty();

    public String getId() {
        return id.get();
    }

    public void setId(String id) {
        this.id.set(id);
    }

    public String getTitle() {
        return title.get();
    }

    public void setTitle(String title) {
        this.title.set(title);
    }

    /**
     * Returns the live property, not a copy, so a control bound both ways to it changes this
     * config directly.
     */
    public StringProperty getTitleProperty() {
        return title;
    }

    public String getFtpAddress() {
        return ftpAddress.get();
    }

    public void setFtpAddress(String ftpAddress) {
        this.ftpAddress.set(ftpAddress);
    }

    public StringProperty getFtpAddressProperty() {
        return ftpAddress;
    }

    public String getUserName() {
        return userName.get();
    }

    public void setUserName(String userName) {
        this.userName.set(userName);
    }

    public StringProperty getUserNameProperty() {
        return userName;
    }

    public String getPassword() {
        return password.get();
    }

    public void setPassword(String password) {
        this.password.set(password);
    }

    public StringProperty getPasswordProperty() {
        return password;
    }

    public String getFtpPath() {
        return ftpPath.get();
    }

    public void setFtpPath(String ftpPath) {
        this.ftpPath.set(ftpPath);
    }

    public StringProperty getFtpPathProperty() {
        return ftpPath;
    }

    public String getFtpConnections() {
        return ftpConnections.get();
    }

    public void setFtpConnections(String ftpConnections) {
        this.ftpConnections.set(ftpConnections);
    }

    public StringProperty getFtpConnectionsProperty() {
        return ftpConnections;
    }

    public boolean isEnable() {
        return enable.get();
    }

    public void setEnable(boolean enable) {
        this.enable.set(enable);
    }

    public BooleanProperty getEnableProperty() {
        return enable;
    }

    public boolean isSecure() {
        return secure.get();
    }

    public void setSecure(boolean secure) {
        this.secure.set(secure);
    }

    public BooleanProperty getSecureProperty() {
        return secure;
    }

    public boolean isSFTP() {
        return SFTP.get();
    }

    public void setSFTP(boolean SFTP) {
        this.SFTP.set(SFTP);
    }

    public BooleanProperty getSFTPProperty() {
        return SFTP;
    }

    /**
     * Parses the stored text on each call. With no colour set the text is null and Color.valueOf
     * throws, so getColorString is the way to test for an unset colour.
     */
    public Color getColor() {
        return Color.valueOf(color.get());
    }

    public String getColorString() {
        return color.get();
    }

    /**
     * Takes the text form as given and checks nothing here, so a string that cannot be parsed only
     * fails later in getColor.
     */
    public void setColorString(String color) {
        this.color.set(color);
    }

    public StringProperty getColorProperty() {
        return color;
    }

    /**
     * Equal by id, so the agencies set keeps one entry per agency however often PixelConfig
     * reloads them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also rejects null, and a subclass instance is compared by id like any other.
        if (!(o instanceof AgencyConfig)) return false;
        // Objects.equals lets null ids match, so two configs with no id yet are equal and only one
        // of them fits in a set.
        return Objects.equals(getId(), ((AgencyConfig) o).getId());
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares. A null id hashes to 0, so configs without an id
        // land in one bucket, as their equality requires.
        return Objects.hashCode(getId());
    }
}
