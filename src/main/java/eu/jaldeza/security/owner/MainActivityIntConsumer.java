/*
 * Binds the state of an evidence image viewer to an IntConsumer; each accept call hands that state
 * and its step argument to MainActivity.showImage. The int arrays index, generation and shown are
 * held by reference. Values that showImage writes into them are therefore seen by later calls and
 * by any other code sharing those arrays.
 */
package eu.jaldeza.security.owner;

import android.app.Dialog;

import eu.jaldeza.security.owner.net.ValveApiClient;

import java.util.List;
import java.util.function.IntConsumer;

public final class MainActivityIntConsumer implements IntConsumer {
    public final MainActivity activity;
    public final List<String> images;
    public final int[] index;
    public final int[] generation;
    public final EvidenceViewerLayout layout;
    public final Dialog dialog;
    public final int[] shown;
    public final Runnable after;
    public final EvidenceImageView imageView;
    public final ValveApiClient.Event event;

    public MainActivityIntConsumer(MainActivity mainActivity, List<String> images, int[] index, int[] generation, EvidenceViewerLayout evidenceViewerLayout, Dialog dialog, int[] shown, Runnable after, EvidenceImageView evidenceImageView, ValveApiClient.Event event) {
        this.activity = mainActivity;
        this.images = images;
        this.index = index;
        this.generation = generation;
        this.layout = evidenceViewerLayout;
        this.dialog = dialog;
        this.shown = shown;
        this.after = after;
        this.imageView = evidenceImageView;
        this.event = event;
    }

    @Override
    public final void accept(int step) {
        MainActivity.showImage(this.activity, this.images, this.index, this.generation, this.layout, this.dialog, this.shown, this.after, this.imageView, this.event, step);
    }
}
