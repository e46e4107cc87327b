/*
 * Wraps a list of Deploy records under one deploys property; DeployService's list calls read
 * Deploy arrays instead.
 */
package dev.pelderex.api.client.bot;

import java.util.List;

public class DeployList {

    private List<Deploy> deploys;

    public List<Deploy> getDeploys() {
        return deploys;
    }

    public void setDeploys(final List<Deploy> deploys) {
        this.deploys = deploys;
    }
}
