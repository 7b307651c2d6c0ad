package co.valmera.app.data.model.base

/** A plain backend answer: its message. */
class BaseResponseModel(val message: String? = null)
