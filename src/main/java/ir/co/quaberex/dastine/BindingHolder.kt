/*
 * Holds one shared CertificateInfoBinding; reading before the first set throws, and each set
 * replaces it.
 */
package ir.co.quaberex.dastine

import databinding.CertificateInfoBinding

object BindingHolder {

    private var _binding: CertificateInfoBinding? = null

    var binding: CertificateInfoBinding
        get() = _binding!!
        set(value) {
            _binding = value
        }
}
