/*
 * Base activity that hosts one fragment, supplied by a subclass, in a shared container layout, and
 * closes itself when the Up arrow is pressed.
 */
package com.velvedex.android.jsonconverter;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public abstract class SingleFragmentActivity extends AppCompatActivity {

    /**
     * Called only when the container is empty, so it must return a new fragment each time.
     */
    protected abstract Fragment createFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.fragment_container);

        // After a rotation the fragment manager restores the earlier fragment into the container,
        // so a new one is added only on a first start.
        if (fragment == null) {
            fragment = createFragment();
            FragmentTransaction transaction = manager.beginTransaction();
            // The tag is the class's toString text, which begins with "class ".
            transaction.add(R.id.fragment_container, fragment, fragment.getClass().toString());
            transaction.commit();
            Log.d("SingleFragmentActivity",fragment.getClass().toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes the activity and returns to the one that started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
