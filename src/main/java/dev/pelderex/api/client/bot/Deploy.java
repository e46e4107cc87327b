/*
 * Describes one deployed bot version: its version and bot id, stored file, organization,
 * technology, last update time and asset list. DeployService sends it as the body of create,
 * update and release calls. It reads it back, singly or as an array, from the bot endpoints.
 */
package dev.pelderex.api.client.bot;

import java.time.LocalDateTime;
import java.util.List;

public class Deploy {

    private String version;
    private String botId;
    private String file;
    private String organization;
    private String technology;
    private LocalDateTime lastUpdate;
    /**
     * The setter keeps the given list object rather than a copy, so changes the caller makes
     * afterwards show through getAssets.
     */
    private List<String> assets;

    public String getVersion() {
        return version;
    }

    public String getBotId() {
        return botId;
    }

    public String getFile() {
        return file;
    }

    public String getOrganization() {
        return organization;
    }

    public String getTechnology() {
        return technology;
    }

    public LocalDateTime getLastUpdate() {
        return lastUpdate;
    }

    public List<String> getAssets() {
        return assets;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public void setBotId(final String botId) {
        this.botId = botId;
    }

    public void setFile(final String file) {
        this.file = file;
    }

    public void setOrganization(final String organization) {
        this.organization = organization;
    }

    public void setTechnology(final String technology) {
        this.technology = technology;
    }

    public void setLastUpdate(final LocalDateTime lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setAssets(final List<String> assets) {
        this.assets = assets;
    }
}
