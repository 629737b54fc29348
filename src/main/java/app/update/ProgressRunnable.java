/*
 * When run, forwards one progress value to the updater's config, cast to ProgressListener; a null
 * config, as left after detach, means nothing is sent.
 */
package app.update;

import channel.ProgressListener;

public final class ProgressRunnable implements Runnable {
   public final ApkUpdater updater;
   public final double progress;

   public ProgressRunnable(ApkUpdater updater, double progress) {
      this.updater = updater;
      this.progress = progress;
   }

   public final void run() {
      ProgressListener listener = (ProgressListener)this.updater.config;
      if(listener != null) {
         listener.onProgress(this.progress);
      }

   }
}
