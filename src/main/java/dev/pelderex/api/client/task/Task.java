/*
 * Task record exchanged with the task endpoints, including the queue endpoint that returns a task
 * for a machine, mapped through its getters and setters.
 */
package dev.pelderex.api.client.task;

import java.util.Date;
import java.util.Map;

public class Task {
    /**
     * Server-side id; TaskService.updateTask builds its path from it, so it must be set before an
     * update, and a null id puts the text null in the path.
     */
    private Integer id;
    /**
     * A plain String; this class enforces no set of allowed states.
     */
    private String state;
    /**
     * Free-form task parameters; values are plain Objects, so after a reply is read they hold
     * whatever types the message converter produced, such as maps, lists, strings and numbers.
     */
    private Map<String, Object> parameters;
    private Integer activityId;
    private String activityLabel;
    private String agentId;
    private Integer userCreationId;
    private String userCreationName;
    private Integer organizationCreationId;
    /**
     * java.util.Date values; how they are written on the wire depends on the message converter's
     * settings.
     */
    private Date dateCreation;
    private Date dateLastModified;
    private String finishStatus;
    private String finishMessage;
    /**
     * Wrapper Boolean, so it can be null as well as true or false; its accessor is getTest, not
     * isTest.
     */
    private Boolean test;

    public Integer getId() {
        return id;
    }

    public String getState() {
        return state;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public Integer getActivityId() {
        return activityId;
    }

    public String getActivityLabel() {
        return activityLabel;
    }

    public String getAgentId() {
        return agentId;
    }

    public Integer getUserCreationId() {
        return userCreationId;
    }

    public String getUserCreationName() {
        return userCreationName;
    }

    public Integer getOrganizationCreationId() {
        return organizationCreationId;
    }

    public Date getDateCreation() {
        return dateCreation;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public String getFinishStatus() {
        return finishStatus;
    }

    public String getFinishMessage() {
        return finishMessage;
    }

    public Boolean getTest() {
        return test;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public void setState(final String state) {
        this.state = state;
    }

    public void setParameters(final Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public void setActivityId(final Integer activityId) {
        this.activityId = activityId;
    }

    public void setActivityLabel(final String activityLabel) {
        this.activityLabel = activityLabel;
    }

    public void setAgentId(final String agentId) {
        this.agentId = agentId;
    }

    public void setUserCreationId(final Integer userCreationId) {
        this.userCreationId = userCreationId;
    }

    public void setUserCreationName(final String userCreationName) {
        this.userCreationName = userCreationName;
    }

    public void setOrganizationCreationId(final Integer organizationCreationId) {
        this.organizationCreationId = organizationCreationId;
    }

    public void setDateCreation(final Date dateCreation) {
        this.dateCreation = dateCreation;
    }

    public void setDateLastModified(final Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    public void setFinishStatus(final String finishStatus) {
        this.finishStatus = finishStatus;
    }

    public void setFinishMessage(final String finishMessage) {
        this.finishMessage = finishMessage;
    }

    public void setTest(final Boolean test) {
        this.test = test;
    }
}
