/*
 * Shows the after-capture license check hint only when the presenter already holds a license
 * activation result.
 */
package com.zenmebex.liveness.sdk.screens.presentation

import com.zenmebex.liveness.sdk.R

internal fun updateLicenseHint(presenter: LivenessPresenter) {
    if (presenter.licenseActivationResult != null)
        presenter.livenessView.updateHint(R.string.license_check_after_capture)
}
