/*
 * Captures the activity, button, status text, incident video and dialog when the handler is built.
 * On each click it passes them, with the clicked view, to MainActivity.openVideo. The fields are
 * final, so every click works on the same objects.
 */
package eu.jaldeza.security.owner;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import eu.jaldeza.security.owner.net.ValveApiClient;

public final class MainActivityClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final MaterialButton button;
    public final TextView status;
    public final ValveApiClient.IncidentVideo video;
    public final Dialog dialog;

    public MainActivityClickListener(MainActivity mainActivity, MaterialButton materialButton, TextView status, ValveApiClient.IncidentVideo incidentVideo, Dialog dialog) {
        this.activity = mainActivity;
        this.button = materialButton;
        this.status = status;
        this.video = incidentVideo;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.openVideo(this.activity, this.button, this.status, this.video, this.dialog, view);
    }
}
