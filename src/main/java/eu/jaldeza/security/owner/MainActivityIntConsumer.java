package eu.jaldeza.security.owner;

import android.app.Dialog;

import eu.jaldeza.security.owner.net.ValveApiClient;

import java.util.List;
import java.util.function.IntConsumer;

public final class MainActivityIntConsumer implements IntConsumer {
    public final MainActivity activity;
    public final List list;
    public final int[] firstState;
    public final int[] secondState;
    public final EvidenceViewerLayout layout;
    public final Dialog dialog;
    public final int[] thirdState;
    public final Runnable runnable;
    public final EvidenceImageView imageView;
    public final ValveApiClient.Event event;

    public MainActivityIntConsumer(MainActivity mainActivity, List list, int[] firstState, int[] secondState, EvidenceViewerLayout evidenceViewerLayout, Dialog dialog, int[] thirdState, Runnable runnable, EvidenceImageView evidenceImageView, ValveApiClient.Event event) {
        this.activity = mainActivity;
        this.list = list;
        this.firstState = firstState;
        this.secondState = secondState;
        this.layout = evidenceViewerLayout;
        this.dialog = dialog;
        this.thirdState = thirdState;
        this.runnable = runnable;
        this.imageView = evidenceImageView;
        this.event = event;
    }

    @Override // java.util.function.IntConsumer
    public final void accept(int i) {
        MainActivity.$r8$lambda$MZYLUXqqwr_zzo_hp40ITqYOxNc(this.activity, this.list, this.firstState, this.secondState, this.layout, this.dialog, this.thirdState, this.runnable, this.imageView, this.event, i);
    }
}
