package com.Solsavex.Tahseen.ac.jo;

import android.widget.Toast;

final class Audioplayer_1590273698_1c18543f1c$19 implements Runnable {
    final /* synthetic */ Audioplayer_1590273698_1c18543f1c this$0;

    Audioplayer_1590273698_1c18543f1c$19(Audioplayer_1590273698_1c18543f1c audioPlayer2) {
        this.this$0 = audioPlayer2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No info dialog is shown on this path.
        Toast toast = Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
