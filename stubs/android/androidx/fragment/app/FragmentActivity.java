// Stand-in for androidx.fragment's FragmentActivity (not served here): an Activity whose support fragment
// manager hands on to the framework's fragment manager.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
