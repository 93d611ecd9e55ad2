/*
 * Stand-in for Telegram's Login SDK for Android (org.telegram.login), a sign-in service that no
 * registry here serves. It keeps what init is given, hands the sign-in to Telegram as a VIEW intent
 * to a tg://oauth link with the client id, redirect and scopes, and reads the id token that the
 * redirect brings back in its query (id_token). It issues no token of its own.
 */
package org.telegram.login

import android.app.Activity
import android.content.Intent
import android.net.Uri

object TelegramLogin {
	private var clientId: String? = null
	private var redirectUri: String? = null
	private var scopes: List<String> = emptyList()

	fun init(clientId: String, redirectUri: String, scopes: List<String>) {
		this.clientId = clientId
		this.redirectUri = redirectUri
		this.scopes = scopes
	}

	fun startLogin(activity: Activity) {
		val id = checkNotNull(clientId) { "TelegramLogin.init was not called" }
		val link = Uri.parse("tg://oauth").buildUpon().appendQueryParameter("client_id", id).appendQueryParameter("redirect_uri", redirectUri).appendQueryParameter("scope", scopes.joinToString(" ")).build()
		activity.startActivity(Intent(Intent.ACTION_VIEW, link))
	}

	fun handleLoginResponse(uri: Uri, onSuccess: (LoginResult) -> Unit, onError: (Exception) -> Unit) {
		val token = uri.getQueryParameter("id_token")
		when {
			clientId == null -> onError(IllegalStateException("TelegramLogin.init was not called"))
			uri.getQueryParameter("error") != null -> onError(IllegalStateException(uri.getQueryParameter("error")))
			token.isNullOrEmpty() -> onError(IllegalArgumentException("The sign-in response carries no id token"))
			else -> onSuccess(LoginResult(token))
		}
	}
}

/**
 * What a completed Telegram sign-in gives back.
 */
class LoginResult(val idToken: String)
