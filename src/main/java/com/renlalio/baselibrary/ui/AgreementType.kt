package com.renlalio.baselibrary.ui

/** Which agreement AgreementContentActivity shows; fuwu is the user (service) agreement. */
enum class AgreementType {
    fuwu
}
