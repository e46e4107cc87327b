/*
 * Holds one log entry, as returned in the array from LogService.getLogEntries: an id string plus a
 * BSON Document of its columns.
 */
package dev.pelderex.api.client.log;

import org.bson.Document;

public class Data {

    private String id;
    private Document columns;

    public String getId() {
        return id;
    }

    public Document getColumns() {
        return columns;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setColumns(final Document columns) {
        this.columns = columns;
    }
}
