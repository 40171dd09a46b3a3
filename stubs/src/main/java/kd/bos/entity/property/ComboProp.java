/* Stand-in for the host platform's combo (single or multiple choice) field property; its behaviour lives in FieldProp. */
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
}
