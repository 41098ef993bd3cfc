/*
 * Tests how the signed-in app follows the server. A session ended from another device signs the
 * app out on its next call. Event sync carries local events up and brings another device's events
 * down. A second login plays the other device and pushes changes straight through api.eventSync.
 * The app is then launched, and the events the server stores and the changes it received are
 * checked through server.account.
 */
package plan.jiyiho.cn.daymark.account

import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plan.jiyiho.cn.daymark.data.EventRepository
import plan.jiyiho.cn.daymark.data.account.AccountStore
import plan.jiyiho.cn.daymark.data.stagedImage
import plan.jiyiho.cn.daymark.data.testEvent

@RunWith(RobolectricTestRunner::class)
class SessionAndSyncTest : AccountUiTest() {

    @Test fun aSessionTheServerEndedSignsTheAppOutEverywhere() {
        val ana = signUp("ana")
        launchSignedIn(ana).use { app ->
            openMe()
            waitText("ID ${ana.user.uid}")
            // Another device signs this one out; the next call gets a 401.
            runBlocking { api.logoutOtherDevices(api.login("ana", "secret1").token) }
            tap("会员")
            // This is the signed-out prompt on the membership page. Seeing it shows the 401
            // dropped the session.
            waitText("登录后开通会员，会员状态跟着账号走。")
            back(app)
            waitText("登录 / 注册")
            assertNull(AccountStore(context).load())
        }
    }

    @Test fun localChangesGoUpAndAnotherDevicesEventsComeDown() {
        val ana = signUp("ana")
        val other = runBlocking { api.login("ana", "secret1") }
        val remoteId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // targetAt is now plus 864,000,000 ms, that is ten days ahead, for a countdown event.
        val change = JSONObject().put("op", "upsert").put("id", remoteId).put("title", "另一台手机上的纪念日")
            .put("mode", "countdown").put("targetAt", now + 864_000_000L).put("timezone", "Asia/Shanghai")
            .put("templateId", "T01").put("createdAt", now).put("updatedAt", now)
        // Sends a change list since a given server time with the other device's token and returns
        // the server's JSON answer.
        val push = { since: Long, c: JSONArray -> runBlocking { api.eventSync(other.token, JSONObject().put("since", since).put("changes", c)) } }
        val first = push(0, JSONArray().put(change))
        // The same change again is acknowledged and makes no new version.
        val again = push(first.getLong("serverTime"), JSONArray().put(change))
        assertEquals(remoteId, again.getJSONArray("acked").getString(0))
        assertEquals(0, again.getJSONArray("events").length())

        // A local event with a cover photo, waiting in the outbox.
        val localId = UUID.randomUUID().toString()
        // The local event gets a 2048-byte staged cover image; false keeps the cover instead of
        // dropping it.
        runBlocking { EventRepository(context).save(testEvent(localId).copy(title = "本机的时刻"), stagedImage(context, ByteArray(2048) { 7 }), false) }
        launchSignedIn(ana)
        waitText("另一台手机上的纪念日")
        // The upload is proven once ana's stored events on the server include the local id.
        compose.waitUntil(30_000) { server.account.eventsOf("ana").any { it.optString("id") == localId } }
        // Not a member: the cover stays on the device.
        val sent = server.account.received.last { it.optString("id") == localId }
        assertFalse(sent.has("photo") || sent.has("coverMediaId"))
    }
}
