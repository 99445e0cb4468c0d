/*
 * Boots the audio screen, runs the services it started, then prints each item of the list in its
 * content view.
 */
package com.Veltafen.Ismail;

import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its Android host here: boots the manifest's Application, launches
 * the audio screen, runs the services it starts as the system would, and prints what it lists.
 * Run it with mvn test -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // setup() runs create, start and resume, so the views exist before the lookup below.
        final Audio231057 screen = Robolectric.buildActivity(Audio231057.class).setup().get();
        new Host().runStartedServices();
        // Expects the ListView as the content view's first child; any other view there throws
        // ClassCastException.
        final ListAdapter adapter = ((ListView) ((ViewGroup) screen.findViewById(android.R.id.content))
                .getChildAt(0)).getAdapter();
        System.out.println("Audio231057 lists:");
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println("  " + adapter.getItem(i));
        }
    }
}
