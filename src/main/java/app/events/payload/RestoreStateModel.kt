/*
 * Holds one database row recording, per project, whether the restore event has been sent. The
 * column list describes "_id" plus the two fields, while toList and updateData cover only the two
 * fields. The row id travels separately through getIdKey and setIdKey.
 */
package app.events.payload

import app.storage.BooleanColumnType
import app.storage.Column
import app.storage.ColumnTypes
import app.storage.ParamValue.BooleanValue
import app.storage.ParamValue.LongValue
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName

internal class RestoreStateModel(
        var rowId: Long,
        var projectId: Long,
        var alreadySendRestoreEvent: Boolean) : DbModel() {

    companion object

    override fun getIdKey(): Long {
        return rowId
    }

    override fun setIdKey(id: Long) {
        rowId = id
    }

    override val modelColumnsTypes: List<Column>
        get() {
            return listOf(Column("_id", ColumnTypes),
                    Column("projectId", ColumnTypes),
                    Column("alreadySendRestoreEvent", BooleanColumnType))
        }

    override fun toList(): List<EventParam> {
        return listOf(
                EventParam("projectId", LongValue(projectId)),
                EventParam("alreadySendRestoreEvent", BooleanValue(alreadySendRestoreEvent)))
    }

    /**
     * Copies incoming values onto a fresh toList snapshot by matching name, ignoring unknown
     * names, then reads both fields back from that snapshot. For example, projectId 3 with an
     * incoming projectId of LongValue(7) becomes 7.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = this.toList()
        val iterator = eventParams.iterator()
        while (iterator.hasNext()) {
            val eventParam = iterator.next()
            val containResult = list.find {
                it.name == eventParam.name &&
                        it.value != eventParam.value
            }
            containResult?.value = eventParam.value
        }

        // The casts require a projectId value to be a LongValue and an alreadySendRestoreEvent
        // value to be a BooleanValue; any other type throws ClassCastException. A null from
        // containsName keeps the current value.
        projectId = containsName(list, "projectId")?.let { (it.value as LongValue).value } ?: projectId
        alreadySendRestoreEvent = containsName(list, "alreadySendRestoreEvent")?.let { (it.value as BooleanValue).value } ?: alreadySendRestoreEvent
    }
}
