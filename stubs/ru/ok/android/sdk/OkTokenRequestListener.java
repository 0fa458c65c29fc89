// Stand-in for the OK (Odnoklassniki) SDK's token listener: onSuccess(token), onError() and
// onCancel() (stubs/, see README).
package ru.ok.android.sdk;

public interface OkTokenRequestListener {
    void onSuccess(String token);

    void onError();

    void onCancel();
}
