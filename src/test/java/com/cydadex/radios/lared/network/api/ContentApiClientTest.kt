/*
 * Checks how ContentApiClient recovers when the backend rejects the stored client token. Each test
 * saves a token the backend refuses, fires a request, and waits through TestNet for the listener's
 * answer. The success case expects a new client token and the home rows. The helper after401 swaps
 * users.json for the length of one request, so that the failure cases end in onError.
 */
package com.cydadex.radios.lared.network.api

import com.cydadex.radios.lared.MyApplication
import com.cydadex.radios.lared.PreferencesManager
import com.cydadex.radios.lared.TestNet
import com.cydadex.radios.lared.network.RequestEntityListListener
import com.cydadex.radios.lared.network.RequestException
import com.cydadex.radios.lared.network.api.model.Content
import com.cydadex.radios.lared.network.api.model.Token
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The content API's 401 path: a rejected client token is replaced and the request sent again. */
@RunWith(RobolectricTestRunner::class)
class ContentApiClientTest {
    @Before
    fun setUp() = TestNet.start()

    @Test
    fun a401FetchesAClientTokenAndRetriesTheRequest() {
        val app = MyApplication.instance!!
        // The stored token is one the backend refuses, so the first getHome call goes down the 401
        // path.
        PreferencesManager.saveClientToken(Token().apply { accessToken = "caducado" })
        var rows: List<Content>? = null
        ContentApiClient.getHome(app, object : RequestEntityListListener<Content> {
            override fun onResponse(entityList: List<Content>) { rows = entityList }
            // Any error is rethrown here, so it is not left looking like a response that never
            // came.
            override fun onError(exception: RequestException) = throw exception
        })
        assertTrue(TestNet.waitFor { rows != null })
        // The retry can only have worked if the client token was replaced, not reused.
        assertNotEquals("caducado", app.clientAccessToken)
        // The home layout the served data is expected to give: one slider, then three rails.
        assertEquals(listOf("SLIDER", "RAIL", "RAIL", "RAIL"), rows!!.map { it.type })
    }

    /** Runs [request] with a rejected client token while users.json reads with [users], and returns what its listener got. */
    private fun after401(users: Map<String, Any>, request: (RequestEntityListListener<Content>) -> Unit): RequestException? {
        PreferencesManager.saveClientToken(Token().apply { accessToken = "caducado" })
        var error: RequestException? = null
        // The plus keeps every other users.json key and replaces only the keys given in users.
        TestNet.withData("users.json", TestNet.data("users.json") + users) {
            request(object : RequestEntityListListener<Content> {
                // A success fails the test, since both callers expect the refresh or the retry to
                // end in an error.
                override fun onResponse(entityList: List<Content>) = throw AssertionError("no content expected")
                override fun onError(exception: RequestException) { error = exception }
            })
            // The wait stays inside withData so the overridden users.json is still served while
            // the request runs.
            TestNet.waitFor { error != null }
        }
        return error
    }

    @Test
    fun aProgramWhoseTokenRefreshFailsGetsAnError() {
        // With clients emptied, the token refresh is expected to fail, so getProgram must report
        // an error.
        assertNotNull(after401(mapOf("clients" to emptyMap<String, Any>())) { ContentApiClient.getProgram(MyApplication.instance, "primera-manana", it) })
    }

    @Test
    fun a401ToTheRetriedRequestGetsAnError() {
        // With tokenSeconds at 0, the retried request is expected to meet a 401 again and report
        // it instead of looping.
        assertNotNull(after401(mapOf("tokenSeconds" to 0)) { ContentApiClient.getHome(MyApplication.instance, it) })
    }
}
