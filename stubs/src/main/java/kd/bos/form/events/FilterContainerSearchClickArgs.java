/* Stand-in for the host platform's list-filter search event; it carries nothing the plug-ins read. */
package kd.bos.form.events;

public class FilterContainerSearchClickArgs {
}
