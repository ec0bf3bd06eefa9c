/*
 * Upload states stored as int codes, compared through value() against Video.getShareType().
 */
package com.ZaldaTo.rec;

public enum ShareType {

    UNKNOW(-1),
    PREING(1),
    PREPARED(2),
    STARTUPLOAD(3),
    PROGRESS(4),
    FINISH(5),
    ERROR(6),
    PAUSE(7),;

    public int status;

    private ShareType(int status) {
        this.status = status;
    }

    public int value() {
        return this.status;
    }

}
