package co.valmera.app.data.model.antmedia

/** One option of a poll, with its share of the answers once results are in. */
data class OptionData(
    var index: String? = null,
    var text: String = "",
    var name: String = "",
    var percent: Float = 0f,
    var selection: Int = 0
)
