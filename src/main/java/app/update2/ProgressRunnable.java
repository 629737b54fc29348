package app.update2;

import app.update.ApkUpdater;

import channel.ProgressListener;

public final class ProgressRunnable implements Runnable {
   public final ApkUpdater state;
   public final double progress;

   public ProgressRunnable(ApkUpdater state, double progress) {
      this.state = state;
      this.progress = progress;
   }

   public final void run() {
      // Read at run time because onDetachedFromEngine sets config to null; progress posted after
      // detach is dropped.
      ProgressListener listener = (ProgressListener)this.state.config;
      if(listener != null) {
         listener.onProgress(this.progress);
      }

   }
}
