// Stand-in for the host platform's tip shown next to a control: the values set on it.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private String type;
    private LocaleString title;
    private LocaleString content;
    private boolean showIcon;
    private String place;
    private String triggerType;
    private boolean isConfirm;
    private String billno;

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    @Override
    public String toString() {
        return (title == null ? "" : title + ": ") + content;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getBillno() {
        return billno;
    }

    public void setIsConfirm(boolean isConfirm) {
        this.isConfirm = isConfirm;
    }

    public void setIconClassName(String iconClassName) {
    }
}
