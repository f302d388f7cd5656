/*
 * Five constants naming progress states. The enum defines no fields or behaviour.
 */
package com.lanletec.watermark.bean;

public enum ProgressStutas {
    START,
    COMPELET,
    ERROR,
    DOWNLOADING,
    CANCEL
}
