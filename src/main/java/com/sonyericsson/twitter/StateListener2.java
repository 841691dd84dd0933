/*
 * Turns a yes/no answer into Navigator calls: a true answer runs onConfirm, then the dialog is
 * always dismissed.
 */
package com.sonyericsson.twitter;

import unnamed.BooleanListener;

final class StateListener2 implements BooleanListener {
   private Navigator screen;

   StateListener2(Navigator navigator) {
      this.screen = navigator;
   }

   public final void onStateChanged(boolean confirmed) {
      if(confirmed) {
         this.screen.onConfirm();
      }

      this.screen.dismissDialog();
   }
}
