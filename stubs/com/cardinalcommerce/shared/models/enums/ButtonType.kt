// Stand-in for the Cardinal 3-D Secure SDK (not served; its servers cannot be had).
package com.cardinalcommerce.shared.models.enums

enum class ButtonType { VERIFY, RESEND }
