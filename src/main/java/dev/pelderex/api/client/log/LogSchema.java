/*
 * Describes a log on the server by id, organization label, activity label and column list.
 * LogService sends it in createOnApi and reads it back from both createOnApi and getLog.
 */
package dev.pelderex.api.client.log;

import java.util.List;

public class LogSchema {

    /**
     * getLog uses this as the last path segment; it stays null until it is set or filled from a
     * server response.
     */
    private String id;
    private String organizationLabel;
    private String activityLabel;
    private List<Column> columns;

    public String getId() {
        return id;
    }

    public String getOrganizationLabel() {
        return organizationLabel;
    }

    public String getActivityLabel() {
        return activityLabel;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setOrganizationLabel(final String organizationLabel) {
        this.organizationLabel = organizationLabel;
    }

    public void setActivityLabel(final String activityLabel) {
        this.activityLabel = activityLabel;
    }

    public void setColumns(final List<Column> columns) {
        this.columns = columns;
    }
}
