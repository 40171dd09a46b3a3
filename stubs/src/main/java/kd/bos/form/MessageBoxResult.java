/* Stand-in for the host platform's message box answers; OK on an OK/Cancel box answers Yes. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, Cancel
}
