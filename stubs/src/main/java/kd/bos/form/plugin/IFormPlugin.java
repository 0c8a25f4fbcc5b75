// Stand-in for the host platform's form plugin interface: the events the host fires on a plugin.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * Declares the callbacks a plugin receives; FormViewPluginProxy calls beforeClosed on each plugin
 * in a copy of its list.
 */
public interface IFormPlugin extends IConfirmCallBack {
    void setView(IFormView view);

    void initialize();

    void registerListener(EventObject e);

    void preOpenForm(PreOpenFormEventArgs e);

    void afterCreateNewData(EventObject e);

    void afterLoadData(EventObject e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void beforeDoOperation(BeforeDoOperationEventArgs args);

    void afterDoOperation(AfterDoOperationEventArgs args);

    void closedCallBack(ClosedCallBackEvent e);

    void beforeClosed(BeforeClosedEvent e);
}
