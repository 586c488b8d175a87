// Stand-in for the publisher SDK: no publisher service is reached here.
package com.qingniao.sdk.open;

public class QNApiFactory {

    private static final QNApi sApi = new QNApi();

    public static QNApi getQNApi() {
        return sApi;
    }
}
