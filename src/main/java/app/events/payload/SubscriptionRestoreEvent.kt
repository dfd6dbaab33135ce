/*
 * Reports restored subscriptions as an analytics event under the code "sbsr", holding one entry
 * per transaction with a product id and its transaction ids. getJson nests these as an array of
 * objects, and toString lists them with deeper tab indents. The timestamp is fixed at
 * construction.
 */
package app.events.payload

import app.events.Event
import org.json.JSONArray
import org.json.JSONObject

class SubscriptionRestoreEvent(
        val transactions: List<Transaction>) : Event {

    private val timestamp = System.currentTimeMillis()
    override val code = "sbsr"

    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)

        val transactionArray = JSONArray()
        // Each object uses the key "productID", unlike the "productId" written by the purchase
        // events. An empty transactions list still writes the transactions key.
        for (transaction in transactions) {
            val transactionJson = JSONObject()
            transactionJson.accumulate("productID", transaction.productId)
            transactionJson.accumulate("transactionIds", transaction.transactionIds)
            transactionArray.put(transactionJson)
        }
        json.accumulate("transactions", transactionArray)

        return json.toString()
    }

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: " + code + "\n")
        sb.append("\t timestamp: " + timestamp + "\n")
        // The transactions header appears only when at least one transaction exists, and each
        // product's ids header only when its transactionIds has entries.
        if (transactions.isNotEmpty()) {
            sb.append("\t transactions: \n")
        }
        for (transaction in transactions) {
            sb.append("\t\t productID: " + transaction.productId + "\n")
            if (transaction.transactionIds.length() != 0) {
                sb.append("\t\t transactionIds: \n")
            }
            val transactionIds = transaction.transactionIds
            var index = 0
            val count = transactionIds.length()
            // The count > 0 guard keeps the do-while from reading index 0 of an empty list;
            // otherwise it prints entries 0 to count - 1.
            if (count > 0) {
                do {
                    sb.append("\t\t\t " + transactionIds.get(index) + "\n")
                } while (++index < count)
            }
        }
        return sb.toString()
    }
}
