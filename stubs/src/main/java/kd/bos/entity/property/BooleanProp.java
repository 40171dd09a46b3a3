/* Stand-in for the host platform's check box field property; its behaviour lives in FieldProp. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
}
