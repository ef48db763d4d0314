package com.Solsavex.Tahseen.ac.jo;

final class Audioplayer_1590273698_1c18543f1c$16 implements TrackInfoCache.Listener {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer_1590273698_1c18543f1c this$0;

    Audioplayer_1590273698_1c18543f1c$16(Audioplayer_1590273698_1c18543f1c audioPlayer2, AudioItem audioItem) {
        this.this$0 = audioPlayer2;
        this.val$item = audioItem;
    }

    @Override // com.Solsavex.Tahseen.ac.jo.TrackInfoCache.Listener
    public final void onTrackInfoLoaded(CachedTrackInfo cachedTrackInfo) {
        Audioplayer_1590273698_1c18543f1c.access$3300(this.this$0, this.val$item, cachedTrackInfo);
    }

    @Override // com.Solsavex.Tahseen.ac.jo.TrackInfoCache.Listener
    public final void onError(String errorMsg, int code) {
        // Only codes -3 and -1 keep the message for later display. All other error codes are
        // dropped silently.
        if (code == -3 || code == -1) {
            this.this$0.trackInfoErrorMessage = errorMsg;
        }
    }
}
