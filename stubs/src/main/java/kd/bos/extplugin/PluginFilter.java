// Stand-in for the host platform's filter of extension plugins.
package kd.bos.extplugin;

public interface PluginFilter {
}
