package co.valmera.app.ui.antmedia.ui.session

/** Where a student's raised hand stands; the name travels in the peer metadata. */
enum class HandRaiseState {
    HR_NONE, HR_REQ, HR_ACC, HR_REQ_REJ, HR_REQ_WITHDRAW, HR_REQ_ACC_WITHDRAW
}
