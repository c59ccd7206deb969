package eu.jaldeza.security.owner;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import eu.jaldeza.security.owner.net.ValveApiClient;

public final class MainActivityClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final MaterialButton button;
    public final TextView textView;
    public final ValveApiClient.IncidentVideo video;
    public final Dialog dialog;

    public MainActivityClickListener(MainActivity mainActivity, MaterialButton materialButton, TextView textView, ValveApiClient.IncidentVideo incidentVideo, Dialog dialog) {
        this.activity = mainActivity;
        this.button = materialButton;
        this.textView = textView;
        this.video = incidentVideo;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.$r8$lambda$MD50v_eTDapWJqRL58LQ3Gygobo(this.activity, this.button, this.textView, this.video, this.dialog, view);
    }
}
