package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Stand-in for the treasury base layer, not its real code: the text of an enum constant, looked
 * up as a resource.
 */
public class MultiLangEnumBridge {

    private final String description;

    private final String resourceId;

    private final String project;

    public MultiLangEnumBridge(String description, String resourceId, String project) {
        this.description = description;
        this.resourceId = resourceId;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, project);
    }
}
