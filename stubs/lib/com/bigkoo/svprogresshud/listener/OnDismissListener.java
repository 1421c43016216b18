/*
 * Stand-in for SVProgressHUD's dismiss listener (the library is not served by a registry here).
 */
package com.bigkoo.svprogresshud.listener;

import com.bigkoo.svprogresshud.SVProgressHUD;

public interface OnDismissListener {
    void onDismiss(SVProgressHUD hud);
}
