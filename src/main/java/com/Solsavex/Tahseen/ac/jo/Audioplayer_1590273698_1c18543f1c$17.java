package com.Solsavex.Tahseen.ac.jo;

final class Audioplayer_1590273698_1c18543f1c$17 implements TrackInfoCallback {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer_1590273698_1c18543f1c this$0;

    Audioplayer_1590273698_1c18543f1c$17(Audioplayer_1590273698_1c18543f1c audioPlayer2, AudioItem audioItem) {
        this.this$0 = audioPlayer2;
        this.val$item = audioItem;
    }

    @Override // com.Solsavex.Tahseen.ac.jo.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 opens. A null trackInfo still opens the dialog, with
        // artist, album and genre blank.
        this.this$0.removeDialog(3);
        Audioplayer_1590273698_1c18543f1c.access$5300(this.this$0);
        // Title and description always come from the item, never from the lookup result.
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1590273698_1c18543f1c.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1590273698_1c18543f1c.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
