/*
 * Immutable holder of nullable status strings and poll data; only platform and pcSession are
 * non-null, defaulting to "android" and false, so a default instance carries just those two
 * values.
 */
package co.valmera.app.data.model.hms

import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.PollResultDataHMS

data class HMSMetaData (
    val chatStatus:String? = null,
    val handraiseStatus:String? = null,
    val micStatus:String? = null,
    val poll:CreatedPollData?=null,
    val pollResults:PollResultDataHMS?=null,
    val pollSubmitted:List<Any>?=null,
    val videoStatus:String? = null,
    val isHandraiseEnable:String? = null,
    val imageUrl:String? = null,
    val platform:String = "android",
    val pcSession:Boolean = false
)
