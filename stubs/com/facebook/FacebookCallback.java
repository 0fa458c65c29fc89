// Stand-in for the Facebook SDK's FacebookCallback: success, cancel and error of a login
// (stubs/, see README).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
