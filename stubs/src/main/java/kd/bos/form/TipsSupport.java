// Stand-in for the host platform's interface of controls that can carry tips.
package kd.bos.form;

public interface TipsSupport {
    String getKey();
}
