// Stand-in for com.qq.sms.QQSMS, the SMS billing SDK, which is not to be had here: no billing
// service exists, so it only answers with fixed values. It sends and confirms nothing; the
// game's own SmsSender does the sending, and nothing here marks a purchase paid.
package com.qq.sms;

import javax.microedition.midlet.MIDlet;

public class QQSMS {
    private static final String NUMBER = "123456789";

    public QQSMS(MIDlet midlet) {
    }

    /** Fee mode 1: the SMS text and number come from getDoFeeCode. */
    public int getFeeMode() {
        return 1;
    }

    /** [0] start of the SMS text, [1] destination number. */
    public String[] requestSMS(int type) {
        return new String[]{"", NUMBER};
    }

    /** [0] SMS text (the fee code), [1] destination number. */
    public String[] getDoFeeCode(int feeCode, int count) {
        return new String[]{String.valueOf(feeCode), NUMBER};
    }

    public String getChannelFirst() {
        return "0";
    }

    public String getChannelSecond() {
        return "0";
    }

    public String getInterChannel() {
        return "0";
    }

    public String getTerm() {
        return "0";
    }

    public String getQQ() {
        return "0";
    }

    /** No game center exists; a placeholder URL, so the platform request is seen. */
    public String getGameCenterUrl() {
        return "http://localhost/";
    }
}
