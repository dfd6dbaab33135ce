/*
 * Describes a subscription purchase as an analytics event under the code "sbs". Its fields and
 * both renderings match the one-off purchase event field for field, so only the code tells the two
 * apart downstream. The timestamp is taken at construction, and since there are no equals or
 * hashCode overrides, instances compare by identity.
 */
package app.events.payload

import app.events.Event
import org.json.JSONArray
import org.json.JSONObject

class SubscriptionPurchaseEvent(
        val sessionId: Long,
        val level: Int,
        val price: Double,
        val orderId: String,
        val productId: String,
        val currencyCode: String,
        val inProgress: List<String>?) : Event {

    /**
     * Captured when the object is built, not when getJson runs, so delayed serialization still
     * reports the creation time.
     */
    private val timestamp = System.currentTimeMillis()
    override val code = "sbs"

    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulate("level", level)
        json.accumulate("price", price)
        json.accumulate("orderId", orderId)
        json.accumulate("productId", productId)
        json.accumulate("currencyCode", currencyCode)
        // A null or empty list omits the inProgress key.
        inProgress?.let {
            if (it.isNotEmpty()) {
                val jsonArray = JSONArray()
                for (key in it) jsonArray.put(key)
                json.accumulate("inProgress", jsonArray)
            }
        }
        return json.toString()
    }

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: " + code + "\n")
        sb.append("\t timestamp: " + timestamp + "\n")
        sb.append("\t level: " + level + "\n")
        sb.append("\t sessionId: " + sessionId + "\n")
        sb.append("\t price: " + price + "\n")
        sb.append("\t orderId: " + orderId + "\n")
        sb.append("\t productId: " + productId + "\n")
        sb.append("\t currencyCode: " + currencyCode + "\n")
        if (inProgress != null && inProgress.isNotEmpty()) {
            sb.append("\t inProgress: " + inProgress + "\n")
        }
        return sb.toString()
    }
}
