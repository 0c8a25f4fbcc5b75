/*
 * Immutable outcome of an import service call that can only be built through the two factory
 * methods.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

/**
 * 引入服务的结果：成功时带数据，失败时带提示
 */
public class Result {

    private final boolean success;

    private final String msg;

    private final Object data;

    /**
     * Private, so success(...) always leaves msg null and fail(...) always leaves data null.
     */
    private Result(boolean success, String msg, Object data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public static Result success(Object data) {
        return new Result(true, null, data);
    }

    public static Result fail(String msg) {
        return new Result(false, msg, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
