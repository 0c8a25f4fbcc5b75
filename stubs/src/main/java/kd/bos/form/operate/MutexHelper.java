// Stand-in for the host platform's helper of data mutexes (locks taken while a bill is edited).
package kd.bos.form.operate;

public class MutexHelper {
    public static String getMutexGroupId(String entityNumber, String operateKey) {
        return entityNumber + "#" + operateKey;
    }
}
