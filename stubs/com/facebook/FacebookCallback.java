// Stand-in for the Facebook SDK's FacebookCallback: the log-in outcome as the app receives it.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
