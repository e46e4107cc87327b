/*
 * Holds one activity's settings as mutable properties with a getter and setter each.
 * ActivityService sends it as the JSON body of an update and reads it back from the activity
 * endpoints. The identifier is marked for Spring Data, and one field carries a BSON name override
 * for the MongoDB POJO codec.
 */
package dev.pelderex.api.client.activity;

import java.util.List;

import org.bson.codecs.pojo.annotations.BsonProperty;
import org.springframework.data.annotation.Id;

public class Activity {

    /**
     * Spring Data treats this field as the document identifier. It is an Integer, so it can be
     * null until the server or a caller assigns it.
     */
    @Id
    private Integer id;

    private String label;
    private String name;
    private String icon;
    private String description;
    private String agentId;
    private String organizationLabel;
    private Integer humanTimePerItem;
    /**
     * The setter keeps the caller's list object itself rather than a copy, so later changes to
     * that list show through getMachines.
     */
    private List<String> machines;
    /**
     * Kept as plain text, like scheduleStrategy. Nothing in this class checks that it holds a
     * valid cron expression.
     */
    private String cron;
    private String scheduleStrategy;

    /**
     * The MongoDB POJO codec stores this field under notifyStatus, while the getter and setter
     * keep the name status.
     */
    @BsonProperty("notifyStatus")
    private Boolean status;

    public Integer getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getOrganizationLabel() {
        return organizationLabel;
    }

    public Integer getHumanTimePerItem() {
        return humanTimePerItem;
    }

    public List<String> getMachines() {
        return machines;
    }

    public String getCron() {
        return cron;
    }

    public String getScheduleStrategy() {
        return scheduleStrategy;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setIcon(final String icon) {
        this.icon = icon;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setAgentId(final String agentId) {
        this.agentId = agentId;
    }

    public void setOrganizationLabel(final String organizationLabel) {
        this.organizationLabel = organizationLabel;
    }

    public void setHumanTimePerItem(final Integer humanTimePerItem) {
        this.humanTimePerItem = humanTimePerItem;
    }

    public void setMachines(final List<String> machines) {
        this.machines = machines;
    }

    public void setCron(final String cron) {
        this.cron = cron;
    }

    public void setScheduleStrategy(final String scheduleStrategy) {
        this.scheduleStrategy = scheduleStrategy;
    }

    public void setStatus(final Boolean status) {
        this.status = status;
    }
}
