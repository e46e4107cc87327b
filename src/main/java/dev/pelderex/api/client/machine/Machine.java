/*
 * Machine record sent as the request body of the create and update calls and read back from their
 * replies, mapped through its getters and setters.
 */
package dev.pelderex.api.client.machine;

import java.time.LocalDateTime;

public class Machine {
    /**
     * Identifies the machine on the server; updateMachinne builds its request path from it, and a
     * null id becomes the text null in that path.
     */
    private String idMachine;
    private String log;
    private String remoteAccess;
    private String status;
    private String name;
    private String organization;
    /**
     * Carries no zone or offset, only a local date and time.
     */
    private LocalDateTime lastUpdate;

    public String getIdMachine() {
        return idMachine;
    }

    public String getLog() {
        return log;
    }

    public String getRemoteAccess() {
        return remoteAccess;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getOrganization() {
        return organization;
    }

    public LocalDateTime getLastUpdate() {
        return lastUpdate;
    }

    public void setIdMachine(final String idMachine) {
        this.idMachine = idMachine;
    }

    public void setLog(final String log) {
        this.log = log;
    }

    public void setRemoteAccess(final String remoteAccess) {
        this.remoteAccess = remoteAccess;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setOrganization(final String organization) {
        this.organization = organization;
    }

    public void setLastUpdate(final LocalDateTime lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
