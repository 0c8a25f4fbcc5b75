/*
 * A list plugin that adds nothing to EvalObjBaseList's behaviour.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;

public class actevalobjf7List extends EvalObjBaseList {
}
