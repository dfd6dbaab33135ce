/*
 * Records a purchase paid with in-game resources under the code "vp": how many were bought, the
 * resource price, type, id, level, session and an optional in-progress list. getJson and toString
 * render these fields with the timestamp fixed at construction. equals and hashCode cover every
 * constructor field but not the timestamp.
 */
package app.events.payload

import app.events.Event
import app.events.ResourceAmounts
import common.json.JsonHelper
import org.json.JSONArray
import org.json.JSONObject

class VirtualPurchaseEvent(
        val level: Int,
        val sessionId: Long,
        val purchaseAmount: Long,
        val purchasePrice: ResourceAmounts,
        val purchaseType: String,
        val purchaseId: String,
        val inProgress: List<String>?) : Event {

    private val timestamp = System.currentTimeMillis()
    override val code = "vp"

    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        json.accumulate("purchaseAmount", purchaseAmount)

        // purchasePrice is non-null here, unlike the optional snapshots of the level-up event, so
        // the helper always receives a value.
        JsonHelper.putResourceAmounts("purchasePrice", purchasePrice, json)

        json.accumulate("purchaseType", purchaseType)
        json.accumulate("purchaseId", purchaseId)
        inProgress?.let {
            if (it.isNotEmpty()) {
                val jsonArray = JSONArray()
                for (key in it) jsonArray.put(key)
                json.accumulate("inProgress", jsonArray)
            }
        }
        return json.toString()
    }

    /**
     * Only inProgress is nullable, and a null list adds 0 through Kotlin's nullable hashCode.
     * purchasePrice contributes the hash of its amounts.
     */
    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + purchaseAmount.hashCode()
        result = 31 * result + (purchasePrice.amounts.hashCode())
        result = 31 * result + purchaseType.hashCode()
        result = 31 * result + purchaseId.hashCode()
        result = 31 * result + (inProgress.hashCode())
        return result
    }

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: " + code + "\n")
        sb.append("\t timestamp: " + timestamp + "\n")
        sb.append("\t level: " + level + "\n")
        sb.append("\t sessionId: " + sessionId + "\n")
        sb.append("\t purchaseAmount: " + purchaseAmount + "\n")
        // The price section is skipped when it has no entries. Its lines use "parameter key" and
        // "value" labels rather than the "resource" and "amount" labels of the level-up dump.
        if (purchasePrice.amounts.isNotEmpty()) {
            sb.append("\t purchasePrice: \n")
            for ((key, value) in purchasePrice.amounts) {
                sb.append("\t\t parameter key: " + key + " value: " + value + "\n")
            }
        }
        sb.append("\t purchaseType: " + purchaseType + "\n")
        sb.append("\t purchaseId: " + purchaseId + "\n")
        if (inProgress != null && inProgress.isNotEmpty()) {
            sb.append("\t inProgress: " + inProgress + "\n")
        }
        return sb.toString()
    }

    /**
     * Two events with equal fields but built at different times are equal, because the timestamp
     * is not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VirtualPurchaseEvent) return false
        
        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (purchaseAmount != other.purchaseAmount) return false
        if (purchasePrice != other.purchasePrice) return false
        if (purchaseType != other.purchaseType) return false
        if (purchaseId != other.purchaseId) return false
        if (inProgress != other.inProgress) return false
        
        return true
    }
}
