/*
 * Identifies one draft by server base URL, positive user id and positive session id. create
 * normalizes the URL first, and the constructor rejects any URL that is not already in normalized
 * form.
 */
package de.ralvevel.android.core.scoring

import java.net.URI
import kotlinx.serialization.Serializable

@Serializable
data class PhaseDraftScope(val baseUrl:String,val userId:Int,val sessionId:Int) {
    init { require(userId>0&&sessionId>0);require(baseUrl==normalize(baseUrl)) }
    companion object {
        fun create(baseUrl:String,userId:Int,sessionId:Int)=PhaseDraftScope(normalize(baseUrl),userId,sessionId)
        private fun normalize(value:String):String { val u=URI(value.trim());val s=u.scheme?.lowercase();require(s=="https"||s=="http");require(u.host!=null&&u.host.isNotBlank()&&u.rawUserInfo==null);val p=if(s=="https"&&u.port==443||s=="http"&&u.port==80)-1 else u.port;val h=buildString{append(u.host.lowercase());if(p!=-1)append(':').append(p);append(u.rawPath.orEmpty().trimEnd('/'))};return "$s://$h" }
    }
}
