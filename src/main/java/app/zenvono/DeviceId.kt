package app.zenvono

import android.content.Context
import java.util.UUID

/** Id desta instalação, enviado como device_id e X-Device-Id; fica nas preferências do app. */
object DeviceId {
    private const val FILE = "zenvono_device"
    private const val ID = "device_id"

    @Synchronized
    fun get(context: Context): String {
        val p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        p.getString(ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val id = UUID.randomUUID().toString()
        p.edit().putString(ID, id).apply()
        return id
    }
}
