/*
 * Shows a user and password login form and passes its view to setupFacebookLogin from the parent
 * class. As the user types, email edits are pushed into an activity-scoped UserViewModel.
 * Submitting by the button or by the keyboard's done action validates both fields, shows a tagged
 * progress dialog and sends the password login. Its reply is handled only while the fragment is
 * still added: a success goes to userLoginSuccess and a failure opens an error dialog.
 */
package com.cydadex.radios.lared.fragment

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.cydadex.radios.lared.AnalyticsManager
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.fragment.dialog.ProgressDialogFragment
import com.cydadex.radios.lared.fragment.dialog.SimpleDialogFragment
import com.cydadex.radios.lared.network.RequestEntityListener
import com.cydadex.radios.lared.network.RequestException
import com.cydadex.radios.lared.network.api.LoginApiClient
import com.cydadex.radios.lared.network.api.model.Person
import com.cydadex.radios.lared.network.api.model.Token
import com.cydadex.radios.lared.view.model.UserViewModel

class LoginFragment : FacebookLoginFragment() {

    private var user: EditText? = null
    private var password: EditText? = null
    /**
     * Activity-scoped, so the email typed here is shared with anything else that gets
     * UserViewModel from the same activity.
     */
    private lateinit var model: UserViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsManager.getInstance().trackPageView("Pantalla Login", "")
        activity?.let {
            // A missing activity throws, since later code relies on model being set.
            model = ViewModelProviders.of(it).get(UserViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        // A progress dialog restored with a recreated screen belongs to a login of the instance
        // before it, whose reply is dropped, so it is closed here.
        if (savedInstanceState != null)
            (fragmentManager?.findFragmentByTag(PROGRESS_TAG) as? ProgressDialogFragment)?.dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val loginView: View = inflater.inflate(R.layout.fragment_login, container, false)
        user = loginView.findViewById(R.id.user)
        setupFacebookLogin(loginView)
        // The prefill runs before the watcher is added, so a passed-in email does not reach the
        // model until the user edits the field.
        user?.setText(arguments?.getString(Intent.EXTRA_EMAIL))
        user?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Every edit overwrites the view model's email value.
                model.getEmail().value = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })
        password = loginView.findViewById(R.id.password)

        loginView.findViewById<Button>(R.id.accept_button).setOnClickListener {
            if (validateInputs())
                login()
        }
        password?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        if (validateInputs())
                            login()
                        // The done action is consumed even when validation fails, so the keyboard
                        // does not run its default action; other actions return false and are left
                        // to the system.
                        return true
                    }
                    else -> return false
                }
            }
        })
        return loginView
    }

    private fun login() {
        val userPerson = Person()
        userPerson.userName = user!!.text.toString()
        val progressDialogFragment =
            ProgressDialogFragment.newInstance(getString(R.string.entering))
        // The tag lets onCreate find and close this dialog after the screen is recreated.
        progressDialogFragment.show(fragmentManager!!, PROGRESS_TAG)

        LoginApiClient.loginWithPasswordCredentials(
            activity,
            userPerson.userName!!,
            password!!.text.toString(),
            object : RequestEntityListener<Token> {
                override fun onResponse(entity: Token) {
                    // Replies arriving after the fragment is detached are dropped, since getString
                    // and fragmentManager need it attached.
                    if (!isAdded)
                        return

                    progressDialogFragment.dismissAllowingStateLoss()
                    // userLoginSuccess runs only while an activity is present.
                    activity?.also { userLoginSuccess(entity, userPerson) }
                }

                override fun onError(exception: RequestException) {
                    if (!isAdded)
                        return

                    progressDialogFragment.dismissAllowingStateLoss()
                    val errorDialogFragment = SimpleDialogFragment.newInstance(
                        1,
                        getString(R.string.error_login_title),
                        getString(R.string.error_login_message)
                    )
                    errorDialogFragment.show(fragmentManager!!, "")
                }
            })
    }

    private fun validateInputs(): Boolean {
        var isValid = true
        // Both fields are checked without stopping at the first, so both errors can show at once.
        // Only an empty string fails, so whitespace passes. For example, an empty user with
        // password abc returns false and marks only the user field.
        if (user!!.text.toString() == "") {
            isValid = false
            user!!.error = getString(R.string.user_required)
        }

        if (password!!.text.toString() == "") {
            isValid = false
            password!!.error = getString(R.string.password_required)
        }

        return isValid
    }

    companion object {
        private const val PROGRESS_TAG = "login_progress"

        fun newInstance(): LoginFragment {
            return LoginFragment()
        }

        /**
         * The email is stored under EXTRA_EMAIL and read back in onCreateView to prefill the user
         * field.
         */
        fun newInstance(email: String?): LoginFragment {
            val args = Bundle()
            args.putString(Intent.EXTRA_EMAIL, email)
            val loginFragment = LoginFragment()
            loginFragment.arguments = args
            return loginFragment
        }
    }

}
