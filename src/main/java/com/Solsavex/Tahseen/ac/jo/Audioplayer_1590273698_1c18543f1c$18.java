package com.Solsavex.Tahseen.ac.jo;

final class Audioplayer_1590273698_1c18543f1c$18 implements Runnable {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer_1590273698_1c18543f1c this$0;

    Audioplayer_1590273698_1c18543f1c$18(Audioplayer_1590273698_1c18543f1c audioPlayer2, AudioItem audioItem) {
        this.this$0 = audioPlayer2;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1590273698_1c18543f1c.access$5300(this.this$0);
        Audioplayer_1590273698_1c18543f1c.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1590273698_1c18543f1c.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
