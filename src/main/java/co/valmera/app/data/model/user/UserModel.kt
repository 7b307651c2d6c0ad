package co.valmera.app.data.model.user

/** The logged-in user. */
class UserModel(val type: Int)
