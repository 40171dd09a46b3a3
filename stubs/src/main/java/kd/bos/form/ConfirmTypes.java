/* Stand-in for the host platform's confirm box types. */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
