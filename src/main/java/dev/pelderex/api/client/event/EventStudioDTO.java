/*
 * Mutable bean for one studio event, holding a type, source, cookie and free-form string
 * parameters. EventService.newEventStudio uses it as both the request body and the response type.
 */
package dev.pelderex.api.client.event;

import java.util.Map;

public class EventStudioDTO {

    private String type;
    private String source;
    private String cookie;
    private Map<String, String> params;

    public String getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public String getCookie() {
        return cookie;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public void setCookie(final String cookie) {
        this.cookie = cookie;
    }

    /**
     * Keeps the caller's map reference rather than a copy, so later changes to that map show
     * through getParams.
     */
    public void setParams(final Map<String, String> params) {
        this.params = params;
    }
}
