/*
 * Carries an agent record as returned by AgentService.getAgent, read and written through plain
 * accessors. It holds an ObjectId identifier, the release version, the bot and organization it
 * belongs to, and when it was last updated.
 */
package dev.pelderex.api.client.agent;

import java.time.LocalDateTime;

import org.bson.types.ObjectId;

public class AgentDTO {

    private ObjectId id;
    private String releaseVersion;
    private String botId;
    private String organization;
    /**
     * A LocalDateTime holds no time zone or offset, so the instant it stands for depends on how
     * the server wrote it.
     */
    private LocalDateTime lastUpdate;

    public ObjectId getId() {
        return id;
    }

    public String getReleaseVersion() {
        return releaseVersion;
    }

    public String getBotId() {
        return botId;
    }

    public String getOrganization() {
        return organization;
    }

    public LocalDateTime getLastUpdate() {
        return lastUpdate;
    }

    public void setId(final ObjectId id) {
        this.id = id;
    }

    public void setReleaseVersion(final String releaseVersion) {
        this.releaseVersion = releaseVersion;
    }

    public void setBotId(final String botId) {
        this.botId = botId;
    }

    public void setOrganization(final String organization) {
        this.organization = organization;
    }

    public void setLastUpdate(final LocalDateTime lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
