/* Stand-in for the host platform's text field property; its behaviour lives in FieldProp. */
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        super("text");
    }
}
