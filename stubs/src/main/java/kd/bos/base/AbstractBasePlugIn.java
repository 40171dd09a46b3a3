/* Stand-in for the host platform's bill and base-data plug-in base; all its hooks are inherited. */
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}
