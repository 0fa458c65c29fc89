// Stand-in for the OK (Odnoklassniki) SDK's token listener: a(token) on success, g() on error,
// h() on cancel (stubs/, see README).
package ru.ok.android.sdk;

public interface b {
    void a(String token);

    void g();

    void h();
}
