// Stand-in for the host platform's AbstractConvertPlugIn: the events a convert rule fires to its plug-ins.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {
    public void afterConvert(AfterConvertEventArgs e) {
    }
}
