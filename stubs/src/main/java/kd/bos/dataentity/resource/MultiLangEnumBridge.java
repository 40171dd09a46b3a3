/* Stand-in for the host's multilingual enum name: it keeps the Chinese text, its resource id and the
 * resource system; loadKDString() returns the text (the stand-in has one language). */
package kd.bos.dataentity.resource;

/**
 * 多语言枚举名称
 */
public class MultiLangEnumBridge {
    private final String text;

    public MultiLangEnumBridge(String text, String resourceId, String system) {
        this.text = text;
    }

    public String loadKDString() {
        return text;
    }
}
