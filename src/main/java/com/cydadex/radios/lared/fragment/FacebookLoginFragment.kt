/*
 * Runs a Facebook sign-in and turns it into an app session. setupFacebookLogin must be called with
 * a view that contains the login button. After Facebook reports success, the code shows a progress
 * dialog, asks the Graph API for the user's profile, and passes the Facebook access token to
 * LoginApiClient; when a Token comes back, it saves the token and user name and notifies the host
 * activity. On every failure path the code dismisses the shared progress dialog and, while the
 * fragment is still attached, shows a login error dialog. onActivityResult must forward results to
 * the callback manager, or none of the callbacks fire.
 */
package com.cydadex.radios.lared.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.cydadex.radios.lared.PreferencesManager
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.activity.MainActivity
import com.cydadex.radios.lared.activity.UserActivity
import com.cydadex.radios.lared.fragment.dialog.ProgressDialogFragment
import com.cydadex.radios.lared.fragment.dialog.SimpleDialogFragment
import com.cydadex.radios.lared.network.RequestEntityListener
import com.cydadex.radios.lared.network.RequestException
import com.cydadex.radios.lared.network.api.LoginApiClient
import com.cydadex.radios.lared.network.api.model.Person
import com.cydadex.radios.lared.network.api.model.Token
import org.json.JSONObject

open class FacebookLoginFragment : Fragment() {

    /**
     * Null until setupFacebookLogin runs, so onActivityResult ignores any results that arrive
     * before then.
     */
    var callbackManager: CallbackManager? = null
    private var loginButton: LoginButton? = null
    var facebookProgressDialog: ProgressDialogFragment? = null

    fun setupFacebookLogin(view: View) {
        loginButton = view.findViewById(R.id.facebook_button)
        loginButton?.setReadPermissions("email")
        // Makes the login button start its flow from this fragment, so the result comes back
        // through this fragment's onActivityResult.
        loginButton?.setFragment(this)
        val manager = CallbackManager.Factory.create()
        callbackManager = manager
        loginButton?.registerCallback(manager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult?) {
                loginButton?.setReadPermissions(listOf("public_profile", "email"))
                facebookProgressDialog = ProgressDialogFragment.newInstance(getString(R.string.entering))
                facebookProgressDialog?.show(fragmentManager!!, "")
                GraphRequest.newMeRequest(loginResult?.accessToken, object : GraphRequest.GraphJSONObjectCallback {
                    override fun onCompleted(`object`: JSONObject?, response: GraphResponse?) {
                        if (response?.error != null) {
                            // As with the token exchange, an error that arrives after the fragment
                            // has detached is dropped.
                            if (activity != null) {
                                val simpleDialogFragment = SimpleDialogFragment.newInstance(1, getString(R.string.error_login_title), getString(R.string.error_login_message))
                                simpleDialogFragment.show(fragmentManager!!, "")
                            }
                            dismissFacebookProgress()
                        } else {
                            // optString does not throw if the name key is absent; if the object
                            // itself is null, the name is null.
                            val userName = `object`?.optString("name")
                            getTokenFromFacebook(userName, loginResult)
                        }
                    }
                }).run {
                    val parameters = Bundle()
                    parameters.putString("fields", "id,name,email,gender")
                    this.parameters = parameters
                    executeAsync()
                }

            }

            override fun onCancel() {

            }

            override fun onError(exception: FacebookException?) {

            }
        })
    }

    /**
     * Exchanges the Facebook access token for an app Token; if there is no token, it reports the
     * login error at once.
     */
    fun getTokenFromFacebook(userName: String?, loginResult: LoginResult?) {
        if (loginResult?.accessToken?.token != null) {
            LoginApiClient.loginWithFacebook(loginResult!!.accessToken.token, context, object : RequestEntityListener<Token> {
                override fun onError(exception: RequestException) {
                    dismissFacebookProgress()
                    // As with a success, an error that arrives after the fragment has detached is
                    // dropped.
                    if (activity != null) {
                        val simpleDialogFragment = SimpleDialogFragment.newInstance(1, getString(R.string.error_login_title), getString(R.string.error_login_message))
                        simpleDialogFragment.show(fragmentManager!!, "")
                    }
                }

                override fun onResponse(entity: Token) {
                    // The progress dialog is dismissed before the attachment check, so it is
                    // cleared even when the result is dropped.
                    dismissFacebookProgress()
                    if (activity != null) {
                        val user = Person()
                        user.userName = userName
                        userLoginSuccess(entity, user)
                    }
                }
            })
        } else {
            dismissFacebookProgress()
            val simpleDialogFragment = SimpleDialogFragment.newInstance(1, getString(R.string.error_login_title), getString(R.string.error_login_message))
            simpleDialogFragment.show(fragmentManager!!, "")
        }
    }

    /**
     * Can be called repeatedly, because clearing the field turns later calls into no-ops.
     */
    fun dismissFacebookProgress() {
        facebookProgressDialog?.dismiss()
        facebookProgressDialog = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarded first so the Facebook SDK can deliver the login result to the registered
        // callback.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Saves the token and then the user, and shows a toast. Then, depending on the host, it shows
     * MainActivity's user data view or closes UserActivity; any other host gets only the toast.
     */
    fun userLoginSuccess(token: Token, user: Person) {
        if (activity != null) {
            PreferencesManager.saveUserToken(token)
            PreferencesManager.saveUser(user)
            Toast.makeText(activity, R.string.login_success, Toast.LENGTH_SHORT).show()
            if (activity is MainActivity) {
                (activity as MainActivity).showUserDataFragment()
            } else if (activity is UserActivity) {
                (activity as UserActivity).finish()
            }
            // Hides the keyboard using this fragment's view window; if the view is null, a null
            // token is passed.
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        }
    }
}
