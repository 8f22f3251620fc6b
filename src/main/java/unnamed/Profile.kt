/*
 * Carries a named VPN profile (its config as JSON text) and host-to-address endpoints between
 * components as Parcelable Intent extras. ConfigParser then turns the JSON into a ServerConfig
 * bundled with the endpoints as a TunnelConfig.
 */
package unnamed

import android.content.Intent
import android.os.*
import org.json.JSONObject

class VpnProfile(val name: String, val config: String) : Parcelable {
    override fun describeContents() = 0
    /**
     * Fields go out as one string array and are read back by position, so writeToParcel and
     * createFromParcel must keep the same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeStringArray(arrayOf(name, config))

    companion object CREATOR : Parcelable.Creator<VpnProfile> {
        override fun createFromParcel(source: Parcel) = source.createStringArray()!!.let { VpnProfile(it[0], it[1]) }
        override fun newArray(size: Int) = arrayOfNulls<VpnProfile>(size)
    }
}

class Endpoint(val host: String, val address: String, val scheme: String, val path: String) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeStringArray(arrayOf(host, address, scheme, path))

    companion object CREATOR : Parcelable.Creator<Endpoint> {
        override fun createFromParcel(source: Parcel) = source.createStringArray()!!.let { Endpoint(it[0], it[1], it[2], it[3]) }
        override fun newArray(size: Int) = arrayOfNulls<Endpoint>(size)
    }
}

object IntentExtras {
    /**
     * The class-typed getters are the API 33 forms, and each returns null when the extra is
     * absent.
     */
    fun readConfig(intent: Intent) = intent.getParcelableExtra("vpn_config", VpnProfile::class.java)
    fun readEndpoints(intent: Intent): List<Endpoint>? = intent.getParcelableArrayListExtra("vpn_endpoints", Endpoint::class.java)
}

class TunnelConfig(val profile: VpnProfile, val server: ServerConfig, val endpoints: List<Endpoint>)

class ServerConfig(
    val host: String, val port: Int, val serverName: String, val tlsHost: String?, val transport: String?, val tlsVersion: String?,
    val bhttpSettings: JSONObject, val payload: String, val username: String, val password: String,
)

object ConfigParser {
    /**
     * getString("host") and getInt("port") throw JSONException when missing or unusable, as with
     * {"port":1} or "port":"x". serverName falls back to host. tlsHost, transport and tlsVersion
     * are null when absent, and the other strings default to "".
     */
    fun parse(profile: VpnProfile, endpoints: List<Endpoint>) = JSONObject(profile.config).run {
        val host = getString("host")
        val server = ServerConfig(
            host, getInt("port"), optString("serverName", host), optString("tlsHost", null), optString("transport", null),
            optString("tlsVersion", null), optJSONObject("bhttpSettings") ?: JSONObject(), optString("payload"),
            optString("username"), optString("password"),
        )
        TunnelConfig(profile, server, endpoints)
    }
}
