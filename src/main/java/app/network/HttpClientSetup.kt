/*
 * Configures a Ktor client with a two-minute limit on whole requests, connecting and socket
 * inactivity, and leaves redirects unfollowed.
 */
package app.network

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout

object HttpClientSetup : (HttpClientConfig<*>) -> Unit {
    override fun invoke(config: HttpClientConfig<*>) {
        config.install(HttpTimeout) {
            requestTimeoutMillis = 120000
            connectTimeoutMillis = 120000
            socketTimeoutMillis = 120000
        }
        config.followRedirects = false
    }
}
