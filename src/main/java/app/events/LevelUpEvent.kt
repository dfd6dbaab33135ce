/*
 * Records a level-up as an analytics event with the level, session, four optional resource
 * snapshots and an optional in-progress list. It renders that event two ways: getJson builds a
 * JSON string under the code "lu", and toString builds a tab-indented text dump. The timestamp is
 * fixed when the object is built, so both renderings report creation time rather than the time
 * they are called. equals and hashCode compare only the constructor fields, so two events
 * differing only in timestamp are equal.
 */
package app.events

import common.json.JsonHelper
import org.json.JSONArray
import org.json.JSONObject

class LevelUpEvent(
        val level: Int,
        val sessionId: Long,
        val balance: ResourceAmounts?,
        var spent: ResourceAmounts?,
        var earned: ResourceAmounts?,
        var bought: ResourceAmounts?,
        val inProgress: List<String>?) : Event {

    private val timestamp = System.currentTimeMillis()
    override val code = "lu"

    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        JsonHelper.putResourceAmounts("balance", balance, json)
        JsonHelper.putResourceAmounts("spent", spent, json)
        JsonHelper.putResourceAmounts("earned", earned, json)
        JsonHelper.putResourceAmounts("bought", bought, json)
        json.accumulate("sessionId", sessionId)
        // The inProgress key is left out entirely when the list is null or empty, so a consumer
        // must treat a missing key and an empty list the same way.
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
     * Kotlin's nullable hashCode returns 0 for a null receiver, so a null snapshot or a null
     * inProgress adds 0 at its step rather than throwing; each field is folded in with the usual
     * multiplier of 31.
     */
    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + (balance?.amounts.hashCode())
        result = 31 * result + (spent?.amounts.hashCode())
        result = 31 * result + (earned?.amounts.hashCode())
        result = 31 * result + (bought?.amounts.hashCode())
        result = 31 * result + (inProgress.hashCode())
        return result
    }

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: " + code + "\n")
        sb.append("\t timestamp: " + timestamp + "\n")
        sb.append("\t level: " + level + "\n")
        sb.append("\t sessionId: " + sessionId + "\n")
        // balance is a val, so the null check smart-casts it. spent, earned and bought are vars,
        // which Kotlin cannot smart-cast, hence the !! after the same check. Sections with no
        // entries are skipped.
        if (balance != null && balance.amounts.isNotEmpty()) {
            sb.append("\t balance: \n")
            for ((key, value) in balance.amounts) {
                sb.append("\t\t" + "resource: " + key + " amount: " + value + " \n")
            }
        }
        if (spent != null && spent!!.amounts.isNotEmpty()) {
            sb.append("\t spent: \n")
            for ((key, value) in spent!!.amounts) {
                sb.append("\t\t" + "resource: " + key + " amount: " + value + " \n")
            }
        }
        if (earned != null && earned!!.amounts.isNotEmpty()) {
            sb.append("\t earned: \n")
            for ((key, value) in earned!!.amounts) {
                sb.append("\t\t" + "resource: " + key + " amount: " + value + " \n")
            }
        }
        if (bought != null && bought!!.amounts.isNotEmpty()) {
            sb.append("\t bought: \n")
            for ((key, value) in bought!!.amounts) {
                sb.append("\t\t" + "resource: " + key + " amount: " + value + " \n")
            }
        }
        if (inProgress != null && inProgress.isNotEmpty()) {
            sb.append("\t inProgress: " + inProgress + "\n")
        }
        return sb.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LevelUpEvent) return false
        
        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (balance != other.balance) return false
        if (spent != other.spent) return false
        if (earned != other.earned) return false
        if (bought != other.bought) return false
        if (inProgress != other.inProgress) return false
        
        return true
    }    
}
