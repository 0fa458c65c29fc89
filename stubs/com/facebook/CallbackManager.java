// Stand-in for the Facebook SDK's CallbackManager: the login button stand-in answers its callback
// on click, so no activity result is ever pending here (stubs/, see README).
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false; the SDK's manager hands results to registered callbacks.
                    return false;
                }
            };
        }
    }
}
