// Stand-in for the host platform's business app service: an app's id is its number in a run.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String appNumber) {
        return appNumber;
    }
}
