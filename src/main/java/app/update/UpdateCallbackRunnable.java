/*
 * Completes a ResultCallback when run. Kind 0 reports success with a null result. Any other kind
 * reports the "update_failed" error with a fixed message and no details.
 */
package app.update;

import result.ResultCallback;

public final class UpdateCallbackRunnable implements Runnable {
   public final int kind;
   public final ResultCallback callback;

   public UpdateCallbackRunnable(ResultCallback callback, int kind) {
      this.kind = kind;
      this.callback = callback;
   }

   public final void run() {
      switch (this.kind) {
      case 0:
         this.callback.success(null);
         return;
      default:
         this.callback.error("update_failed", "No se pudo completar la actualizacion", null);
         return;
      }
   }
}
