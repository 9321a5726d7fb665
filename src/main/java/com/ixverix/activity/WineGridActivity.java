package com.ixverix.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.ixverix.fragment.WineGridFragment;
import com.ixverix.tnb.R;

/**
 * One venue's wine list: hosts WineGridFragment, which reads "venueList" and "index" (or "from" and
 * "venue") from this screen's intent. The fragment writes the venue's name into the platform action
 * bar (getActionBar()), so this screen is a plain FragmentActivity and needs a theme with an action
 * bar.
 */
public class WineGridActivity extends FragmentActivity {

    private WineGridFragment mWineGridFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s_old_container);

        mWineGridFragment = new WineGridFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.s_old_container, mWineGridFragment).commit();
    }

    /**
     * The fragment asks for the camera permissions through this activity, so the answer is handed
     * on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mWineGridFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
