/* Stand-in for the host's multilingual enum name: a text with its resource id and resource system. */
package kd.bos.dataentity.resource;

/**
 * 多语言枚举名称
 */
public class MultiLangEnumBridge {
    private final String text;
    private final String resourceId;
    private final String system;

    public MultiLangEnumBridge(String text, String resourceId, String system) {
        this.text = text;
        this.resourceId = resourceId;
        this.system = system;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, system);
    }
}
