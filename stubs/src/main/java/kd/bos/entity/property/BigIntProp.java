/* Stand-in for the host platform's big integer field property; its behaviour lives in FieldProp. */
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {
}
