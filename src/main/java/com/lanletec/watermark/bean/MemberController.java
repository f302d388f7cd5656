/*
 * Mutable holder pairing an int count with a long time. Both fields default to zero and are stored
 * without validation.
 */
package com.lanletec.watermark.bean;

public final class MemberController {
    private int count;
    private long time;

    public final int getCount() {
        return this.count;
    }

    public final long getTime() {
        return this.time;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final void setTime(long time) {
        this.time = time;
    }
}
