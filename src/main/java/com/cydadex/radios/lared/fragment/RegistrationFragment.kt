/*
 * Collects a username, password, first name and last name in a form, then registers the user
 * through two chained network calls. The register button runs validateInputs first. If every field
 * is filled, register shows a progress dialog and asks for a client-credentials token. Only in
 * that token callback does it save the token, build the Person and call registerUser. Every
 * outcome dismisses the progress dialog and shows a result dialog. The username field is also
 * filled from the activity-scoped UserViewModel.
 */
package com.cydadex.radios.lared.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.cydadex.radios.lared.AnalyticsManager
import com.cydadex.radios.lared.PreferencesManager
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.fragment.dialog.ProgressDialogFragment
import com.cydadex.radios.lared.fragment.dialog.SimpleDialogFragment
import com.cydadex.radios.lared.network.RequestEntityListener
import com.cydadex.radios.lared.network.RequestException
import com.cydadex.radios.lared.network.api.LoginApiClient
import com.cydadex.radios.lared.network.api.model.Person
import com.cydadex.radios.lared.network.api.model.Token
import com.cydadex.radios.lared.view.model.UserViewModel

class RegistrationFragment : FacebookLoginFragment() {

    /**
     * Obtained from the activity's scope rather than the fragment's, so its email LiveData is the
     * same instance that other fragments of that activity see.
     */
    private lateinit var model: UserViewModel
    var name: EditText? = null
    var lastName: EditText? = null
    var user: EditText? = null
    var password: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsManager.getInstance().trackPageView("Pantalla Registro", "");
        // With no activity attached, creating the fragment fails with an exception instead of
        // leaving model uninitialised.
        model = activity?.run {
            ViewModelProviders.of(this)
                .get(UserViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        // With the fragment as lifecycle owner, values are delivered only once it is started,
        // which is after onCreateView has assigned user. The safe call covers a null field.
        model.email.observe(this, Observer { email -> user?.setText(email) })
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_registration, container, false)

        setupFacebookLogin(view)

        // All four fields are read with !! in validateInputs and register, so they must be
        // assigned here, before the button can be clicked.
        user = view.findViewById(R.id.username) as EditText
        password = view.findViewById(R.id.password) as EditText

        name = view.findViewById(R.id.name) as EditText
        lastName = view.findViewById(R.id.last_name) as EditText

        view.findViewById<Button>(R.id.register).setOnClickListener {
            if (validateInputs())
                register()
        }

        return view
    }

    private fun register() {
        val fragment = ProgressDialogFragment.newInstance(getString(R.string.registration_in_progress))
        fragment.show(fragmentManager!!, "")

        // registerUser is only reached after the token request succeeds and the token has been
        // saved.
        val loginListener = object : RequestEntityListener<Token> {
            override fun onResponse(entity: Token) {
                PreferencesManager.saveClientToken(entity)
                val person = Person()
                // The values are read when the token response arrives, not at click time, so edits
                // made while that request is in flight are what gets sent.
                person.firstName = name!!.text.toString()
                person.password = password!!.text.toString()
                person.lastName = lastName!!.text.toString()
                person.userName = user!!.text.toString()
                LoginApiClient.registerUser(activity, person, object : RequestEntityListener<String> {
                    override fun onResponse(entity: String) {
                        fragment.dismiss()
                        SimpleDialogFragment.newInstance(
                            1,
                            getString(R.string.register_success),
                            getString(R.string.email_confirmation)
                        ).show(fragmentManager!!, "")
                    }

                    override fun onError(exception: RequestException) {
                        fragment.dismiss()
                        SimpleDialogFragment.newInstance(1, getString(R.string.error_title), getString(R.string.register_error)).show(fragmentManager!!, "")

                    }
                })
            }

            // A failed token request shows the same error dialog as a failed registration and
            // never calls registerUser.
            override fun onError(exception: RequestException) {
                fragment.dismiss()
                SimpleDialogFragment.newInstance(1, getString(R.string.error_title), getString(R.string.register_error)).show(fragmentManager!!, "")
            }
        }
        LoginApiClient.loginWithClientCredentials(activity, loginListener)
    }

    /**
     * Checks all four fields instead of stopping at the first empty one, so every missing field
     * gets its error at once. For example, an empty username and an empty first name set two
     * errors and return false.
     */
    private fun validateInputs(): Boolean {
        var valid = true
        if (user!!.text.toString() == "") {
            valid = false
            user!!.error = getString(R.string.user_required)
        }
        if (password!!.text.toString() == "") {
            valid = false
            password!!.error = getString(R.string.password_required)
        }
        if (name!!.text.toString() == "") {
            valid = false
            name!!.error = getString(R.string.name_required)
        }
        if (lastName!!.text.toString() == "") {
            valid = false
            lastName!!.error = getString(R.string.last_name_required)
        }
        return valid
    }

    companion object {
        fun newInstance() =
            RegistrationFragment()
    }
}
