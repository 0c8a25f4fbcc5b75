// Stand-in for the host platform's background task base: execute runs the work, feedbackCustomdata hands back its result.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    public void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData;
    }

    /** Stand-in member: the result data the task handed back, or null. */
    public Map<String, Object> getCustomData() {
        return customData;
    }
}
